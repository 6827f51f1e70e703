// Stand-in for the host's relational data object adapter: copies a table read from the catalogue into a new relational record whose column types belong to the type system of the connection's databases.
package com.valmeto.adapters.sdoadapter.relational;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.PrimaryKey;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;

public class RelationalDSOAdapter {

	/**
	 * A copy of the record with its columns and primary key. Each column gets the type of the target
	 * type system that holds the same values as its own type; the copy reads over the connection.
	 */
	public Object copyRecordToNMO(RelationalRecord record, TypeSystem typeSystem, ConnectInfo connectInfo) {
		RelationalRecord copy = (RelationalRecord) RelationalRecord.ICLASS.create();
		copy.setName(record.getName());
		copy.setPhysicalName(record.getPhysicalName());
		copy.setOwnerName(record.getOwnerName());
		copy.setLogicalSchema(record.getLogicalSchema());
		copy.setConnection(connectInfo);
		copy.setConnectionName(record.getConnectionName());
		copy.setConnectionType(record.getConnectionType());
		for (Column column : record.getColumns()) {
			Column target = (Column) Column.ICLASS.create();
			target.setName(column.getName());
			target.setType(mapType(column.getType(), typeSystem));
			target.setPrecision(column.getPrecision());
			target.setScale(column.getScale());
			target.setNullable(column.isNullable());
			copy.getColumns().add(target);
		}
		PrimaryKey key = record.getPrimaryKey();
		if (key != null) {
			PrimaryKey keyCopy = (PrimaryKey) PrimaryKey.ICLASS.create();
			keyCopy.setName(key.getName());
			for (Column column : key.getColumns()) {
				keyCopy.getColumns().add(copy.getColumns().get(record.getColumns().indexOf(column)));
			}
			copy.setPrimaryKey(keyCopy);
		}
		return copy;
	}

	private static Type mapType(Type type, TypeSystem typeSystem) {
		if (!(type instanceof DataType) || typeSystem == null) {
			return type;
		}
		DataType dataType = (DataType) type;
		return DirectMapUtils.INSTANCE.findBestDataType(dataType.getTypeSystem(), dataType, typeSystem);
	}
}

// Stand-in for the host's relational catalogue adapter: the catalogue class names of relational objects, and the reading of schemas, tables, columns and primary keys from a database's JDBC metadata. Column types are JDBC types, in the adapter's own type system.
package com.valmeto.ics.adapters.relational;

import com.valmeto.metadata.common.typesystem.DataType.Kind;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.PrimaryKey;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RelationalAdapter {
	public static final String CLASSNAME_SCHEMA = "com.valmeto.ics.adapters.relational.Schema";
	public static final String CLASSNAME_TABLE = "com.valmeto.ics.adapters.relational.Table";
	public static final String CLASSNAME_VIEW = "com.valmeto.ics.adapters.relational.View";
	public static final String CLASSNAME_RELATIONALRECORD = "com.valmeto.metadata.relational.datarecord.RelationalRecord";

	/** The JDBC types, named as java.sql.JDBCType names them. */
	public static final TypeSystem typesystem = jdbcTypeSystem();

	/** The names of the database's schemas. */
	public List<String> readSchemaNames(Connection connection) throws SQLException {
		List<String> names = new ArrayList<String>();
		ResultSet schemas = connection.getMetaData().getSchemas();
		try {
			while (schemas.next()) {
				names.add(schemas.getString("TABLE_SCHEM"));
			}
		} finally {
			schemas.close();
		}
		return names;
	}

	/** The tables and views of a schema: for each, its name and catalogue class name. */
	public List<String[]> readTableNames(Connection connection, String schema) throws SQLException {
		List<String[]> tables = new ArrayList<String[]>();
		ResultSet rs = connection.getMetaData().getTables(null, schema, "%", new String[] { "TABLE", "VIEW" });
		try {
			while (rs.next()) {
				String className = "VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE")) ? CLASSNAME_VIEW : CLASSNAME_TABLE;
				tables.add(new String[] { rs.getString("TABLE_NAME"), className });
			}
		} finally {
			rs.close();
		}
		return tables;
	}

	/** A table of a schema, with its columns and primary key when children are wanted. */
	public RelationalRecord readTable(Connection connection, String schema, String table, boolean withChildren)
			throws SQLException {
		RelationalRecord record = (RelationalRecord) RelationalRecord.ICLASS.create();
		record.setName(table);
		record.setPhysicalName(table);
		record.setOwnerName(schema);
		if (!withChildren) {
			return record;
		}
		DatabaseMetaData metaData = connection.getMetaData();
		ResultSet rs = metaData.getColumns(null, schema, table, "%");
		try {
			while (rs.next()) {
				Column column = (Column) Column.ICLASS.create();
				column.setName(rs.getString("COLUMN_NAME"));
				column.setType(typesystem.getDataType(jdbcTypeName(rs.getInt("DATA_TYPE"))));
				column.setPrecision(rs.getInt("COLUMN_SIZE"));
				column.setScale(rs.getInt("DECIMAL_DIGITS"));
				column.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
				record.getColumns().add(column);
			}
		} finally {
			rs.close();
		}
		Map<Short, String> keyColumns = new TreeMap<Short, String>();
		String keyName = null;
		rs = metaData.getPrimaryKeys(null, schema, table);
		try {
			while (rs.next()) {
				keyColumns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				keyName = rs.getString("PK_NAME");
			}
		} finally {
			rs.close();
		}
		if (!keyColumns.isEmpty()) {
			PrimaryKey key = (PrimaryKey) PrimaryKey.ICLASS.create();
			key.setName(keyName);
			for (String name : keyColumns.values()) {
				for (Column column : record.getColumns()) {
					if (column.getName().equals(name)) {
						key.getColumns().add(column);
					}
				}
			}
			record.setPrimaryKey(key);
		}
		return record;
	}

	private static String jdbcTypeName(int typeCode) {
		try {
			return JDBCType.valueOf(typeCode).getName();
		} catch (IllegalArgumentException e) {
			return JDBCType.OTHER.getName();
		}
	}

	private static TypeSystem jdbcTypeSystem() {
		TypeSystem types = new TypeSystem("JDBC");
		for (JDBCType type : JDBCType.values()) {
			types.add(type.getName(), kindOf(type));
		}
		return types;
	}

	private static Kind kindOf(JDBCType type) {
		switch (type) {
		case NCHAR:
		case NVARCHAR:
			return Kind.NSTRING;
		case TINYINT:
		case SMALLINT:
		case INTEGER:
		case BIGINT:
			return Kind.INTEGER;
		case NUMERIC:
		case DECIMAL:
			return Kind.DECIMAL;
		case REAL:
		case FLOAT:
		case DOUBLE:
			return Kind.DOUBLE;
		case DATE:
			return Kind.DATE;
		case TIME:
		case TIME_WITH_TIMEZONE:
		case TIMESTAMP:
		case TIMESTAMP_WITH_TIMEZONE:
			return Kind.TIMESTAMP;
		case BINARY:
		case VARBINARY:
			return Kind.BINARY;
		case LONGVARBINARY:
		case BLOB:
			return Kind.BLOB;
		case LONGVARCHAR:
		case LONGNVARCHAR:
		case CLOB:
		case NCLOB:
			return Kind.CLOB;
		default:
			return Kind.STRING;
		}
	}
}

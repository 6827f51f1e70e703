// Stand-in for the host's relational catalogue adapter: renders a column's type clause. The column's
// type already belongs to the target database's type system, so its name is that database's own; a string
// longer than its character type holds takes that type system's large-text type.
package com.valmeto.ics.adapters.relational.sqlutil;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.services.ics.service.ServiceInfo;

public final class SqlUtil {
	private SqlUtil() {
	}

	public static SqlUtil createInstance(ServiceInfo serviceInfo) {
		return new SqlUtil();
	}

	/** TYPE[(p[,s])][ NOT NULL], with the length or precision only where the type takes one. */
	public String getDataTypeCreationSyntax(Column column) {
		DataType type = (DataType) column.getType();
		long precision = column.getPrecision();
		if (type.getMaxLength() > 0 && precision > type.getMaxLength()) {
			type = type.getTypeSystem().getPreferredDataType(DataType.Kind.CLOB);
		}
		StringBuilder clause = new StringBuilder(type.getName());
		switch (type.getKind()) {
		case STRING:
		case NSTRING:
		case BINARY:
			if (precision > 0) {
				clause.append('(').append(precision).append(')');
			}
			break;
		case DECIMAL:
			if (precision > 0) {
				clause.append('(').append(precision).append(',').append(column.getScale()).append(')');
			}
			break;
		default:
			break;
		}
		if (!column.isNullable()) {
			clause.append(" NOT NULL");
		}
		return clause.toString();
	}
}

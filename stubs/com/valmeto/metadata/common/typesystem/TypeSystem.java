// Stand-in for the host's type system: the native data types of one database or platform, in the
// order they were added; the first type of a kind is that kind's preferred type.
package com.valmeto.metadata.common.typesystem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class TypeSystem implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Map<DataType.Kind, DataType.Kind> NEAREST = new EnumMap<DataType.Kind, DataType.Kind>(
			DataType.Kind.class);
	static {
		NEAREST.put(DataType.Kind.NSTRING, DataType.Kind.STRING);
		NEAREST.put(DataType.Kind.CLOB, DataType.Kind.STRING);
		NEAREST.put(DataType.Kind.DATE, DataType.Kind.TIMESTAMP);
		NEAREST.put(DataType.Kind.BLOB, DataType.Kind.BINARY);
		NEAREST.put(DataType.Kind.INTEGER, DataType.Kind.DECIMAL);
		NEAREST.put(DataType.Kind.DOUBLE, DataType.Kind.DECIMAL);
	}

	private final String name;
	private final List<DataType> dataTypes = new ArrayList<DataType>();

	public TypeSystem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public TypeSystem add(String typeName, DataType.Kind kind) {
		return add(typeName, kind, 0);
	}

	/** Adds a character type whose values are at most maxLength characters long. */
	public TypeSystem add(String typeName, DataType.Kind kind, long maxLength) {
		dataTypes.add(new DataType(this, typeName, kind, maxLength));
		return this;
	}

	public DataType getDataType(String typeName) {
		for (DataType dataType : dataTypes) {
			if (dataType.getName().equalsIgnoreCase(typeName)) {
				return dataType;
			}
		}
		return null;
	}

	/** The first type of the kind; with none, the first type of the nearest kind that holds the same
	 * values (a national string as a string, a date as a timestamp and so on), else null. */
	public DataType getPreferredDataType(DataType.Kind kind) {
		for (DataType dataType : dataTypes) {
			if (dataType.getKind() == kind) {
				return dataType;
			}
		}
		DataType.Kind nearest = NEAREST.get(kind);
		return nearest == null ? null : getPreferredDataType(nearest);
	}
}

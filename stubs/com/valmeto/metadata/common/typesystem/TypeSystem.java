// Stand-in for the host's type system: the native data types of one database or platform, in the
// order they were added; the first type of a kind is that kind's preferred type.
package com.valmeto.metadata.common.typesystem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class TypeSystem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<DataType> dataTypes = new ArrayList<DataType>();

	public TypeSystem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public TypeSystem add(String typeName, DataType.Kind kind) {
		dataTypes.add(new DataType(this, typeName, kind));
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

	public DataType getPreferredDataType(DataType.Kind kind) {
		for (DataType dataType : dataTypes) {
			if (dataType.getKind() == kind) {
				return dataType;
			}
		}
		return null;
	}
}

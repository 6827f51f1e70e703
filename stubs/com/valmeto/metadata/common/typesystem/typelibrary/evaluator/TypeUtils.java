// Stand-in for the host's type library: finds the type system that owns a data type.
package com.valmeto.metadata.common.typesystem.typelibrary.evaluator;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class TypeUtils {
	private TypeUtils() {
	}

	public static TypeSystem getTypeSystem(DataType dataType) {
		return dataType.getTypeSystem();
	}
}

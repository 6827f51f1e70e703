// Stand-in for the host's relational adapters: the Oracle native type system.
package com.valmeto.adapters.typesystem.relational;

import com.valmeto.metadata.common.typesystem.DataType.Kind;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class OracleTypeSystem {
	public static final TypeSystem typesystem = new TypeSystem("Oracle")
			.add("VARCHAR2", Kind.STRING, 4000).add("CHAR", Kind.STRING, 2000).add("NVARCHAR2", Kind.NSTRING, 2000)
			.add("INTEGER", Kind.INTEGER).add("NUMBER", Kind.DECIMAL).add("BINARY_DOUBLE", Kind.DOUBLE)
			.add("DATE", Kind.DATE).add("TIMESTAMP", Kind.TIMESTAMP).add("RAW", Kind.BINARY)
			.add("CLOB", Kind.CLOB).add("BLOB", Kind.BLOB);

	private OracleTypeSystem() {
	}
}

// Stand-in for the host's relational adapters: the DB2 native type system.
package com.valmeto.adapters.typesystem.relational;

import com.valmeto.metadata.common.typesystem.DataType.Kind;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class DB2TypeSystem {
	public static final TypeSystem typesystem = new TypeSystem("DB2")
			.add("VARCHAR", Kind.STRING, 32672).add("CHAR", Kind.STRING, 254).add("VARGRAPHIC", Kind.NSTRING, 16336)
			.add("INTEGER", Kind.INTEGER).add("BIGINT", Kind.INTEGER).add("DECIMAL", Kind.DECIMAL)
			.add("DOUBLE", Kind.DOUBLE).add("DATE", Kind.DATE).add("TIMESTAMP", Kind.TIMESTAMP)
			.add("VARBINARY", Kind.BINARY).add("CLOB", Kind.CLOB).add("BLOB", Kind.BLOB);

	private DB2TypeSystem() {
	}
}

// Stand-in for the host's relational adapters: the ODBC type system, the standard SQL types through which an ODBC connection reaches any database.
package com.valmeto.adapters.typesystem.relational;

import com.valmeto.metadata.common.typesystem.DataType.Kind;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class ODBCTypeSystem {
	public static final TypeSystem typesystem = new TypeSystem("ODBC")
			.add("varchar", Kind.STRING).add("char", Kind.STRING).add("nvarchar", Kind.NSTRING)
			.add("nchar", Kind.NSTRING).add("integer", Kind.INTEGER).add("smallint", Kind.INTEGER)
			.add("bigint", Kind.INTEGER).add("decimal", Kind.DECIMAL).add("numeric", Kind.DECIMAL)
			.add("double", Kind.DOUBLE).add("real", Kind.DOUBLE).add("date", Kind.DATE)
			.add("timestamp", Kind.TIMESTAMP).add("varbinary", Kind.BINARY).add("binary", Kind.BINARY)
			.add("longvarchar", Kind.CLOB).add("longvarbinary", Kind.BLOB);

	private ODBCTypeSystem() {
	}
}

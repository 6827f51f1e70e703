// Stand-in for the host's relational adapters: the SQL Server native type system.
package com.valmeto.adapters.typesystem.relational;

import com.valmeto.metadata.common.typesystem.DataType.Kind;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class SqlServerTypeSystem {
	public static final TypeSystem typesystem = new TypeSystem("SQL Server")
			.add("varchar", Kind.STRING, 8000).add("char", Kind.STRING, 8000).add("nvarchar", Kind.NSTRING, 4000)
			.add("int", Kind.INTEGER).add("bigint", Kind.INTEGER).add("decimal", Kind.DECIMAL)
			.add("float", Kind.DOUBLE).add("date", Kind.DATE).add("datetime2", Kind.TIMESTAMP)
			.add("varbinary", Kind.BINARY).add("text", Kind.CLOB).add("image", Kind.BLOB);

	private SqlServerTypeSystem() {
	}
}

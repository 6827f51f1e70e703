// Stand-in for the host's platform type system: the data types that values have inside the transformation platform, whatever database they come from.
package com.valmeto.metadata.seed.platform;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.DataType.Kind;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class Platform {
	public static final TypeSystem typesystem = new TypeSystem("Platform")
			.add("string", Kind.STRING).add("nstring", Kind.NSTRING).add("text", Kind.CLOB)
			.add("ntext", Kind.CLOB).add("integer", Kind.INTEGER).add("bigint", Kind.INTEGER)
			.add("decimal", Kind.DECIMAL).add("double", Kind.DOUBLE).add("date/time", Kind.TIMESTAMP)
			.add("binary", Kind.BINARY);

	public static final DataType stringDT = typesystem.getDataType("string");
	public static final DataType nstringDT = typesystem.getDataType("nstring");
	public static final DataType textDT = typesystem.getDataType("text");
	public static final DataType ntextDT = typesystem.getDataType("ntext");
	public static final DataType integerDT = typesystem.getDataType("integer");
	public static final DataType bigIntegerDT = typesystem.getDataType("bigint");
	public static final DataType decimalDT = typesystem.getDataType("decimal");
	public static final DataType doubleDT = typesystem.getDataType("double");
	public static final DataType dateDT = typesystem.getDataType("date/time");
	public static final DataType binaryDT = typesystem.getDataType("binary");

	private Platform() {
	}
}

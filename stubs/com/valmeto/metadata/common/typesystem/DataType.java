// Stand-in for the host's type system: a native data type of one type system. Its kind says what
// values it holds; the direct maps and SQL rendering of the stand-ins go by it.
package com.valmeto.metadata.common.typesystem;

import com.valmeto.metadata.common.types.Type;

import java.io.Serializable;

public final class DataType implements Type, Serializable {
	private static final long serialVersionUID = 1L;

	public enum Kind {
		STRING, NSTRING, INTEGER, DECIMAL, DOUBLE, DATE, TIMESTAMP, BINARY, CLOB, BLOB
	}

	private final TypeSystem typeSystem;
	private final String name;
	private final Kind kind;
	private final long maxLength;

	DataType(TypeSystem typeSystem, String name, Kind kind, long maxLength) {
		this.typeSystem = typeSystem;
		this.name = name;
		this.kind = kind;
		this.maxLength = maxLength;
	}

	@Override
	public String getName() {
		return name;
	}

	public TypeSystem getTypeSystem() {
		return typeSystem;
	}

	public Kind getKind() {
		return kind;
	}

	/** The most characters a value of this character type holds, or 0 where no bound is known. */
	public long getMaxLength() {
		return maxLength;
	}

	/** Types are equal when they have the same name in type systems of the same name, so a type read
	 * back from a serialized object equals the one it was written from. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DataType)) {
			return false;
		}
		DataType that = (DataType) other;
		return name.equals(that.name) && typeSystem.getName().equals(that.typeSystem.getName());
	}

	@Override
	public int hashCode() {
		return typeSystem.getName().hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return typeSystem.getName() + ":" + name;
	}
}

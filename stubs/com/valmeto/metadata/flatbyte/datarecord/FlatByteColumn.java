// Stand-in for the host's flat-file metadata: a column of a flat-file record.
package com.valmeto.metadata.flatbyte.datarecord;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.types.Type;

public class FlatByteColumn extends IMFObject {
	private static final long serialVersionUID = 1L;

	private String name;
	private Type type;
	private int precision;
	private int scale;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}

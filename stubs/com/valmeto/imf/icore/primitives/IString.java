// Stand-in for the host's metadata object framework: a string value boxed as a framework primitive.
package com.valmeto.imf.icore.primitives;

import java.io.Serializable;

public final class IString implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String value;

	public IString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

// Stand-in for the host's metadata object framework: a failure to write or read metadata objects.
package com.valmeto.imf.io;

public class IOException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public IOException(Throwable cause) {
		super(cause);
	}
}

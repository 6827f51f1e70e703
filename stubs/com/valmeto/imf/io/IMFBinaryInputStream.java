// Stand-in for the host's metadata object framework: reads back what IMFBinaryOutputStream wrote.
package com.valmeto.imf.io;

import java.io.InputStream;
import java.io.ObjectInputStream;

public class IMFBinaryInputStream {
	private final InputStream in;

	public IMFBinaryInputStream(InputStream in) {
		this.in = in;
	}

	public Object readObject() throws IOException {
		try {
			return new ObjectInputStream(in).readObject();
		} catch (java.io.IOException e) {
			throw new IOException(e);
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}

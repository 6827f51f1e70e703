// Stand-in for the host's metadata object framework: writes a metadata object with all it contains and
// its identities.
package com.valmeto.imf.io;

import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class IMFBinaryOutputStream {
	private final OutputStream out;

	public IMFBinaryOutputStream(OutputStream out) {
		this.out = out;
	}

	public void writeObject(Object object) throws IOException {
		try {
			ObjectOutputStream objects = new ObjectOutputStream(out);
			objects.writeObject(object);
			objects.flush();
		} catch (java.io.IOException e) {
			throw new IOException(e);
		}
	}
}

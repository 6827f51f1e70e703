// Stand-in for the host's server utilities: moves a file's bytes into a pipe of buffer blocks.
package com.valmeto.ds.common;

import com.valmeto.pcsf.servicesframework.PipedStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DsUtils {
	private static final int BLOCK_SIZE = 64 * 1024;

	private DsUtils() {
	}

	/** Writes the file to the pipe in blocks, then closes the pipe (also on failure). */
	public static void moveFileToStream(String path, PipedStream<BufferBlock> pipe) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buffer = new byte[BLOCK_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				byte[] data = new byte[read];
				System.arraycopy(buffer, 0, data, 0, read);
				pipe.write(new BufferBlock(data, read));
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				pipe.close();
			}
		}
	}
}

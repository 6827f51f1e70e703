// Stand-in for the host's buffer block: a chunk of bytes passed through a pipe.
package com.valmeto.ds.common;

public class BufferBlock {
	private final byte[] data;
	private final int length;

	/** Keeps the first length bytes of data. */
	public BufferBlock(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return length;
	}
}

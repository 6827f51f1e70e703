// Stand-in for the host's metadata object framework: a reference to an object that could not be loaded.
package com.valmeto.imf.icore.exception;

public class UnresolvedProxyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnresolvedProxyException(String message) {
		super(message);
	}
}

// Stand-in for the host's source spec utilities: a source spec that cannot be read, for example because the object it reads is missing.
package com.valmeto.platform.utils.sourcespecconverter;

public class SourceSpecUtilsException extends Exception {
	private static final long serialVersionUID = 1L;

	public SourceSpecUtilsException(String message) {
		super(message);
	}

	public SourceSpecUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}

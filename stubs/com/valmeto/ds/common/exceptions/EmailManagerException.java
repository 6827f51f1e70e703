// Stand-in for the host's mail error: a message could not be sent.
package com.valmeto.ds.common.exceptions;

public class EmailManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	public EmailManagerException(String message) {
		super(message);
	}

	public EmailManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}

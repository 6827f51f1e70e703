// Stand-in for the host's repository SDK: a checked exception for an argument that cannot be used.
package com.valmeto.powercenter.sdk.repository;

public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}

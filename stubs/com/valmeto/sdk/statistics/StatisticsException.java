// Stand-in for the host's statistics SDK: a checked exception raised when statistics cannot be worked out.
package com.valmeto.sdk.statistics;

public class StatisticsException extends Exception {
	private static final long serialVersionUID = 1L;

	public StatisticsException(String message) {
		super(message);
	}

	public StatisticsException(String message, Throwable cause) {
		super(message, cause);
	}
}

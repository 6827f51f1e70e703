// Stand-in for the host's exception framework: an unchecked exception for a bad method argument, made by its factory methods.
package com.valmeto.core.exception;

import com.valmeto.messages.InfaMessage;

public class IllegalArgumentException extends UncheckedException {
	private static final long serialVersionUID = 1L;

	protected IllegalArgumentException(InfaMessage infaMessage) {
		super(infaMessage);
	}

	/** The argument of the given name is null. */
	public static IllegalArgumentException createNullArgumentException(String argumentName) {
		return new IllegalArgumentException(new InfaMessage("CORE_ARG_NULL",
				"The argument " + argumentName + " must not be null."));
	}

	/** The string argument of the given name is null or empty. */
	public static IllegalArgumentException createEmptyStringArgumentException(String argumentName) {
		return new IllegalArgumentException(new InfaMessage("CORE_ARG_EMPTY",
				"The argument " + argumentName + " must not be null or empty."));
	}

	/** The argument of the given name has a value other than the one expected. */
	public static IllegalArgumentException createUnexpectedArgumentValueException(String argumentName,
			Object expectedValue, Object actualValue) {
		return new IllegalArgumentException(new InfaMessage("CORE_ARG_UNEXPECTED",
				"The argument " + argumentName + " has an unexpected value. Expected: " + expectedValue
						+ ". Actual: " + actualValue + "."));
	}
}

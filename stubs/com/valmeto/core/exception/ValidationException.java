// Stand-in for the host's exception framework: a checked exception for input that fails validation.
package com.valmeto.core.exception;

import com.valmeto.messages.InfaMessageEnum;

public class ValidationException extends CheckedException {
	private static final long serialVersionUID = 1L;

	public ValidationException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}

	public ValidationException(Throwable cause, InfaMessageEnum msgEnum, Object... arguments) {
		super(cause, msgEnum, arguments);
	}
}

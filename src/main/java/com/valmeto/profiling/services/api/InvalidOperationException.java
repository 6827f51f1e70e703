package com.valmeto.profiling.services.api;

import com.valmeto.messages.InfaMessage;
import com.valmeto.messages.InfaMessageEnum;

/**
 * The requested operation cannot be carried out, for example a profile that cannot be run.
 */
public class InvalidOperationException extends ProfilingException {
	private static final long serialVersionUID = 1L;

	public InvalidOperationException(InfaMessage infaMessage) {
		super(infaMessage);
	}

	public InvalidOperationException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

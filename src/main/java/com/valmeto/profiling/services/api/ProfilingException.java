package com.valmeto.profiling.services.api;

import com.valmeto.core.exception.CheckedException;
import com.valmeto.messages.InfaMessage;
import com.valmeto.messages.InfaMessageEnum;

/**
 * The base of the checked exceptions of the profiling service. The message is the
 * formatted text of a message constant, preceded by its code.
 */
public class ProfilingException extends CheckedException {
	private static final long serialVersionUID = 1L;

	public ProfilingException(InfaMessage infaMessage) {
		super(infaMessage);
	}

	public ProfilingException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

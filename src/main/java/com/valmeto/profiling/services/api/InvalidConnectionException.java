package com.valmeto.profiling.services.api;

import com.valmeto.messages.InfaMessageEnum;

/**
 * The warehouse connection is missing or unusable, or a profile cannot be read through it.
 */
public class InvalidConnectionException extends ProfilingException {
	private static final long serialVersionUID = 1L;

	public InvalidConnectionException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

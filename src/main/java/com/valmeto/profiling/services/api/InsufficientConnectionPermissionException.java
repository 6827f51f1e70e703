package com.valmeto.profiling.services.api;

import com.valmeto.messages.InfaMessageEnum;

/**
 * The user lacks the permission to use a connection that the request needs.
 */
public class InsufficientConnectionPermissionException extends ProfilingException {
	private static final long serialVersionUID = 1L;

	public InsufficientConnectionPermissionException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

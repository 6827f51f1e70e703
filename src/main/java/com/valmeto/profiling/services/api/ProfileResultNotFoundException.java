package com.valmeto.profiling.services.api;

import com.valmeto.messages.InfaMessageEnum;

/**
 * The results asked for do not exist in the warehouse.
 */
public class ProfileResultNotFoundException extends ProfilingException {
	private static final long serialVersionUID = 1L;

	public ProfileResultNotFoundException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

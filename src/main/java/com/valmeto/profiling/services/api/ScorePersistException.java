package com.valmeto.profiling.services.api;

import com.valmeto.messages.InfaMessageEnum;

/**
 * The scores of a scorecard could not be computed or stored.
 */
public class ScorePersistException extends ProfilingException {
	private static final long serialVersionUID = 1L;

	public ScorePersistException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

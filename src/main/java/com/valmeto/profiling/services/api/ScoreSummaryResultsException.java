package com.valmeto.profiling.services.api;

import com.valmeto.messages.InfaMessageEnum;

/**
 * The score summaries or trends of a scorecard could not be read.
 */
public class ScoreSummaryResultsException extends ProfilingException {
	private static final long serialVersionUID = 1L;

	public ScoreSummaryResultsException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

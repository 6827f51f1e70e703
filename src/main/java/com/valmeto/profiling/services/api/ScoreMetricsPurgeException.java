package com.valmeto.profiling.services.api;

import com.valmeto.messages.InfaMessageEnum;

/**
 * The score metrics of a scorecard could not be purged.
 */
public class ScoreMetricsPurgeException extends ProfilingException {
	private static final long serialVersionUID = 1L;

	public ScoreMetricsPurgeException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}
}

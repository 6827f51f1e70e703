package com.valmeto.profiling.services.model;

/** A kind of record function; its results are stored under "RFN_" and the name. */
public enum RecordFunctionType {
	CANDIDATE_KEY_EVALUATION
}

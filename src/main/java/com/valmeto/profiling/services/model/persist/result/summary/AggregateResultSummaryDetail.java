package com.valmeto.profiling.services.model.persist.result.summary;

/**
 * One top (rank type 1) or bottom (rank type 0) value of a field, by rank (IDP_AGG_RES_SMRY_DTL).
 */
public interface AggregateResultSummaryDetail {
	int getRankType();

	int getRankIndex();

	String getRankFieldValue();
}

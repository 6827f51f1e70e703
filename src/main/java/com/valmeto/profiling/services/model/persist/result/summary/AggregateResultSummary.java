package com.valmeto.profiling.services.model.persist.result.summary;

import java.util.List;

/**
 * The aggregate statistics of a field (IDP_AGG_RES_SMRY), with its top and bottom values.
 */
public interface AggregateResultSummary extends FieldFunctionResultSummary {
	long getNullCount();

	float getNullPercent();

	String getMinimumValue();

	String getMaximumValue();

	String getAverageValue();

	String getStandardDeviation();

	String getMedian();

	/** -1 when not computed. */
	int getMinimumLength();

	/** -1 when not computed. */
	int getMaximumLength();

	List<AggregateResultSummaryDetail> getRankDetails();
}

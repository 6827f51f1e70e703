/*
 * Holds a field's aggregate statistics on top of the shared result-row identity from
 * FunctionResultSummaryImpl. These are the null count and percent, the minimum, maximum, average,
 * standard deviation and median, the minimum and maximum length, and a list of ranked values. The
 * value statistics are stored as strings, so they read the same for any field type and are never
 * parsed here.
 */
package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummaryDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregate statistics, mapped on IDP_AGG_RES_SMRY; the ranks are in IDP_AGG_RES_SMRY_DTL.
 */
public class AggregateResultSummaryImpl extends FunctionResultSummaryImpl implements AggregateResultSummary {
	private static final long serialVersionUID = 1L;

	private long nullCount;
	private float nullPercent;
	/**
	 * Strings, not numbers: ordering two of these with compareTo is textual, so 10 sorts before 9.
	 */
	private String minimumValue;
	private String maximumValue;
	private String averageValue;
	private String standardDeviation;
	private String median;
	private int minimumLength;
	private int maximumLength;
	/**
	 * Starts empty rather than null, so getRankDetails can be iterated on a fresh object.
	 */
	private List<AggregateResultSummaryDetail> rankDetails = new ArrayList<AggregateResultSummaryDetail>();

	public long getNullCount() {
		return nullCount;
	}

	public void setNullCount(long nullCount) {
		this.nullCount = nullCount;
	}

	public float getNullPercent() {
		return nullPercent;
	}

	public void setNullPercent(float nullPercent) {
		this.nullPercent = nullPercent;
	}

	public String getMinimumValue() {
		return minimumValue;
	}

	public void setMinimumValue(String minimumValue) {
		this.minimumValue = minimumValue;
	}

	public String getMaximumValue() {
		return maximumValue;
	}

	public void setMaximumValue(String maximumValue) {
		this.maximumValue = maximumValue;
	}

	public String getAverageValue() {
		return averageValue;
	}

	public void setAverageValue(String averageValue) {
		this.averageValue = averageValue;
	}

	public String getStandardDeviation() {
		return standardDeviation;
	}

	public void setStandardDeviation(String standardDeviation) {
		this.standardDeviation = standardDeviation;
	}

	public String getMedian() {
		return median;
	}

	public void setMedian(String median) {
		this.median = median;
	}

	public int getMinimumLength() {
		return minimumLength;
	}

	public void setMinimumLength(int minimumLength) {
		this.minimumLength = minimumLength;
	}

	public int getMaximumLength() {
		return maximumLength;
	}

	public void setMaximumLength(int maximumLength) {
		this.maximumLength = maximumLength;
	}

	/**
	 * Private, so outside this class the list is replaced only through reflection; other callers
	 * change the list the getter returns.
	 */
	@SuppressWarnings("unused")
	private void setRankDetails(List<AggregateResultSummaryDetail> rankDetails) {
		this.rankDetails = rankDetails;
	}

	public List<AggregateResultSummaryDetail> getRankDetails() {
		return rankDetails;
	}
}

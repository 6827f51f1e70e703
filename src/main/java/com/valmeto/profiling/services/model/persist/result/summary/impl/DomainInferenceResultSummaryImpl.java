/*
 * Holds one inferred pattern or data type for a field, with how many rows satisfied it, that count
 * as a percent, and the null count, on top of the result-row identity from
 * FunctionResultSummaryImpl.
 */
package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.profiling.services.model.persist.result.summary.DomainInferenceResultSummary;

/**
 * An inferred pattern or data type, mapped on IDP_DOM_INF_RES_SMRY.
 */
public class DomainInferenceResultSummaryImpl extends FunctionResultSummaryImpl implements DomainInferenceResultSummary {
	private static final long serialVersionUID = 1L;

	/**
	 * Both descriptors are plain nullable strings, and nothing here checks them.
	 */
	private String domainValue;
	private String inferredDataType;
	private long satisfiedCount;
	/**
	 * Stored as given and not computed from satisfiedCount; for nulls only the count is kept, with
	 * no percent.
	 */
	private float satisfiedCountPercent;
	private long nullCount;

	public String getDomainValue() {
		return domainValue;
	}

	public void setDomainValue(String domainValue) {
		this.domainValue = domainValue;
	}

	public String getInferredDataType() {
		return inferredDataType;
	}

	public void setInferredDataType(String inferredDataType) {
		this.inferredDataType = inferredDataType;
	}

	public long getSatisfiedCount() {
		return satisfiedCount;
	}

	public void setSatisfiedCount(long satisfiedCount) {
		this.satisfiedCount = satisfiedCount;
	}

	public float getSatisfiedCountPercent() {
		return satisfiedCountPercent;
	}

	public void setSatisfiedCountPercent(float satisfiedCountPercent) {
		this.satisfiedCountPercent = satisfiedCountPercent;
	}

	public long getNullCount() {
		return nullCount;
	}

	public void setNullCount(long nullCount) {
		this.nullCount = nullCount;
	}
}

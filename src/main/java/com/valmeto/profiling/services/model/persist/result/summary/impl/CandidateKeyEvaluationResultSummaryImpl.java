/*
 * Holds one candidate key found for a record, with the percent of valid rows and the list of
 * fields that make it up, on top of the result-row identity from FunctionResultSummaryImpl.
 */
package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.profiling.services.model.persist.result.summary.CandidateKeyEvaluationResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultFields;

import java.util.ArrayList;
import java.util.List;

/**
 * A candidate key, mapped on IDP_CKE_RES_SMRY; its fields are in IDP_CKE_RES_FIELDS.
 */
public class CandidateKeyEvaluationResultSummaryImpl extends FunctionResultSummaryImpl implements CandidateKeyEvaluationResultSummary {
	private static final long serialVersionUID = 1L;

	private float validRowsPercent;
	private List<FunctionResultFields> resultFields = new ArrayList<FunctionResultFields>();

	public float getValidRowsPercent() {
		return validRowsPercent;
	}

	public void setValidRowsPercent(float validRowsPercent) {
		this.validRowsPercent = validRowsPercent;
	}

	@SuppressWarnings("unused")
	private void setResultFields(List<FunctionResultFields> resultFields) {
		this.resultFields = resultFields;
	}

	public List<FunctionResultFields> getResultFields() {
		return resultFields;
	}

	/**
	 * True only when at least one field is listed; the list starts empty, so a new object answers
	 * false until fields are added.
	 */
	public boolean hasResultFields() {
		return !resultFields.isEmpty();
	}
}

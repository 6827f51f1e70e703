/*
 * Adds to the inherited function view and identity a list of record summary rows, and starts that
 * list empty.
 */
package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.profiling.services.model.persist.result.RecordFunctionResult;
import com.valmeto.profiling.services.model.persist.result.summary.RecordFunctionResultSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a record function, with its summary rows.
 */
public class RecordFunctionResultImpl extends FunctionResultImpl implements RecordFunctionResult {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty ArrayList, so the getter does not return null unless the list is
	 * replaced.
	 */
	private List<RecordFunctionResultSummary> resultRows = new ArrayList<RecordFunctionResultSummary>();

	/**
	 * Private and never called here, so only reflection can swap the list. Other code edits the
	 * rows through the getter.
	 */
	@SuppressWarnings("unused")
	private void setResultRows(List<RecordFunctionResultSummary> resultRows) {
		this.resultRows = resultRows;
	}

	public List<RecordFunctionResultSummary> getResultRows() {
		return resultRows;
	}
}

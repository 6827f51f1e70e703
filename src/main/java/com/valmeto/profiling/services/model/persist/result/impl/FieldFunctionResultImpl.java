/*
 * Adds to the inherited function view and identity a list of field summary rows, and starts that
 * list empty.
 */
package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a field function, with its summary rows.
 */
public class FieldFunctionResultImpl extends FunctionResultImpl implements FieldFunctionResult {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty ArrayList, so the getter never returns null unless the list is replaced.
	 */
	private List<FieldFunctionResultSummary> resultRows = new ArrayList<FieldFunctionResultSummary>();

	/**
	 * Private with no caller in this class, so the list can be swapped only by reflection. Callers
	 * change the rows in place through the getter.
	 */
	@SuppressWarnings("unused")
	private void setResultRows(List<FieldFunctionResultSummary> resultRows) {
		this.resultRows = resultRows;
	}

	public List<FieldFunctionResultSummary> getResultRows() {
		return resultRows;
	}
}

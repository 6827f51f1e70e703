package com.valmeto.profiling.services.util;

import com.valmeto.profiling.services.model.persist.resultview.functionview.FunctionDefinitionView;

/**
 * Helpers on the warehouse's views of profile definitions.
 */
public final class ProfileDefinitionUtility {

	private ProfileDefinitionUtility() {
	}

	/**
	 * Brings the function type of a view read from the warehouse to the form the service compares
	 * with, such as CFN_DISTINCT: without the padding of fixed-width columns and in upper case.
	 * Reading it also loads the view while its session is still open.
	 */
	public static void changeFuncType(FunctionDefinitionView functionDefinitionView) {
		if (functionDefinitionView == null || functionDefinitionView.getFunctionType() == null) {
			return;
		}
		String functionType = functionDefinitionView.getFunctionType().trim().toUpperCase();
		if (!functionType.equals(functionDefinitionView.getFunctionType())) {
			functionDefinitionView.setFunctionType(functionType);
		}
	}
}

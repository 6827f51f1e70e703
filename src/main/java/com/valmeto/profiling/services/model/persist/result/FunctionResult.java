package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.profiling.services.model.persist.resultview.functionview.FunctionDefinitionView;

/**
 * The result of one function in one run (a row of IDP_FUNCTION_RES).
 */
public interface FunctionResult {
	FunctionDefinitionView getFunctionDefinitionView();
}

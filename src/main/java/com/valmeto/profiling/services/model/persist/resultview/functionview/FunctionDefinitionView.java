package com.valmeto.profiling.services.model.persist.resultview.functionview;

/**
 * A function of a profile version (a row of IDP_FUNCTION_VIEW). The type is a name such as CFN_DISTINCT.
 */
public interface FunctionDefinitionView {
	String getFunctionType();

	void setFunctionType(String functionType);

	String getFunctionName();
}

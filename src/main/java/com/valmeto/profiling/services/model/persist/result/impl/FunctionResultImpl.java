package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.FunctionResult;
import com.valmeto.profiling.services.model.persist.result.FunctionResultIdentifier;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FunctionDefinitionView;

/**
 * The result of a function in a run, mapped on IDP_FUNCTION_RES; FUNC_TYPE tells field
 * (FIELD_FUNCTION) from record (RECORD_FUNCTION) functions. Its identity is its {@link FunctionResultIdentifier}.
 */
public abstract class FunctionResultImpl extends IMFObject implements FunctionResult {
	private static final long serialVersionUID = 1L;

	private FunctionDefinitionView functionDefinitionView;

	public FunctionDefinitionView getFunctionDefinitionView() {
		return functionDefinitionView;
	}

	public void setFunctionDefinitionView(FunctionDefinitionView functionDefinitionView) {
		this.functionDefinitionView = functionDefinitionView;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public FunctionResultIdentifier getIdentifier() {
		return (FunctionResultIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(FunctionResultIdentifier identifier) {
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

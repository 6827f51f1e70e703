package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultSummaryIdentifier;

/**
 * A result row of a function, mapped on IDP_FUNCTION_RES_SMRY; each kind of row adds its own table
 * (joined subclasses). Its identity is its {@link FunctionResultSummaryIdentifier}.
 */
public abstract class FunctionResultSummaryImpl extends IMFObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public FunctionResultSummaryIdentifier getIdentifier() {
		return (FunctionResultSummaryIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(FunctionResultSummaryIdentifier identifier) {
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

/*
 * Holds the name of one field belonging to a candidate key row and exposes it through
 * FunctionResultFields; its position is stored as an int but has no accessor here.
 */
package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultFields;

/**
 * A field of a candidate key, a row of IDP_CKE_RES_FIELDS.
 */
public class FunctionResultFieldsImpl extends IMFObject implements FunctionResultFields {
	private static final long serialVersionUID = 1L;

	private String fieldName;
	@SuppressWarnings("unused")
	private int fieldPosition;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}

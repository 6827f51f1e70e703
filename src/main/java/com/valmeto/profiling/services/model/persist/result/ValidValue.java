/*
 * Wraps one nullable string that a ScoreSummaryResult lists among the values its metric accepts as
 * valid.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * One value that a metric counts as valid.
 */
public class ValidValue extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ValidValue.class);

	private String validValue;

	public String getValidValue() {
		return validValue;
	}

	public void setValidValue(String validValue) {
		this.validValue = validValue;
	}
}

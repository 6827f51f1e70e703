package com.valmeto.profiling.services.model.persist.scorecard;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The score ranges of a scorecard, group or metric, in the order unacceptable, acceptable, good.
 */
public class Threshold extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Threshold.class);

	private final List<RangeValue> rangeValues = containment();

	public List<RangeValue> getRangeValues() {
		return rangeValues;
	}
}

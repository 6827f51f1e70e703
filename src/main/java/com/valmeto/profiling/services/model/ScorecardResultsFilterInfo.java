package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * Scorecard settings of a staged drilldown. An inverse filter asks for the rows that do not hold
 * the filter values.
 */
public class ScorecardResultsFilterInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ScorecardResultsFilterInfo> ICLASS = new IClass<ScorecardResultsFilterInfo>(ScorecardResultsFilterInfo.class);

	private boolean isInverse;

	public boolean isIsInverse() {
		return isInverse;
	}

	public void setIsInverse(boolean isInverse) {
		this.isInverse = isInverse;
	}
}

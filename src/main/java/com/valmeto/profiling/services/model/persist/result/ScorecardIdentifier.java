/*
 * Wraps a scorecard's string id in a runtime object so ScorecardSummaryResult can hold it as a
 * field. The id is null until setScorecardId is called.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * Names a scorecard by its object id.
 */
public class ScorecardIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ScorecardIdentifier.class);

	private String scorecardId;

	public String getScorecardId() {
		return scorecardId;
	}

	public void setScorecardId(String scorecardId) {
		this.scorecardId = scorecardId;
	}
}

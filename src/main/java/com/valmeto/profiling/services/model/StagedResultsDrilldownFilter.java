/*
 * Extends AbstractResultsDrilldownFilter with two things a staged drilldown adds: the
 * ProfileResultsIdentifier of the run whose staged rows are read, and that drilldown's
 * ScorecardResultsFilterInfo.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;

/**
 * A drilldown into the rows staged in the warehouse by a profile run.
 */
public class StagedResultsDrilldownFilter extends AbstractResultsDrilldownFilter {
	private static final long serialVersionUID = 1L;
	public static final IClass<StagedResultsDrilldownFilter> ICLASS = new IClass<StagedResultsDrilldownFilter>(StagedResultsDrilldownFilter.class);

	/**
	 * The same identifier type that ResultsSummaryDetailFilter uses, so one results identifier can
	 * serve both a summary request and a drilldown.
	 */
	private ProfileResultsIdentifier profileResultsIdentifier;
	/**
	 * Null until set. A new ScorecardResultsFilterInfo has isInverse false, so it selects the
	 * matching rows unless setIsInverse(true) is called.
	 */
	private ScorecardResultsFilterInfo scorecardResultsFilterInfo;

	public ProfileResultsIdentifier getProfileResultsIdentifier() {
		return profileResultsIdentifier;
	}

	public void setProfileResultsIdentifier(ProfileResultsIdentifier profileResultsIdentifier) {
		this.profileResultsIdentifier = profileResultsIdentifier;
	}

	public ScorecardResultsFilterInfo getScorecardResultsFilterInfo() {
		return scorecardResultsFilterInfo;
	}

	public void setScorecardResultsFilterInfo(ScorecardResultsFilterInfo scorecardResultsFilterInfo) {
		this.scorecardResultsFilterInfo = scorecardResultsFilterInfo;
	}
}

/*
 * A purge request for a scorecard that also carries the scorecard id; registerPurgeJob stores
 * requests of this type through the scorecard result manager.
 */
package com.valmeto.profiling.services.apiimpl.purge.impl;

public class ScorecardPurgeRequestImpl extends PurgeRequestImpl {

	private String scorecardId;
	
	public String getScorecardId() {
		return scorecardId;
	}
	
	public ScorecardPurgeRequestImpl(String profileId, String scorecardId, String purgeType,Long currentRunKey) {
		// The purge type takes the profile-type slot of the base request.
		super(profileId, purgeType, currentRunKey);
		this.scorecardId = scorecardId;
	}

}

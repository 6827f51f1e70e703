/*
 * Holds the version and run keys of one scorecard run, its name and identifier, and owns the list
 * of ScoreGroupResult objects. Each group in turn owns its ScoreSummaryResult list, which makes up
 * the tree of results.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The scores of one scorecard run: the groups with their metric scores.
 */
public class ScorecardSummaryResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ScorecardSummaryResult.class);

	private long profileVersionKey;
	/**
	 * Both keys are primitives that read 0 until set.
	 */
	private long profileRunKey;
	private String scorecardName;
	/**
	 * Held by a plain reference rather than placed in the owned list, so it stays null until set
	 * and may be shared with other objects.
	 */
	private ScorecardIdentifier scorecardIdentifier;
	/**
	 * Final with no setter, so groups are added through the returned list, which is always the
	 * same instance.
	 */
	private final List<ScoreGroupResult> scoreGroupResultList = containment();

	public long getProfileVersionKey() {
		return profileVersionKey;
	}

	public void setProfileVersionKey(long profileVersionKey) {
		this.profileVersionKey = profileVersionKey;
	}

	public long getProfileRunKey() {
		return profileRunKey;
	}

	public void setProfileRunKey(long profileRunKey) {
		this.profileRunKey = profileRunKey;
	}

	public String getScorecardName() {
		return scorecardName;
	}

	public void setScorecardName(String scorecardName) {
		this.scorecardName = scorecardName;
	}

	public ScorecardIdentifier getScorecardIdentifier() {
		return scorecardIdentifier;
	}

	public void setScorecardIdentifier(ScorecardIdentifier scorecardIdentifier) {
		this.scorecardIdentifier = scorecardIdentifier;
	}

	public List<ScoreGroupResult> getScoreGroupResultList() {
		return scoreGroupResultList;
	}
}

/*
 * One ranked value of a field's aggregate statistics: a rank type, its position within that type,
 * and the value as a string.
 */
package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummaryDetail;

/**
 * A rank of aggregate statistics, a row of IDP_AGG_RES_SMRY_DTL.
 */
public class AggregateResultSummaryDetailImpl extends IMFObject implements AggregateResultSummaryDetail {
	private static final long serialVersionUID = 1L;

	private int rankType;
	private int rankIndex;
	/**
	 * Held as a String, so numeric or date values arrive as text and any comparison on them is
	 * textual.
	 */
	private String rankFieldValue;

	public int getRankType() {
		return rankType;
	}

	public void setRankType(int rankType) {
		this.rankType = rankType;
	}

	public int getRankIndex() {
		return rankIndex;
	}

	public void setRankIndex(int rankIndex) {
		this.rankIndex = rankIndex;
	}

	public String getRankFieldValue() {
		return rankFieldValue;
	}

	public void setRankFieldValue(String rankFieldValue) {
		this.rankFieldValue = rankFieldValue;
	}
}

/*
 * Pairs a creation time with a score percentage as one point of a trend; both are plain mutable
 * fields.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Date;

/**
 * One score of a trend: when it was computed and its percentage.
 */
public class ChronoScore extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ChronoScore.class);

	/**
	 * Stored by reference; null until set.
	 */
	private Date timeCreated;
	/**
	 * A double that starts at 0.0; nothing here limits it to 0 through 100.
	 */
	private double scorePercentage;

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public double getScorePercentage() {
		return scorePercentage;
	}

	public void setScorePercentage(double scorePercentage) {
		this.scorePercentage = scorePercentage;
	}
}

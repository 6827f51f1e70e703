/*
 * Keeps a metric group's name, identifier and its current and previous weighted averages, and owns
 * the list of per-metric ScoreSummaryResult objects. Apart from the list, every member is a plain
 * getter and setter pair with no checks.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The weighted average of one metric group of a scorecard run, with the scores of its metrics.
 */
public class ScoreGroupResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ScoreGroupResult.class);

	private String groupName;
	private double weightedAverage;
	/**
	 * A double, so it reads 0.0 until set, which can't be told apart from a real average of zero.
	 */
	private double previousWeightedAverage;
	private String metricGroupIdentifier;
	/**
	 * Final with no setter, so the getter always hands back this same list instance, and callers
	 * change the group's metrics by adding to or removing from it.
	 */
	private final List<ScoreSummaryResult> scoreSummaryResultList = containment();

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public double getWeightedAverage() {
		return weightedAverage;
	}

	public void setWeightedAverage(double weightedAverage) {
		this.weightedAverage = weightedAverage;
	}

	public double getPreviousWeightedAverage() {
		return previousWeightedAverage;
	}

	public void setPreviousWeightedAverage(double previousWeightedAverage) {
		this.previousWeightedAverage = previousWeightedAverage;
	}

	public String getMetricGroupIdentifier() {
		return metricGroupIdentifier;
	}

	public void setMetricGroupIdentifier(String metricGroupIdentifier) {
		this.metricGroupIdentifier = metricGroupIdentifier;
	}

	public List<ScoreSummaryResult> getScoreSummaryResultList() {
		return scoreSummaryResultList;
	}
}

/*
 * Holds one metric's score, its current and previous valid percentages, row counts, weight, field
 * key and creation time, and owns the list of values the metric accepts. Every scalar is a plain
 * getter and setter pair, so nothing here checks that invalidRows is at most totalRows or that the
 * percentages agree with the counts; whoever fills the object must keep those consistent.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Date;
import java.util.List;

/**
 * The score of one metric (a column and its valid values) in a scorecard run.
 */
public class ScoreSummaryResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ScoreSummaryResult.class);

	private String scoreName;
	private double scoreValue;
	private double validPercentage;
	/**
	 * Like the other numeric fields, it defaults to 0 until set, so an unset value reads the same
	 * as a real zero.
	 */
	private double previousValidPercentage;
	private long totalRows;
	private long invalidRows;
	/**
	 * A long, not a double. Any weighted average built from it is computed outside this class.
	 */
	private long weight;
	private long fieldKey;
	private String metricIdentifier;
	/**
	 * The getter returns this same Date object and the setter keeps the caller's, so changing
	 * either one later changes the value held here.
	 */
	private Date timeCreated;
	/**
	 * Final with no setter, so callers add valid values through the list returned by the getter,
	 * which is always the same instance.
	 */
	private final List<ValidValue> validValueList = containment();

	public String getScoreName() {
		return scoreName;
	}

	public void setScoreName(String scoreName) {
		this.scoreName = scoreName;
	}

	public double getScoreValue() {
		return scoreValue;
	}

	public void setScoreValue(double scoreValue) {
		this.scoreValue = scoreValue;
	}

	public double getValidPercentage() {
		return validPercentage;
	}

	public void setValidPercentage(double validPercentage) {
		this.validPercentage = validPercentage;
	}

	public double getPreviousValidPercentage() {
		return previousValidPercentage;
	}

	public void setPreviousValidPercentage(double previousValidPercentage) {
		this.previousValidPercentage = previousValidPercentage;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public long getInvalidRows() {
		return invalidRows;
	}

	public void setInvalidRows(long invalidRows) {
		this.invalidRows = invalidRows;
	}

	public long getWeight() {
		return weight;
	}

	public void setWeight(long weight) {
		this.weight = weight;
	}

	public long getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(long fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getMetricIdentifier() {
		return metricIdentifier;
	}

	public void setMetricIdentifier(String metricIdentifier) {
		this.metricIdentifier = metricIdentifier;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public List<ValidValue> getValidValueList() {
		return validValueList;
	}
}

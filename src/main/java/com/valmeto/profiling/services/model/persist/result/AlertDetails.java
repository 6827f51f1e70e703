/*
 * Carries the data of one alert: its names, current and previous scores, source, field and rule,
 * bucket types, and a list of nested AlertDetails, so alerts can form a tree. All fields are plain
 * mutable properties. Only getFieldName adds behaviour, by turning null into an empty string.
 * ICLASS uses the raw IClass type here, while the model package uses the generic form.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * A score that crossed its threshold, for the notification mail. A group carries the
 * alerts of its metrics in its alert details list.
 */
public class AlertDetails extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(AlertDetails.class);

	private String name;
	private String parentName;
	/**
	 * Both scores are doubles that start at 0.0, so a previous score that was never set reads as
	 * 0.0, not as missing.
	 */
	private double currentScore;
	private double previousScore;
	private String dataSourceName;
	private String fieldName;
	/**
	 * Written through setIsVirtual and read through isVirtual, which follows the boolean getter
	 * pattern.
	 */
	private boolean isVirtual;
	private String ruleName;
	private String ruleType;
	private String sourceBucketType;
	private String targetBucketType;
	/**
	 * Final, built by containment() and never replaced. Nested alerts are added through
	 * getAlertDetailsList(), and a child may hold children of its own.
	 */
	private final List<AlertDetails> alertDetailsList = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public double getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(double currentScore) {
		this.currentScore = currentScore;
	}

	public double getPreviousScore() {
		return previousScore;
	}

	public void setPreviousScore(double previousScore) {
		this.previousScore = previousScore;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setIsVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getSourceBucketType() {
		return sourceBucketType;
	}

	public void setSourceBucketType(String sourceBucketType) {
		this.sourceBucketType = sourceBucketType;
	}

	public String getTargetBucketType() {
		return targetBucketType;
	}

	public void setTargetBucketType(String targetBucketType) {
		this.targetBucketType = targetBucketType;
	}

	public List<AlertDetails> getAlertDetailsList() {
		return alertDetailsList;
	}

	/** The field name, or "" when none is set, so that callers can compare and print it. */
	public String getFieldName() {
		// Only the returned value is changed: after setFieldName(null), this returns "" while the
		// field itself stays null.
		return fieldName == null ? "" : fieldName;
	}

	public boolean isVirtual() {
		return isVirtual;
	}
}

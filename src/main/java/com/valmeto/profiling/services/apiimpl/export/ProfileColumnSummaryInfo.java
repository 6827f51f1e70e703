/*
 * Holds one column's profiling results for the export pages as plain fields behind getters and
 * setters, with no logic of its own. Counts are kept as long values, while percentages, data type,
 * run time and minimum and maximum values are kept as text. ProfilePublisher reads isProfiled,
 * getDistinct and getProfileColumn to size the value-frequency sheets, and the string constants
 * are labels for result properties.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;

import java.util.List;

public class ProfileColumnSummaryInfo {
	private String id;
	private String profileColumn;
	private String ruleId;
	/**
	 * Number of distinct values. ProfilePublisher caps it with the MaxValueFrequencyPairs property
	 * to decide how many value-frequency rows this column contributes.
	 */
	private long distinct;
	private long nulls;
	/**
	 * The percentages and inferred type are held as strings, so this class does no formatting or
	 * arithmetic on them.
	 */
	private String inferredDataTypePercent;
	private String percentNull;
	private String percentDistinct;
	private String inferredDataType;
	private long totalRows;
	/**
	 * Only columns with this flag set count toward the value-frequency row total in
	 * ProfilePublisher.
	 */
	private boolean profiled;
	private String lastRunTime;
	/**
	 * The setter stores the caller's list itself, so later changes to that list show through the
	 * getter.
	 */
	private List<FieldFunctionResultSummary> domainInferenceProperties;
	/**
	 * Stored as the caller's array, in the same way as the list above.
	 */
	private ProfileAggregatePropertiesInfo[] aggregateProperties;
	private String fieldType;
	private long prec;
	private int scale;
	/**
	 * Minimum and maximum are kept as text, so one field can carry values of any column type.
	 */
	private String maxValue;
	private String minValue;
	//Profile Result Properties
	public static final String PROFILE_RESULTS_MAX_LENGTH = "Maximum Length";
	/**
	 * Fixed display labels for result properties, shared as constants so every page uses the same
	 * wording.
	 */
	public static final String PROFILE_RESULTS_MIN_LENGTH = "Minimum Length";
	public static final String PROFILE_RESULTS_STANDARD_DEVIATION = "Standard Deviation";
	public static final String PROFILE_RESULTS_MEDIAN = "Median"; 
	public static final String PROFILE_RESULTS_AVERAGE = "Average";
	public static final String PROFILE_RESULTS_TOP_N = "Top";
	public static final String PROFILE_RESULTS_BOTTOM_N = "Bottom";

	
	/**
	 * Column name, which ProfilePublisher uses as the key of its per-column row-count map.
	 */
	public String getProfileColumn() {
		return profileColumn;
	}
	public void setProfileColumn(String profileColumn) {
		this.profileColumn = profileColumn;
	}
	public long getDistinct() {
		return distinct;
	}
	public void setDistinct(long distinct) {
		this.distinct = distinct;
	}
	public long getNulls() {
		return nulls;
	}
	public void setNulls(long nulls) {
		this.nulls = nulls;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPercentDistinct() {
		return percentDistinct;
	}
	public void setPercentDistinct(String percentDistinct) {
		this.percentDistinct = percentDistinct;
	}
	public String getPercentNull() {
		return percentNull;
	}
	public void setPercentNull(String percentNull) {
		this.percentNull = percentNull;
	}
	public String getInferredDataType() {
		return inferredDataType;
	}
	public void setInferredDataType(String inferredDataType) {
		this.inferredDataType = inferredDataType;
	}
	public List<FieldFunctionResultSummary> getDomainInferenceProperties() {
		return domainInferenceProperties;
	}
	public void setDomainInferenceProperties(
			List<FieldFunctionResultSummary> domainInferenceProperties) {
		this.domainInferenceProperties = domainInferenceProperties;
	}
	public ProfileAggregatePropertiesInfo[] getAggregateProperties() {
		return aggregateProperties;
	}
	public void setAggregateProperties(
			ProfileAggregatePropertiesInfo[] aggregateProperties) {
		this.aggregateProperties = aggregateProperties;
	}
	public long getTotalRows() {
		return totalRows;
	}
	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}
	public String getRuleId() {
		return ruleId;
	}
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	
	/**
	 * Checked by ProfilePublisher before counting this column's distinct values.
	 */
	public boolean isProfiled() {
		return profiled;
	}
	public void setProfiled(boolean profiled) {
		this.profiled = profiled;
	}
	public String getLastRunTime() {
		return lastRunTime;
	}
	public void setLastRunTime(String lastRunTime) {
		this.lastRunTime = lastRunTime;
	}
	public String getInferredDataTypePercent() {
		return inferredDataTypePercent;
	}
	public void setInferredDataTypePercent(String inferredDataTypePercent) {
		this.inferredDataTypePercent = inferredDataTypePercent;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	public String getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}
	public String getMinValue() {
		return minValue;
	}
	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}


	public long getPrec() {
		return prec;
	}
	public void setPrec(long prec) {
		this.prec = prec;
	}
	public int getScale() {
		return scale;
	}
	public void setScale(int scale) {
		this.scale = scale;
	}

}

/*
 * Flattens the data domain result for one field into a single bean. It holds the run keys (profile
 * version, profile run, function) and a row identifier, the source, record, function and field
 * names and IDs, and the field's type with its precision and scale. It also holds two
 * DataDomainInferenceResultSummary objects, each with its own creation time. There is no logic
 * here: the long fields start at 0 and the others at null.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainInferenceResultSummary;

import java.util.Date;

/**
 * One field in which a data domain was found: the inferred summary and the summary of a later
 * verification.
 */
public class DataDomainResultSummaryDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainResultSummaryDetail.class);

	/**
	 * These three keys match the first three of ColumnRunFunctionIdentifier. This bean has no
	 * table or column key; it holds ID strings and names for those instead.
	 */
	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;
	/**
	 * A long like the keys above, so it reads 0 when unset.
	 */
	private long rowIdentifier;
	/**
	 * Both creation times are stored by reference and null until set.
	 */
	private Date resultSummaryCreationTime;
	/**
	 * Each summary has its own time, and the setters are independent, so either time can be set
	 * without the other.
	 */
	private Date verifiedResultSummaryCreationTime;
	/**
	 * sourceID and recordID are bare strings, not SourceIdentifier or ProfileableRecordIdentifier.
	 * Compare them with those identifiers' getSourceID() and getProfileableRecordID().
	 */
	private String sourceID;
	private String connectionName;
	private String recordID;
	private String sourceName;
	private String recordName;
	private String functionName;
	private String fieldName;
	private String fieldType;
	/**
	 * Precision and scale are longs that start at 0, so a field type without them reads as 0
	 * rather than as missing.
	 */
	private long precision;
	private long scale;
	private DataDomainInferenceResultSummary resultSummary;
	/**
	 * Null until set. It is kept alongside resultSummary rather than replacing it, so both the
	 * inferred summary and the verified summary stay readable.
	 */
	private DataDomainInferenceResultSummary verifiedResultSummary;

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

	public long getFunctionKey() {
		return functionKey;
	}

	public void setFunctionKey(long functionKey) {
		this.functionKey = functionKey;
	}

	public long getRowIdentifier() {
		return rowIdentifier;
	}

	public void setRowIdentifier(long rowIdentifier) {
		this.rowIdentifier = rowIdentifier;
	}

	public Date getResultSummaryCreationTime() {
		return resultSummaryCreationTime;
	}

	public void setResultSummaryCreationTime(Date resultSummaryCreationTime) {
		this.resultSummaryCreationTime = resultSummaryCreationTime;
	}

	public Date getVerifiedResultSummaryCreationTime() {
		return verifiedResultSummaryCreationTime;
	}

	public void setVerifiedResultSummaryCreationTime(Date verifiedResultSummaryCreationTime) {
		this.verifiedResultSummaryCreationTime = verifiedResultSummaryCreationTime;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getRecordID() {
		return recordID;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public long getPrecision() {
		return precision;
	}

	public void setPrecision(long precision) {
		this.precision = precision;
	}

	public long getScale() {
		return scale;
	}

	public void setScale(long scale) {
		this.scale = scale;
	}

	public DataDomainInferenceResultSummary getResultSummary() {
		return resultSummary;
	}

	public void setResultSummary(DataDomainInferenceResultSummary resultSummary) {
		this.resultSummary = resultSummary;
	}

	public DataDomainInferenceResultSummary getVerifiedResultSummary() {
		return verifiedResultSummary;
	}

	public void setVerifiedResultSummary(DataDomainInferenceResultSummary verifiedResultSummary) {
		this.verifiedResultSummary = verifiedResultSummary;
	}
}

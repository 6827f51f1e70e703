/*
 * Extends FunctionResultSummaryDetails, inheriting its version, run and function keys, row id and
 * two creation times. It adds the field the function ran on, with that field's record, source and
 * connection, plus an inferred and a verified summary. Both summaries share the
 * FieldFunctionResultSummary type, unlike EntityResultSummaryDetail, whose two summaries have
 * different types.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;

/**
 * A field function result (a data domain inference) of one field, with its record and source.
 */
public class FieldFunctionResultSummaryDetails extends FunctionResultSummaryDetails {
	private static final long serialVersionUID = 1L;
	/**
	 * Hides the ICLASS inherited from FunctionResultSummaryDetails, so the two classes' ICLASS
	 * fields are different handles; a static field is chosen by the type named in the code, not by
	 * the runtime object.
	 */
	public static final IClass ICLASS = new IClass(FieldFunctionResultSummaryDetails.class);

	private String sourceID;
	private String connectionName;
	private String recordID;
	private String sourceName;
	private String recordName;
	private String functionName;
	private String fieldName;
	private String fieldType;
	/**
	 * Precision and scale are primitive longs, so if never set they read 0, which cannot be told
	 * apart from an explicit 0.
	 */
	private long fieldPrecision;
	private long fieldScale;
	/**
	 * Both summaries share one type; verifiedResultSummary stays null until set, so check it
	 * before use.
	 */
	private FieldFunctionResultSummary resultSummary;
	private FieldFunctionResultSummary verifiedResultSummary;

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

	public long getFieldPrecision() {
		return fieldPrecision;
	}

	public void setFieldPrecision(long fieldPrecision) {
		this.fieldPrecision = fieldPrecision;
	}

	public long getFieldScale() {
		return fieldScale;
	}

	public void setFieldScale(long fieldScale) {
		this.fieldScale = fieldScale;
	}

	public FieldFunctionResultSummary getResultSummary() {
		return resultSummary;
	}

	public void setResultSummary(FieldFunctionResultSummary resultSummary) {
		this.resultSummary = resultSummary;
	}

	public FieldFunctionResultSummary getVerifiedResultSummary() {
		return verifiedResultSummary;
	}

	public void setVerifiedResultSummary(FieldFunctionResultSummary verifiedResultSummary) {
		this.verifiedResultSummary = verifiedResultSummary;
	}
}

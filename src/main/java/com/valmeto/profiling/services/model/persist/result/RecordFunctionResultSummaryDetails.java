/*
 * Extends FunctionResultSummaryDetails with one parent-child relation between two records. For
 * each side it holds boxed Short codes for the record id, source id, record name, source name and
 * connection name. It also holds plain String record ids for each side, and an inferred and a
 * verified RecordFunctionResultSummary. ProfileRecordGroupDetails holds such rows next to the
 * StringValue entries that give the strings behind their short codes.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.profiling.services.model.persist.result.summary.RecordFunctionResultSummary;

/**
 * A record function result between two records (a PK-FK relation), with the records and sources as short codes
 * or ids, the inferred summary and the summary of a later verification.
 */
public class RecordFunctionResultSummaryDetails extends FunctionResultSummaryDetails {
	private static final long serialVersionUID = 1L;
	/**
	 * Hides the inherited ICLASS, as the field variant does.
	 */
	public static final IClass ICLASS = new IClass(RecordFunctionResultSummaryDetails.class);

	/**
	 * Boxed Short, so each code reads null until set; unboxing a null into a short throws
	 * NullPointerException, and no code above 32767 fits.
	 */
	private Short parentRecordIntID;
	private Short childRecordIntID;
	private Short parentSourceIntID;
	private Short childSourceIntID;
	/**
	 * Names are Short codes here too, not strings, unlike EntityResultSummaryDetail, which holds
	 * the names as Strings.
	 */
	private Short parentRecordIntName;
	private Short childRecordIntName;
	private Short parentSourceIntName;
	private Short childSourceIntName;
	private Short parentSourceConnectionIntName;
	private Short childSourceConnectionIntName;
	/**
	 * Record ids appear twice, as Short codes above and as Strings here; each setter works on its
	 * own field, so nothing keeps the two in agreement.
	 */
	private String parentRecordID;
	private String childRecordID;
	/**
	 * Both summaries have the same type; verifiedResultSummary is null until set, while its
	 * creation time is held separately in the base class.
	 */
	private RecordFunctionResultSummary resultSummary;
	private RecordFunctionResultSummary verifiedResultSummary;

	public Short getParentRecordIntID() {
		return parentRecordIntID;
	}

	public void setParentRecordIntID(Short parentRecordIntID) {
		this.parentRecordIntID = parentRecordIntID;
	}

	public Short getChildRecordIntID() {
		return childRecordIntID;
	}

	public void setChildRecordIntID(Short childRecordIntID) {
		this.childRecordIntID = childRecordIntID;
	}

	public Short getParentSourceIntID() {
		return parentSourceIntID;
	}

	public void setParentSourceIntID(Short parentSourceIntID) {
		this.parentSourceIntID = parentSourceIntID;
	}

	public Short getChildSourceIntID() {
		return childSourceIntID;
	}

	public void setChildSourceIntID(Short childSourceIntID) {
		this.childSourceIntID = childSourceIntID;
	}

	public Short getParentRecordIntName() {
		return parentRecordIntName;
	}

	public void setParentRecordIntName(Short parentRecordIntName) {
		this.parentRecordIntName = parentRecordIntName;
	}

	public Short getChildRecordIntName() {
		return childRecordIntName;
	}

	public void setChildRecordIntName(Short childRecordIntName) {
		this.childRecordIntName = childRecordIntName;
	}

	public Short getParentSourceIntName() {
		return parentSourceIntName;
	}

	public void setParentSourceIntName(Short parentSourceIntName) {
		this.parentSourceIntName = parentSourceIntName;
	}

	public Short getChildSourceIntName() {
		return childSourceIntName;
	}

	public void setChildSourceIntName(Short childSourceIntName) {
		this.childSourceIntName = childSourceIntName;
	}

	public Short getParentSourceConnectionIntName() {
		return parentSourceConnectionIntName;
	}

	public void setParentSourceConnectionIntName(Short parentSourceConnectionIntName) {
		this.parentSourceConnectionIntName = parentSourceConnectionIntName;
	}

	public Short getChildSourceConnectionIntName() {
		return childSourceConnectionIntName;
	}

	public void setChildSourceConnectionIntName(Short childSourceConnectionIntName) {
		this.childSourceConnectionIntName = childSourceConnectionIntName;
	}

	public String getParentRecordID() {
		return parentRecordID;
	}

	public void setParentRecordID(String parentRecordID) {
		this.parentRecordID = parentRecordID;
	}

	public String getChildRecordID() {
		return childRecordID;
	}

	public void setChildRecordID(String childRecordID) {
		this.childRecordID = childRecordID;
	}

	public RecordFunctionResultSummary getResultSummary() {
		return resultSummary;
	}

	public void setResultSummary(RecordFunctionResultSummary resultSummary) {
		this.resultSummary = resultSummary;
	}

	public RecordFunctionResultSummary getVerifiedResultSummary() {
		return verifiedResultSummary;
	}

	public void setVerifiedResultSummary(RecordFunctionResultSummary verifiedResultSummary) {
		this.verifiedResultSummary = verifiedResultSummary;
	}
}

/*
 * Holds one parent-child relation between two records of an entity. It carries the run and
 * function keys, a row id, and each side's record, source and connection. It also holds two
 * summaries of different types: an inter-source structure analysis result and a referential
 * integrity analysis result. Every property is a plain field behind a getter and setter with no
 * validation or cross-checks, so keeping the parent and child values consistent is left to whoever
 * fills the object.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.result.summary.InterSourceStructureAnalysisResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.ReferentialIntegrityAnalysisResultSummary;

import java.util.Date;

/**
 * One relation between two records of an entity: the inferred summary and the summary of a later
 * verification.
 */
public class EntityResultSummaryDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(EntityResultSummaryDetail.class);

	/**
	 * profileVersionKey, profileRunKey and functionKey form the same three-part key that
	 * FunctionResultIdentifier compares in equals; all three read 0 until set.
	 */
	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;
	/**
	 * Primitive long, so it reads 0 until set, and an unset row cannot be told apart from a row
	 * with id 0.
	 */
	private long rowIdentifier;
	/**
	 * Two separate timestamps, one named for each summary; nothing here keeps them in step with
	 * the summary fields, so a verified time may be set while verifiedResultSummary is still null.
	 */
	private Date resultSummaryCreationTime;
	private Date verifiedResultSummaryCreationTime;
	/**
	 * Parent and child fields come in matching pairs (record id, source id, record name, source
	 * name, connection name); every getter returns exactly what its setter stored, or null if it
	 * was never set.
	 */
	private String parentRecordID;
	private String childRecordID;
	private String parentSourceID;
	private String childSourceID;
	private String parentRecordName;
	private String childRecordName;
	private String parentSourceName;
	private String childSourceName;
	private String parentSourceConnectionName;
	private String childSourceConnectionName;
	/**
	 * The inferred relation is an InterSourceStructureAnalysisResultSummary, while the verified
	 * one below is a ReferentialIntegrityAnalysisResultSummary, so code that reads both must
	 * handle two distinct summary classes.
	 */
	private InterSourceStructureAnalysisResultSummary resultSummary;
	private ReferentialIntegrityAnalysisResultSummary verifiedResultSummary;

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
		// Returns the stored Date object itself, not a copy, so changing it through the returned
		// reference also changes this detail's timestamp.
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

	public String getParentSourceID() {
		return parentSourceID;
	}

	public void setParentSourceID(String parentSourceID) {
		this.parentSourceID = parentSourceID;
	}

	public String getChildSourceID() {
		return childSourceID;
	}

	public void setChildSourceID(String childSourceID) {
		this.childSourceID = childSourceID;
	}

	public String getParentRecordName() {
		return parentRecordName;
	}

	public void setParentRecordName(String parentRecordName) {
		this.parentRecordName = parentRecordName;
	}

	public String getChildRecordName() {
		return childRecordName;
	}

	public void setChildRecordName(String childRecordName) {
		this.childRecordName = childRecordName;
	}

	public String getParentSourceName() {
		return parentSourceName;
	}

	public void setParentSourceName(String parentSourceName) {
		this.parentSourceName = parentSourceName;
	}

	public String getChildSourceName() {
		return childSourceName;
	}

	public void setChildSourceName(String childSourceName) {
		this.childSourceName = childSourceName;
	}

	public String getParentSourceConnectionName() {
		return parentSourceConnectionName;
	}

	public void setParentSourceConnectionName(String parentSourceConnectionName) {
		this.parentSourceConnectionName = parentSourceConnectionName;
	}

	public String getChildSourceConnectionName() {
		return childSourceConnectionName;
	}

	public void setChildSourceConnectionName(String childSourceConnectionName) {
		this.childSourceConnectionName = childSourceConnectionName;
	}

	public InterSourceStructureAnalysisResultSummary getResultSummary() {
		return resultSummary;
	}

	public void setResultSummary(InterSourceStructureAnalysisResultSummary resultSummary) {
		this.resultSummary = resultSummary;
	}

	public ReferentialIntegrityAnalysisResultSummary getVerifiedResultSummary() {
		return verifiedResultSummary;
	}

	public void setVerifiedResultSummary(ReferentialIntegrityAnalysisResultSummary verifiedResultSummary) {
		this.verifiedResultSummary = verifiedResultSummary;
	}
}

/*
 * Base result row shared by FieldFunctionResultSummaryDetails and
 * RecordFunctionResultSummaryDetails. It holds the version, run and function keys that locate a
 * function result, a row identifier, and the creation times of an inferred and a verified summary.
 * The summary objects themselves are added by the subclasses.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Date;

/**
 * One result row of a function, with the run that produced it.
 */
public class FunctionResultSummaryDetails extends IMFObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Each subclass declares its own ICLASS that hides this one, so the handle used depends on
	 * which class the code names.
	 */
	public static final IClass ICLASS = new IClass(FunctionResultSummaryDetails.class);

	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;
	private long rowIdentifier;
	/**
	 * Both Date getters return the stored object itself, so a change made through the returned
	 * reference alters this row.
	 */
	private Date resultSummaryCreationTime;
	private Date verifiedResultSummaryCreationTime;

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
}

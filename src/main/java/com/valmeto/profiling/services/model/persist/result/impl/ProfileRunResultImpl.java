/*
 * Holds one profile run: its status, creation time, latest flag, profile name and two lists of
 * function results. Its key lives in the runtime's object info rather than in a field. toString
 * reads that key through getIdentifier, so printing a run consults the runtime.
 */
package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.ProfileRunIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileRunResult;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A profile run, mapped on IDP_PROFILE_RUN. Its identity is its {@link ProfileRunIdentifier}.
 */
public class ProfileRunResultImpl extends IMFObject implements ProfileRunResult {
	private static final long serialVersionUID = 1L;

	private String status;
	private Date timeCreated;
	/**
	 * Accessed as getIsLatest and setIsLatest, which by bean naming makes the property "isLatest",
	 * matching the field name. A primitive boolean, so it reads false until set.
	 */
	private boolean isLatest;
	private String profileName;
	@SuppressWarnings("unused")
	private Integer numSessions;
	/**
	 * Both lists start empty, so their getters return a list rather than null unless a private
	 * setter replaces it.
	 */
	private List<RecordFunctionResult> recordFunctionResults = new ArrayList<RecordFunctionResult>();
	private List<FieldFunctionResult> fieldFunctionResults = new ArrayList<FieldFunctionResult>();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	/** Whether this is the latest run of its profile. */
	public boolean getIsLatest() {
		return isLatest;
	}

	public void setIsLatest(boolean isLatest) {
		this.isLatest = isLatest;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Private with no caller here, and the same holds for the field-results setter below. Callers
	 * change the results in place through the getters, which return the stored lists themselves.
	 */
	@SuppressWarnings("unused")
	private void setRecordFunctionResults(List<RecordFunctionResult> recordFunctionResults) {
		this.recordFunctionResults = recordFunctionResults;
	}

	public List<RecordFunctionResult> getRecordFunctionResults() {
		return recordFunctionResults;
	}

	@SuppressWarnings("unused")
	private void setFieldFunctionResults(List<FieldFunctionResult> fieldFunctionResults) {
		this.fieldFunctionResults = fieldFunctionResults;
	}

	public List<FieldFunctionResult> getFieldFunctionResults() {
		return fieldFunctionResults;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public ProfileRunIdentifier getIdentifier() {
		// Read from the runtime's record for this object. The cast throws ClassCastException if an
		// identity of another type was stored.
		return (ProfileRunIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(ProfileRunIdentifier identifier) {
		// No field is written; the value goes into the runtime record that getIdentifier and
		// toString read.
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}

	@Override
	public String toString() {
		// Combines the identifier's own toString with the status, in the form "ProfileRun[" +
		// identifier + "," + status + "]".
		return "ProfileRun[" + getIdentifier() + "," + status + "]";
	}
}

/*
 * Holds one record function run: its status, creation time, record view definition and function
 * result, all stored and returned as given. Its four-part key is kept in the runtime's object info
 * and reached only through getIdentifier and setIdentifier.
 */
package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResult;
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.TableRunFunctionIdentifier;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableRecordViewDefinition;

import java.util.Date;

/**
 * A record function run, mapped on IDP_RECORD_RUN. Its identity is its {@link TableRunFunctionIdentifier}.
 */
public class RecordRunFunctionResultImpl extends IMFObject implements RecordRunFunctionResult {
	private static final long serialVersionUID = 1L;

	private String status;
	private Date timeCreated;
	/**
	 * Null until set. It names the record the function ran on.
	 */
	private ProfileableRecordViewDefinition recordViewDefinition;
	/**
	 * A separate object with its own identity, typed by the interface, so whichever implementation
	 * is set is returned unchanged.
	 */
	private RecordFunctionResult recordFunctionResult;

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

	public ProfileableRecordViewDefinition getRecordViewDefinition() {
		return recordViewDefinition;
	}

	public void setRecordViewDefinition(ProfileableRecordViewDefinition recordViewDefinition) {
		this.recordViewDefinition = recordViewDefinition;
	}

	public RecordFunctionResult getRecordFunctionResult() {
		return recordFunctionResult;
	}

	public void setRecordFunctionResult(RecordFunctionResult recordFunctionResult) {
		this.recordFunctionResult = recordFunctionResult;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public TableRunFunctionIdentifier getIdentifier() {
		// There is no identifier field. The cast throws ClassCastException if the runtime holds an
		// identity of another type for this object.
		return (TableRunFunctionIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(TableRunFunctionIdentifier identifier) {
		// Stores into the runtime record that getIdentifier reads back, so the two always agree
		// for the same object.
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

/*
 * Holds one field function run: its status, creation time, function view, result and sampling
 * metrics. Its key is kept only in the runtime's object info and reached through getIdentifier and
 * setIdentifier. All references are stored and returned as given, with no null checks.
 */
package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.ColumnRunFunctionIdentifier;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.SamplingMetrics;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;

import java.util.Date;

/**
 * A field function run, mapped on IDP_FIELD_RUN. Its identity is its {@link ColumnRunFunctionIdentifier}.
 */
public class FieldRunFunctionResultImpl extends IMFObject implements FieldRunFunctionResult {
	private static final long serialVersionUID = 1L;

	private String status;
	private Date timeCreated;
	/**
	 * The property name differs from the interface's getter name only in its Definition part, so
	 * this getter and setter pair is what the property resolves to.
	 */
	private FieldFunctionView fieldFunctionDefinitionView;
	private FieldFunctionResult fieldFunctionResult;
	/**
	 * Null until set. Readers of a run must handle a missing sampling record.
	 */
	private SamplingMetrics samplingMetrics;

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

	public FieldFunctionView getFieldFunctionDefinitionView() {
		return fieldFunctionDefinitionView;
	}

	public void setFieldFunctionDefinitionView(FieldFunctionView fieldFunctionDefinitionView) {
		this.fieldFunctionDefinitionView = fieldFunctionDefinitionView;
	}

	public FieldFunctionResult getFieldFunctionResult() {
		return fieldFunctionResult;
	}

	public void setFieldFunctionResult(FieldFunctionResult fieldFunctionResult) {
		this.fieldFunctionResult = fieldFunctionResult;
	}

	public SamplingMetrics getSamplingMetrics() {
		return samplingMetrics;
	}

	public void setSamplingMetrics(SamplingMetrics samplingMetrics) {
		this.samplingMetrics = samplingMetrics;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public ColumnRunFunctionIdentifier getIdentifier() {
		// There is no identifier field. The value comes from the runtime's record for this object,
		// and the cast throws ClassCastException if an identity of another type was stored there.
		return (ColumnRunFunctionIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(ColumnRunFunctionIdentifier identifier) {
		// Writes into the same runtime record that getIdentifier reads, so a value set here is the
		// one read back.
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

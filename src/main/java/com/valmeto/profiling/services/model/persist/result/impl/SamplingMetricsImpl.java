package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.SamplingMetrics;
import com.valmeto.profiling.services.model.persist.result.SamplingMetricsIdentifier;

/**
 * The sampling of a record in a run, mapped on IDP_SAMPLING_METRICS.
 */
public class SamplingMetricsImpl extends IMFObject implements SamplingMetrics {
	private static final long serialVersionUID = 1L;

	private String samplingType;
	private long totalRows;
	private long totalProfiledRows;

	public String getSamplingType() {
		return samplingType;
	}

	public void setSamplingType(String samplingType) {
		this.samplingType = samplingType;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public long getTotalProfiledRows() {
		return totalProfiledRows;
	}

	public void setTotalProfiledRows(long totalProfiledRows) {
		this.totalProfiledRows = totalProfiledRows;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public SamplingMetricsIdentifier getIdentifier() {
		return (SamplingMetricsIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(SamplingMetricsIdentifier identifier) {
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

// Stand-in for the host's profile model: which rows of a source a profile reads. The sampling type is "No Sampling", "First N Sampling", "Random Sampling" or "Manual Sampling"; the value is a row count and the percentage a fraction of the rows.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class SamplingPolicy extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(SamplingPolicy.class);

	private String samplingType;
	private int samplingValue;
	private float samplingPercentage;

	public String getSamplingType() {
		return samplingType;
	}

	public void setSamplingType(String samplingType) {
		this.samplingType = samplingType;
	}

	public int getSamplingValue() {
		return samplingValue;
	}

	public void setSamplingValue(int samplingValue) {
		this.samplingValue = samplingValue;
	}

	public float getSamplingPercentage() {
		return samplingPercentage;
	}

	public void setSamplingPercentage(float samplingPercentage) {
		this.samplingPercentage = samplingPercentage;
	}
}

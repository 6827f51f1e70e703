/*
 * Extends the common drilldown request for a drilldown that reads rows from the source. It adds
 * the function key, the sampling policy for reading rows, and a DomainDiscoveryResultsFilterInfo
 * naming a data domain. Unlike JoinResultsDrilldownFilter, it names the results by a bare function
 * key rather than by a ProfileResultsIdentifier.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.profile.SamplingPolicy;

/**
 * A drilldown that reads the rows from the source itself.
 */
public class LiveResultsDrilldownFilter extends AbstractResultsDrilldownFilter {
	private static final long serialVersionUID = 1L;
	public static final IClass<LiveResultsDrilldownFilter> ICLASS = new IClass<LiveResultsDrilldownFilter>(LiveResultsDrilldownFilter.class);

	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	private long profileFunctionKey;
	private SamplingPolicy samplingPolicy;
	private DomainDiscoveryResultsFilterInfo domaindResultsFilterInfo;

	public long getProfileFunctionKey() {
		return profileFunctionKey;
	}

	public void setProfileFunctionKey(long profileFunctionKey) {
		this.profileFunctionKey = profileFunctionKey;
	}

	public SamplingPolicy getSamplingPolicy() {
		return samplingPolicy;
	}

	public void setSamplingPolicy(SamplingPolicy samplingPolicy) {
		this.samplingPolicy = samplingPolicy;
	}

	public DomainDiscoveryResultsFilterInfo getDomaindResultsFilterInfo() {
		return domaindResultsFilterInfo;
	}

	public void setDomaindResultsFilterInfo(DomainDiscoveryResultsFilterInfo domaindResultsFilterInfo) {
		this.domaindResultsFilterInfo = domaindResultsFilterInfo;
	}
}

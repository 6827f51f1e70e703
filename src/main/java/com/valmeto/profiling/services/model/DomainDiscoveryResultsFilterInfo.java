/*
 * Holds the filter kind and the chosen data domain of a live drilldown; LiveResultsDrilldownFilter
 * keeps one in its domaindResultsFilterInfo field. Unlike DataDomainResultsDrilldownFilterInfo, it
 * names no column and is not a DrilldownInfo.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.DataDomain;

/**
 * The data domain a live drilldown selects rows for.
 */
public class DomainDiscoveryResultsFilterInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<DomainDiscoveryResultsFilterInfo> ICLASS = new IClass<DomainDiscoveryResultsFilterInfo>(DomainDiscoveryResultsFilterInfo.class);

	/**
	 * A plain string; no set of allowed values is enforced here.
	 */
	private String filterType;
	private DataDomain selectedDataDomain;

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public DataDomain getSelectedDataDomain() {
		return selectedDataDomain;
	}

	public void setSelectedDataDomain(DataDomain selectedDataDomain) {
		this.selectedDataDomain = selectedDataDomain;
	}
}

/*
 * Carries a data domain drilldown request: the column, the kind of filter and the data domain, all
 * stored without checks. Being a DrilldownInfo subtype, it can be passed wherever a DrilldownInfo
 * is accepted.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.profile.DataDomain;

/**
 * A drilldown into the rows of a column that match a data domain.
 */
public class DataDomainResultsDrilldownFilterInfo extends DrilldownInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass<DataDomainResultsDrilldownFilterInfo> ICLASS = new IClass<DataDomainResultsDrilldownFilterInfo>(DataDomainResultsDrilldownFilterInfo.class);

	private String columnName;
	/**
	 * A plain string; no set of allowed values is enforced here, so its meaning rests with the
	 * code that reads it.
	 */
	private String filterType;
	private DataDomain dataDomain;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public DataDomain getDataDomain() {
		return dataDomain;
	}

	public void setDataDomain(DataDomain dataDomain) {
		this.dataDomain = dataDomain;
	}
}

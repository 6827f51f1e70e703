/*
 * Gathers what one summary-detail request needs into one mutable bean: the results to read, the
 * record and function type, the verbose policy, the filter value, the sort option and the
 * drilldown domain info. It only stores and returns these references. It validates nothing and
 * sets no defaults, so each field is null until a caller sets it.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;

/**
 * Asks for the summary rows (such as value frequencies) of one function result, sorted and narrowed
 * to the filter values. Callers may put annotations on it (such as the request id).
 */
public class ResultsSummaryDetailFilter extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ResultsSummaryDetailFilter> ICLASS = new IClass<ResultsSummaryDetailFilter>(ResultsSummaryDetailFilter.class);

	private ProfileResultsIdentifier profileResultsIdentifier;
	/**
	 * The record and function type come from the metadata profile package rather than from the
	 * identifiers of this package. They are stored by reference, not copied.
	 */
	private ProfileableRecord profileableRecord;
	private FunctionType functionType;
	private VerbosePolicy verbosePolicy;
	private FilterValue filterValue;
	/**
	 * Null until set. A freshly made ResultsSummaryDetailSortOption is not neutral either: its key
	 * is null and its descending flag is false.
	 */
	private ResultsSummaryDetailSortOption sortOption;
	/**
	 * Null until set; no default drilldown domain is created here.
	 */
	private DrilldownDomainInfo drilldownDomainInfo;

	public ProfileResultsIdentifier getProfileResultsIdentifier() {
		return profileResultsIdentifier;
	}

	public void setProfileResultsIdentifier(ProfileResultsIdentifier profileResultsIdentifier) {
		this.profileResultsIdentifier = profileResultsIdentifier;
	}

	public ProfileableRecord getProfileableRecord() {
		return profileableRecord;
	}

	public void setProfileableRecord(ProfileableRecord profileableRecord) {
		this.profileableRecord = profileableRecord;
	}

	public FunctionType getFunctionType() {
		return functionType;
	}

	public void setFunctionType(FunctionType functionType) {
		this.functionType = functionType;
	}

	public VerbosePolicy getVerbosePolicy() {
		return verbosePolicy;
	}

	public void setVerbosePolicy(VerbosePolicy verbosePolicy) {
		this.verbosePolicy = verbosePolicy;
	}

	public FilterValue getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(FilterValue filterValue) {
		this.filterValue = filterValue;
	}

	public ResultsSummaryDetailSortOption getSortOption() {
		return sortOption;
	}

	public void setSortOption(ResultsSummaryDetailSortOption sortOption) {
		this.sortOption = sortOption;
	}

	public DrilldownDomainInfo getDrilldownDomainInfo() {
		return drilldownDomainInfo;
	}

	public void setDrilldownDomainInfo(DrilldownDomainInfo drilldownDomainInfo) {
		this.drilldownDomainInfo = drilldownDomainInfo;
	}
}

package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;

/**
 * What a drilldown asks for: the rows of a profiled record for the results of one function, narrowed
 * to the filter values. Callers may put annotations on it (such as the request id).
 */
public abstract class AbstractResultsDrilldownFilter extends IMFObject {
	private static final long serialVersionUID = 1L;

	private ProfileableRecord profileableRecord;
	private FunctionType functionType;
	private VerbosePolicy verbosePolicy;
	private FilterValue filterValue;
	private DrilldownDomainInfo drilldownDomainInfo;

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

	public DrilldownDomainInfo getDrilldownDomainInfo() {
		return drilldownDomainInfo;
	}

	public void setDrilldownDomainInfo(DrilldownDomainInfo drilldownDomainInfo) {
		this.drilldownDomainInfo = drilldownDomainInfo;
	}
}

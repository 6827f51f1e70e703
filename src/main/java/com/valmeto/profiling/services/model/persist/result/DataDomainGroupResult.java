/*
 * Names a data domain group and holds its list of DataDomainResult objects.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A data domain group with the results of its data domains.
 */
public class DataDomainGroupResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainGroupResult.class);

	private String dataDomainGroupName;
	/**
	 * A plain ArrayList, while DataDomainInferenceResult and DataDomainResult build their lists
	 * with containment(). It is final and has no setter, so callers fill it through
	 * getDataDomainResults().
	 */
	private final List<DataDomainResult> dataDomainResults = new ArrayList<DataDomainResult>();

	public String getDataDomainGroupName() {
		return dataDomainGroupName;
	}

	public void setDataDomainGroupName(String dataDomainGroupName) {
		this.dataDomainGroupName = dataDomainGroupName;
	}

	public List<DataDomainResult> getDataDomainResults() {
		return dataDomainResults;
	}
}

/*
 * Holds two lists of data domains: DataDomainGroupResult objects for the grouped view and
 * DataDomainResult objects for the flat view.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The data domains found by a profile, by group and in all.
 */
public class DataDomainInferenceResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainInferenceResult.class);

	private final List<DataDomainGroupResult> dataDomainGroupResults = containment();
	/**
	 * Nothing here keeps this list in step with the results held inside the groups; whoever builds
	 * the object fills both.
	 */
	private final List<DataDomainResult> dataDomainResults = containment();

	public List<DataDomainGroupResult> getDataDomainGroupResults() {
		return dataDomainGroupResults;
	}

	public List<DataDomainResult> getDataDomainResults() {
		return dataDomainResults;
	}
}

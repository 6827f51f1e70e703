/*
 * Pairs a DataDomainIdentifier with its DataDomainResultSummaryDetail entries. It is the
 * field-level counterpart of DataDomainResult's source list.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The fields in which a data domain was found.
 */
public class DataDomainResultDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainResultDetail.class);

	private DataDomainIdentifier identity;
	/**
	 * Final and without a setter; fill it through getDataDomainResultSummaryDetails().
	 */
	private final List<DataDomainResultSummaryDetail> dataDomainResultSummaryDetails = containment();

	public DataDomainIdentifier getIdentity() {
		return identity;
	}

	public void setIdentity(DataDomainIdentifier identity) {
		this.identity = identity;
	}

	public List<DataDomainResultSummaryDetail> getDataDomainResultSummaryDetails() {
		return dataDomainResultSummaryDetails;
	}
}

/*
 * Pairs a DataDomainIdentifier with a list of DataDomainSourceDetail entries.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * A data domain with the records in which it was found.
 */
public class DataDomainResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainResult.class);

	/**
	 * Null until set.
	 */
	private DataDomainIdentifier identity;
	/**
	 * Final, built by containment() and without a setter, so entries are added through
	 * getDataDomainSourceDetails().
	 */
	private final List<DataDomainSourceDetail> dataDomainSourceDetails = containment();

	public DataDomainIdentifier getIdentity() {
		return identity;
	}

	public void setIdentity(DataDomainIdentifier identity) {
		this.identity = identity;
	}

	public List<DataDomainSourceDetail> getDataDomainSourceDetails() {
		return dataDomainSourceDetails;
	}
}

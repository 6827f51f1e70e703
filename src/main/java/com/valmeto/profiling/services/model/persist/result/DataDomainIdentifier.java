/*
 * Names a data domain result by a numeric result ID, a domain name and a parent ID string. Unlike
 * the identifiers of the model package, it defines no equals or hashCode of its own.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * Names a data domain result of a profile.
 */
public class DataDomainIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainIdentifier.class);

	/**
	 * A primitive long, so an unset ID reads as 0.
	 */
	private long dataDomainResultID;
	private String dataDomainName;
	private String parentID;

	public long getDataDomainResultID() {
		return dataDomainResultID;
	}

	public void setDataDomainResultID(long dataDomainResultID) {
		this.dataDomainResultID = dataDomainResultID;
	}

	public String getDataDomainName() {
		return dataDomainName;
	}

	public void setDataDomainName(String dataDomainName) {
		this.dataDomainName = dataDomainName;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}
}

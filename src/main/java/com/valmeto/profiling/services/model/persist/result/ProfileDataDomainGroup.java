/*
 * Result group that names a data domain group and holds the ProfileRecordGroup entries of its data
 * domains, as a final list with no setter.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;

import java.util.List;

/**
 * A data domain group with the record groups of its data domains.
 */
public class ProfileDataDomainGroup extends ProfileResultGroup {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileDataDomainGroup.class);

	private String dataDomainGroupName;
	/**
	 * The getter returns this same list object, so the list can never be replaced, only read or
	 * changed through that reference.
	 */
	private final List<ProfileRecordGroup> recordGroups = containment();

	public String getDataDomainGroupName() {
		return dataDomainGroupName;
	}

	public void setDataDomainGroupName(String dataDomainGroupName) {
		this.dataDomainGroupName = dataDomainGroupName;
	}

	public List<ProfileRecordGroup> getRecordGroups() {
		return recordGroups;
	}
}

/*
 * Result group that pairs a ProfileRecordGroupIdentifier with a list of ProfileRecordGroupSummary
 * entries, one per record.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;

import java.util.List;

/**
 * A group of profiled records, with one summary per record.
 */
public class ProfileRecordGroup extends ProfileResultGroup {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileRecordGroup.class);

	private ProfileRecordGroupIdentifier identity;
	/**
	 * Final list with no setter; the getter returns it directly rather than a copy.
	 */
	private final List<ProfileRecordGroupSummary> recordGroupSummaries = containment();

	public ProfileRecordGroupIdentifier getIdentity() {
		return identity;
	}

	public void setIdentity(ProfileRecordGroupIdentifier identity) {
		this.identity = identity;
	}

	public List<ProfileRecordGroupSummary> getRecordGroupSummaries() {
		return recordGroupSummaries;
	}

	/**
	 * True when at least one summary is present; an empty list gives false even if identity is
	 * set.
	 */
	public boolean hasRecordGroupSummaries() {
		return !recordGroupSummaries.isEmpty();
	}
}

/*
 * Works as a value object: equality, hash and text form all cover the three keys and both lists.
 * Two identifiers match only when every key matches and every list element matches in the same
 * order.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Names the stored results of one function of one profile run in the warehouse: the profile version,
 * run and function keys, and optionally the record keys and the row identifiers within them.
 */
public class ProfileResultsIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileResultsIdentifier> ICLASS = new IClass<ProfileResultsIdentifier>(ProfileResultsIdentifier.class);

	private long profileVersionKey;
	private long profileRunKey;
	private long profileFunctionKey;
	/**
	 * Final lists filled through their getters. Because equals and hashCode read them, changing a
	 * list after the identifier is placed in a HashSet or used as a HashMap key leaves it
	 * unfindable there.
	 */
	private final List<Long> recordKey = new ArrayList<Long>();
	private final List<Integer> rowIdentifierList = new ArrayList<Integer>();

	public long getProfileVersionKey() {
		return profileVersionKey;
	}

	public void setProfileVersionKey(long profileVersionKey) {
		this.profileVersionKey = profileVersionKey;
	}

	public long getProfileRunKey() {
		return profileRunKey;
	}

	public void setProfileRunKey(long profileRunKey) {
		this.profileRunKey = profileRunKey;
	}

	public long getProfileFunctionKey() {
		return profileFunctionKey;
	}

	public void setProfileFunctionKey(long profileFunctionKey) {
		this.profileFunctionKey = profileFunctionKey;
	}

	public List<Long> getRecordKey() {
		return recordKey;
	}

	public List<Integer> getRowIdentifierList() {
		return rowIdentifierList;
	}

	/** Identifiers are equal when they name the same results. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProfileResultsIdentifier)) {
			return false;
		}
		ProfileResultsIdentifier that = (ProfileResultsIdentifier) other;
		// List equality depends on order, so record keys [1, 2] and [2, 1] make two different
		// identifiers.
		return profileVersionKey == that.profileVersionKey
				&& profileRunKey == that.profileRunKey
				&& profileFunctionKey == that.profileFunctionKey
				&& Objects.equals(recordKey, that.recordKey)
				&& Objects.equals(rowIdentifierList, that.rowIdentifierList);
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes the three longs and combines them with the list hashes, which keeps
		// hashCode consistent with equals.
		return Objects.hash(profileVersionKey, profileRunKey, profileFunctionKey, recordKey, rowIdentifierList);
	}

	@Override
	public String toString() {
		// For keys 3, 7 and 12 with empty lists, this yields 3/7/12/[]/[].
		return profileVersionKey + "/" + profileRunKey + "/" + profileFunctionKey + "/" + recordKey + "/" + rowIdentifierList;
	}
}

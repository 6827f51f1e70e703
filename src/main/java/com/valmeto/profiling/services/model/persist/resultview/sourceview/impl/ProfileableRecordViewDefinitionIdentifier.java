/*
 * A two-part key (profile version, table) of a record definition. equals, hashCode and toString
 * all use both parts, so two identifiers with the same keys work interchangeably as map keys.
 */
package com.valmeto.profiling.services.model.persist.resultview.sourceview.impl;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies a record of a profile version: the key of IDP_RECORD_DEFN.
 */
public class ProfileableRecordViewDefinitionIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	private long profileVersionKey;
	private long tableKey;

	public long getProfileVersionKey() {
		return profileVersionKey;
	}

	public void setProfileVersionKey(long profileVersionKey) {
		this.profileVersionKey = profileVersionKey;
	}

	public long getTableKey() {
		return tableKey;
	}

	public void setTableKey(long tableKey) {
		this.tableKey = tableKey;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Uses instanceof, so a subclass instance with the same keys compares equal, and null
		// fails the test.
		if (!(other instanceof ProfileableRecordViewDefinitionIdentifier)) {
			return false;
		}
		ProfileableRecordViewDefinitionIdentifier o = (ProfileableRecordViewDefinitionIdentifier) other;
		return profileVersionKey == o.profileVersionKey
				&& tableKey == o.tableKey;
	}

	@Override
	public int hashCode() {
		int h = 17;
		// The same 17/31 scheme as the other identifiers: each long is folded by XOR of its halves
		// before it is mixed in.
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (tableKey ^ (tableKey >>> 32));
		return h;
	}

	@Override
	public String toString() {
		// Keys 5 and 9 print as 5,9.
		return "" + profileVersionKey + "," + tableKey;
	}
}

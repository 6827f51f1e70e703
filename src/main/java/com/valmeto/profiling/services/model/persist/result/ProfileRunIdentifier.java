/*
 * Two-part value key of version and run keys. equals and hashCode use the same two fields, so
 * equal identifiers hash alike.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies a profile run: the key of IDP_PROFILE_RUN.
 */
public class ProfileRunIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	/**
	 * Mutable; changing a key while the identifier sits in a hash-based collection changes its
	 * hash, and lookups then miss it.
	 */
	private long profileVersionKey;
	private long profileRunKey;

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

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ProfileRunIdentifier)) {
			return false;
		}
		ProfileRunIdentifier o = (ProfileRunIdentifier) other;
		return profileVersionKey == o.profileVersionKey
				&& profileRunKey == o.profileRunKey;
	}

	@Override
	public int hashCode() {
		int h = 17;
		// For keys 1 and 2 the hash runs 17, 528, 16370; a key of 4294967296 folds to 1, the same
		// as a key of 1, and equals still tells the two apart.
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (profileRunKey ^ (profileRunKey >>> 32));
		return h;
	}

	@Override
	public String toString() {
		// Joins the version and run keys with a comma; keys 5 and 9 give 5,9.
		return "" + profileVersionKey + "," + profileRunKey;
	}
}

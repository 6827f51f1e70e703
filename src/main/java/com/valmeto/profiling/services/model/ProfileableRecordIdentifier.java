/*
 * Wraps one record ID string so that records can be compared and used as map or set keys by that
 * ID alone.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Objects;

/**
 * Names a profiled record by its identity.
 */
public class ProfileableRecordIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileableRecordIdentifier> ICLASS = new IClass<ProfileableRecordIdentifier>(ProfileableRecordIdentifier.class);

	private String profileableRecordID;

	public String getProfileableRecordID() {
		return profileableRecordID;
	}

	public void setProfileableRecordID(String profileableRecordID) {
		this.profileableRecordID = profileableRecordID;
	}

	/** Identifiers are equal when they name the same record. */
	@Override
	public boolean equals(Object other) {
		// The instanceof test also rejects null, and it accepts subclasses of this class.
		if (!(other instanceof ProfileableRecordIdentifier)) {
			return false;
		}
		ProfileableRecordIdentifier that = (ProfileableRecordIdentifier) other;
		// Objects.equals treats two null IDs as equal, and a null ID as unequal to any set ID.
		return Objects.equals(profileableRecordID, that.profileableRecordID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(profileableRecordID);
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" when no ID is set, where a direct toString would throw.
		return String.valueOf(profileableRecordID);
	}
}

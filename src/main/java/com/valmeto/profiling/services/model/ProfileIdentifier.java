/*
 * Wraps a profile id string so that profiles compare, hash and print by that id alone.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Objects;

/**
 * Names a profile by its identity.
 */
public class ProfileIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileIdentifier> ICLASS = new IClass<ProfileIdentifier>(ProfileIdentifier.class);

	private String profileID;

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	/** Identifiers are equal when they name the same profile. */
	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false. A subclass instance counts
		// as equal when its id matches.
		if (!(other instanceof ProfileIdentifier)) {
			return false;
		}
		ProfileIdentifier that = (ProfileIdentifier) other;
		// Objects.equals treats two null ids as equal, so two unset identifiers are equal to each
		// other.
		return Objects.equals(profileID, that.profileID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(profileID);
	}

	@Override
	public String toString() {
		// String.valueOf gives the text "null" for an unset id instead of throwing.
		return String.valueOf(profileID);
	}
}

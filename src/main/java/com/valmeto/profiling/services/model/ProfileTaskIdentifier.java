package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Objects;

/**
 * Names one profile task (one run of a profile over its sources) by the identity of the task.
 */
public class ProfileTaskIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileTaskIdentifier> ICLASS = new IClass<ProfileTaskIdentifier>(ProfileTaskIdentifier.class);

	private String profileTaskID;

	public String getProfileTaskID() {
		return profileTaskID;
	}

	public void setProfileTaskID(String profileTaskID) {
		this.profileTaskID = profileTaskID;
	}

	/** Identifiers are equal when they name the same profile task. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProfileTaskIdentifier)) {
			return false;
		}
		ProfileTaskIdentifier that = (ProfileTaskIdentifier) other;
		return Objects.equals(profileTaskID, that.profileTaskID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(profileTaskID);
	}

	@Override
	public String toString() {
		return String.valueOf(profileTaskID);
	}
}

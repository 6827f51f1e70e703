package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The status of a profile or of one profile task, with the status of each task of a profile.
 */
public class ProfileStatus extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileStatus> ICLASS = new IClass<ProfileStatus>(ProfileStatus.class);

	/** The profile or task identity the status is about. */
	private String profileName;
	private Status status;
	private String errorMessage;
	private boolean cancellingProfile;
	private final List<ProfileTaskStatus> profileTaskStatus = containment();

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isCancellingProfile() {
		return cancellingProfile;
	}

	public void setCancellingProfile(boolean cancellingProfile) {
		this.cancellingProfile = cancellingProfile;
	}

	public List<ProfileTaskStatus> getProfileTaskStatus() {
		return profileTaskStatus;
	}
}

package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a caller says about a profile run besides its tasks: the profile it belongs to, its name,
 * project path and origin. Further settings (task priority, parent type, chunk status, user,
 * security domain) are kept as annotations and read through ProfileCommonUtility.
 */
public class ProfileContext extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileContext> ICLASS = new IClass<ProfileContext>(ProfileContext.class);

	private ProfileIdentifier profileIdentifier;
	private String profileName;
	private String projectPath;
	private boolean modelProfile;
	private boolean hiveEnabled;
	private final List<ProfileOriginator> originator = new ArrayList<ProfileOriginator>();

	public ProfileIdentifier getProfileIdentifier() {
		return profileIdentifier;
	}

	public void setProfileIdentifier(ProfileIdentifier profileIdentifier) {
		this.profileIdentifier = profileIdentifier;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public boolean isModelProfile() {
		return modelProfile;
	}

	public void setModelProfile(boolean modelProfile) {
		this.modelProfile = modelProfile;
	}

	public boolean isHiveEnabled() {
		return hiveEnabled;
	}

	public void setHiveEnabled(boolean hiveEnabled) {
		this.hiveEnabled = hiveEnabled;
	}

	public List<ProfileOriginator> getOriginator() {
		return originator;
	}
}

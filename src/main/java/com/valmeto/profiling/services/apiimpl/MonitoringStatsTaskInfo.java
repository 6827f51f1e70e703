package com.valmeto.profiling.services.apiimpl;

/**
 * One task picked from the persistent queue by this service, as handed to the
 * {@link MonitoringStatsCreator}: the task, the profile or scorecard it belongs to, and who runs it.
 */
public class MonitoringStatsTaskInfo {
	private String profileTaskID;
	private String profileName;
	private String parentID;
	private String parentType;
	private String parentName;
	private boolean modelProfile;
	private String userName;
	private String securityDomain;

	public String getProfileTaskID() {
		return profileTaskID;
	}

	public void setProfileTaskID(String profileTaskID) {
		this.profileTaskID = profileTaskID;
	}

	/** The name of the task. */
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	/** "Profile" or "Scorecard". */
	public String getParentType() {
		return parentType;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public boolean isModelProfile() {
		return modelProfile;
	}

	public void setModelProfile(boolean modelProfile) {
		this.modelProfile = modelProfile;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSecurityDomain() {
		return securityDomain;
	}

	public void setSecurityDomain(String securityDomain) {
		this.securityDomain = securityDomain;
	}
}

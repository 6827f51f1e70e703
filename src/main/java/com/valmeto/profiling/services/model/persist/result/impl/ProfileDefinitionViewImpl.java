/*
 * Holds one profile version's key, ids, name and creation time behind getters and setters. It also
 * carries further fields and a list of runs that have no accessors in this class.
 */
package com.valmeto.profiling.services.model.persist.result.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.result.ProfileDefinitionView;

import java.util.Date;
import java.util.List;

/**
 * A profile version, mapped on IDP_PROFILE_VERSION; persistentIdentifier is PROFILE_VERSION_KEY.
 */
public class ProfileDefinitionViewImpl extends IMFObject implements ProfileDefinitionView {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so it reads 0 until set.
	 */
	private long persistentIdentifier;
	private String profileId;
	private String parentId;
	private String profileName;
	/**
	 * This field and the fields up to profileRuns have no getter or setter here, so only
	 * reflective field access can read or write them.
	 */
	@SuppressWarnings("unused")
	private String profileDesc;
	private Date timeCreated;
	@SuppressWarnings("unused")
	private Integer customProfile;
	@SuppressWarnings("unused")
	private Integer metaDataUpdateCount;
	@SuppressWarnings("unused")
	private String metaDataUpdateStatus;
	@SuppressWarnings("unused")
	private String repoName;
	/** The runs of the version, mapped so that deleting the version deletes them. */
	@SuppressWarnings("unused")
	private List<ProfileRunResultImpl> profileRuns;

	public long getPersistentIdentifier() {
		return persistentIdentifier;
	}

	public void setPersistentIdentifier(long persistentIdentifier) {
		this.persistentIdentifier = persistentIdentifier;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}
}

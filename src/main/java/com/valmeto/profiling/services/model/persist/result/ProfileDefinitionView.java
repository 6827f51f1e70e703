package com.valmeto.profiling.services.model.persist.result;

/**
 * A profile version as stored in IDP_PROFILE_VERSION.
 */
public interface ProfileDefinitionView {
	/** The profile task's id. */
	String getProfileId();

	/** The id of the profile or scorecard that holds the task. */
	String getParentId();

	String getProfileName();
}

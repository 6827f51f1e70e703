package com.valmeto.profiling.services.model.persist.resultview.sourceview.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableRecordView;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableRecordViewDefinition;

/**
 * A record of a profile version, mapped on IDP_RECORD_DEFN.
 */
public class ProfileableRecordViewDefinitionImpl extends IMFObject implements ProfileableRecordViewDefinition {
	private static final long serialVersionUID = 1L;

	private ProfileableRecordView profileableRecordView;

	public ProfileableRecordView getProfileableRecordView() {
		return profileableRecordView;
	}

	public void setProfileableRecordView(ProfileableRecordView profileableRecordView) {
		this.profileableRecordView = profileableRecordView;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public ProfileableRecordViewDefinitionIdentifier getIdentifier() {
		return (ProfileableRecordViewDefinitionIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(ProfileableRecordViewDefinitionIdentifier identifier) {
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

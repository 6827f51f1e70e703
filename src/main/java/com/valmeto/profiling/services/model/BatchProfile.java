/*
 * Pairs one profile task with the context it runs in, as a plain holder whose two fields are set
 * and read only through their accessors.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.ProfileTask;

/**
 * One profile task of a batch run, with the context it runs in.
 */
public class BatchProfile extends IMFObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Type handle through which instances are made, as ModelIFactory does with the ICLASS fields
	 * of other model types.
	 */
	public static final IClass<BatchProfile> ICLASS = new IClass<BatchProfile>(BatchProfile.class);

	private ProfileTask profileTask;
	private ProfileContext profileConext;

	public ProfileTask getProfileTask() {
		return profileTask;
	}

	public void setProfileTask(ProfileTask profileTask) {
		this.profileTask = profileTask;
	}

	public ProfileContext getProfileConext() {
		return profileConext;
	}

	public void setProfileConext(ProfileContext profileConext) {
		this.profileConext = profileConext;
	}
}

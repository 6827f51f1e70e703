// Stand-in for the host's profile model: a profiling function on one field.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;

public class FieldFunction extends FunctionDefinition {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(FieldFunction.class);

	private ProfileableField profileField;

	public ProfileableField getProfileField() {
		return profileField;
	}

	public void setProfileField(ProfileableField profileField) {
		this.profileField = profileField;
	}
}

// Stand-in for the host's profile model: a profile definition, which holds its profile tasks.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

public class ProfileDefinition extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileDefinition.class);

	private final List<ProfileTask> profileTasks = containment();

	public List<ProfileTask> getProfileTasks() {
		return profileTasks;
	}
}

// Stand-in for the host's profile model: a function that checks that the values of child fields occur in parent fields. Its records are the parent and child records; each condition joins their fields.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;

import java.util.ArrayList;
import java.util.List;

public class ReferentialIntegrityFunction extends FunctionDefinition {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ReferentialIntegrityFunction.class);

	private VerbosePolicy verbosePolicy;
	private final List<ProfileableRecord> profileRecords = new ArrayList<ProfileableRecord>();
	private final List<Condition> conditions = containment();

	public VerbosePolicy getVerbosePolicy() {
		return verbosePolicy;
	}

	public void setVerbosePolicy(VerbosePolicy verbosePolicy) {
		this.verbosePolicy = verbosePolicy;
	}

	/** The parent record, then the child record; both are contained by the profile task. */
	public List<ProfileableRecord> getProfileRecords() {
		return profileRecords;
	}

	public List<Condition> getConditions() {
		return conditions;
	}
}

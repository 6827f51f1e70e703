// Stand-in for the host's profile model: a profile task, the records it profiles, the functions it runs on them and the settings it runs with.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.runtime.ExecutionEnvironment;

import java.util.Date;
import java.util.List;

public class ProfileTask extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileTask.class);

	private String name;
	private String profileProperty;
	private SamplingPolicy samplingPolicy;
	private String selectedExecutionEnvironmentName;
	private Date timeLastSaved;
	private final List<ProfileableRecord> profileableRecords = containment();
	private final List<FunctionDefinition> functionDefinitions = containment();
	private final List<ProfileableDataDomain> selectedDomains = containment();
	private final List<ExecutionEnvironment> environments = containment();
	private final List<ProfileTuning> profileTunings = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** What kind of profile the task belongs to, such as "ScorecardProfile" or "CrossTableProfile". */
	public String getProfileProperty() {
		return profileProperty;
	}

	public void setProfileProperty(String profileProperty) {
		this.profileProperty = profileProperty;
	}

	public SamplingPolicy getSamplingPolicy() {
		return samplingPolicy;
	}

	public void setSamplingPolicy(SamplingPolicy samplingPolicy) {
		this.samplingPolicy = samplingPolicy;
	}

	/** The name of the execution environment the task runs in, such as "hive"; null for the native one. */
	public String getSelectedExecutionEnvironmentName() {
		return selectedExecutionEnvironmentName;
	}

	public void setSelectedExecutionEnvironmentName(String selectedExecutionEnvironmentName) {
		this.selectedExecutionEnvironmentName = selectedExecutionEnvironmentName;
	}

	public Date getTimeLastSaved() {
		return timeLastSaved;
	}

	public void setTimeLastSaved(Date timeLastSaved) {
		this.timeLastSaved = timeLastSaved;
	}

	public List<ProfileableRecord> getProfileableRecords() {
		return profileableRecords;
	}

	public List<FunctionDefinition> getFunctionDefinitions() {
		return functionDefinitions;
	}

	/** The data domains that data domain inference looks for. */
	public List<ProfileableDataDomain> getSelectedDomains() {
		return selectedDomains;
	}

	public List<ExecutionEnvironment> getEnvironments() {
		return environments;
	}

	public List<ProfileTuning> getProfileTunings() {
		return profileTunings;
	}
}

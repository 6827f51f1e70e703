/*
 * Describes a drilldown into stored join results as a DrilldownInfo. The profile version, run and
 * function keys name the results, while the verbose policy, trim value and case flag go with them.
 * The three keys match those of ProfileResultsIdentifier but are kept as plain longs without
 * record or row lists, and this class defines no equals of its own.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.VerbosePolicy;

/**
 * A drilldown into the stored results of a join analysis, with its comparison settings.
 */
public class JoinResultsDrilldownFilterInfo extends DrilldownInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass<JoinResultsDrilldownFilterInfo> ICLASS = new IClass<JoinResultsDrilldownFilterInfo>(JoinResultsDrilldownFilterInfo.class);

	/**
	 * Primitive longs read 0 when never set, so a key of 0 cannot be told apart from a key that
	 * was never given.
	 */
	private long profileVersionKey;
	private long profileRunKey;
	private long profileFunctionKey;
	/**
	 * AbstractResultsDrilldownFilter also holds a verbose policy, but this class does not extend
	 * it, so the value must be copied across by hand.
	 */
	private VerbosePolicy verbosePolicy;
	private InterSourceTuningTrimValue trimValue;
	private boolean comparisonSensitive;

	public long getProfileVersionKey() {
		return profileVersionKey;
	}

	public void setProfileVersionKey(long profileVersionKey) {
		this.profileVersionKey = profileVersionKey;
	}

	public long getProfileRunKey() {
		return profileRunKey;
	}

	public void setProfileRunKey(long profileRunKey) {
		this.profileRunKey = profileRunKey;
	}

	public long getProfileFunctionKey() {
		return profileFunctionKey;
	}

	public void setProfileFunctionKey(long profileFunctionKey) {
		this.profileFunctionKey = profileFunctionKey;
	}

	public VerbosePolicy getVerbosePolicy() {
		return verbosePolicy;
	}

	public void setVerbosePolicy(VerbosePolicy verbosePolicy) {
		this.verbosePolicy = verbosePolicy;
	}

	public InterSourceTuningTrimValue getTrimValue() {
		return trimValue;
	}

	public void setTrimValue(InterSourceTuningTrimValue trimValue) {
		this.trimValue = trimValue;
	}

	public boolean isComparisonSensitive() {
		return comparisonSensitive;
	}

	public void setComparisonSensitive(boolean comparisonSensitive) {
		this.comparisonSensitive = comparisonSensitive;
	}
}

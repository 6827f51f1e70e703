/*
 * Extends the common drilldown request with what a join drilldown needs: the stored results to
 * read, named by a ProfileResultsIdentifier, and how values are compared, by case sensitivity and
 * trimming. JoinResultsDrilldownFilterInfo carries the same kind of settings, but with the keys
 * held as separate longs.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;

/**
 * A drilldown into the results of a join (referential integrity) analysis.
 */
public class JoinResultsDrilldownFilter extends AbstractResultsDrilldownFilter {
	private static final long serialVersionUID = 1L;
	public static final IClass<JoinResultsDrilldownFilter> ICLASS = new IClass<JoinResultsDrilldownFilter>(JoinResultsDrilldownFilter.class);

	/**
	 * Holds the version, run and function keys plus optional record and row lists, and its equals
	 * compares all five of them.
	 */
	private ProfileResultsIdentifier profileResultsIdentifier;
	private boolean comparisonCaseSensitive;
	private InterSourceTuningTrimValue trimValue;

	public ProfileResultsIdentifier getProfileResultsIdentifier() {
		return profileResultsIdentifier;
	}

	public void setProfileResultsIdentifier(ProfileResultsIdentifier profileResultsIdentifier) {
		this.profileResultsIdentifier = profileResultsIdentifier;
	}

	public boolean isComparisonCaseSensitive() {
		return comparisonCaseSensitive;
	}

	public void setComparisonCaseSensitive(boolean comparisonCaseSensitive) {
		this.comparisonCaseSensitive = comparisonCaseSensitive;
	}

	public InterSourceTuningTrimValue getTrimValue() {
		return trimValue;
	}

	public void setTrimValue(InterSourceTuningTrimValue trimValue) {
		this.trimValue = trimValue;
	}
}

// Stand-in for the host's profile model: the tuning of key and relationship inference across sources.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;

public class InterSourceStructuralInferenceTuning extends ProfileTuning {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(InterSourceStructuralInferenceTuning.class);

	private InterSourceTuningTrimValue trimValue;
	private boolean comparisonCaseSensitive;
	private boolean regenerateSignatures;
	private boolean documentedDataTypeComparison;
	private int maximumCandidateKeys = -1;

	/** Which blanks are trimmed before values are compared; null until set. */
	public InterSourceTuningTrimValue getTrimValue() {
		return trimValue;
	}

	public void setTrimValue(InterSourceTuningTrimValue trimValue) {
		this.trimValue = trimValue;
	}

	public boolean isComparisonCaseSensitive() {
		return comparisonCaseSensitive;
	}

	public void setComparisonCaseSensitive(boolean comparisonCaseSensitive) {
		this.comparisonCaseSensitive = comparisonCaseSensitive;
	}

	/** Whether value signatures are computed again instead of reusing stored ones. */
	public boolean isRegenerateSignatures() {
		return regenerateSignatures;
	}

	public void setRegenerateSignatures(boolean regenerateSignatures) {
		this.regenerateSignatures = regenerateSignatures;
	}

	/** Whether only fields of the same documented data type are compared. */
	public boolean isDocumentedDataTypeComparison() {
		return documentedDataTypeComparison;
	}

	public void setDocumentedDataTypeComparison(boolean documentedDataTypeComparison) {
		this.documentedDataTypeComparison = documentedDataTypeComparison;
	}

	/** The most candidate keys inferred per source; -1 means no limit. */
	public int getMaximumCandidateKeys() {
		return maximumCandidateKeys;
	}

	public void setMaximumCandidateKeys(int maximumCandidateKeys) {
		this.maximumCandidateKeys = maximumCandidateKeys;
	}
}

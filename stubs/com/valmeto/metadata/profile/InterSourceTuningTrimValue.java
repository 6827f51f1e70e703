// Stand-in for the host's profile model: which blanks are trimmed before values of different sources are compared. The warehouse stores the ordinal, so the order of the constants is fixed.
package com.valmeto.metadata.profile;

public enum InterSourceTuningTrimValue {
	NONE, LEADING, TRAILING, BOTH
}

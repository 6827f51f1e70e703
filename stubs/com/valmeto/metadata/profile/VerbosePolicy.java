// Stand-in for the host's profile model: which rows a function keeps as verbose (drilldown) data. The warehouse stores a policy as its ordinal (ALL_ROWS as 1), so the order of the constants is fixed.
package com.valmeto.metadata.profile;

public enum VerbosePolicy {
	VALID_ROWS, ALL_ROWS, ORPHAN_VALUES_MASTER, ORPHAN_VALUES_DETAIL
}

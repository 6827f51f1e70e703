// Stand-in for the host's source statistics metadata: what a frequency cell covers.
package com.valmeto.metadata.common.statistics.sourcestats;

public enum FrequencyCellKind {
	inclusiveRange, exactValue
}

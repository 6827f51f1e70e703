// Stand-in for the host's source statistics metadata: which bounds a value range includes.
package com.valmeto.metadata.common.statistics.sourcestats;

public enum RangeKind {
	closed, leftOpen, rightOpen
}

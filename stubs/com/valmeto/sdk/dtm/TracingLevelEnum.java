// Stand-in for the host's transformation engine: how much a run writes to its log.
package com.valmeto.sdk.dtm;

public enum TracingLevelEnum {
	terse, normal, verbose
}

package com.valmeto.profiling.services.model;

/** What summary rows are sorted by: the value, or its frequency. */
public enum SortOptionEnum {
	VALUE,
	FREQUENCY
}

// Stand-in for the host's mapping generator: holds the record resolver that the profiling service registers.
package com.valmeto.profiling.mapping.utils;

public final class VirtualProfileUtil {
	private static final VirtualProfileUtil INSTANCE = new VirtualProfileUtil();

	private volatile ProfileableRecordResolver recordResolver;

	private VirtualProfileUtil() {
	}

	public static VirtualProfileUtil getInstance() {
		return INSTANCE;
	}

	public void setRecordResolver(ProfileableRecordResolver recordResolver) {
		this.recordResolver = recordResolver;
	}

	/** The registered resolver, or null when none is registered. */
	public ProfileableRecordResolver getRecordResolver() {
		return recordResolver;
	}
}

package com.valmeto.profiling.services.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the profiling service (pool sizes, time units, purge and page sizes, DTM
 * flags). A value is read from the system property of the same name at each call, so a changed
 * property takes effect for every reader that asks again. Keys that have no value there fall back
 * to the service's own defaults and then to the caller's default.
 */
public final class DPProperties {

	private static final DPProperties INSTANCE = new DPProperties();

	/** Defaults for the keys whose readers pass none. */
	private final Map<String, String> defaults = new HashMap<String, String>();

	private DPProperties() {
		// The upper bound of the DTM threads shared by all running profiles.
		defaults.put("MaxProfileExecutionPoolSize", "10");
	}

	public static DPProperties getInstance() {
		return INSTANCE;
	}

	/** The value of the key, or null if it has none. */
	public String getProperty(String key) {
		String value = System.getProperty(key);
		return value != null ? value : defaults.get(key);
	}

	/** The value of the key, or the given default if it has none. */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}
}

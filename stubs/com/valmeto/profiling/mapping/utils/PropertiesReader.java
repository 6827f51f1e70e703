// Stand-in for the host's mapping generator settings: a setting is read from the system properties, with a default.
package com.valmeto.profiling.mapping.utils;

public final class PropertiesReader {
	private static final PropertiesReader INSTANCE = new PropertiesReader();

	private PropertiesReader() {
	}

	public static PropertiesReader getInstance() {
		return INSTANCE;
	}

	/** The system property of that name, or the default when it is unset or blank. */
	public String getProperty(String name, String defaultValue) {
		String value = System.getProperty(name);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}
}

// Stand-in for the host's profiling library: the warehouse keys of one profile run (version, run, and the keys of its records, fields, functions and data domains by name).
package com.valmeto.profiling.common;

import java.util.HashMap;
import java.util.Map;

public class ProfilingRunDetail {
	private int profileVersionKey;
	private int profileRunKey;
	private final Map<String, Integer> recordKeyMap = new HashMap<String, Integer>();
	private final Map<String, Integer> fieldKeyMap = new HashMap<String, Integer>();
	private final Map<String, Integer> functionKeyMap = new HashMap<String, Integer>();
	private final Map<String, Integer> dataDomainKeyMap = new HashMap<String, Integer>();

	public int getProfileVersionKey() {
		return profileVersionKey;
	}

	public void setProfileVersionKey(int profileVersionKey) {
		this.profileVersionKey = profileVersionKey;
	}

	public int getProfileRunKey() {
		return profileRunKey;
	}

	public void setProfileRunKey(int profileRunKey) {
		this.profileRunKey = profileRunKey;
	}

	/** Record name to RECORD_KEY; live. */
	public Map<String, Integer> getRecordKeyMap() {
		return recordKeyMap;
	}

	/** "record_field" to FIELD_KEY; live. */
	public Map<String, Integer> getFieldKeyMap() {
		return fieldKeyMap;
	}

	/** Function name to FUNCTION_KEY; live. */
	public Map<String, Integer> getFunctionKeyMap() {
		return functionKeyMap;
	}

	/** Data domain name to DATA_DOMAIN_KEY; live. */
	public Map<String, Integer> getDataDomainKeyMap() {
		return dataDomainKeyMap;
	}
}

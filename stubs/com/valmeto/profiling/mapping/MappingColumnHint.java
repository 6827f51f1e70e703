// Stand-in for the host's mapping generator: what earlier results say about one column of a source.
package com.valmeto.profiling.mapping;

import java.util.HashMap;
import java.util.Map;

public class MappingColumnHint {
	/** The warehouse keys of the result a hint comes from. */
	public static class KeyIdentifier {
		private long profileFunctionKey;
		private long profileVersionKey;
		private long profileRunKey;

		public void setProfileFunctionKey(long profileFunctionKey) {
			this.profileFunctionKey = profileFunctionKey;
		}

		public void setProfileVersionKey(long profileVersionKey) {
			this.profileVersionKey = profileVersionKey;
		}

		public void setProfileRunKey(long profileRunKey) {
			this.profileRunKey = profileRunKey;
		}
	}

	private final String name;
	private long distinctRows = -1;
	private long totalRows = -1;
	private final KeyIdentifier keyIdentifier = new KeyIdentifier();
	private String inferredDataType;
	private final Map<String, Number> patterns = new HashMap<String, Number>();
	private Object minValue;
	private Object maxValue;
	private boolean signaturePresent;

	public MappingColumnHint(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDistinctRows(long distinctRows) {
		this.distinctRows = distinctRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public KeyIdentifier getKeyIdentifier() {
		return keyIdentifier;
	}

	public void setInferredDataType(String inferredDataType) {
		this.inferredDataType = inferredDataType;
	}

	/** Domain value (pattern) to the number of rows that satisfy it; live and mutable. */
	public Map<String, Number> getPatterns() {
		return patterns;
	}

	public void setMinValue(Object minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(Object maxValue) {
		this.maxValue = maxValue;
	}

	public void setSignaturePresent(boolean signaturePresent) {
		this.signaturePresent = signaturePresent;
	}
}

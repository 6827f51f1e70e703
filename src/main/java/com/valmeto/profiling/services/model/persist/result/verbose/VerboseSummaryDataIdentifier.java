/*
 * A composite key of a verbose summary row, made of five numeric keys. equals, hashCode and
 * toString all use the same five, so an identifier can serve as a map key or persistence id. A
 * subclass that adds no fields still never equals an instance of this class, because equals also
 * compares classes.
 */
package com.valmeto.profiling.services.model.persist.result.verbose;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies a verbose summary row of a record function (IDP_VERBOSE_SMRY_DATA).
 */
public class VerboseSummaryDataIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;
	private int rowIdentifier;
	private int verboseType;

	public long getProfileVersionKey() {
		return profileVersionKey;
	}

	public void setProfileVersionKey(long profileVersionKey) {
		this.profileVersionKey = profileVersionKey;
	}

	public long getProfileRunKey() {
		return profileRunKey;
	}

	public void setProfileRunKey(long profileRunKey) {
		this.profileRunKey = profileRunKey;
	}

	public long getFunctionKey() {
		return functionKey;
	}

	public void setFunctionKey(long functionKey) {
		this.functionKey = functionKey;
	}

	public int getRowIdentifier() {
		return rowIdentifier;
	}

	public void setRowIdentifier(int rowIdentifier) {
		this.rowIdentifier = rowIdentifier;
	}

	public int getVerboseType() {
		return verboseType;
	}

	public void setVerboseType(int verboseType) {
		this.verboseType = verboseType;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// The class must match: a field row and a record row with the same keys are different rows.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		VerboseSummaryDataIdentifier o = (VerboseSummaryDataIdentifier) other;
		return profileVersionKey == o.profileVersionKey
				&& profileRunKey == o.profileRunKey
				&& functionKey == o.functionKey
				&& rowIdentifier == o.rowIdentifier
				&& verboseType == o.verboseType;
	}

	/**
	 * Any field added to equals must also be mixed in here, or equal identifiers would hash
	 * differently.
	 */
	@Override
	public int hashCode() {
		int h = 17;
		// Each long is folded into an int by XOR of its high and low halves, for example (1L <<
		// 32) | 1 gives 0x100000001 ^ 1, which casts to 0.
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (profileRunKey ^ (profileRunKey >>> 32));
		h = 31 * h + (int) (functionKey ^ (functionKey >>> 32));
		h = 31 * h + rowIdentifier;
		h = 31 * h + verboseType;
		return h;
	}

	@Override
	public String toString() {
		// The keys are joined by commas in field order, so keys 3, 7, 12, 1 and 2 print as
		// 3,7,12,1,2.
		return "" + profileVersionKey + "," + profileRunKey + "," + functionKey + "," + rowIdentifier + "," + verboseType;
	}
}

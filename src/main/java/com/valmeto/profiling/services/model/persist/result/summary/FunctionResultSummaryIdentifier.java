/*
 * Four-part key value naming a result row by profile version, run, function and row identifier.
 * Equality compares all four longs and hashing mixes all four, so two instances with the same
 * numbers are interchangeable as identity keys.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies one result row of a function in a run: the key of IDP_FUNCTION_RES_SMRY and of the
 * other summary tables.
 */
public class FunctionResultSummaryIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;
	private long rowIdentifier;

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

	public long getRowIdentifier() {
		return rowIdentifier;
	}

	public void setRowIdentifier(long rowIdentifier) {
		this.rowIdentifier = rowIdentifier;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof FunctionResultSummaryIdentifier)) {
			return false;
		}
		FunctionResultSummaryIdentifier o = (FunctionResultSummaryIdentifier) other;
		return profileVersionKey == o.profileVersionKey
				&& profileRunKey == o.profileRunKey
				&& functionKey == o.functionKey
				&& rowIdentifier == o.rowIdentifier;
	}

	@Override
	public int hashCode() {
		// Order-dependent mix: keys 1,2,3,4 step through 528, 16370 and 507473 to 15731667. For
		// large keys the int arithmetic wraps, which changes only the value, not whether equal
		// keys hash alike.
		int h = 17;
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (profileRunKey ^ (profileRunKey >>> 32));
		h = 31 * h + (int) (functionKey ^ (functionKey >>> 32));
		h = 31 * h + (int) (rowIdentifier ^ (rowIdentifier >>> 32));
		return h;
	}

	@Override
	public String toString() {
		// Comma-joined in field order, for example 1,2,3,4.
		return "" + profileVersionKey + "," + profileRunKey + "," + functionKey + "," + rowIdentifier;
	}
}

/*
 * Value key made of version, run and function keys. equals compares the three fields one by one,
 * and hashCode mixes the same three fields, so equal identifiers hash alike.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies the result of one function in one run: the key of IDP_FUNCTION_RES.
 */
public class FunctionResultIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are mutable; changing one after the identifier is stored in a hash-based
	 * collection changes its hash, and it can no longer be found there.
	 */
	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;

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

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// instanceof rejects null and objects of other types, but accepts instances of subclasses.
		if (!(other instanceof FunctionResultIdentifier)) {
			return false;
		}
		FunctionResultIdentifier o = (FunctionResultIdentifier) other;
		return profileVersionKey == o.profileVersionKey
				&& profileRunKey == o.profileRunKey
				&& functionKey == o.functionKey;
	}

	@Override
	public int hashCode() {
		int h = 17;
		// Each long is folded into an int by XORing its high and low halves; for keys 1, 2 and 3
		// the hash runs 17, 528, 16370, 507473.
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (profileRunKey ^ (profileRunKey >>> 32));
		h = 31 * h + (int) (functionKey ^ (functionKey >>> 32));
		return h;
	}

	@Override
	public String toString() {
		// Joins the three keys with commas; keys 1, 2 and 3 give 1,2,3.
		return "" + profileVersionKey + "," + profileRunKey + "," + functionKey;
	}
}

/*
 * A two-part key (profile version, function) of a function definition; equals, hashCode and
 * toString all use both parts.
 */
package com.valmeto.profiling.services.model.persist.resultview.functionview.impl;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies a function of a profile version: the key of IDP_FUNCTION_VIEW.
 */
public class FunctionDefinitionViewIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	private long profileVersionKey;
	private long functionKey;

	public long getProfileVersionKey() {
		return profileVersionKey;
	}

	public void setProfileVersionKey(long profileVersionKey) {
		this.profileVersionKey = profileVersionKey;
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
		// Uses instanceof rather than a class match, so an instance of a subclass with the same
		// keys compares equal, and null fails the test.
		if (!(other instanceof FunctionDefinitionViewIdentifier)) {
			return false;
		}
		FunctionDefinitionViewIdentifier o = (FunctionDefinitionViewIdentifier) other;
		return profileVersionKey == o.profileVersionKey
				&& functionKey == o.functionKey;
	}

	@Override
	public int hashCode() {
		// Each long is folded by XOR of its halves and then combined as 31 * h + key, so keys 0
		// and 0 give 17 * 31 * 31 = 16337.
		int h = 17;
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (functionKey ^ (functionKey >>> 32));
		return h;
	}

	@Override
	public String toString() {
		return "" + profileVersionKey + "," + functionKey;
	}
}

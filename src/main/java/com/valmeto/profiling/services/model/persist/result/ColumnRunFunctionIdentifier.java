/*
 * Identifies one function run on one column by five long keys. Unlike the other identifiers here,
 * it implements IIdentity directly instead of extending IMFObject. Equality, hashing and the
 * string form all use the same five keys, so they agree with one another.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies a field function run: the key of IDP_FIELD_RUN (columnKey is FIELD_KEY, tableKey RECORD_KEY).
 */
public class ColumnRunFunctionIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	/**
	 * All five keys are primitive longs that start at 0, so an identifier with nothing set equals
	 * every other unset one.
	 */
	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;
	private long tableKey;
	private long columnKey;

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

	public long getTableKey() {
		return tableKey;
	}

	public void setTableKey(long tableKey) {
		this.tableKey = tableKey;
	}

	public long getColumnKey() {
		return columnKey;
	}

	public void setColumnKey(long columnKey) {
		this.columnKey = columnKey;
	}

	@Override
	public boolean equals(Object other) {
		// A shortcut for the same object; the field comparisons below would give the same answer.
		if (this == other) {
			return true;
		}
		if (!(other instanceof ColumnRunFunctionIdentifier)) {
			return false;
		}
		ColumnRunFunctionIdentifier o = (ColumnRunFunctionIdentifier) other;
		return profileVersionKey == o.profileVersionKey
				&& profileRunKey == o.profileRunKey
				&& functionKey == o.functionKey
				&& tableKey == o.tableKey
				&& columnKey == o.columnKey;
	}

	@Override
	public int hashCode() {
		int h = 17;
		// Folds each 64-bit key to 32 bits by XOR of its high and low halves, as Long.hashCode
		// does, then mixes it in with the usual multiplier 31. For example, when all keys are 0
		// the result is 17·31^5 = 486695567.
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (profileRunKey ^ (profileRunKey >>> 32));
		h = 31 * h + (int) (functionKey ^ (functionKey >>> 32));
		h = 31 * h + (int) (tableKey ^ (tableKey >>> 32));
		h = 31 * h + (int) (columnKey ^ (columnKey >>> 32));
		return h;
	}

	@Override
	public String toString() {
		// Joins the keys with commas in field order; version 1, run 2, function 3, table 4 and
		// column 5 give "1,2,3,4,5".
		return "" + profileVersionKey + "," + profileRunKey + "," + functionKey + "," + tableKey + "," + columnKey;
	}
}

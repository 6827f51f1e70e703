/*
 * Seven-part key value for one key-field row of a relation: the four result-row keys, a sequence
 * number, and the side given as a string id or as a Short code. Equality and hashing cover all
 * seven parts. Two instances naming the same row are therefore not equal when one carries only the
 * string and the other only the code.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies one field of one side of a PK-FK relation (a row of IDP_PK_FK_RES_SMRY).
 */
public class PKFKDetailIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	private long profileVersionKey;
	private long profileRunKey;
	private long functionKey;
	private long rowIdentifier;
	private long sequenceNumber;
	private String sourceId;
	private Short sourceIntId;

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

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public Short getSourceIntId() {
		return sourceIntId;
	}

	public void setSourceIntId(Short sourceIntId) {
		this.sourceIntId = sourceIntId;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PKFKDetailIdentifier)) {
			return false;
		}
		PKFKDetailIdentifier o = (PKFKDetailIdentifier) other;
		// Null-safe: a null string or code equals only another null. Short values are compared
		// with equals because == on two Short objects compares references.
		return profileVersionKey == o.profileVersionKey
				&& profileRunKey == o.profileRunKey
				&& functionKey == o.functionKey
				&& rowIdentifier == o.rowIdentifier
				&& sequenceNumber == o.sequenceNumber
				&& (sourceId == null ? o.sourceId == null : sourceId.equals(o.sourceId))
				&& (sourceIntId == null ? o.sourceIntId == null : sourceIntId.equals(o.sourceIntId));
	}

	@Override
	public int hashCode() {
		// Same 17 and 31 fold as FunctionResultSummaryIdentifier, extended with the sequence
		// number and the two nullable side fields, each contributing 0 when null.
		int h = 17;
		h = 31 * h + (int) (profileVersionKey ^ (profileVersionKey >>> 32));
		h = 31 * h + (int) (profileRunKey ^ (profileRunKey >>> 32));
		h = 31 * h + (int) (functionKey ^ (functionKey >>> 32));
		h = 31 * h + (int) (rowIdentifier ^ (rowIdentifier >>> 32));
		h = 31 * h + (int) (sequenceNumber ^ (sequenceNumber >>> 32));
		h = 31 * h + (sourceId == null ? 0 : sourceId.hashCode());
		h = 31 * h + (sourceIntId == null ? 0 : sourceIntId.hashCode());
		return h;
	}

	@Override
	public String toString() {
		// Nulls print literally, for example 1,2,3,4,0,null,7 for a row whose side is named only
		// by code 7.
		return "" + profileVersionKey + "," + profileRunKey + "," + functionKey + "," + rowIdentifier + "," + sequenceNumber + "," + sourceId + "," + sourceIntId;
	}
}

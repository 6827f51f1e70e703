/*
 * Composite key value pairing a numeric data domain key with a string group id; equality and
 * hashing both cover the two parts, so two instances built from the same pair behave as the same
 * key in hash-based lookups. A null group id is allowed and matches only another null.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies a group of a data domain: the key of IDP_DATA_DOMAIN_GRPS.
 */
public class DataDomainGroupMetaDataIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	private long dataDomainKey;
	private String dataDomainGroupId;

	public long getDataDomainKey() {
		return dataDomainKey;
	}

	public void setDataDomainKey(long dataDomainKey) {
		this.dataDomainKey = dataDomainKey;
	}

	public String getDataDomainGroupId() {
		return dataDomainGroupId;
	}

	public void setDataDomainGroupId(String dataDomainGroupId) {
		this.dataDomainGroupId = dataDomainGroupId;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof DataDomainGroupMetaDataIdentifier)) {
			return false;
		}
		DataDomainGroupMetaDataIdentifier o = (DataDomainGroupMetaDataIdentifier) other;
		return dataDomainKey == o.dataDomainKey
				&& (dataDomainGroupId == null ? o.dataDomainGroupId == null : dataDomainGroupId.equals(o.dataDomainGroupId));
	}

	@Override
	public int hashCode() {
		// Each long is folded to an int the same way Long.hashCode does, then mixed with 17 and
		// 31; key 5 with a null group id gives 31*17+5 = 532, then 31*532+0 = 16492.
		int h = 17;
		h = 31 * h + (int) (dataDomainKey ^ (dataDomainKey >>> 32));
		h = 31 * h + (dataDomainGroupId == null ? 0 : dataDomainGroupId.hashCode());
		return h;
	}

	@Override
	public String toString() {
		// A null group id prints literally, so key 5 with no group gives 5,null.
		return "" + dataDomainKey + "," + dataDomainGroupId;
	}
}

/*
 * Single-long key value for a data domain, with equality and hashing on that key alone so it can
 * act as an identity.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IIdentity;

/**
 * Identifies a data domain of a run: the key of IDP_DATA_DOMAINS.
 */
public class DataDomainMetaDataIdentifier implements IIdentity {
	private static final long serialVersionUID = 1L;

	private long dataDomainKey;

	public long getDataDomainKey() {
		return dataDomainKey;
	}

	public void setDataDomainKey(long dataDomainKey) {
		this.dataDomainKey = dataDomainKey;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof DataDomainMetaDataIdentifier)) {
			return false;
		}
		DataDomainMetaDataIdentifier o = (DataDomainMetaDataIdentifier) other;
		return dataDomainKey == o.dataDomainKey;
	}

	@Override
	public int hashCode() {
		// Same fold as Long.hashCode mixed with 17 and 31; key 5 gives 31*17+5 = 532, and toString
		// gives 5.
		int h = 17;
		h = 31 * h + (int) (dataDomainKey ^ (dataDomainKey >>> 32));
		return h;
	}

	@Override
	public String toString() {
		return "" + dataDomainKey;
	}
}

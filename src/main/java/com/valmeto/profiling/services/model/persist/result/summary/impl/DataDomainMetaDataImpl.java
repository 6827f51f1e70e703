/*
 * Holds one data domain's metadata for a profile version and run, with its list of groups, and
 * keeps its key outside the object's fields. getIdentifier and setIdentifier read and write that
 * key through the metadata runtime's per-object info, so the identifier set on one call is what
 * the next get returns for the same instance. The group list starts empty and is handed out
 * directly, so callers add groups to it in place.
 */
package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainGroupMetaData;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaData;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaDataIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A data domain of a run, mapped on IDP_DATA_DOMAINS; deleting it deletes its groups.
 * Its identity is its {@link DataDomainMetaDataIdentifier}.
 */
public class DataDomainMetaDataImpl extends IMFObject implements DataDomainMetaData {
	private static final long serialVersionUID = 1L;

	private String dataDomainId;
	private String dataDomainName;
	private boolean dataInference;
	private boolean metaDataInference;
	private long profileVersionKey;
	private long profileRunKey;
	/**
	 * Never null on a fresh object, which hasDataDomainGroups relies on when it calls isEmpty.
	 */
	private List<DataDomainGroupMetaData> dataDomainGroups = new ArrayList<DataDomainGroupMetaData>();

	public String getDataDomainId() {
		return dataDomainId;
	}

	public void setDataDomainId(String dataDomainId) {
		this.dataDomainId = dataDomainId;
	}

	public String getDataDomainName() {
		return dataDomainName;
	}

	public void setDataDomainName(String dataDomainName) {
		this.dataDomainName = dataDomainName;
	}

	public boolean isDataInference() {
		return dataInference;
	}

	public void setDataInference(boolean dataInference) {
		this.dataInference = dataInference;
	}

	public boolean isMetaDataInference() {
		return metaDataInference;
	}

	public void setMetaDataInference(boolean metaDataInference) {
		this.metaDataInference = metaDataInference;
	}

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

	/**
	 * Private, so only reflection can swap the list; if it is given null, hasDataDomainGroups
	 * throws NullPointerException.
	 */
	@SuppressWarnings("unused")
	private void setDataDomainGroups(List<DataDomainGroupMetaData> dataDomainGroups) {
		this.dataDomainGroups = dataDomainGroups;
	}

	public List<DataDomainGroupMetaData> getDataDomainGroups() {
		return dataDomainGroups;
	}

	public boolean hasDataDomainGroups() {
		return !dataDomainGroups.isEmpty();
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public DataDomainMetaDataIdentifier getIdentifier() {
		// The cast assumes the runtime holds a DataDomainMetaDataIdentifier for this object; any
		// other IIdentity stored there makes this throw ClassCastException.
		return (DataDomainMetaDataIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(DataDomainMetaDataIdentifier identifier) {
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

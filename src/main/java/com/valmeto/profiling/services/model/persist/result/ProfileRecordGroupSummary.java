/*
 * Holds one record of a record group with the run that profiled it: the version and run keys, the
 * task id, the record id and name, and the source id, name, type and connection name. It carries
 * the same fields as EntitySourceDetail plus sourceType. The two classes share no supertype, and
 * every setter stores its argument unchecked.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * One record of a record group and the run that profiled it.
 */
public class ProfileRecordGroupSummary extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileRecordGroupSummary.class);

	/**
	 * The version and run keys together name the profile run, the same pair that
	 * ProfileRunIdentifier compares; both read 0 until set.
	 */
	private long profileVersionKey;
	private long profileRunKey;
	private String profileTaskID;
	private String profileableRecordID;
	private String profileableRecordName;
	private String sourceID;
	private String sourceName;
	private String connectionName;
	/**
	 * A plain string, null until set; no allowed values are fixed here.
	 */
	private String sourceType;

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

	public String getProfileTaskID() {
		return profileTaskID;
	}

	public void setProfileTaskID(String profileTaskID) {
		this.profileTaskID = profileTaskID;
	}

	public String getProfileableRecordID() {
		return profileableRecordID;
	}

	public void setProfileableRecordID(String profileableRecordID) {
		this.profileableRecordID = profileableRecordID;
	}

	public String getProfileableRecordName() {
		return profileableRecordName;
	}

	public void setProfileableRecordName(String profileableRecordName) {
		this.profileableRecordName = profileableRecordName;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
}

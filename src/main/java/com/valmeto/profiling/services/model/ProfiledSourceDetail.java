/*
 * Carries one entry of a profile's source list as flat fields. The task is held as a bare ID
 * string plus its name, the record as a ProfileableRecordIdentifier plus its name, and the data
 * source as its identifier, name, type and connection name. There is no logic here, and every
 * field is a mutable property that starts as null.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * One source profiled by a profile: the task, the record and the data source it read.
 */
public class ProfiledSourceDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfiledSourceDetail> ICLASS = new IClass<ProfiledSourceDetail>(ProfiledSourceDetail.class);

	/**
	 * A bare string, unlike ProfileTaskStatus, which wraps the ID in a ProfileTaskIdentifier.
	 * Compare it with that identifier's getProfileTaskID(), not with the identifier itself,
	 * because the identifier's equals rejects anything that is not a ProfileTaskIdentifier.
	 */
	private String profileTaskId;
	private String profileTaskName;
	/**
	 * Compared by its ID string alone, so two details name the same record even when their record
	 * names differ.
	 */
	private ProfileableRecordIdentifier profileableRecordIdentifier;
	private String profileableRecordName;
	/**
	 * A plain string rather than a SourceIdentifier, so comparing it with a SourceIdentifier means
	 * going through getSourceID().
	 */
	private String dataSourceIdentifier;
	private String dataSourceName;
	private String dataSourceType;
	private String connectionName;

	public String getProfileTaskId() {
		return profileTaskId;
	}

	public void setProfileTaskId(String profileTaskId) {
		this.profileTaskId = profileTaskId;
	}

	public String getProfileTaskName() {
		return profileTaskName;
	}

	public void setProfileTaskName(String profileTaskName) {
		this.profileTaskName = profileTaskName;
	}

	public ProfileableRecordIdentifier getProfileableRecordIdentifier() {
		return profileableRecordIdentifier;
	}

	public void setProfileableRecordIdentifier(ProfileableRecordIdentifier profileableRecordIdentifier) {
		this.profileableRecordIdentifier = profileableRecordIdentifier;
	}

	public String getProfileableRecordName() {
		return profileableRecordName;
	}

	public void setProfileableRecordName(String profileableRecordName) {
		this.profileableRecordName = profileableRecordName;
	}

	public String getDataSourceIdentifier() {
		return dataSourceIdentifier;
	}

	public void setDataSourceIdentifier(String dataSourceIdentifier) {
		this.dataSourceIdentifier = dataSourceIdentifier;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}
}

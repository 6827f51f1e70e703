/*
 * Carries the state of one profile run for status listeners: its id, its Status, the log file
 * name, the column count, and an error code and message. ProfileMappingInfo and
 * ProfileExportDrilldownInfo extend it with mapping and request ids.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * What the status listeners are told about a profile run: its status, log file and errors.
 */
public class ProfileInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileInfo> ICLASS = new IClass<ProfileInfo>(ProfileInfo.class);

	private String profileId;
	private Status status;
	private String logFileName;
	/**
	 * An int, so it reads 0 until it is set.
	 */
	private int noOfColumns;
	/**
	 * The error code and message are set separately, and nothing here clears them when the status
	 * changes.
	 */
	private String errorStatusCode;
	private String errorMessage;

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public int getNoOfColumns() {
		return noOfColumns;
	}

	public void setNoOfColumns(int noOfColumns) {
		this.noOfColumns = noOfColumns;
	}

	public String getErrorStatusCode() {
		return errorStatusCode;
	}

	public void setErrorStatusCode(String errorStatusCode) {
		this.errorStatusCode = errorStatusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

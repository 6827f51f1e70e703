/*
 * A concrete record view holding a numeric persistent id, the record and data source names, and a
 * filter flag, each in a plain get/set pair with no checks.
 */
package com.valmeto.profiling.services.model.persist.resultview.sourceview.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableRecordView;

/**
 * A profiled record, mapped on IDP_RECORD_VIEW; persistentIdentifier is RECORD_KEY.
 */
public class ProfileableRecordViewImpl extends IMFObject implements ProfileableRecordView {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an id that was never set reads as 0.
	 */
	private long persistentIdentifier;
	private String recordName;
	private String dbdName;
	@SuppressWarnings("unused")
	private String groupName;
	/**
	 * A Long object rather than a long, so the flag can be null when unset; a caller that unboxes
	 * it must check for null first, or it gets a NullPointerException.
	 */
	private Long filterUsed;
	@SuppressWarnings("unused")
	private String prId;
	@SuppressWarnings("unused")
	private String prName;
	@SuppressWarnings("unused")
	private String sourceType;
	@SuppressWarnings("unused")
	private String connectionName;

	public long getPersistentIdentifier() {
		return persistentIdentifier;
	}

	public void setPersistentIdentifier(long persistentIdentifier) {
		this.persistentIdentifier = persistentIdentifier;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public String getDbdName() {
		return dbdName;
	}

	public void setDbdName(String dbdName) {
		this.dbdName = dbdName;
	}

	/** 1 when the record was profiled with a source filter. */
	public Long getFilterUsed() {
		return filterUsed;
	}

	public void setFilterUsed(Long filterUsed) {
		this.filterUsed = filterUsed;
	}
}

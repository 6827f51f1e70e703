/*
 * A concrete field view holding a numeric persistent id and the data source, record and field
 * names, each in a plain get/set pair with no checks.
 */
package com.valmeto.profiling.services.model.persist.resultview.sourceview.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableFieldView;

/**
 * A profiled field, mapped on IDP_FIELD_VIEW; persistentIdentifier is FIELD_KEY.
 */
public class ProfileableFieldViewImpl extends IMFObject implements ProfileableFieldView {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an id that was never set reads as 0 rather than null.
	 */
	private long persistentIdentifier;
	private String dbdName;
	private String recordName;
	private String fieldName;
	@SuppressWarnings("unused")
	private String fieldType;
	@SuppressWarnings("unused")
	private String nativeFieldType;
	/**
	 * precision and scale are Long objects, so unlike the id they can hold null.
	 */
	@SuppressWarnings("unused")
	private Long precision;
	@SuppressWarnings("unused")
	private Long scale;

	public long getPersistentIdentifier() {
		return persistentIdentifier;
	}

	public void setPersistentIdentifier(long persistentIdentifier) {
		this.persistentIdentifier = persistentIdentifier;
	}

	public String getDbdName() {
		return dbdName;
	}

	public void setDbdName(String dbdName) {
		this.dbdName = dbdName;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}

package com.valmeto.profiling.services.model.persist.resultview.sourceview;

/**
 * A profiled field (a row of IDP_FIELD_VIEW): its data source identity, record and name.
 */
public interface ProfileableFieldView {
	String getDbdName();

	String getRecordName();

	String getFieldName();

	void setFieldName(String fieldName);
}

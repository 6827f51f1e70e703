package com.valmeto.profiling.services.model.persist.resultview.sourceview;

/**
 * A profiled record (a row of IDP_RECORD_VIEW): its data source identity and name.
 */
public interface ProfileableRecordView {
	String getDbdName();

	String getRecordName();
}

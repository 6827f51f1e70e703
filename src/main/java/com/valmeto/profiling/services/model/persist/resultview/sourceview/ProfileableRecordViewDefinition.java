package com.valmeto.profiling.services.model.persist.resultview.sourceview;

/**
 * A record of a profile version (a row of IDP_RECORD_DEFN), with the view of the record.
 */
public interface ProfileableRecordViewDefinition {
	ProfileableRecordView getProfileableRecordView();
}

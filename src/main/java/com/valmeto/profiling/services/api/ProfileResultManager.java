/*
 * Declares how profile, scorecard-independent and enterprise discovery results are read from the
 * warehouse and deleted. It also declares how purge requests are tracked. Most lookups come in
 * pairs of overloads: one form takes only a profile or group identifier, and the other adds a list
 * of task or record identifiers, or a mergeVerificationResults flag. Purge bookkeeping is keyed by
 * a request id string and by Long run keys. A request is inserted, updated with its current run
 * key and step type, and deleted by request id or by run key.
 */
package com.valmeto.profiling.services.api;

import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.DrilldownInfo;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.SourceInfo;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultDetail;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultDetail;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;

import java.util.List;

/**
 * Reads profile results from the warehouse (function results, value frequencies, drilldown rows,
 * enterprise discovery results), deletes them, and keeps the bookkeeping of result purges.
 */
public interface ProfileResultManager {

	/**
	 * The example calls this overload right after polling, using the fields of the record it
	 * profiled.
	 */
	List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier,
			List<ProfileableField> fields);

	List<PurgeRequest> getResultPurgeRequests(String requestId, ProfileIdentifier profileIdentifier);

	/**
	 * Returns a PurgeRequest rather than void, so callers should keep the returned object instead
	 * of the one they passed in.
	 */
	PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest);

	void updateResultPurgeRequest(String requestId, Long currentRunKey);

	void deleteResultPurgeRequest(String requestId);

	void deleteResultRunKeyPurgeRequest(Long runKey);

	/**
	 * Records which PurgeJobStepTypeEnum step a run key has reached within a request.
	 */
	void updateResultRunKeyPurgeRequests(String requestId, Long runKey, PurgeJobStepTypeEnum currentStepType);

	/**
	 * The only drilldown read that declares connection, permission and operation exceptions;
	 * getDrilldownResults, at the end, declares none.
	 */
	List<VerboseDetailData> getResultsDrilldownDetails(AbstractResultsDrilldownFilter resultsDrilldownFilter)
			throws InvalidConnectionException, InsufficientConnectionPermissionException, InvalidOperationException;

	List<ProfileResultGroup> getLatestResultGroups(ProfileIdentifier profileID, String resultGroupType);

	/**
	 * The extra list of task identifiers narrows the latest result groups to those tasks.
	 */
	List<ProfileResultGroup> getLatestResultGroups(ProfileIdentifier profileID, String resultGroupType,
			List<ProfileTaskIdentifier> profileTaskIDs);

	/**
	 * The two getLatestRecordGroupDetails overloads differ only in the mergeVerificationResults
	 * flag.
	 */
	ProfileRecordGroupDetails getLatestRecordGroupDetails(ProfileRecordGroupIdentifier recordGroupID,
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults);

	ProfileRecordGroupDetails getLatestRecordGroupDetails(ProfileRecordGroupIdentifier recordGroupID,
			List<ProfileableRecordIdentifier> profileRecordIDs);

	/**
	 * Both getLatestFieldFunctionResult overloads take a data source identity; this one pairs it
	 * with a task identifier, and the other pairs it with a data source name.
	 */
	List<FieldRunFunctionResult> getLatestFieldFunctionResult(String dataSourceIdentity,
			ProfileTaskIdentifier profileTaskIdentifier);

	List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier);

	List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier,
			List<ProfileTaskIdentifier> profileTaskIDs);

	EntityResultDetail getEntityResultDetails(EntityIdentifier entityIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs);

	DataDomainInferenceResult getDataDomainResults(ProfileIdentifier profileIdentifier);

	DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs);

	DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults);

	/**
	 * Declares ProfileResultNotFoundException in addition to InvalidConnectionException, so a
	 * delete of results that are absent is a checked failure.
	 */
	void deleteProfileResults(ProfileIdentifier profileIdentifier)
			throws InvalidConnectionException, ProfileResultNotFoundException;

	boolean hasEnterpriseDiscoveryLicense();

	/**
	 * Maps a profile plus one of its profileable records to a task identifier.
	 */
	ProfileTaskIdentifier getProfileTaskIdentifier(ProfileIdentifier profileIdentifier,
			ProfileableRecordIdentifier profileableRecordIdentifier);

	List<FieldRunFunctionResult> getLatestFieldFunctionResult(String dataSourceIdentity, String dataSourceName);

	/**
	 * Returns a single Long built from caller-supplied aggregate expression and predicate strings,
	 * applied to the value frequencies that the filter selects.
	 */
	Long getValueFrequencyAggregatedStatistics(ResultsSummaryDetailFilter summaryDetailFilter,
			String aggregateExpression, String aggregatePredicate) throws InvalidOperationException;

	/**
	 * pageSize bounds the rows returned, and frequencyFilter is a further string condition.
	 */
	List<FieldVerboseSummaryData> getValueFrequencyResultsDetail(ResultsSummaryDetailFilter summaryDetailFilter,
			String frequencyFilter, int pageSize) throws InvalidOperationException;

	List<VerboseDetailData> getDrilldownResults(SourceInfo sourceInfo, DrilldownInfo drilldownInfo);
}

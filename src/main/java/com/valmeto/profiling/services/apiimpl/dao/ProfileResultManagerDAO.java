/*
 * Declares the data-access contract for profile results and extends ProfileBaseDAO. It covers
 * reading latest and historical run results, verbose drilldown and summary rows, result groups,
 * and entity and data domain results. It also covers purging: recording purge requests and
 * deleting old results, queues and signatures. Lookups are keyed by task or profile identifiers,
 * filter objects or plain Strings, and several come as overloads that widen one record or field to
 * lists of them. The find methods take the same version-key and run-key list parameters as the
 * bulk delete methods.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.services.api.ProfileResultNotFoundException;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.ProfiledSourceDetail;
import com.valmeto.profiling.services.model.RecordFunctionTypeIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.SourceIdentifier;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.VerboseRecordResult;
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
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ProfileResultManagerDAO extends ProfileBaseDAO {

	/**
	 * Declared to return Object, so a caller has to cast the result, and the signature alone does
	 * not fix its type. It takes a queueKey String, as do deleteProfileQueue and the two-argument
	 * getDVCResultSummary.
	 */
	Object loadLatestProfileRunResults(String queueKey);

	/**
	 * Takes the staged drilldown filter and, as a second separate input, a VerboseInternalFilter.
	 */
	List<VerboseDetailData> getResultsDrilldownDetails(
			StagedResultsDrilldownFilter filter, VerboseInternalFilter internalFilter);

	/**
	 * Java picks between this overload and the next at compile time from the filter argument's
	 * static type; both forms take the includeFields flag.
	 */
	List<VerboseSummaryData> getRecordVerboseSummary(
			AbstractResultsDrilldownFilter drilldownFilter, boolean includeFields);

	List<VerboseSummaryData> getRecordVerboseSummary(
			ResultsSummaryDetailFilter drilldownFilter, boolean includeFields);

	/**
	 * verboseFieldCount is a primitive int, so a value is always passed, and the signature sets no
	 * range for it.
	 */
	List<FieldVerboseSummaryData> getResultsSummaryDetail(
			ResultsSummaryDetailFilter recordFunctionIdentifersFilter, int verboseFieldCount);

	//Delete old profile results based on scorecard->profile id and profile run key. 
    void deleteNDaysProfileResultsMetadata(
             ProfileTaskIdentifier profileTaskIdentifer,
             Date cutOffDate,
             List<Long> versionList,             
             List<Long> runList) throws ProfileResultNotFoundException; 	

	/**
	 * purgeType is an unrestricted String, so the accepted values are decided by the
	 * implementation, not by this contract.
	 */
	void deleteProfileResultsMetadata(
			ProfileTaskIdentifier profileTaskIdentifer, String purgeType)
			throws ProfileResultNotFoundException;
   
    //Delete old profile results based on scorecard->profile id and profile run key. Called from
    //CLI to perform bulk deletes.
    void deleteProfileResultsMetadataForCLI(
             ProfileTaskIdentifier profileTaskIdentifer,
             String purgeType,             
             List<Long> versionList,             
             List<Long> runList,
             Set<String> validateFunNames) throws ProfileResultNotFoundException;

	@Deprecated
	void deleteHistoricVerboseDetails(
			ProfileTaskIdentifier profileTaskIdentifer)
			throws ProfileResultNotFoundException;

	
	/**
	 * Returns void, so a caller cannot tell from the result whether anything was removed.
	 */
	void deleteProfileQueue(String queueKey);
	

    /**
     * Returns a primitive boolean, so the answer is never null.
     */
    boolean isExecuted(ProfileTaskIdentifier taskIdentifier);

	/**
	 * filter maps each String key to a list of String values. rejectRowsDisplayLimit is a plain
	 * int with no bound set by the signature.
	 */
	List<VerboseRecordResult> getDVCResultSummary( ProfileTaskIdentifier taskIdentifier, Map<String, List<String>> filter,int rejectRowsDisplayLimit);
	
	/**
	 * Keyed by queueKey instead of a task identifier, and takes an int limit in place of the
	 * filter map and rejectRowsDisplayLimit.
	 */
	List<VerboseRecordResult> getDVCResultSummary(String queueKey,int limit);


    /**
     * Returns field names as plain Strings, unlike getFieldResults, which returns full result
     * objects.
     */
    List<String> getFieldNames(AbstractResultsDrilldownFilter filter);

	/**
	 * Looks up the successful runs of one function type on one field, by profile id, schema,
	 * record and field name.
	 */
	List<FieldRunFunctionResult> loadHistoricalFieldAndFunctionRunResults(String profileId, String schemaName,String recordName, String fieldName,String functionType) ;

	//to check if selected profile run is same as latest profile run
	boolean isLatestProfileRun(ProfileTaskIdentifier profileTaskIdentifier,
			Long profileRunIdentifier);
	
	/**
	 * This overload takes profileable fields directly; the next one takes records plus a list of
	 * property names.
	 */
	List<FieldRunFunctionResult> getFieldResults( ProfileTaskIdentifier profileTaskIdentifier,List<ProfileableField> fieldList);

	List<FieldRunFunctionResult> getFieldResults( ProfileTaskIdentifier taskIdentifier,List<ProfileableRecord> recordList, List<String> properties);

	/**
	 * Takes a single record and a single execution context; the overload below accepts lists of
	 * each, so many records can go in one call.
	 */
	List<RecordRunFunctionResult> loadLatestRecordAndFunctionRunResults(ProfileTaskIdentifier profileTaskIdentifier,ProfileableRecord record, String executionContext);

	List<RecordRunFunctionResult> loadLatestRecordAndFunctionRunResults(
			ProfileTaskIdentifier profileTaskIdentifier,
			List<ProfileableRecord> records, List<String> executionContexts);

	/**
	 * Keyed by profile identifier, source list and function type, rather than by a task identifier
	 * as in the overloads above.
	 */
	List<RecordRunFunctionResult> loadLatestRecordsResult(ProfileIdentifier profileIdentifier, List<SourceIdentifier> sources,RecordFunctionTypeIdentifier recordFunctionTypeIdentifier);

	/**
	 * No throws clause is declared, so the outcome comes back only as the primitive boolean.
	 */
	boolean duplicateLatestResultsForScorecard(ProfileTaskIdentifier profileTaskIdentifier,Scorecard scorecard, List<String> columns);

	/**
	 * These purge-request methods are keyed by a String identifier: get returns a list, insert
	 * returns a PurgeRequest, and update and delete return nothing. insertResultPurgeRequest has
	 * the same signature as on ScorecardResultManagerDAO.
	 */
	List<PurgeRequest> getResultPurgeRequests(String identifier,
			ProfileIdentifier profileIdentifier);

	void updateResultPurgeRequest(String identifier, Long profileRunKey);

	PurgeRequest insertResultPurgeRequest(PurgeRequest request);

	void deleteResultPurgeRequest(String identifier);

	/**
	 * Declared to throw ProfileResultNotFoundException, like most delete methods that take a task
	 * identifier.
	 */
	void deleteHistoricalVerboseSummary(
			ProfileTaskIdentifier profileTaskIdentifer, Long profileRunKey )
			throws ProfileResultNotFoundException;

	/**
	 * The step is typed as PurgeJobStepTypeEnum, so only that enum's constants can be passed.
	 * deleteResultRunKeyPurgeRequest below takes only a run key.
	 */
	void updateResultRunKeyPurgeRequests(String identifier,
			Long profileRunKey, PurgeJobStepTypeEnum stepEnum);

	void deleteResultRunKeyPurgeRequest(Long resultRunKey);

	/**
	 * This overload takes data source identity, name and a filteredResult flag; the next one takes
	 * a single identifier String.
	 */
	List<FieldRunFunctionResult> loadLatestFieldFunctionResult(
			String dataSourceIdentity, String dataSourceName, boolean filteredResult);
	
	List<FieldRunFunctionResult> loadLatestFieldFunctionResult(String identifier);

	List<ProfileableField> fetchSignatureGeneratedFields(ProfileableRecord record, InterSourceStructuralInferenceTuning tuning);

	/**
	 * Only this method declares SQLException, a checked exception, so callers must catch or
	 * rethrow it.
	 */
	List<Long> loadHistoricProfileRunKey(ProfileIdentifier taskIdentifier) throws SQLException;
	
    /**
     * historicRunKey is a boxed Long, so the signature allows null.
     */
    void deleteModelProfileResultsSummary(ProfileTaskIdentifier profileTaskIdentifer, Long historicRunKey)
    		throws ProfileResultNotFoundException;
    
    /**
     * Takes a list of source IDs, so signatures for many sources go in one call.
     */
    void deleteAllSignatures(List<String> sourceIDs);

	/**
	 * Returns nothing. If the implementation fills the version-key and run-key lists, callers must
	 * pass mutable lists.
	 */
	void findVersionAndRunKey(ProfileTaskIdentifier profileIdentifier,List<Long> versionList, List<Long> runList, boolean purgeAll, Set<String> validateFunNames); 

	/**
	 * Same list parameters as findVersionAndRunKey, but selects by cutOffDate instead of purgeAll
	 * and validateFunNames.
	 */
	void findVersionAndRunKeyForNdays(ProfileTaskIdentifier profileIdentifier,List<Long> versionList, List<Long> runList, Date cutOffDate); 

    /**
     * Unlike the deprecated overload, this one returns a boolean and takes a run key and an int
     * recordCountThreshold.
     */
    boolean deleteHistoricVerboseDetails(ProfileTaskIdentifier profileTaskIdentifer,
    		Long historicRunKey, int recordCountThreshold) throws ProfileResultNotFoundException; 
    
	List<ProfileResultGroup> getLatestResultGroups(
			ProfileIdentifier profileIdentifier, String resultGroupType);
	
	/**
	 * Narrows the groups to the given task identifiers.
	 */
	List<ProfileResultGroup> getLatestResultGroups(ProfileIdentifier profileIdentifier, String resultGroupType, List<ProfileTaskIdentifier> records);


	ProfileRecordGroupDetails getLatestRecordGroupDetails(
			ProfileRecordGroupIdentifier resultGroupIdentifier,
			List<ProfileableRecordIdentifier> groupRecords, boolean includeFieldResult);


	List<FieldRunFunctionResult> getLatestFieldFunctionResult(String dataSourceIdentity, ProfileTaskIdentifier profileTaskIdentifier);

	List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier);
	
	/**
	 * Narrowed to the given task identifiers, matching the second getLatestResultGroups overload.
	 */
	List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> records);

	EntityResultDetail getEntityResultDetails(
			EntityIdentifier entityIdentifier, List<ProfileableRecordIdentifier> profiledRecordIdentifiers);

	DataDomainInferenceResult getDataDomainResults(
			ProfileIdentifier profileIdentifier);

	DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier, List<ProfileableRecordIdentifier> profiledRecordIdentifiers);

	/**
	 * When mergeVerificationResults is true, verified results are merged into the inferred ones.
	 * The overload without the flag returns inferred results only.
	 */
	DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier, List<ProfileableRecordIdentifier> profiledRecordIdentifiers, boolean mergeVerificationResults);

	/**
	 * Resolves one profile plus one record identifier to a single task identifier.
	 */
	ProfileTaskIdentifier getProfileTaskIdentifier(ProfileIdentifier profileIdentifier,
			ProfileableRecordIdentifier pri);

	List<ProfiledSourceDetail> getProfiledSourcesDetail(ProfileIdentifier profileIdentifier);

	/**
	 * This overload takes a task identifier and a key and returns a boolean. The other takes only
	 * a String identifier and returns void.
	 */
	boolean deleteSourceResultGroup(ProfileTaskIdentifier identifier, Long sourceResultGroupKey);
	
	List<ProfileTaskIdentifier> getProfileTaskIdentifierList(ProfileIdentifier profileIdentifier);
	
	void deleteSourceResultGroup(String identifier);

	/**
	 * Returns a boxed Long, so the type allows a null result; the expression and predicate are
	 * passed as plain Strings.
	 */
	Long getValueFrequencyAggregatedStatistics(ResultsSummaryDetailFilter summaryDetailFilter,
			String aggregateExpression, String aggregatePredicate);
	
	/**
	 * frequencyExpression is a plain String, like aggregateExpression above.
	 */
	List<FieldVerboseSummaryData> getValueFrequencyResultsDetail( ResultsSummaryDetailFilter resultsDetailFilter, String frequencyExpression, int topN);

}

/*
 * Validates the arguments of profile-result requests and hands reads, deletions and purge-request
 * bookkeeping to a ProfileResultManagerDAO. setProfileResultManagerDAO must be called first, since
 * nearly every method dereferences the DAO field and the setter also gives the DAO to the
 * drilldown mapping executor. Drilldown requests are served either by the DAO or by running a
 * mapping through that executor, whose raw row lists ProfileResultManagerUtil turns into
 * VerboseDetailData. Deletion follows two paths: a full delete registers a "FullPurge" request
 * with the purge job scheduler, while the N-day deletes find version and run keys, purge metadata,
 * then purge each run's verbose summary, drilldown detail in chunks and, for profiles, model data.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.core.exception.IllegalArgumentException;
import com.valmeto.core.exception.ValidationException;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.InsufficientConnectionPermissionException;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.InvalidOperationException;
import com.valmeto.profiling.services.api.ProfileResultManager;
import com.valmeto.profiling.services.api.ProfileResultNotFoundException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAOImpl;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.PurgeResultSchedulerTaskHelper;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeRequestImpl;
import com.valmeto.profiling.services.apiimpl.scheduler.ScheduleTaskHelper;
import com.valmeto.profiling.services.apiimpl.scheduler.SchedulerFacadeFactoryEnum;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.DataDomainResultsDrilldownFilterInfo;
import com.valmeto.profiling.services.model.DomainDiscoveryResultsFilterInfo;
import com.valmeto.profiling.services.model.DrilldownInfo;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.FilterValue;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilterInfo;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.ProfiledSourceDetail;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.SourceInfo;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.VerboseFieldResult;
import com.valmeto.profiling.services.model.VerboseRecordResult;
import com.valmeto.profiling.services.model.persist.result.ColumnRunFunctionIdentifier;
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
import com.valmeto.profiling.services.model.persist.result.ProfileRunResult;
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.summary.DistinctValueCountResultSummary;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.DataProfileValidator;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

/**
 * Implementation of {@link ProfileResultManager}.
 *
 */
public class ProfileResultManagerImpl implements ProfileResultManager {
    /**
     * One logger for the class; purgeDrillDownData logs each chunk step at debug level and the
     * drilldown path logs its elapsed time at info level.
     */
    private static final ProfilingLogger log = ProfilingLogger.getLogger(ProfileResultManagerImpl.class);
    /**
     * Null until setProfileResultManagerDAO runs, so any delegating method called before then
     * throws NullPointerException.
     */
    private ProfileResultManagerDAO profileResultManagerDAO;
    /**
     * Taken from DrilldownMappingExecutor.getInstance() when the object is built; it runs the
     * mapping-based drilldowns and holds the status listeners and abort handling that this class
     * forwards to it.
     */
    private DrilldownMappingExecutor mappingExecutor = DrilldownMappingExecutor.getInstance();
    /**
     * Holds only a connection that passed validation and was accepted by the DAO; a rejected
     * connection leaves the previous value in place.
     */
    private TargetConnectInfo targetConnection;

    /**
     * Sets the {@link ProfileResultManagerDAO} used by this instance and by its drilldown mapping executor.
     * @param resultDAO the DAO to delegate to
     */
    public void setProfileResultManagerDAO(ProfileResultManagerDAO resultDAO){
        profileResultManagerDAO = resultDAO;
        // The executor needs the same DAO as this object, so replacing the DAO here also repoints
        // the executor.
        mappingExecutor.setProfileResultManagerDAO(profileResultManagerDAO);
    }
    
    /**
     * @return the DAO used by this instance
     */
    public ProfileResultManagerDAO getProfileResultManagerDAO() {
        return profileResultManagerDAO;
    }

    /**
     * Validates the connection, pushes it to the DAO, and only then records it, so
     * getTargetConnection never returns a connection the DAO refused.
     */
    public void setTargetConnection(TargetConnectInfo targetConnection) throws InvalidConnectionException {
        // Update the DAO Object
        DataProfileValidator.validateTargetConnectInfo(targetConnection);
        try {
            profileResultManagerDAO.setTargetConnection(targetConnection);
        } catch (SQLException ice) {
            // The SQLException is logged here because the InvalidConnectionException thrown next
            // carries only the message code, not the cause.
            log.error(ice);
            throw new InvalidConnectionException(IdpMsg.INVALID_CONNECTION);
        }
        // Reached only when the DAO did not throw, keeping this field in step with the DAO's
        // connection.
        this.targetConnection = targetConnection;
    }

    public TargetConnectInfo getTargetConnection() {
        return targetConnection;
    }

    /**
     * Loads the latest run for the task and returns its ProfileRunResult only when the run
     * succeeded; null means either no run was found or its status was not a success status.
     */
    public ProfileRunResult getProfileResults(ProfileTaskIdentifier profileTaskIdentifier) 
            throws InvalidConnectionException {

        if (profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (profileTaskIdentifier.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        // An ID made only of blanks, for example "   ", trims to an empty string and is rejected
        // like a null one.
        if((profileTaskIdentifier.getProfileTaskID()).trim().equals("")) {
            throw IllegalArgumentException.createEmptyStringArgumentException("profileTaskID");
        }

        Object result = null;
        ProfileRunResult profileResult = null;
        String status = "";
        Object[] resultArr = null;
        try {
            // The DAO returns either null, when there is no run, or an Object[] holding the result
            // and its status.
            result = profileResultManagerDAO.loadLatestProfileRunResults(profileTaskIdentifier.getProfileTaskID());
            if (result != null) {
                resultArr = (Object[])result;
                // The pair must have exactly two slots: the ProfileRunResult first and the status
                // String second. This Spring exception is unchecked and the catch below does not
                // handle it, so it reaches the caller as is.
                if (resultArr.length != 2) {
                    throw new IncorrectResultSizeDataAccessException("Expecting profile run result and status", 2, resultArr.length);
                }
                
                profileResult = (ProfileRunResult)resultArr[0];
                status = (String)resultArr[1];
                // The status match ignores case, so "SUCCESS" and "resultsuccess" both keep the
                // result; any other status, such as "Failed", is logged with the task ID and the
                // method returns null.
                if (!status.equalsIgnoreCase("Success") && !status.equalsIgnoreCase("ResultSuccess")) {
                    log.info(IdpMsg.PROFILE_RUN_UNSUCCESSFUL.getInfaMessage().getMessageWithCode() + profileTaskIdentifier.getProfileTaskID());
                    profileResult = null;
                }
            }
        }
        catch (DataAccessResourceFailureException darfe){
            // Only a lost database resource becomes InvalidConnectionException here; other
            // data-access exceptions pass through unchanged.
            throw new InvalidConnectionException(
            		IdpMsg.INVALID_CONNECTION_FOR_PROFILE, profileTaskIdentifier.getProfileTaskID());
        }
        return profileResult;

    }

    public List<FieldVerboseSummaryData> getResultsSummaryDetail(ResultsSummaryDetailFilter summaryDetailFilter, int pageSize)
            throws InvalidConnectionException {

        if (summaryDetailFilter == null) {
            throw IllegalArgumentException.createNullArgumentException("Results Summary Filter");
        }

        // pageSize goes to the DAO unchanged; this method places no bounds on it.
        return profileResultManagerDAO.getResultsSummaryDetail(summaryDetailFilter, pageSize);
    }    
    
    public List<VerboseSummaryData> getRecordVerboseSummary(ResultsSummaryDetailFilter verboseFilter)
            throws InvalidConnectionException{
    	
    	if (verboseFilter == null) {
            throw IllegalArgumentException.createNullArgumentException("verbose Filter");
        }

        // The false flag is the same value passed when a VALID_ROWS join drilldown reads its
        // summary in getResultsDrilldownDetails.
        return profileResultManagerDAO.getRecordVerboseSummary(verboseFilter, false);
    }      

    /**
     * Deletes nothing directly: it builds a "FullPurge" PurgeRequest for the task and registers it
     * with the purge job scheduler. Unlike getProfileResults, a blank task ID is not rejected
     * here.
     */
    public void deleteProfileResults(ProfileTaskIdentifier profileTaskIdentifier)
            throws InvalidConnectionException,ProfileResultNotFoundException{

        if (profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (profileTaskIdentifier.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }
       
        // The purge scheduler is suspended while the purge job is registered. The finally block
        // resumes it on every path, including a failed registration.
        SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.suspend();
        try {
        	// The third constructor argument is left null for a full purge.
        	PurgeRequest request = new PurgeRequestImpl(profileTaskIdentifier.getProfileTaskID(), "FullPurge", null);
        	PurgeResultSchedulerTaskHelper schedulerHelper = SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.getScheduleTaskHelper(PurgeResultSchedulerTaskHelper.class);
        	schedulerHelper.registerPurgeJob(request);
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        	// Any failure, checked or not, becomes a RuntimeException, so the checked exceptions
        	// in the signature are not thrown from this body.
        	throw new RuntimeException(e);
        } finally {
        	SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.resume();
        }
    }
    
    /**
     * Deletes a task's results older than retainDays, or everything when retainDays is 0. The key
     * lists start empty and are filled by findVersionAndRunKey, so that call must come before
     * purgeMetadata and the per-run loop that read them. profileTask must not be null, because its
     * function definitions are read before the try block.
     */
    public void deleteNDaysProfileResults(ProfileTaskIdentifier profileTaskIdentifier, int retainDays, boolean purgeAll,ProfileTask profileTask) {

        if (profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profile task Identifier");
        }

        if (profileTaskIdentifier.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profile task ID");
        }
        
        List<Long> versionList = new ArrayList<Long>();
        List<Long> runList = new ArrayList<Long>();
        // Validate-function names are collected before any deletion and passed on only to the
        // retainDays == 0 DAO calls.
        Set<String> validateFunNames =  findVerifyFunctionsRun(profileTask);
        
        try{
            findVersionAndRunKey(profileTaskIdentifier, versionList, runList, retainDays, purgeAll,validateFunNames);
            purgeMetadata(profileTaskIdentifier, retainDays, versionList, runList, purgeAll,validateFunNames);
            
            // Each run key found gets three purges in turn: verbose summary, drilldown detail in
            // chunks, then source result group and model summary. An empty run list skips this
            // loop entirely.
            for(Long runKey:runList){
                purgeVerboseSummary(profileTaskIdentifier, runKey);
                purgeDrillDownData(profileTaskIdentifier, runKey);
                purgeModelProfileData(profileTaskIdentifier, runKey);
            }
        }catch(Exception e){
            // Every failure from the lookup or any purge is wrapped in a RuntimeException, and
            // purges already done are not undone here.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Collects the names of the validate functions defined on the profile task.
     */
    private Set<String> findVerifyFunctionsRun(ProfileTask profileTask) {
    	// Duplicate names collapse into one entry, and a task with no validate functions yields an
    	// empty set rather than null.
    	HashSet<String> validateFunNames = new HashSet<String>(); 
     	boolean isVerifyFunction = false;
         for(FunctionDefinition funcDef : profileTask.getFunctionDefinitions()) {
             isVerifyFunction = funcDef.isValidateFunction();
             if(isVerifyFunction){
                 String funName = funcDef.getName();
                 validateFunNames.add(funName);
             }
         }
    	return validateFunNames;
    }
    
    /**
     * Deletes the historic scorecard results of the profile task identified by the
     * <code>ProfileTaskIdentifier</code>. When <code>purgeAll</code> is false and
     * <code>retainDays</code> is negative, only the drilldown data is purged.
     * 
     * @param profileTaskIdentifier the profile metadata identifier
     */
    
    public void deleteNDaysScorecardResults(ProfileTaskIdentifier profileTaskIdentifier, int retainDays, boolean purgeAll) 
    		throws InvalidConnectionException,ProfileResultNotFoundException{

    	List<Long> versionList = new ArrayList<Long>();
    	List<Long> runList = new ArrayList<Long>();
    	    	
    	// Runs outside the try block with a null name set, so its exceptions are not wrapped.
    	// There is no null check on the identifier before this call.
    	findVersionAndRunKey(profileTaskIdentifier, versionList, runList, retainDays, purgeAll,null);
    	
    	try{
    		// A negative retainDays without purgeAll purges only drilldown detail, leaving
    		// metadata and verbose summaries. For example, retainDays = -1 and purgeAll = false
    		// takes the else branch. Model profile data is not purged on either branch, unlike
    		// deleteNDaysProfileResults.
    		if(purgeAll || retainDays >= 0){
    			purgeMetadata(profileTaskIdentifier, retainDays, versionList, runList, purgeAll,null);
        		for(Long runKey:runList){
        			purgeVerboseSummary(profileTaskIdentifier, runKey);
        			purgeDrillDownData(profileTaskIdentifier, runKey);
        		}
    		}else{
    			for(Long runKey:runList){
        			purgeDrillDownData(profileTaskIdentifier, runKey);
        		}    			
    		}
    	}catch(Exception e){
    		throw new RuntimeException(e);
    	}
    }   
    
    /**
     * Passes the parent object identifier to the DAO with no argument check.
     */
    public void deleteProfileQueue(String parentObjectIdentifier){
        profileResultManagerDAO.deleteProfileQueue(parentObjectIdentifier);
    }    
    
    /**
     * Fills versionList and runList in place. With retainDays 0 the DAO selects keys using
     * purgeAll and the validate-function names; otherwise it selects by a cutoff date and those
     * two arguments are ignored.
     */
    private void findVersionAndRunKey(ProfileTaskIdentifier profileTaskIdentifier, List<Long> versionList, List<Long> runList, int retainDays, boolean purgeAll, Set<String> validateFunNames){
        
    	// The DAO must be a ProfileResultManagerDAOImpl, or this cast throws ClassCastException.
    	ProfileResultManagerDAO dao = (ProfileResultManagerDAOImpl)getProfileResultManagerDAO();
    	
        if (retainDays == 0) {
           dao.findVersionAndRunKey(profileTaskIdentifier, versionList, runList, purgeAll,validateFunNames);
        }else {
        	Calendar cal = Calendar.getInstance();
            
            // The cutoff is the current time minus retainDays days, with Calendar handling month
            // and year rollover. For example, retainDays 30 gives a cutoff 30 days back, while
            // retainDays -1 adds a day and gives a cutoff one day ahead.
            cal.add(Calendar.DATE, -retainDays);
        
            Date cutOffDate = cal.getTime();
            
            dao.findVersionAndRunKeyForNdays(profileTaskIdentifier, versionList, runList, cutOffDate);
        }
	}

    /**
     * Deletes metadata for the keys already found. purgeType is "FullPurge" only when purgeAll is
     * set, otherwise null. The method always returns true and no caller reads the result.
     */
    private boolean purgeMetadata(ProfileTaskIdentifier profileTaskIdentifier, int retainDays, List<Long> versionList, List<Long> runList, boolean purgeAll,Set<String> validateFunNames) throws ProfilingException,
            ValidationException {
        
        String purgeType = null;
        Date cutOffDate = null;
        
        // Unlike findVersionAndRunKey, a cutoff is computed only for zero or positive retainDays,
        // so a negative retainDays reaches the N-day DAO call with a null cutoffDate. For example,
        // retainDays -1 passes null.
        if(retainDays >= 0){
            Calendar cal = Calendar.getInstance();
            
            cal.add(Calendar.DATE, -retainDays);
        
            cutOffDate = cal.getTime();
        }
        
        if(purgeAll) {
            purgeType = "FullPurge";
        }
        
        ProfileResultManagerDAO dao = (ProfileResultManagerDAOImpl)getProfileResultManagerDAO();
        
        // retainDays 0 takes the full-delete call, which gets purgeType and the validate-function
        // names; any other value takes the date-based call, which gets neither.
        if (retainDays == 0) {
           dao.deleteProfileResultsMetadataForCLI(profileTaskIdentifier, purgeType, versionList, runList,validateFunNames);
        }else {
            dao.deleteNDaysProfileResultsMetadata(profileTaskIdentifier, cutOffDate, versionList, runList);
        }
        return true;   
    }
    
    private void purgeVerboseSummary(ProfileTaskIdentifier profileTaskIdentifier, Long runKey) throws ProfilingException,
    ValidationException{
        	if (profileTaskIdentifier == null) {
        		throw IllegalArgumentException.createNullArgumentException("profile task Identifier");
        	}

        	if (profileTaskIdentifier.getProfileTaskID() == null) {
        		throw IllegalArgumentException.createNullArgumentException("profile task ID");
        	}

        	// The public method called here repeats the same two null checks before reaching the
        	// DAO.
        	deleteHistoricVerboseSummary(profileTaskIdentifier,runKey);

    }
    
    /**
     * Deletes a run's drilldown detail in chunks until the DAO reports the run finished. The chunk
     * size defaults to ScheduleTaskHelper.DEFAULT_DRILL_DOWN_PURGE_CHUNK_SIZE and can be set with
     * the PurgeSchedulerChunkSize property. Always returns true.
     */
    private boolean purgeDrillDownData(ProfileTaskIdentifier profileTaskIdentifier, Long runKey) throws ProfilingException,
    ValidationException{
        boolean isCompleted = false;
        int chunkSize = ScheduleTaskHelper.DEFAULT_DRILL_DOWN_PURGE_CHUNK_SIZE;
        try {
        	// A property value that does not parse as an int, such as "abc", throws here; the
        	// empty catch then keeps the default chunk size.
        	chunkSize = Integer.parseInt(DPProperties.getInstance().getProperty("PurgeSchedulerChunkSize", String.valueOf(chunkSize)));
        } catch (Exception e) {}
        int i = 1;
        // The loop stops only when deleteHistoricVerboseDetails returns true; each pass deletes at
        // most chunkSize rows as the DAO counts them.
        while (!isCompleted) {
        	isCompleted = deleteHistoricVerboseDetails(profileTaskIdentifier, runKey, chunkSize);
        	// i is the step number in the debug message and rises only while more chunks remain.
        	// For example, a run cleared on the third call logs steps 1, 2 and 3.
        	log.debug(IdpMsg.RP_PURGE_STEP_EXECUTING.getInfaMessage(PurgeJobStepTypeEnum.DRILL_DOWN_PURGE, profileTaskIdentifier.getProfileTaskID(), runKey, i).getMessageWithCode());
        	if (!isCompleted) {
        		i++;
        	}
        }
        return true;
    }
    
    private void purgeModelProfileData(ProfileTaskIdentifier profileTaskIdentifier, Long runKey) throws ProfileResultNotFoundException{
    	if (profileTaskIdentifier == null) {
    		throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
    	}

    	if (profileTaskIdentifier.getProfileTaskID() == null) {
    		throw IllegalArgumentException.createNullArgumentException("profile task ID");
    	}

    	// The run's source result group is removed before its model profile results summary.
    	profileResultManagerDAO.deleteSourceResultGroup(profileTaskIdentifier,runKey);
    	profileResultManagerDAO.deleteModelProfileResultsSummary(profileTaskIdentifier,runKey);	
    }
    
    public void deleteHistoricProfileResults(ProfileTaskIdentifier profileTaskIdentifier) 
            throws InvalidConnectionException,ProfileResultNotFoundException{

            if (profileTaskIdentifier == null) {
                throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
            }

            if (profileTaskIdentifier.getProfileTaskID() == null) {
                throw IllegalArgumentException.createNullArgumentException("profile task ID");
            }

            // Only the arguments are validated; no results are deleted here.

        }

    /**
     * Returns the DAO's result unchanged; runKey is not checked and may be null.
     */
    public boolean deleteSourceResultGroup(ProfileTaskIdentifier profileTaskIdentifier, Long runKey) {
    	if (profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (profileTaskIdentifier.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profile task ID");
        }
        
        return profileResultManagerDAO.deleteSourceResultGroup(profileTaskIdentifier,runKey);
    }
    /**
     * Deletes up to noOfRows verbose detail rows for the run. purgeDrillDownData treats a true
     * result as the sign that no chunks remain and a false one as a cue to call again.
     */
    public boolean deleteHistoricVerboseDetails(ProfileTaskIdentifier profileTaskIdentifier,Long runKey,int noOfRows) 
            throws InvalidConnectionException,ProfileResultNotFoundException{

            if (profileTaskIdentifier == null) {
                throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
            }

            if (profileTaskIdentifier.getProfileTaskID() == null) {
                throw IllegalArgumentException.createNullArgumentException("profile task ID");
            }
           return profileResultManagerDAO.deleteHistoricVerboseDetails(profileTaskIdentifier,runKey,noOfRows);

        }
    
    public boolean isExecuted(ProfileTaskIdentifier profileTaskIdentifier) {
        
        if (profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (profileTaskIdentifier.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        // Only the two null checks happen here; the executed state comes from the DAO.
        return profileResultManagerDAO.isExecuted(profileTaskIdentifier);
        
    }

    /**
     * This method returns the Verbose Summary for all selected fields.
     */
    public List<VerboseRecordResult> getDVCResultSummary(ProfileTaskIdentifier profileTaskIdentifier, Map<String, List<String>> recordFieldMap, int count){
		if (profileTaskIdentifier == null){
			throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
		}
		if (profileTaskIdentifier.getProfileTaskID() == null){
			throw IllegalArgumentException.createNullArgumentException("profile task ID");
		}
		// An empty map is rejected with the same null-argument exception as a null map.
		if (recordFieldMap == null || recordFieldMap.size() < 1){
			throw IllegalArgumentException.createNullArgumentException("recordFieldMap");
		}
		// count is passed to the DAO unchanged.
		return profileResultManagerDAO.getDVCResultSummary(profileTaskIdentifier, recordFieldMap, count);
    }
    
    /**
     * Builds a history of distinct-value results for one field. Only the first entry of fields is
     * read, so for fields [A, B] only A's history is loaded. The returned list always holds
     * exactly one VerboseRecordResult, with one VerboseFieldResult per historic run result.
     */
    public List<VerboseRecordResult> getFieldHistoricResults(ProfileTaskIdentifier profileTaskIdentifier, List<ProfileableField> fields,int count){
        
    	if (profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (profileTaskIdentifier.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profile task ID");
        }

        if (fields == null || fields.size() < 1) {
            throw IllegalArgumentException.createNullArgumentException("fieldNames");
        }
        
        List<VerboseRecordResult> verboseResults = new ArrayList<VerboseRecordResult>(fields.size());
        // Record name and data source identity both come from the first field's record, and
        // together with the field name they select the history rows.
        String recordName = ProfileCommonUtility.getSourceName(fields.get(0).getProfileableRecord());
        String schemaName = ProfileCommonUtility.getDatasourceIdentity(fields.get(0).getProfileableRecord());
        String fieldName = fields.get(0).getName();

        VerboseRecordResult verboseResult = VerboseRecordResult.ICLASS.create();
        verboseResult.setRecordName(recordName);
        
        // Only results of the "CFN_DISTINCT" function type are requested for this task and field.
        List<FieldRunFunctionResult> fieldRunFunctionResults = profileResultManagerDAO.loadHistoricalFieldAndFunctionRunResults(profileTaskIdentifier.getProfileTaskID(), schemaName, recordName, fields.get(0).getName(), "CFN_DISTINCT");
        
        for(FieldRunFunctionResult fieldRunResult:fieldRunFunctionResults){
            VerboseFieldResult verboseFieldResult = VerboseFieldResult.ICLASS.create();

            // A result whose type does not match still yields a VerboseFieldResult below, but with
            // only its creation time set.
            if(fieldRunResult.getFieldFunctionDefinitionView().getFunctionType().equals("CFN_DISTINCT")){
                // The run identifier comes from the IMF runtime's object info for the result and
                // is assumed to be a ColumnRunFunctionIdentifier.
                ColumnRunFunctionIdentifier fieldRunIdentifier = (ColumnRunFunctionIdentifier)IMFRuntime.getInstance().getIObjectInfo(fieldRunResult).getIdentity();
                long totalRows = 0;
                // totalRows stays 0 when there are no result rows or the first row is null;
                // otherwise it comes from the first row, read as a
                // DistinctValueCountResultSummary.
                if(fieldRunResult.getFieldFunctionResult().getResultRows() == null || fieldRunResult.getFieldFunctionResult().getResultRows().size() == 0
                		|| fieldRunResult.getFieldFunctionResult().getResultRows().get(0) == null){
                    totalRows = 0;
                }else
                    totalRows = ((DistinctValueCountResultSummary)fieldRunResult.getFieldFunctionResult().getResultRows().get(0)).getTotalRows();
                verboseFieldResult.setTotalRows(totalRows);
                
                // The DVC filter is tied to this run identifier and to the first field's record,
                // and count limits the summary rows returned for this run.
                ResultsSummaryDetailFilter dvcVerboseFilter = ProfileResultManagerUtil.getDVCVerboseFilter(fieldName, fieldRunIdentifier);
                dvcVerboseFilter.setProfileableRecord(fields.get(0).getProfileableRecord());
                List<FieldVerboseSummaryData> dvcVerboseData = profileResultManagerDAO.getResultsSummaryDetail(dvcVerboseFilter, count);
                verboseFieldResult.setFieldName(fieldName);
                for(FieldVerboseSummaryData verboseSummaryData:dvcVerboseData){
                    verboseFieldResult.getFieldVerboseSummaryDataList().add(verboseSummaryData);
                }
            }
            // Every historic run result is added, matching or not, so the field list follows the
            // order of the DAO's history list.
            verboseFieldResult.setTimeCreated(fieldRunResult.getTimeCreated());
            verboseResult.getVerboseFieldResults().add(verboseFieldResult);
                
        }

        verboseResults.add(verboseResult);
        return verboseResults;
    }
    
	/**
	 * Returns whether the run identified by the given run key is the latest run
	 * of the profile task.
	 */
	public boolean isLatestProfileRun(ProfileTaskIdentifier profileTaskIdentifier, Long profileRunKey) {
		if (profileTaskIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
		}
		if (profileTaskIdentifier.getProfileTaskID() == null) {
			throw IllegalArgumentException.createNullArgumentException("profileTaskID");
		}
		if (profileRunKey == null) {
			throw IllegalArgumentException.createNullArgumentException("profileRunKey");
		}
		// The run key is required as well as the task ID, and the DAO decides which run counts as
		// latest.
		return profileResultManagerDAO.isLatestProfileRun(profileTaskIdentifier, profileRunKey);
	}
	
	/**
	 * Registers a listener with the drilldown mapping executor.
	 */
	public void addMappingStatusChangeListener(MappingStatusChangeListener listener) {
		// Listeners are held by the shared mapping executor, not by this object, so they see
		// status changes of every mapping it runs.
		mappingExecutor.addMappingStatusChangeListener(listener);
	}
	
	public void abortRequest(String requestId) {
		// The request ID goes to the executor unchecked; what happens for an unknown ID depends on
		// the executor.
		mappingExecutor.abortRequest(requestId);
	}
	
	/**
	 * Returns the list of field results for the supplied fields for the profileTaskIdentifier
	 * @return List<FieldRunFunctionResult>
	 */
	@Override
	public List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier,List<ProfileableField> fields) {
		if (profileTaskIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
		}
		if (profileTaskIdentifier.getProfileTaskID() == null) {
			throw IllegalArgumentException.createNullArgumentException("profile task ID");
		}
		 if (fields == null || fields.size() < 1) {
            throw IllegalArgumentException.createNullArgumentException("fieldNames");
        }
		 
	    // Needs a non-null task ID and at least one field; an empty field list is rejected with a
	    // null-argument exception.
	    return profileResultManagerDAO.getFieldResults(profileTaskIdentifier, fields);
	}
	

	/**
	 * Get the results for columns for specific functions
	 * @return List<FieldRunFunctionResult>
	 */
	public List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier,
			List<ProfileableRecord> profileableRecords,
			List<String> functionNames){
		 // Unlike the other overload, the task identifier is not checked here. An empty record
		 // list is accepted, but the function name list must be non-empty.
		 if (profileableRecords == null) {
	            throw IllegalArgumentException.createNullArgumentException("profileRecords");
	        }
		 if(functionNames == null || functionNames.size() < 1) {
	            throw IllegalArgumentException.createNullArgumentException("functionNames");
	        }
		return profileResultManagerDAO.getFieldResults(profileTaskIdentifier, profileableRecords,functionNames);
	}
	
	/**
	 * Returns record summary results for a profileTaskIdentifier
	 */
	public List<RecordRunFunctionResult> getRecordSummaryResults(
			ProfileTaskIdentifier profileTaskIdentifier,
			List<ProfileableRecord> profileableRecords,
			List<String> functionNames) {
		
		if(profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }
		
		if(profileableRecords == null) {
            throw IllegalArgumentException.createNullArgumentException("profileableRecords");
        }
		// Unlike getFieldResults, an empty record list is rejected here, with a message saying 0
		// records were given where more than 0 were expected. functionNames is not checked and
		// reaches the DAO as given, even if null.
		if(profileableRecords.size() == 0) {
            throw IllegalArgumentException.createUnexpectedArgumentValueException("profileableRecords", ">0 records", "" + 0 + " records");
        }

		return profileResultManagerDAO.loadLatestRecordAndFunctionRunResults(profileTaskIdentifier, profileableRecords, functionNames);
	}
	
	
	public boolean duplicateProfileForScorecard(ProfileTaskIdentifier source,
		Scorecard scorecard, List<String> columns) {
		// The DAO copies the latest results for the given columns; no argument is checked here.
		return profileResultManagerDAO.duplicateLatestResultsForScorecard(source, scorecard, columns);
	}
	
    
    public void deleteHistoricVerboseSummary(ProfileTaskIdentifier profileTaskIdentifier,Long runKey) 
            throws InvalidConnectionException,ProfileResultNotFoundException{

            if (profileTaskIdentifier == null) {
                throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
            }

            if (profileTaskIdentifier.getProfileTaskID() == null) {
                throw IllegalArgumentException.createNullArgumentException("profileTaskID");
            }

            // Also called through purgeVerboseSummary during N-day purges, once for each run key.
            profileResultManagerDAO.deleteHistoricalVerboseSummary(profileTaskIdentifier, runKey);

        }
    
	@Override
	public List<PurgeRequest> getResultPurgeRequests(String requestId, ProfileIdentifier profileIdentifier) {
		// Both branches hand the DAO the same value, so a null identifier reaches the DAO as null.
		if (null == profileIdentifier) {
			return profileResultManagerDAO.getResultPurgeRequests(requestId, null);
		} else {
			return profileResultManagerDAO.getResultPurgeRequests(requestId, profileIdentifier);
		}
	}
	
	@Override
	public PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest) {
		// The DAO's returned request is passed back unchanged.
		return profileResultManagerDAO.insertResultPurgeRequest(purgeRequest);
	}

	@Override
	public void updateResultPurgeRequest(String requestId, Long currentRunKey) {
		
		if (null == requestId) {
			throw IllegalArgumentException.createNullArgumentException("requestId");
		}
		
		// currentRunKey is not checked and may be null.
		profileResultManagerDAO.updateResultPurgeRequest(requestId, currentRunKey);
	}

	@Override
	public void deleteResultPurgeRequest(String requestId) {
		
		if (null == requestId) {
			throw IllegalArgumentException.createNullArgumentException("requestId");
		}
		
		// Only the request ID is required; the DAO decides how many rows match.
		profileResultManagerDAO.deleteResultPurgeRequest(requestId);
	}

	@Override
	public void deleteResultRunKeyPurgeRequest(Long runKey) {
		
		if (null == runKey) {
			throw IllegalArgumentException.createNullArgumentException("runKey");
		}
		
		// Deletes purge requests by run key rather than by request ID.
		profileResultManagerDAO.deleteResultRunKeyPurgeRequest(runKey);
	}

	@Override
	public void updateResultRunKeyPurgeRequests(String requestId, Long runKey,
			PurgeJobStepTypeEnum currentStepType) {
		
		if (null == requestId) {
			throw IllegalArgumentException.createNullArgumentException("requestId");
		}
		
		if (null == runKey) {
			throw IllegalArgumentException.createNullArgumentException("runKey");
		}
		
		// Both keys are required, but the step type is not checked and may be null.
		profileResultManagerDAO.updateResultRunKeyPurgeRequests(requestId, runKey, currentStepType);
	}

	/**
	 * Chooses a drilldown source by function type. Join analysis reads stored summaries for
	 * VALID_ROWS and otherwise runs a mapping. A staged filter runs a mapping when its record has
	 * drilldown filters and otherwise reads from the DAO. Any other filter runs a live mapping.
	 * The elapsed time is logged.
	 */
	@Override
	public List<VerboseDetailData> getResultsDrilldownDetails(
			AbstractResultsDrilldownFilter resultsDrilldownFilter)
			throws InvalidConnectionException,
			InsufficientConnectionPermissionException,
			InvalidOperationException {
		// Start time for the elapsed-millisecond figure logged before returning.
		long t1 = System.currentTimeMillis();
        List<VerboseDetailData> results = null;
        if (resultsDrilldownFilter == null) {
           throw IllegalArgumentException.createNullArgumentException("Results Drilldown Filter");
        }

        // Switching on an enum value throws NullPointerException when the filter's function type
        // is null.
        switch (resultsDrilldownFilter.getFunctionType()) {
        case REF_INT_ANAL:
        	// A REF_INT_ANAL filter must be a JoinResultsDrilldownFilter, or this cast fails.
        	JoinResultsDrilldownFilter joinResultsFilter = (JoinResultsDrilldownFilter)resultsDrilldownFilter;
        	if(joinResultsFilter.getVerbosePolicy() == VerbosePolicy.VALID_ROWS){
	            // Valid rows are read as stored verbose summaries and converted to detail rows,
	            // with no mapping run.
	            List<VerboseSummaryData> verboseSmryList = profileResultManagerDAO.getRecordVerboseSummary(joinResultsFilter, false);
	            results = ProfileResultManagerUtil.convertVerboseSummaryToDetail(verboseSmryList);
            } else {
    			@SuppressWarnings("unchecked")
                List<List<Object>> rows = (List<List<Object>>)mappingExecutor.execute((JoinResultsDrilldownFilter)resultsDrilldownFilter);
    			results = ProfileResultManagerUtil.convertToVerboseDetailData(rows, joinResultsFilter, null);
            }
            break;
        default:
        	if (resultsDrilldownFilter instanceof StagedResultsDrilldownFilter) {
        		StagedResultsDrilldownFilter stagedDrilldownFilter = (StagedResultsDrilldownFilter)resultsDrilldownFilter;
        		VerboseInternalFilter internalFilter = null;
        		// This unbraced if governs only the try statement below. internalFilter stays null
        		// unless an "others" pattern is present; a failure while building it is rethrown.
        		if (ProfileResultManagerUtil.isOthersPatternPresent(stagedDrilldownFilter))
				try {
					internalFilter = ProfileResultManagerUtil.createVerboseInternalFilter(null, stagedDrilldownFilter, false);
				} catch (ProfilingException e) {
					log.error(e);
					throw new RuntimeException(e);
				}
        		// internalFilter is used only on the DAO branch below; when the record has
        		// drilldown filters it is built and then ignored.
        		if (stagedDrilldownFilter.getProfileableRecord().hasDrilldownFilters()) {
        			// Field names are read from the DAO before the mapping runs and handed to the
        			// converter with the rows.
        			List<String> fieldNames = profileResultManagerDAO.getFieldNames(stagedDrilldownFilter);
        			@SuppressWarnings("unchecked")
                    List<List<Object>>
        			rows = (List<List<Object>>)mappingExecutor.execute(stagedDrilldownFilter);
	                results = ProfileResultManagerUtil.convertToVerboseDetailData(rows, (StagedResultsDrilldownFilter)resultsDrilldownFilter, fieldNames);
        		} else {
    	            results = profileResultManagerDAO.getResultsDrilldownDetails(stagedDrilldownFilter, internalFilter);
        		}
        	} else {
        		@SuppressWarnings("unchecked")
                List<List<Object>> rows = (List<List<Object>>)mappingExecutor.execute(resultsDrilldownFilter);
        		// Any filter that is neither join analysis nor staged must be a
        		// LiveResultsDrilldownFilter.
        		results = ProfileResultManagerUtil.convertToVerboseDetailData(rows, (LiveResultsDrilldownFilter)resultsDrilldownFilter, null);
        	}
            break;
        }
        // The elapsed time is appended to the message in milliseconds.
        log.info(IdpMsg.TIME_DRILL_DOWN_RESULTS.getInfaMessage().getMessageWithCode()  + (System.currentTimeMillis()-t1) + "(ms)");
        return results;
	}

	@Override
	public List<ProfileResultGroup> getLatestResultGroups(
			ProfileIdentifier profileID, String resultGroupType) {
		
		if (null == profileID) {
			throw IllegalArgumentException.createNullArgumentException("profileID");
		}
		
		if (null == resultGroupType) {
			throw IllegalArgumentException.createNullArgumentException("resultGroupType");
		}
		
		// Both arguments are required; the DAO selects the latest groups of the given type.
		return profileResultManagerDAO.getLatestResultGroups(profileID, resultGroupType);
	}
	
	@Override
	public List<ProfileResultGroup> getLatestResultGroups(ProfileIdentifier profileID, String resultGroupType, List<ProfileTaskIdentifier> profileTaskIDs) {
		
		if (null == profileID) {
			throw IllegalArgumentException.createNullArgumentException("profileID");
		}
		
		if (null == resultGroupType) {
			throw IllegalArgumentException.createNullArgumentException("resultGroupType");
		}
		
		if (null == profileTaskIDs) {
			throw IllegalArgumentException.createNullArgumentException("profileTaskIDs");
		}
		
		// The task list must not be null but may be empty; how an empty list is handled is up to
		// the DAO.
		return profileResultManagerDAO.getLatestResultGroups(profileID, resultGroupType, profileTaskIDs);
	}

	@Override
	public ProfileRecordGroupDetails getLatestRecordGroupDetails(
			ProfileRecordGroupIdentifier recordGroupID, List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {
		
		if (null == recordGroupID) {
			throw IllegalArgumentException.createNullArgumentException("profileRecordGroupID");
		}
		
		if (null == profileRecordIDs) {
			throw IllegalArgumentException.createNullArgumentException("profileRecordIDs");
		}
		
		// The merge flag is passed as given; the two-argument overload below always passes true.
		return profileResultManagerDAO.getLatestRecordGroupDetails(recordGroupID, profileRecordIDs, mergeVerificationResults);
	}
	
	@Override
	public ProfileRecordGroupDetails getLatestRecordGroupDetails(
			ProfileRecordGroupIdentifier recordGroupID, List<ProfileableRecordIdentifier> profileRecordIDs) {
		
		if (null == recordGroupID) {
			throw IllegalArgumentException.createNullArgumentException("profileRecordGroupID");
		}
		
		if (null == profileRecordIDs) {
			throw IllegalArgumentException.createNullArgumentException("profileRecordIDs");
		}
		
		// Same checks as the overload above, with verification results always merged.
		return profileResultManagerDAO.getLatestRecordGroupDetails(recordGroupID, profileRecordIDs, true);
	}

    @Override
    public List<FieldRunFunctionResult> getLatestFieldFunctionResult(String dataSourceIdentity, ProfileTaskIdentifier profileTaskIdentifier) {
        if(dataSourceIdentity == null) {
            throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException("dataSourceIdentity");
        }
        if (profileTaskIdentifier == null) {
            throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }
        // Unlike the string overload below, an empty dataSourceIdentity is accepted here; only a
        // null one is rejected.
        if (profileTaskIdentifier.getProfileTaskID() == null || profileTaskIdentifier.getProfileTaskID().isEmpty()) {
            throw IllegalArgumentException.createNullArgumentException("ProfileTaskID");
        }
        
        return profileResultManagerDAO.getLatestFieldFunctionResult(dataSourceIdentity, profileTaskIdentifier);
    }

	@Override
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier) {
		// A null identifier, a null ID or an empty ID all raise the same null-argument exception
		// for profileIdentifier.
		if (null == profileIdentifier || profileIdentifier.getProfileID() == null || profileIdentifier.getProfileID().isEmpty()) {
			throw IllegalArgumentException.createNullArgumentException("profileIdentifier");
		}
		return profileResultManagerDAO.getEntityResults(profileIdentifier);
	}
	
	@Override
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIDs) {
		if (null == profileIdentifier || profileIdentifier.getProfileID() == null || profileIdentifier.getProfileID().isEmpty()) {
			throw IllegalArgumentException.createNullArgumentException("profileIdentifier");
		}
		// The task list must not be null but may be empty.
		if (null == profileTaskIDs) {
			throw IllegalArgumentException.createNullArgumentException("profileTaskIDs");
		}
		return profileResultManagerDAO.getEntityResults(profileIdentifier, profileTaskIDs);
	}

	@Override
	public EntityResultDetail getEntityResultDetails(
		EntityIdentifier entityIdentifier,
		List<ProfileableRecordIdentifier> profileRecordIDs) {
			if(entityIdentifier == null){
				throw IllegalArgumentException.createNullArgumentException("entityIdentifier");
			}
		    if (null == profileRecordIDs) {
				throw IllegalArgumentException.createNullArgumentException("profileRecordIDs");
			}
		// Both arguments must be non-null; an empty record list still reaches the DAO.
		return  profileResultManagerDAO.getEntityResultDetails(entityIdentifier, profileRecordIDs);
	}
	
	@Override
	public DataDomainInferenceResult getDataDomainResults(
			ProfileIdentifier profileIdentifier) {
		// No argument checks; a null identifier is passed straight to the DAO.
		return profileResultManagerDAO.getDataDomainResults(profileIdentifier);
	}

	@Override
	public DataDomainResultDetail getDataDomainResultDetails(
			DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs) {
		return profileResultManagerDAO.getDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs);
	}
	
	@Override
	public DataDomainResultDetail getDataDomainResultDetails(
			DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs,
			boolean mergeVerificationResults) {
		// The merge flag is passed as given, with no argument checks.
		return profileResultManagerDAO.getDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs, mergeVerificationResults);
	}

    @Override
    public void deleteProfileResults(ProfileIdentifier profileIdentifier) throws InvalidConnectionException, ProfileResultNotFoundException {
        if (profileIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileIdentifier");
        }
        if (profileIdentifier.getProfileID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profileID");
        }
        profileResultManagerDAO.deleteSourceResultGroup(profileIdentifier.getProfileID());
        List<ProfileTaskIdentifier> profileTaskIdentifierList = getProfileTaskIdentifierList(profileIdentifier);
        for (ProfileTaskIdentifier profileTaskIdentifier : profileTaskIdentifierList) {
            deleteProfileResults(profileTaskIdentifier);
        }
        
    }

    private List<ProfileTaskIdentifier> getProfileTaskIdentifierList(ProfileIdentifier profileIdentifier){
    	return profileResultManagerDAO.getProfileTaskIdentifierList(profileIdentifier);
    }

	@Override
	public boolean hasEnterpriseDiscoveryLicense() {
		// Always false; nothing here checks a license.
		return false;
	}
	
	/**
     * Get the ProfileTaskIdentifier for the run of the data source specified by ProfileableRecordIdentifier in the given ProfileIdentifier
     * 
     * @param profileIdentifier - the profile identifier
     * @param profileableRecordIdentifier - the profile record identifier in the profile identified by ProfileIdentifier
     * @return ProfileTaskIdentifier
     */
	@Override
    public ProfileTaskIdentifier getProfileTaskIdentifier(ProfileIdentifier profileIdentifier,
	                                                      ProfileableRecordIdentifier profileableRecordIdentifier) {

        // A null identifier and a null profile ID raise the same exception; an empty ID is not
        // rejected.
        if (profileIdentifier == null || profileIdentifier.getProfileID() == null)
            throw IllegalArgumentException.createNullArgumentException("ProfileID");

        if (profileableRecordIdentifier == null || profileableRecordIdentifier.getProfileableRecordID() == null)
            throw IllegalArgumentException.createNullArgumentException("ProfileableRecordID");

        return profileResultManagerDAO.getProfileTaskIdentifier(profileIdentifier, profileableRecordIdentifier);
    }

	/**
     * Returns the profiled and mapped field information of the data sources added to a profile.
     * 
     * @param profileIdentifier the profile metadata object identifier
     * @return {@link List} of {@link ProfiledSourceDetail}
     */
    public List<com.valmeto.profiling.services.model.ProfiledSourceDetail> getProfiledSourcesDetail(ProfileIdentifier profileIdentifier) 
    {
        // Only null is rejected; an empty profile ID reaches the DAO.
        if(profileIdentifier == null || profileIdentifier.getProfileID() == null)
            throw IllegalArgumentException.createNullArgumentException("ProfileID");
        
        return profileResultManagerDAO.getProfiledSourcesDetail(profileIdentifier);  
    }

	@Override
	public List<FieldRunFunctionResult> getLatestFieldFunctionResult(
			String dataSourceIdentity, String dataSourceName) {
		// Both strings must be non-null and non-empty, unlike the task-based overload above, which
		// accepts an empty identity. The DAO is called with false as its third argument.
		if (dataSourceIdentity == null || dataSourceIdentity.isEmpty()) {
            throw IllegalArgumentException.createNullArgumentException("dataSourceIdentity");
        }
        if (dataSourceName == null || dataSourceName.isEmpty()) {
            throw IllegalArgumentException.createNullArgumentException("dataSourceName");
        }
	    return profileResultManagerDAO.loadLatestFieldFunctionResult(dataSourceIdentity, dataSourceName, false);
	}

	/**
	 * Turns the {Freq} placeholder into the FREQUENCY_COUNT column before querying. For example,
	 * "SUM({Freq})" becomes "SUM(FREQUENCY_COUNT)" and "{Freq} > 10" becomes "FREQUENCY_COUNT >
	 * 10". String.replace rewrites every occurrence. A non-empty text without the placeholder is
	 * rejected.
	 */
	@Override
	public Long getValueFrequencyAggregatedStatistics(
			ResultsSummaryDetailFilter summaryDetailFilter, String aggregateExpression, String aggregatePredicate) 
	            throws InvalidOperationException {
		if (null == summaryDetailFilter) {
            throw IllegalArgumentException.createNullArgumentException("Results Summary Filter");
        }
		
		// A null expression is rejected, but an empty one skips the placeholder check below and
		// reaches the DAO unchanged.
		if (aggregateExpression == null){
			throw IllegalArgumentException.createEmptyStringArgumentException("Aggregate Expression cannot be null or empty");
		}
		
		if (aggregateExpression != null && !aggregateExpression.isEmpty()){
			if (aggregateExpression.contains("{Freq}")){
				aggregateExpression = aggregateExpression.replace("{Freq}", "FREQUENCY_COUNT");
			} else {
				throw IllegalArgumentException.createUnexpectedArgumentValueException(aggregateExpression, IdpMsg.INVALID_ARGUMENT_PARAMETER.getInfaMessage(), 
						IdpMsg.INVALID_ARGUMENT_PARAMETER_MSG.getInfaMessage());
			}
		}
		
		// The predicate is optional: a null or empty predicate is passed through as is, while any
		// other must contain {Freq}.
		if (aggregatePredicate != null && !aggregatePredicate.isEmpty()){
			if (aggregatePredicate.contains("{Freq}")){
				aggregatePredicate = aggregatePredicate.replace("{Freq}", "FREQUENCY_COUNT");
			} else {
				throw IllegalArgumentException.createUnexpectedArgumentValueException(aggregatePredicate, IdpMsg.INVALID_ARGUMENT_PARAMETER.getInfaMessage(), 
						IdpMsg.INVALID_ARGUMENT_PARAMETER_MSG.getInfaMessage());
			}
		}
		
		return profileResultManagerDAO.getValueFrequencyAggregatedStatistics(summaryDetailFilter, aggregateExpression, aggregatePredicate);
	}

	@Override
	public List<FieldVerboseSummaryData> getValueFrequencyResultsDetail(ResultsSummaryDetailFilter summaryDetailFilter,
			String frequencyFilter, int pageSize) throws InvalidOperationException {
		// Null is rejected; an empty filter passes through unchanged. summaryDetailFilter is not
		// checked in this method.
		if (frequencyFilter == null){
			throw IllegalArgumentException.createEmptyStringArgumentException("Filter cannot be null or empty");
		}
		
		if (frequencyFilter != null && !frequencyFilter.isEmpty()) {
			// Every {Freq} becomes FREQUENCY_COUNT, so "{Freq} >= 5" reaches the DAO as
			// "FREQUENCY_COUNT >= 5"; a non-empty filter without the placeholder is rejected.
			if (frequencyFilter.contains("{Freq}")){
				frequencyFilter = frequencyFilter.replace("{Freq}", "FREQUENCY_COUNT");
			} else {
				throw IllegalArgumentException.createUnexpectedArgumentValueException(frequencyFilter, IdpMsg.INVALID_ARGUMENT_PARAMETER.getInfaMessage(), 
						IdpMsg.INVALID_ARGUMENT_PARAMETER_MSG.getInfaMessage());
			}
		}
		
		return profileResultManagerDAO.getValueFrequencyResultsDetail(summaryDetailFilter, frequencyFilter, pageSize);
	}

	/**
	 * Builds a record from the source's connection, schema and table, then turns the drilldown
	 * info into a live data-domain filter or a join filter and runs it as a mapping. Any other
	 * DrilldownInfo type returns null.
	 */
	@Override
	public List<VerboseDetailData> getDrilldownResults(SourceInfo sourceInfo, DrilldownInfo drilldownInfo) {
		if (sourceInfo == null) {
			throw IllegalArgumentException.createNullArgumentException("sourceInfo");
		}
		if (drilldownInfo == null) {
			throw IllegalArgumentException.createNullArgumentException("drilldownInfo");
		}

		ConnectInfo connectInfo = sourceInfo.getConnectInfo();
		String schemaName = sourceInfo.getSchemaName();
		String tableName = sourceInfo.getTableName();

		ProfileableRecord profileableRecord = null;
		try {
			// If the record cannot be built, the error is logged and rethrown, so no filter
			// below is built without a record.
			profileableRecord = ProfileableRecordCreationUtil.constructProfileableRecord(connectInfo, schemaName, tableName);
		} catch (Exception ex) {
			// The logger is looked up for the runtime class, which differs from the class logger
			// when this method runs in a subclass.
			ProfilingLogger logger = ProfilingLogger.getLogger(this.getClass());
			logger.error(ex);
			throw new RuntimeException(ex);
		}
		
		List<VerboseDetailData> results = null;
		if (drilldownInfo instanceof DataDomainResultsDrilldownFilterInfo) {
			DataDomainResultsDrilldownFilterInfo dataDomainDrilldownInfo = (DataDomainResultsDrilldownFilterInfo)drilldownInfo;
			// Data-domain drilldowns always request all rows.
			LiveResultsDrilldownFilter dataDomainDrilldownFilter = LiveResultsDrilldownFilter.ICLASS.create();
			dataDomainDrilldownFilter.setProfileableRecord(profileableRecord);
			dataDomainDrilldownFilter.setFunctionType(FunctionType.DATA_DOM_INF);
			dataDomainDrilldownFilter.setVerbosePolicy(VerbosePolicy.ALL_ROWS);
			
			// The filter holds a single row with a single column value: the chosen column name
			// paired with the data domain's name.
			FilterValue filterValue = FilterValue.ICLASS.create(); 
			FilterRowDetails filterRowDetails = FilterRowDetails.ICLASS.create();
			FilterColumnValue filterColumnValue = FilterColumnValue.ICLASS.create();
			filterColumnValue.setName(dataDomainDrilldownInfo.getColumnName());
			filterColumnValue.setValue(dataDomainDrilldownInfo.getDataDomain().getName());
			filterRowDetails.getColValues().add(filterColumnValue);
			filterValue.getFilterRows().add(filterRowDetails);
			dataDomainDrilldownFilter.setFilterValue(filterValue);
			
			// The domain discovery info carries the filter type and the selected domain alongside
			// the row filter.
			DomainDiscoveryResultsFilterInfo ddResultInfo = DomainDiscoveryResultsFilterInfo.ICLASS.create();
			ddResultInfo.setFilterType(dataDomainDrilldownInfo.getFilterType());
			ddResultInfo.setSelectedDataDomain(dataDomainDrilldownInfo.getDataDomain());
			dataDomainDrilldownFilter.setDomaindResultsFilterInfo(ddResultInfo);
			
			@SuppressWarnings("unchecked")
            List<List<Object>> rows = (List<List<Object>>)mappingExecutor.execute(dataDomainDrilldownFilter);
			results = ProfileResultManagerUtil.convertToVerboseDetailData(rows, dataDomainDrilldownFilter, null);
		} else if (drilldownInfo instanceof JoinResultsDrilldownFilterInfo) {
			JoinResultsDrilldownFilterInfo joinDrilldownInfo = (JoinResultsDrilldownFilterInfo)drilldownInfo;
			JoinResultsDrilldownFilter joinDrilldownFilter = JoinResultsDrilldownFilter.ICLASS.create();
			joinDrilldownFilter.setProfileableRecord(profileableRecord);
			joinDrilldownFilter.setFunctionType(FunctionType.REF_INT_ANAL);
			joinDrilldownFilter.setComparisonCaseSensitive(joinDrilldownInfo.isComparisonSensitive());
			joinDrilldownFilter.setTrimValue(joinDrilldownInfo.getTrimValue());
			joinDrilldownFilter.setVerbosePolicy(joinDrilldownInfo.getVerbosePolicy());
			// The version, run and function keys from the info go into a results identifier on the
			// filter.
			ProfileResultsIdentifier resultsIdentifier = ProfileResultsIdentifier.ICLASS.create();
			resultsIdentifier.setProfileVersionKey(joinDrilldownInfo.getProfileVersionKey());
			resultsIdentifier.setProfileRunKey(joinDrilldownInfo.getProfileRunKey());
			resultsIdentifier.setProfileFunctionKey(joinDrilldownInfo.getProfileFunctionKey());
			joinDrilldownFilter.setProfileResultsIdentifier(resultsIdentifier);
			// The join filter gets an empty FilterValue with no filter rows.
			FilterValue filterValue = FilterValue.ICLASS.create();
			joinDrilldownFilter.setFilterValue(filterValue);
			
			@SuppressWarnings("unchecked")
            List<List<Object>> rows = (List<List<Object>>)mappingExecutor.execute(joinDrilldownFilter);
			results = ProfileResultManagerUtil.convertToVerboseDetailData(rows, joinDrilldownFilter, null);
		}
		
		// Null when drilldownInfo is neither a data-domain nor a join info.
		return results;
	}
}

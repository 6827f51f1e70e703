/*
 * Runs profiling drilldown queries and result exports as synchronous jobs and reports their
 * progress to registered listeners. Each public execute method reads a request id from an
 * annotation on the filter and creates a RUNNING ProfileStatus with a callback bound to that id.
 * It then builds the job, keeps it in jobsExecuting while it runs, and removes it in a finally
 * block. abortRequest can therefore reach a job only from another thread while that call is still
 * running. The callback turns status, column-count and error updates into
 * ProfileExportDrilldownInfo snapshots sent to every listener. The DAO must be set before the
 * export methods are used.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ExportFormat;
import com.valmeto.profiling.services.model.ModelIFactory;
import com.valmeto.profiling.services.model.ProfileExportDrilldownInfo;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Used as a process-wide singleton; the listener and job lists are Vectors, and each loop over
 * them works on a toArray snapshot so adds or removes from other threads during iteration do not
 * disturb it.
 */
public class DrilldownMappingExecutor {


    /**
     * Created lazily by getInstance, whose synchronized modifier ensures a single instance even
     * when first called from several threads.
     */
    private static DrilldownMappingExecutor instance=null;
    /**
     * No shown code removes listeners; every notification from every job's callback goes to all of
     * them.
     */
    private final List<MappingStatusChangeListener> listeners = new Vector<MappingStatusChangeListener>();
    /**
     * Holds the jobs currently inside their execute call; abortRequest matches a request id
     * against each job's getJobIdentifier.
     */
    private final List<IProfileJob> jobsExecuting = new Vector<IProfileJob>();
    private ProfileResultManagerDAO profileResultManagerDAO;

    /**
     * Namespace and key of the IMF annotation on the filter object that carries the caller's
     * request id.
     */
    private static final String PROFILING_SERVICE_ANNOTATION_NAMESPACE =
            "PROFILING_SERVICE";

    private static final String PROFILING_MONITORING_REQUESTID = "REQUEST_ID";


    private DrilldownMappingExecutor() {
    }


    public static synchronized DrilldownMappingExecutor getInstance() {
        if (instance == null) {
            instance = new DrilldownMappingExecutor();
        }
        return instance;
    }

    public void addMappingStatusChangeListener(MappingStatusChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Stops at most the first matching job, and an unknown id does nothing; iterating a snapshot
     * lets finishing jobs remove themselves concurrently.
     */
    public void abortRequest(String requestId) {
        for (IProfileJob job : jobsExecuting.toArray(new IProfileJob[0])) {
            if (job.getJobIdentifier().equals(requestId)) {
                job.stop();
                break;
            }
        }
    }

    /**
     * The two overloads differ only in filter type, so every execute path gets its request id the
     * same way; the returned info has only the request id set.
     */
    private ProfileExportDrilldownInfo getProfileExportDrilldownInfo(ResultsSummaryDetailFilter filter) {
        ProfileExportDrilldownInfo profileExportDrilldownInfo = ModelIFactory.I_INSTANCE.createProfileExportDrilldownInfo();
        String requestId =
            IMFRuntime.getInstance().getIObjectInfo(filter).getAnnotation(PROFILING_SERVICE_ANNOTATION_NAMESPACE,
                                                                          PROFILING_MONITORING_REQUESTID);
        profileExportDrilldownInfo.setRequestId(requestId);
        return profileExportDrilldownInfo;
    }

    private ProfileExportDrilldownInfo getProfileExportDrilldownInfo(AbstractResultsDrilldownFilter drilldownFilter) {
        ProfileExportDrilldownInfo profileExportDrilldownInfo = ModelIFactory.I_INSTANCE.createProfileExportDrilldownInfo();
        String requestId =
            IMFRuntime.getInstance().getIObjectInfo(drilldownFilter).getAnnotation(PROFILING_SERVICE_ANNOTATION_NAMESPACE,
                                                                                   PROFILING_MONITORING_REQUESTID);
        profileExportDrilldownInfo.setRequestId(requestId);
        return profileExportDrilldownInfo;
    }

    public void setProfileResultManagerDAO(ProfileResultManagerDAO profileResultManagerDAO){
        this.profileResultManagerDAO = profileResultManagerDAO;
    }



    /**
     * Runs a drilldown synchronously and returns the job's result object; the request id names the
     * job for abortRequest and for listener updates.
     */
    public Object execute(AbstractResultsDrilldownFilter drilldownFilter) {

        ProfileExportDrilldownInfo profileInfo = getProfileExportDrilldownInfo(drilldownFilter);
        // Status starts as RUNNING, and constructing the callback already sends that RUNNING state
        // to listeners.
        ProfileStatus profileStatus = ProfileStatus.ICLASS.create();
        profileStatus.setStatus(Status.RUNNING);
        ProfileStatusCallback statusCallback = new ProfileStatusCallbackImpl(profileStatus,profileInfo.getRequestId());
        ProfileDrilldownJob drilldownJob = null;
        try {
            VerboseInternalFilter internalFilter = ProfileResultManagerUtil.createVerboseInternalFilter(profileResultManagerDAO, drilldownFilter, false);
            // Only staged-result filters whose record has drilldown filters get explicit field
            // names from the DAO; other filters keep whatever the util put into the internal
            // filter.
            if( drilldownFilter instanceof StagedResultsDrilldownFilter &&  drilldownFilter.getProfileableRecord().hasDrilldownFilters()) {
                List<String> fieldNames = profileResultManagerDAO.getFieldNames(drilldownFilter);
                internalFilter.setFieldNames(fieldNames);
            }


            drilldownJob =
                new ProfileDrilldownJob(profileInfo.getRequestId(), drilldownFilter, internalFilter, statusCallback);
            // Registered just before execute so abortRequest can reach the job while it runs.
            jobsExecuting.add(drilldownJob);
            drilldownJob.execute();
            return drilldownJob.getJobResult();
        } catch (Exception e) {
            RuntimeException runExp;
            // A wrapped exception is reported with its cause's message and keeps that cause;
            // otherwise the new RuntimeException carries only the original message.
            if (e.getCause() != null) {
                runExp = new RuntimeException(e.getCause().getMessage());
                runExp.initCause(e.getCause());
            } else
            {
                runExp = new RuntimeException(e.getMessage());
            }
            throw runExp;
        } finally {
            // Runs on success and failure; if building the filter or job threw, drilldownJob is
            // still null and Vector.remove(null) just returns false.
            jobsExecuting.remove(drilldownJob);
        }


    }

    /**
     * Returns an empty VerboseInternalFilter without reading either argument, so summary exports
     * hand their jobs a filter with no settings.
     */
    private VerboseInternalFilter createVerboseInternalFilter(ResultsSummaryDetailFilter summaryFilter,boolean isExport) {
        VerboseInternalFilter internalFilter = new VerboseInternalFilter();
        return internalFilter;
    }

    /**
     * Runs the drilldown export synchronously and returns the request id rather than a result;
     * field names come from the DAO and the internal filter is built with the export flag true.
     */
    public String executeDrilldownExport(AbstractResultsDrilldownFilter resultsDrilldownFilter, File exportFile, ExportFormat exportFormat, CodePage codePageId, boolean includeHeader) {
        ProfileExportDrilldownInfo profileInfo = getProfileExportDrilldownInfo(resultsDrilldownFilter);
        ProfileStatus profileStatus = ProfileStatus.ICLASS.create();
        profileStatus.setStatus(Status.RUNNING);
        ProfileStatusCallback statusCallback = new ProfileStatusCallbackImpl(profileStatus,profileInfo.getRequestId());
        ProfileDrilldownExportJob exportJob =null;
        try
        {


            List<String> fieldNames = profileResultManagerDAO.getFieldNames(resultsDrilldownFilter);
            VerboseInternalFilter internalFilter = ProfileResultManagerUtil.createVerboseInternalFilter(profileResultManagerDAO, resultsDrilldownFilter, true);
            exportJob = new ProfileDrilldownExportJob(profileInfo.getRequestId(), resultsDrilldownFilter, exportFile, codePageId,
                    includeHeader, profileResultManagerDAO.getTargetConnection(), fieldNames,
                                                      internalFilter,statusCallback);
            jobsExecuting.add(exportJob);
            exportJob.execute();
            


        }
        catch (Exception e)
        {
            // Any failure, including checked exceptions from the DAO or the job, is rethrown as an
            // unchecked RuntimeException with the original as cause.
            throw new RuntimeException(e);
        }
        finally
        {
            jobsExecuting.remove(exportJob);
        }     
                                       
        return profileInfo.getRequestId();

    }

    /**
     * Same flow as executeDrilldownExport but for summary results: an empty field list is passed
     * and the internal filter comes from the local createVerboseInternalFilter instead of
     * ProfileResultManagerUtil.
     */
    public String executeSummaryExport(ResultsSummaryDetailFilter summaryDetailFilter, File exportFile, ExportFormat exportFormat, CodePage codePageId, boolean includeHeader) {
        ProfileExportDrilldownInfo profileInfo = getProfileExportDrilldownInfo(summaryDetailFilter);
        ProfileStatus profileStatus = ProfileStatus.ICLASS.create();
        profileStatus.setStatus(Status.RUNNING);
        ProfileStatusCallback statusCallback = new ProfileStatusCallbackImpl(profileStatus,profileInfo.getRequestId());
        ProfileExportJob exportJob =null;
        try
        {
            List<String> fieldNames = new ArrayList<String>(1);
            VerboseInternalFilter internalFilter = createVerboseInternalFilter(summaryDetailFilter,true);

            exportJob = new ProfileExportJob(profileInfo.getRequestId(), summaryDetailFilter, exportFile, codePageId,
                    includeHeader, profileResultManagerDAO.getTargetConnection(), fieldNames,
                                                      internalFilter,statusCallback);
            jobsExecuting.add(exportJob);
            exportJob.execute();

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally{
            jobsExecuting.remove(exportJob);
        }
            

        return  profileInfo.getRequestId();

    }

    /**
     * Same as executeSummaryExport, except the job additionally receives the
     * ProfileTaskIdentifier.
     */
    public String exportAllVFProfileResults(ResultsSummaryDetailFilter summaryDetailFilter,ProfileTaskIdentifier profileTaskIdentifier, File exportFile, ExportFormat exportFormat, CodePage codePageId, boolean includeHeader) {
        ProfileExportDrilldownInfo profileInfo = getProfileExportDrilldownInfo(summaryDetailFilter);
        ProfileStatus profileStatus = ProfileStatus.ICLASS.create();
        profileStatus.setStatus(Status.RUNNING);
        ProfileStatusCallback  statusCallback = new ProfileStatusCallbackImpl(profileStatus,profileInfo.getRequestId());
        ProfileExportAllVFResultsJob exportJob =null;
        try
        {


            List<String> fieldNames = new ArrayList<String>(1);
            VerboseInternalFilter internalFilter = createVerboseInternalFilter(summaryDetailFilter,true);

            exportJob = new ProfileExportAllVFResultsJob(profileInfo.getRequestId(), summaryDetailFilter, profileTaskIdentifier, exportFile, codePageId,
                                                         includeHeader, profileResultManagerDAO.getTargetConnection(), fieldNames,
                                                         internalFilter,statusCallback);
            jobsExecuting.add(exportJob);
            exportJob.execute();

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            jobsExecuting.remove(exportJob);
        }

        return  profileInfo.getRequestId();

    }

    /**
     * Per-request callback handed to a job; it wraps the shared ProfileStatus plus its own
     * progress fields, and each notification builds a fresh snapshot from both.
     */
    private class ProfileStatusCallbackImpl implements ProfileStatusCallback {

        private final ProfileStatus profileStatus;
        private final String requestId;
        private String logFileName;
        /**
         * Running total reported to listeners as the column count.
         */
        private int processedColumns =0;
        private String  errorStatusCode;
        private String errorMessage;

        /**
         * Notifies listeners already during construction, so they see RUNNING before the job
         * exists; the assert runs only with assertions enabled and after the field is set.
         */
        ProfileStatusCallbackImpl(ProfileStatus profileStatus,String requestId) {
            this.profileStatus = profileStatus;
            assert profileStatus != null;
            this.requestId = requestId;
            notifyProfileStatusChangeListeners();
        }

        @Override
        public final synchronized ProfileStatus getProfileStatus() {
            return profileStatus;
        }

        @Override
        public synchronized ProfileStatusCallback updateStatus(Status status) {
            this.profileStatus.setStatus(status);
            notifyProfileStatusChangeListeners();
            return this;
        }

        @Override
        public synchronized void updateProcessedColumns(int processedColumnsPerMapping)
        {
            // Non-positive counts are ignored and send no notification; calls with 3, 0 and 4
            // leave the total at 7 and notify twice.
            if(processedColumnsPerMapping > 0)  {
                this.processedColumns += processedColumnsPerMapping;
                notifyProfileStatusChangeListeners();
            }
        
        }

        /**
         * Stores the code and message in this callback's own fields, which go into listener
         * snapshots; updateErrorMessage instead writes to ProfileStatus and notifies nobody.
         */
        @Override
        public void populateErrorStatusCode(String errorStatusCode, String errorMessage)
        {
        this.errorStatusCode = errorStatusCode;
        this.errorMessage = errorMessage;
            notifyProfileStatusChangeListeners();
        }

        @Override
        public synchronized ProfileStatusCallback updateErrorMessage(String errorMessage) {
          this.profileStatus.setErrorMessage(errorMessage);
            return this;
        }


        /**
         * Sets the cancelling flag on the shared status without notifying listeners.
         */
        @Override
        public synchronized ProfileStatusCallbackImpl updateIsProfileCancelled(boolean isprofileCancelled){
        this.profileStatus.setCancellingProfile(isprofileCancelled);
        return this;
        }


        /**
         * getProfileInfo is called inside the loop, so each listener receives its own new snapshot
         * object.
         */
        private void notifyProfileStatusChangeListeners() {
            // Create a profile mapping info object for update the status of
            // listeners
            for (MappingStatusChangeListener listener : listeners.toArray(new MappingStatusChangeListener[0])) {
                listener.update(getProfileInfo(this.profileStatus));
            }
        }

        /**
         * Forwards an info object built by the job, unchanged, to every listener, bypassing the
         * snapshot made from this callback's fields.
         */
        @Override
        public void notifyProfileMappingStatusChangeListeners(ProfileInfo profileMappingInfo) {
            for (MappingStatusChangeListener listener : listeners.toArray(new MappingStatusChangeListener[0])) {
                listener.update(profileMappingInfo);
            }
        }
        /**
         * Only the status value comes from ProfileStatus, not its error message or cancelling
         * flag; log name, column count, request id and error code and message come from this
         * callback.
         */
        private ProfileInfo getProfileInfo(ProfileStatus profileStatus) {
            ProfileExportDrilldownInfo profileInfo = ProfileExportDrilldownInfo.ICLASS.create();
            profileInfo.setStatus(profileStatus.getStatus());
            profileInfo.setLogFileName(this.logFileName);
            profileInfo.setNoOfColumns(this.processedColumns);
            profileInfo.setRequestId(this.requestId);
            profileInfo.setErrorStatusCode(this.errorStatusCode);
            profileInfo.setErrorMessage(this.errorMessage);

           return profileInfo;
        }

        /**
         * Only stored for later snapshots; setting it does not notify listeners by itself.
         */
        @Override
        public void setLogFileName(String logFileName)
        {
            this.logFileName = logFileName;

        }

        @Override
        public String getLogFileName()
        {
            return logFileName;
        }
    }

}

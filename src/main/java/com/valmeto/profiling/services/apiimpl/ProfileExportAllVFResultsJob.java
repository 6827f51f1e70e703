package com.valmeto.profiling.services.apiimpl;

import com.valmeto.common.paramutils.ModelResolver;
import com.valmeto.common.paramutils.ModelResolverException;
import com.valmeto.common.paramutils.ModelResolverFactory;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.impl.MappingGeneratorImpl;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.apiimpl.workflow.StartTaskImpl;
import com.valmeto.profiling.services.apiimpl.workflow.Task;
import com.valmeto.profiling.services.apiimpl.workflow.TaskImpl;
import com.valmeto.profiling.services.apiimpl.workflow.Workflow;
import com.valmeto.profiling.services.apiimpl.workflow.WorkflowImpl;
import com.valmeto.profiling.services.model.ProfileExportDrilldownInfo;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a profile export all Virtual File Job.
 * Execute method will be used to create DTM session and run.
 * This class will be derived from AbstractProfileJob and
 * implements IProfileJob interface of services layer and it perform following.
 * 
 * 1) Generate the mapping from the args using the MappingGenerator API of mapping layer
 * 2) creates a session using mapping
 * 3) runs the session on the DTM
 * 4) gets the status back from the DTM and checks for completion of the session on the dtm
 * 5) return thr session status to caller
 *
 */
class ProfileExportAllVFResultsJob extends AbstractProfileJob implements IProfileJob {
	
	/**
	 *  Logger for this class 
	 */
	private static ProfilingLogger log = ProfilingLogger.getLogger(ProfileExportAllVFResultsJob.class);
	/**
	 * Filter according to which we have to initiate the job
	 */
	private final ResultsSummaryDetailFilter exportFilter;
	/**
	 * File to which results has to be exported
	 */
	private final File exportFile;
	/**
	 * Code page to be used to export the file
	 */
	private final CodePage codePage;
	/**
	 * If true, header has to be included in the file
	 */
	private final boolean includeHeader;
	/**
	 * Information about the connection where file resides
	 */
	private final TargetConnectInfo targetConnection;
	/**
	 * List of filed names
	 */
	private final List<String> fieldNames;
	/**
	 * Status call back object used to update the status of job
	 */
	private final ProfileStatusCallback profileStatusCallback;
	/**
	 * Filter object capturing profiling information to be run
	 */
	private final VerboseInternalFilter verboseInternalFilter;
	
	/**
	 * Global task identifier
	 */
	private final ProfileTaskIdentifier profileTaskIdentifier;
	
	/**
	 * Object representing the flow of a job.
	 */
	private Workflow workflow; 

	/**
	 * Constructor, which creates an instance of the ProfileJob. This
	 * constructor would construct a IDPProfileJob using the Params passed to it and
	 * then return it to the caller. The caller can invoke the execute method on
	 * the object obtained.
	 * 
	 * @param jobIdentifier Identifier of the Job
	 * @param exportFilter Filter object which captures profiling information
	 * @param profileTaskIdentifier 
	 * @param exportFile File name to which the data has to be exported
	 * @param codePage Code page usedto export
	 * @param includeHeader Flag indicating whether header  to be included or not
	 * @param targetConnection Information about the connection where file resides
	 * @param fieldNames List of filed to bew exported
	 * @param verboseInternalFilter Filter object which captures profiling information and this is used only for verbose data information
	 * @param profileStatusCallback Status call back object used to update the status of job
	 * @throws ProfilingException Thrown when any internal error occurs
	 */
	ProfileExportAllVFResultsJob(String jobIdentifier,
			ResultsSummaryDetailFilter exportFilter, 
			ProfileTaskIdentifier profileTaskIdentifier,
			File exportFile, 
			CodePage codePage, 
			boolean includeHeader,
			TargetConnectInfo targetConnection,
			List<String> fieldNames,
			VerboseInternalFilter verboseInternalFilter,
			ProfileStatusCallback profileStatusCallback) throws ProfilingException {
		// Arguments are stored without null checks. execute() dereferences exportFilter and
		// profileStatusCallback, and createTask uses the callback.
		super(jobIdentifier);
		this.exportFilter = exportFilter;
		this.exportFile = exportFile;
		this.codePage = codePage;
		this.includeHeader = includeHeader;
		this.targetConnection = targetConnection;
		this.fieldNames = fieldNames;
		this.verboseInternalFilter = verboseInternalFilter;
		this.profileStatusCallback = profileStatusCallback;
		this.profileTaskIdentifier = profileTaskIdentifier;
	}
	
	/**
	 * resolve the filter object if necessary.
	 * generate mapping
	 * createsession
	 * run mapping
	 * and update status
	 */
	public void execute() {
		
		try {
			// The list can hold a null record, because the null check below guards only the
			// source-spec resolution. Connect info is resolved before the source spec.
			List<ProfileableRecord> profileableRecords = new ArrayList<ProfileableRecord>(1);
			profileableRecords.add(exportFilter.getProfileableRecord());
			resovleConnectInfoForRelationalRecords(profileableRecords);         
			if(null!=exportFilter.getProfileableRecord())
			{
				ModelResolver resolver=ModelResolverFactory.createInstance();
				resolver.resolve(exportFilter.getProfileableRecord().getSourceSpec());
			}
		} catch (ModelResolverException e) {
			// A resolver failure is logged and rethrown unchecked. No status is pushed to the
			// callback on this path.
			log.error(e);
			throw new RuntimeException(e);
		}
		MappingGeneratorImpl mappingGenerator = new MappingGeneratorImpl();
		// Unlike ProfileExportJob, the all-VF export mapping also receives the task identifier.
		Mapping mapping = mappingGenerator.generateSummaryAllVFExportMapping(exportFilter, 
																			profileTaskIdentifier,
																			exportFile, 
																			codePage, 
																			includeHeader, 
																			targetConnection, 
																			fieldNames, 
																			verboseInternalFilter);
		
		// set mapping annotation to 'exportMapping'
		IMFRuntime.getInstance().getIObjectInfo(mapping)
				.setAnnotation("com.valmeto.products.profiling", "exportMapping", "true");
		
    	// The workflow is assigned under the same lock stop() takes, so stop() sees either null or
    	// the finished object. A stop() that runs before this point finds no workflow and is not
    	// replayed.
    	synchronized(this) {
			workflow = new WorkflowImpl(2,profileStatusCallback,1,1);
    	}
    	
    	// This list is handed to createTask, which never reads it.
    	List<List<Object>> resultObject = new ArrayList<List<Object>>();
		Task startTask = createTask(mapping, resultObject);
		workflow.startWorkflow(startTask);	
		// A failed workflow is rethrown; otherwise SUCCESS is set.
		if (profileStatusCallback.getProfileStatus().getStatus() == Status.FAILURE) {
			throw new RuntimeException(workflow.getException());
		}
		profileStatusCallback.updateStatus(Status.SUCCESS);
	}

	/**
	 * Helper method to reate task from the mapping
	 * @param mapping The mapping object from which task has to be created
	 * @param resultObject 
	 * @return The task object generated from the mapping
	 */
	private Task createTask(final Mapping mapping, Object resultObject) {
		Task startTask = new StartTaskImpl();
		
		// Wraps the already generated mapping: generateMapping() returns the same instance on
		// every call, and the mapping is always reported as synchronous.
		LightWeightMapping lwMapping = new LightWeightMapping() {
			public Mapping generateMapping() {
				return mapping;
			}
			
			public boolean isSynchronousMapping() {
				return true;
			}
			
			public String getName() {
				return mapping.getName();
			}
		};
		
		// [TODO] Compile and get this sampling policy from profile configuration
		SamplingPolicy samplingPolicy = null;
		ProfileExportDrilldownInfo profileInfo = getProfileInfo();
		// The callback and the drilldown info share one log path.
		profileStatusCallback.setLogFileName(profileInfo.getLogFileName());
		// With a null sampling policy the context gets no first-N row limit, only the
		// property-driven flags and terse tracing.
		Task drilldownTask = new TaskImpl(lwMapping, ProfileExecutionUtil.getExecutionContext(samplingPolicy), profileStatusCallback, nameRefResolver, profileInfo);
		// Tasks are linked in both directions, and the workflow is started from the start task.
		startTask.getChildrenTasks().add(drilldownTask);
		drilldownTask.getParentTasks().add(startTask);
		return startTask;
	}

	/**
	 * Helper method to get profile information from profile request.
	 * @return
	 */
	private ProfileExportDrilldownInfo getProfileInfo() {
		ProfileExportDrilldownInfo profileInfo = ProfileExportDrilldownInfo.ICLASS.create();
		profileInfo.setStatus(Status.RUNNING);
		// Log name example: object name "Customers" gives "ExportMapping_Customers.log" in the log
		// directory. A null or empty name gives "ExportMapping.log". Repeated exports of the same
		// object reuse one file name.
		String fileName = "ExportMapping";
		if(null!=exportFilter && null!=exportFilter.getDrilldownDomainInfo())
		{
			String objectName = exportFilter.getDrilldownDomainInfo().getObjectName();
			if(null!=objectName && !objectName.isEmpty())
			{
				fileName = fileName + "_"+objectName;
			}
		}
		fileName = fileName + ".log";
		profileInfo.setLogFileName(ProfilingLogger.getLogDirectory() + File.separator + fileName);
		profileInfo.setNoOfColumns(0);
		profileInfo.setRequestId(jobIdentifier);
		return profileInfo;
	}

	/**
	 * Method to get the status of the job
	 */
	public Status getStatus() {
		// Status is kept only in the callback. This job holds no status of its own.
		return profileStatusCallback.getProfileStatus().getStatus();
	}

	public void updateStatus(Status status) {
		profileStatusCallback.updateStatus(status);
	}
		
	/**
	 * Stop the job.
	 */
	public void stop() {
		// Base stop runs first. The workflow is then stopped under the lock, and nothing more
		// happens if execute() has not created it yet.
		super.stop();
		synchronized(this) { 
			if (workflow != null)
				workflow.stopWorkflow();
		}
	}
}

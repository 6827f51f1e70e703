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
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a profile export Job. Execute method will be used to
 * create DTM session and run. This class will be derived from
 * AbstractProfileJob and implements IProfileJob interface of services layer and
 * it perform following.
 * 
 * 1) Generate the mapping from the args using the MappingGenerator API of
 * mapping layer 2) creates a session using mapping 3) runs the session on the
 * DTM 4) gets the status back from the DTM and checks for completion of the
 * session on the dtm 5) return thr session status to caller
 * 
 */
class ProfileExportJob extends AbstractProfileJob implements IProfileJob {

	/**
	 * Logger for this class
	 */
	private static ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileExportJob.class);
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
	 * Object representing the flow of a job.
	 */
	private Workflow workflow;

	/**
	 * Constructor, which creates an instance of the ProfileJob. This
	 * constructor would construct a IDPProfileJob using the Params passed to it
	 * and then return it to the caller. The caller can invoke the execute
	 * method on the object obtained.
	 * 
	 * @param jobIdentifier
	 *            Identifier of the Job
	 * @param exportFilter
	 *            Filter object which captures profiling information
	 * @param exportFile
	 *            File name to which the data has to be exported
	 * @param codePage
	 *            Code page usedto export
	 * @param includeHeader
	 *            Flag indicating whether header to be included or not
	 * @param targetConnection
	 *            Information about the connection where file resides
	 * @param fieldNames
	 *            List of filed to bew exported
	 * @param verboseInternalFilter
	 *            Filter object which captures profiling information and this is
	 *            used only for verbose data information
	 * @param profileStatusCallback
	 *            Status call back object used to update the status of job
	 * @throws ProfilingException
	 *             Thrown when any internal error occurs
	 */
	ProfileExportJob(String jobIdentifier,
			ResultsSummaryDetailFilter exportFilter, File exportFile,
			CodePage codePage, boolean includeHeader,
			TargetConnectInfo targetConnection, List<String> fieldNames,
			VerboseInternalFilter verboseInternalFilter,
			ProfileStatusCallback profileStatusCallback)
			throws ProfilingException {
		// No null checks are done here. execute() and createTask dereference exportFilter and
		// profileStatusCallback.
		super(jobIdentifier);
		this.exportFilter = exportFilter;
		this.exportFile = exportFile;
		this.codePage = codePage;
		this.includeHeader = includeHeader;
		this.targetConnection = targetConnection;
		this.fieldNames = fieldNames;
		this.verboseInternalFilter = verboseInternalFilter;
		this.profileStatusCallback = profileStatusCallback;

	}

	/**
	 * resolve the filter object if necessary. generate mapping createsession
	 * run mapping and update status
	 */
	public void execute() {

		try {
			List<ProfileableRecord> profileableRecords = new ArrayList<ProfileableRecord>(1);
			// A null record is still added to the list. Only the source-spec resolution below is
			// guarded against it.
			profileableRecords.add(exportFilter.getProfileableRecord());
			resovleConnectInfoForRelationalRecords(profileableRecords);
			if (null != exportFilter.getProfileableRecord()) {
				ModelResolver resolver = ModelResolverFactory.createInstance();
				resolver.resolve(exportFilter.getProfileableRecord()
						.getSourceSpec());
			}
		} catch (ModelResolverException e) {
			// Resolution errors are logged and rethrown as RuntimeException, without any status
			// being reported to the callback.
			log.error(e);
			throw new RuntimeException(e);
		}
		MappingGeneratorImpl mappingGenerator = new MappingGeneratorImpl();
		// Unlike the all-VF job, this generator takes no task identifier.
		Mapping mapping = mappingGenerator.generateSummaryExportMapping(
				exportFilter, exportFile, codePage, includeHeader,
				targetConnection, fieldNames, verboseInternalFilter);

		// set mapping annotation to 'exportMapping'
		IMFRuntime.getInstance().getIObjectInfo(mapping).setAnnotation(
				"com.valmeto.products.profiling",
				"exportMapping", "true");

		// Assigned under the lock that stop() also holds, so a concurrent stop() sees null or a
		// complete workflow. A stop() that runs earlier is lost for this workflow.
		synchronized (this) {
			workflow = new WorkflowImpl(2,
					profileStatusCallback, 1, 1);
		}

		// This list is passed to createTask but never read there.
		List<List<Object>> resultObject = new ArrayList<List<Object>>();
		Task startTask = createTask(mapping, resultObject);
		workflow.startWorkflow(startTask);
		// A failed workflow is rethrown; otherwise SUCCESS is reported.
		if (profileStatusCallback.getProfileStatus().getStatus() == Status.FAILURE) {
			throw new RuntimeException(workflow.getException());
		}
		profileStatusCallback.updateStatus(Status.SUCCESS);
	}

	/**
	 * Helper method to reate task from the mapping
	 * 
	 * @param mapping
	 *            The mapping object from which task has to be created
	 * @param resultObject
	 * @return The task object generated from the mapping
	 */
	private Task createTask(final Mapping mapping, Object resultObject) {
		Task startTask = new StartTaskImpl();

		// The anonymous mapping hands back the prebuilt instance each time and always declares
		// itself synchronous.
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
		profileStatusCallback.setLogFileName(profileInfo.getLogFileName());
		// The execution context is built from a null sampling policy, so no test-row limit
		// applies.
		Task drilldownTask = new TaskImpl(lwMapping,
				ProfileExecutionUtil.getExecutionContext(samplingPolicy),
				profileStatusCallback, nameRefResolver, profileInfo);
		// The parent and child links are both required, because the workflow walks from the start
		// task to the drilldown task.
		startTask.getChildrenTasks().add(drilldownTask);
		drilldownTask.getParentTasks().add(startTask);
		return startTask;
	}

	/**
	 * Helper method to get profile information from profile request.
	 * 
	 * @return
	 */
	private ProfileExportDrilldownInfo getProfileInfo() {
		ProfileExportDrilldownInfo profileInfo = ProfileExportDrilldownInfo.ICLASS
				.create();
		profileInfo.setStatus(Status.RUNNING);
		// With object name "Orders" the log becomes "<logdir>/ExportMapping_Orders.log". Without
		// an object name it is "ExportMapping.log", shared by every such export.
		String fileName = "ExportMapping";
		if (null != exportFilter
				&& null != exportFilter.getDrilldownDomainInfo()) {
			String objectName = exportFilter.getDrilldownDomainInfo()
					.getObjectName();
			if (null != objectName && !objectName.isEmpty()) {
				fileName = fileName + "_" + objectName;
			}
		}
		fileName = fileName + ".log";
		profileInfo.setLogFileName(ProfilingLogger.getLogDirectory()
				+ File.separator + fileName);
		profileInfo.setNoOfColumns(0);
		profileInfo.setRequestId(jobIdentifier);
		return profileInfo;
	}

	/**
	 * Method to get the status of the job
	 */
	public Status getStatus() {
		// Delegates to the callback, so the status reflects whatever the callback last received.
		return profileStatusCallback.getProfileStatus().getStatus();
	}

	public void updateStatus(Status status) {
		profileStatusCallback.updateStatus(status);
	}

	/**
	 * Stop the job.
	 */
	public void stop() {
		// Base stop runs before the workflow stop. The workflow stop is skipped while execute()
		// has not created the workflow yet.
		super.stop();
		synchronized (this) {
			if (workflow != null)
				workflow.stopWorkflow();
		}
	}
}

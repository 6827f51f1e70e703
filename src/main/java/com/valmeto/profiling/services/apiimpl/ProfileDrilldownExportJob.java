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
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileExportDrilldownInfo;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for generating a mapping
 * for drilling down and export and running it in a workflow.
 * The mapping generated here is always synchronous
 */
class ProfileDrilldownExportJob extends AbstractProfileJob implements IProfileJob
{
	private static ProfilingLogger log = ProfilingLogger.getLogger(ProfileDrilldownExportJob.class);	
	private final AbstractResultsDrilldownFilter exportFilter;
	private final File exportFile;
	private final CodePage codePage;
	private final boolean includeHeader;
	private final TargetConnectInfo targetConnection;
	private final List<String> fieldNames;
	private final ProfileStatusCallback profileStatusCallback;
	private final VerboseInternalFilter verboseInternalFilter;
	
	//Workflow of execution
	private Workflow workflow;
	
	
	ProfileDrilldownExportJob( String jobIdentifier,final AbstractResultsDrilldownFilter exportFilter,
		final File exportFile, final CodePage codePage, final boolean includeHeader, 
		final TargetConnectInfo targetConnection, final List<String> fieldNames, VerboseInternalFilter verboseInternalFilter,
		final ProfileStatusCallback profileStatusCallback ) 
		throws ProfilingException
	{
		super(jobIdentifier);
		this.exportFilter = exportFilter;
		this.exportFile = exportFile; 
		this.codePage = codePage;
		this.includeHeader = includeHeader;
		this.targetConnection = targetConnection;
		this.fieldNames = fieldNames;
		this.verboseInternalFilter = verboseInternalFilter;
		this.profileStatusCallback =  profileStatusCallback;
		
		
	}

	/* (non-Javadoc)
	 * @see com.valmeto.profiling.services.apiimpl.IProfileJob#execute()
	 */
	@Override
	public void execute()
	{
		// The connect info and source spec must be resolved before the mapping is generated. A
		// ModelResolverException is logged and rethrown unchecked, so execute ends before any
		// workflow exists.
		try 
		{
			// A one-element list, because the shared helper takes a list of records.
			List<ProfileableRecord> records = new ArrayList<ProfileableRecord>(1);
			records.add(exportFilter.getProfileableRecord());
			resovleConnectInfoForRelationalRecords(records);
			
			ModelResolver resolver = ModelResolverFactory.createInstance();
			resolver.resolve(exportFilter.getProfileableRecord().getSourceSpec());
		} 
		catch (ModelResolverException e) 
		{
			log.error(e);
			throw new RuntimeException(e);
		}
		
		final Mapping mapping = new MappingGeneratorImpl().generateDrilldownExportMapping(
			exportFilter, exportFile, codePage, includeHeader, targetConnection, fieldNames,verboseInternalFilter);
		
		//mark it as export mapping
		IMFRuntime.getInstance().getIObjectInfo(mapping).setAnnotation("com.valmeto.products.profiling", 
			"exportMapping", "true");
		//create workflow and start it
		synchronized(this)
		{
			// Assigned under the lock on this, the same lock stop() takes. A stop that runs before
			// this point finds no workflow and has nothing to stop.
			workflow = new WorkflowImpl(2,profileStatusCallback,1,1);
		}
		//create the task set
		List<List<Object>> resultObject = new ArrayList<List<Object>>();
		Task startTask = createTask(mapping , resultObject);
		//start the workflow with this task
		workflow.startWorkflow(startTask);
		
		//update the status to success 
		Status currentStatus = profileStatusCallback.getProfileStatus().getStatus();
		// RUNNING or RESULT_SUCCESS after the workflow returns becomes SUCCESS. FAILURE rethrows
		// the workflow exception wrapped as it is. Any other status is left unchanged.
		if (currentStatus == Status.RUNNING || currentStatus == Status.RESULT_SUCCESS)
		{
			profileStatusCallback.updateStatus(Status.SUCCESS);
						
		}
		//get the exception
		else if (currentStatus == Status.FAILURE)
		{
			Throwable t = workflow.getException();
			throw new RuntimeException(t);
		}		
	}

	/**
	 * Create the hierarchy with in this method
	 * @param mapping
	 * @param resultObject
	 * @return
	 */
	private Task createTask(final Mapping mapping, final Object resultObject)
	{
		
		//create a start task hierarchy first
		Task startTask = new StartTaskImpl();
		//create light weight mapping
		LightWeightMapping lwMapping = new LightWeightMapping()
		{
			@Override
			public Mapping generateMapping()
			{
				return mapping;
			}

			@Override
			public boolean isSynchronousMapping()
			{
				// Always reports synchronous, matching the class contract for export mappings.
				return true;
			}
			
			public String getName()
			{
				return mapping.getName();
			}
		};
		//create executionContext
		SamplingPolicy samplingPolicy = null;
		// Only live filters carry a sampling policy. A live filter without one gets a default "No
		// Sampling" policy. Any other filter passes a null policy to the execution context.
		if(exportFilter instanceof LiveResultsDrilldownFilter)
		{
			if(((LiveResultsDrilldownFilter)exportFilter).getSamplingPolicy() == null){
				//Create default sampling policy as No Sampling
				samplingPolicy = (SamplingPolicy) SamplingPolicy.ICLASS.create();
				samplingPolicy.setSamplingType("No Sampling");
			}else{ 
			samplingPolicy = ((LiveResultsDrilldownFilter)exportFilter).getSamplingPolicy();
		}
		}
		
		// Create ProfileInfo object to send the log information to the task and workflow 
		ProfileExportDrilldownInfo profileInfo = getProfileInfo();
		
		// The callback gets the same log file name as the task's profile info, so status and log
		// refer to one file.
		profileStatusCallback.setLogFileName(profileInfo.getLogFileName());
		//create the drilldown task which will execute the lightweight mapping
		Task drilldownTask = new TaskImpl(lwMapping,
			ProfileExecutionUtil.getExecutionContext(samplingPolicy),
			profileStatusCallback,nameRefResolver,profileInfo);
		//create dependencies
		startTask.getChildrenTasks().add(drilldownTask);
		// The link is kept in both directions, parent to child and child to parent.
		drilldownTask.getParentTasks().add(startTask);
		//send it back
		return startTask;		
	}	
	
	/**
	 * Generate profile info for export mapping
	 * 
	 * @return
	 */
	private ProfileExportDrilldownInfo getProfileInfo()
	{
		//create profile info properties
		ProfileExportDrilldownInfo profileInfo = ProfileExportDrilldownInfo.ICLASS.create();
		profileInfo.setStatus(Status.RUNNING);
		
		// Example: an object name "Customers" gives "ExportMapping_Customers.log" in the log
		// directory. A null or empty name gives "ExportMapping.log".
		String fileName =  "ExportMapping";
		
		// Fetch Profile Source Domain Object name
		if (null != exportFilter && null != exportFilter.getDrilldownDomainInfo())
		{
			String objectName = exportFilter.getDrilldownDomainInfo().getObjectName();
			// Append object name if available and not null
			if (null != objectName && !objectName.isEmpty())
			{
				fileName = fileName + "_" + objectName;
			}
		}
		fileName = fileName + ".log";
		profileInfo.setLogFileName(ProfilingLogger.getLogDirectory() + 
				File.separator +
				fileName);
		
		profileInfo.setNoOfColumns(0);
		// The job identifier becomes the request id of the export run.
		profileInfo.setRequestId(this.jobIdentifier);
	    return profileInfo;
	}
	

	@Override
	public Status getStatus()
	{
		return profileStatusCallback.getProfileStatus().getStatus();
		
	}

	/**
	 * Allows for asynchronous updates to the status
	 */
	@Override
	public void updateStatus(Status status) 
	{
		profileStatusCallback.updateStatus(status);
	}

	@Override
	public void stop()
	{
		super.stop();
		// The base stop runs first. The workflow is then stopped under the same lock that guards
		// its assignment in execute.
		synchronized(this)
		{
			if(workflow != null)
				workflow.stopWorkflow();
		}
	}

}

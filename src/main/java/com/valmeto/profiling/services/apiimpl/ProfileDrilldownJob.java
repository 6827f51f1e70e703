/*
 * Builds a drilldown mapping from a results filter, runs it as one transient task under a
 * workflow, and exposes the collected rows through the inherited result field. execute resolves
 * connection info and the source spec, generates the mapping, creates the workflow under the
 * object lock so that stop can reach it, then starts a start-task to drilldown-task graph. The
 * final callback status decides whether the job is marked successful or throws. Status reads and
 * updates all go through the shared status callback.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.common.paramutils.ModelResolver;
import com.valmeto.common.paramutils.ModelResolverException;
import com.valmeto.common.paramutils.ModelResolverFactory;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.impl.MappingGeneratorImpl;
import com.valmeto.profiling.services.apiimpl.workflow.StartTaskImpl;
import com.valmeto.profiling.services.apiimpl.workflow.Task;
import com.valmeto.profiling.services.apiimpl.workflow.TransientTaskImpl;
import com.valmeto.profiling.services.apiimpl.workflow.Workflow;
import com.valmeto.profiling.services.apiimpl.workflow.WorkflowImpl;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileExportDrilldownInfo;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ProfileDrilldownJob extends AbstractProfileJob implements IProfileJob
{
	private final AbstractResultsDrilldownFilter drilldownFilter;
	private final VerboseInternalFilter verboseInternalFilter;
	private final ProfileStatusCallback profileStatusCallback;
	
	//Workflow of execution
	private Workflow workflow;	
	

	public ProfileDrilldownJob(String requestId, AbstractResultsDrilldownFilter drilldownFilter,
			VerboseInternalFilter verboseInternalFilter, ProfileStatusCallback statusCallback) throws Exception
	{
		super(requestId);
		this.drilldownFilter = drilldownFilter;
		this.verboseInternalFilter = verboseInternalFilter;
		this.profileStatusCallback =  statusCallback;
	}
	
	@Override
	public void execute()
	{
		try 
		{
			//resolve connection/external app objects for relational records
			if(drilldownFilter instanceof LiveResultsDrilldownFilter)
			{
				List<ProfileableRecord> records = new ArrayList<ProfileableRecord>(1);
				records.add( drilldownFilter.getProfileableRecord());
				resovleConnectInfoForRelationalRecords(records);
			}
			
			ModelResolver resolver = ModelResolverFactory.createInstance();
			resolver.resolve(drilldownFilter.getProfileableRecord().getSourceSpec());
		} 
		catch (ModelResolverException e) 
		{
			// execute declares no checked exceptions, so a resolver failure is rethrown unchecked
			// before any mapping or workflow exists.
			throw new RuntimeException(e);
		}
		
		//generate mapping
		Mapping mapping = null;
		mapping = new MappingGeneratorImpl().generateMapping(
				drilldownFilter, verboseInternalFilter);
		
		// stop reads workflow under the same lock, so a stop that arrives before this assignment
		// sees null and skips the workflow.
		synchronized(this)
		{
			workflow = new WorkflowImpl(2,profileStatusCallback,1,1);
		}
		//create host object
		List<List<Object>> resultObject = new ArrayList<List<Object>>();
		//create task graph
		Task startTask = createTask(mapping, resultObject);
		//execute it
		workflow.startWorkflow(startTask);
						
		//update the status to success 
		Status currentStatus = profileStatusCallback.getProfileStatus().getStatus();
		// After startWorkflow returns, RUNNING and RESULT_SUCCESS both count as success; any other
		// status except FAILURE is left unchanged and the result is still published.
		if (currentStatus == Status.RUNNING || currentStatus == Status.RESULT_SUCCESS)
		{
			profileStatusCallback.updateStatus(Status.SUCCESS);
		}
		//get the exception
		else if (currentStatus == Status.FAILURE)
		{
			//use the original exception's cause and message when available
			Throwable t = workflow.getException();
			
			RuntimeException runException;
			
			// When the workflow exception wraps a cause, the thrown exception carries that cause
			// and its message; otherwise only the outer message is kept, without a cause.
			if ( null != t.getCause()){
				runException = new RuntimeException(t.getCause().getMessage());
				runException.initCause(t.getCause());
			}
			else
				runException = new RuntimeException(t.getMessage());
			
			throw runException;
		}
		// This is the same list handed to the transient task as its result holder; it is not
		// reached when the workflow failed, because FAILURE throws above.
		result = resultObject;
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
			// The mapping is generated once in execute; this wrapper only hands back that
			// instance.
			@Override
			public Mapping generateMapping()
			{
				return mapping;
			}

			@Override
			public boolean isSynchronousMapping()
			{
				// The mapping is always reported as synchronous, so the task runs it as a
				// synchronous mapping.
				return true;
			}
			
			public String getName()
			{
				return mapping.getName();
			}
		};
		//create executionContext
		SamplingPolicy samplingPolicy = null;
		// The policy stays null for non-live filters, and for a live filter that has none, and is
		// passed on to getExecutionContext as it is.
		if(drilldownFilter instanceof LiveResultsDrilldownFilter)
		{
			samplingPolicy = ((LiveResultsDrilldownFilter)drilldownFilter).getSamplingPolicy();
		}
		// Create ProfileInfo object to send the log information to the task and workflow 
		ProfileExportDrilldownInfo profileInfo = getProfileInfo();
		
		// The log file name is put on the callback before the task is built, so the task and the
		// callback share one log path.
		profileStatusCallback.setLogFileName(profileInfo.getLogFileName());
		//create the drilldown task which will execute the lightweight mapping
		Task drilldownTask = new TransientTaskImpl(lwMapping,
			ProfileExecutionUtil.getExecutionContext(samplingPolicy),
			profileStatusCallback,nameRefResolver,profileInfo,resultObject);
		//create dependencies
		startTask.getChildrenTasks().add(drilldownTask);
		// The link is kept in both directions; the start task is the drilldown task's only parent.
		drilldownTask.getParentTasks().add(startTask);
		//send it back
		return startTask;		
	}	
	
	/**
	 * Generate profile info for drill down mapping
	 * @return
	 */
	private ProfileExportDrilldownInfo getProfileInfo(){
		//create profile info properties
		ProfileExportDrilldownInfo profileInfo = 
			ProfileExportDrilldownInfo.ICLASS.create();
		profileInfo.setStatus(Status.RUNNING);
		
		String fileName =  "DrilldownMapping";
		
		// Fetch Profile Source Domain Object name
		if (null != drilldownFilter && null != drilldownFilter.getDrilldownDomainInfo()){
			String objectName = drilldownFilter.getDrilldownDomainInfo().getObjectName();
			// Append object name if available and not null
			if (null != objectName && !objectName.isEmpty()){
				// For example, an object name of CUSTOMER gives DrilldownMapping_CUSTOMER.log,
				// while a null or empty name gives DrilldownMapping.log.
				fileName = fileName + "_" + objectName;
			}
		}
		fileName = fileName + ".log";
		// The file is placed under the profiling log directory.
		profileInfo.setLogFileName(ProfilingLogger.getLogDirectory() + File.separator + fileName);
		
		profileInfo.setNoOfColumns(0);
		// The request id is the job identifier passed to the constructor through super.
		profileInfo.setRequestId(this.jobIdentifier);
	    return profileInfo;
	}	


	

	@Override
	public Status getStatus()
	{
		return profileStatusCallback.getProfileStatus().getStatus();
		
	}

	@Override
	public void updateStatus(Status status)  
	{
		profileStatusCallback.updateStatus(status);
	}
	
	@Override
	public void stop()
	{
		// The base stop runs first; the workflow is stopped only if execute has already created
		// it.
		super.stop();
		synchronized(this)
		{
			if(workflow != null)
				workflow.stopWorkflow();
		}
	}	

}

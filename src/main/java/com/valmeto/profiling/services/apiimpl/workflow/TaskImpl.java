/*
 * Runs one profiling mapping on a transformation machine obtained from DTMFactoryManager, and
 * reports progress through a status callback. execute generates the mapping and gives it an
 * identity, then publishes RUNNING. It resolves names, builds a session and configures the
 * machine, then runs either the Hive path or the native path, blocking on a future held in a
 * shared volatile field. stop, called from another thread, cancels that future, which makes
 * execute report TERMINATED. getLogFileName lazily creates the logger that execute hands to the
 * factory, so it must run before execute for the machine to get a logger. In every outcome,
 * execute's finally block disposes the machine, closes the logger and shuts the factory down.
 */
package com.valmeto.profiling.services.apiimpl.workflow;

import com.valmeto.adapter.Hive.HiveConnectInfo;
import com.valmeto.adapter.Hive.HiveConnectInfoExtension;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.utils.ObjectCloner;
import com.valmeto.metadata.common.mapping.Characteristic;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.ExecutionEnvironment;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.runtime.hadoop.HadoopExecutionParameter;
import com.valmeto.metadata.common.runtime.hadoop.HiveExecutionEnvironment;
import com.valmeto.metadata.common.runtime.hadoop.impl.HadoopExecutionParameterImpl;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.platform.edtm.metadata.monitoring.ExecutionState;
import com.valmeto.platform.utils.namerefresolver.impl.NameRefTransformerImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.services.apiimpl.DTMFactoryManager;
import com.valmeto.profiling.services.apiimpl.ProfileExecutionUtil;
import com.valmeto.profiling.services.apiimpl.ProfileSessionLogger;
import com.valmeto.profiling.services.apiimpl.ProfileStatusCallback;
import com.valmeto.profiling.services.model.ProfileExportDrilldownInfo;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.ProfileMappingInfo;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.sdk.dtm.ExecutionContext;
import com.valmeto.sdk.dtm.Future;
import com.valmeto.sdk.dtm.OptimizerCtx;
import com.valmeto.sdk.dtm.ParameterBinding;
import com.valmeto.sdk.dtm.SimpleValueOutputs;
import com.valmeto.sdk.dtm.TransformationMachine;
import com.valmeto.sdk.dtm.TransformationMachineConfiguration;
import com.valmeto.sdk.dtm.TransformationMachineFactory;
import com.valmeto.sdk.dtm.TransformationMachineLicense;
import com.valmeto.sdk.dtm.statistics.EdtmMappingExecutionStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

public class TaskImpl implements Task {
	private static ProfilingLogger log = ProfilingLogger
			.getLogger(TaskImpl.class);
	/**
	 * Read once when the class loads; the native execution path builds a per-session path under
	 * this directory.
	 */
	private static String profilingLogLocation = ProfilingLogger.getLogDirectory();
	private final List<Task> parentTasks;
	private final List<Task> childrenTasks;
	/**
	 * Fetched per instance in the constructor and shut down both at the end of execute and in
	 * stop.
	 */
	private final TransformationMachineFactory LDTM_FACTORY;
	private final ProfileStatusCallback profileStatusCallback;
	private final ExecutionContext dtmExecutioncontext;
	private final LightWeightMapping lwMapping;
	private final NameRefTransformerImpl nameRefResolver;
	/**
	 * Volatile so that stop, running on another thread, sees the future that execute stored; it
	 * stays null until submission, so a stop before then cancels nothing.
	 */
	private volatile Future<SimpleValueOutputs> ldtmFutureOut;
	private final ProfileInfo profileInfo;
	/**
	 * Becomes true only when execute reaches its end without an exception.
	 */
	private boolean taskCompleted;
	private boolean taskAdded;
	/**
	 * Decided inside execute from the mapping; it selects both setHiveContext and the Hive
	 * execution path.
	 */
	private boolean isHiveMapping;
	/**
	 * Stays null until getLogFileName runs, in which case the machine is created without a logger.
	 */
	private Logger logger = null;
	/**
	 * Non-null only when the factory manager had no logger for the file name; it decides whether
	 * cleanup closes this logger or hands it back to the manager.
	 */
	private ProfileSessionLogger sessionLogger = null;
	/**
	 * The first constructor sets an empty list, so setHiveContext finds no Hive environment and
	 * returns false for tasks built that way.
	 */
	private List<ExecutionEnvironment> execEnvironments = null;
	/**
	 * Used to give the mapping's runtime characteristic its own copy of the Hive environment
	 * rather than the shared instance.
	 */
	private final ObjectCloner cloner = new ObjectCloner();
	private  String hadoopInfaPluginBootJars ="";
	private  String hadoopInfaPluginJars ="";
	/**
	 * DataNucleus property names and values appended to the Hive environment's execution
	 * parameters in setHiveContext.
	 */
	private static final String AUTO_START_MECHANISM = "datanucleus.autoStartMechanism";
	private static final String AUTO_START_CLASSNAME = "datanucleus.autoStartClassNames";
	private static final String HIVE_AUX_JAR="hive.aux.jars.path";
	private static final String MAPRED_CHILD_ENV="mapred.child.env";
	private static final String MAPRED_CHILD_OPT="mapred.child.java.opts";
	private static final String AUTO_START_MECHANISM_VALUE="Classes";
	private static final String AUTO_START_CLASSNAME_VALUE="org.apache.hadoop.hive.metastore.model.MDatabase,"+
										   "org.apache.hadoop.hive.metastore.model.MSerDeInfo,"+
										   "org.apache.hadoop.hive.metastore.model.MStorageDescriptor,"+
										   "org.apache.hadoop.hive.metastore.model.MTable,"+
										   "org.apache.hadoop.hive.metastore.model.MIndex,"+
										   "org.apache.hadoop.hive.metastore.model.MTablePrivilege,"+
										   "org.apache.hadoop.hive.metastore.model.MTableColumnPrivilege,"+
										   "org.apache.hadoop.hive.metastore.model.MPartition,"+
										   "org.apache.hadoop.hive.metastore.model.MPartitionPrivilege,"+
										   "org.apache.hadoop.hive.metastore.model.MPartitionColumnPrivilege";
														
	
	/**
	 * Builds a task with no execution environments, so a Hive mapping run from it gets no Hive
	 * environment attached.
	 */
	public TaskImpl(final LightWeightMapping lwMapping,
			final ExecutionContext dtmExecutioncontext,
			final ProfileStatusCallback profileStatusCallback, final NameRefTransformerImpl nameRefResolver, 
			final ProfileInfo profileInfo) {
		this.parentTasks = new ArrayList<Task>();
		this.childrenTasks = new ArrayList<Task>();
		taskCompleted = false;
		LDTM_FACTORY = DTMFactoryManager.getInstance().getDTMFactory();
		this.profileStatusCallback = profileStatusCallback;
		this.dtmExecutioncontext = dtmExecutioncontext;
		this.lwMapping = lwMapping;
		this.nameRefResolver = nameRefResolver;
		this.profileInfo = profileInfo;
		this.isHiveMapping = false;
		this.execEnvironments = new ArrayList<ExecutionEnvironment>();
		
	}
	
	/**
	 * Keeps the caller's list reference as given, which may be null; setHiveContext guards against
	 * null.
	 */
	public TaskImpl(final LightWeightMapping lwMapping,
			final ExecutionContext dtmExecutioncontext,
			final ProfileStatusCallback profileStatusCallback, 
			final NameRefTransformerImpl nameRefResolver, 
			final ProfileInfo profileInfo,
			List<ExecutionEnvironment> execEnvironments) {
		this.parentTasks = new ArrayList<Task>();
		this.childrenTasks = new ArrayList<Task>();
		taskCompleted = false;
		LDTM_FACTORY = DTMFactoryManager.getInstance().getDTMFactory();
		this.profileStatusCallback = profileStatusCallback;
		this.dtmExecutioncontext = dtmExecutioncontext;
		this.lwMapping = lwMapping;
		this.nameRefResolver = nameRefResolver;
		this.profileInfo = profileInfo;
		this.isHiveMapping = false;
		this.execEnvironments = execEnvironments;

	}

	@Override
	public ExecutionState execute() {
		ProfileMappingInfo profileMapInfo = null;
		TransformationMachine txMachine = null;
		try {
			// The mapping is generated afresh from the lightweight mapping on every call to
			// execute.
			Mapping mapping = lwMapping.generateMapping();
			// A ProfileMappingInfo is updated in place, while an export drilldown gets a new
			// ProfileMappingInfo built from it; any other type leaves profileMapInfo null, so no
			// RUNNING notification is sent.
			if(getProfileInfo() instanceof ProfileMappingInfo){
			profileMapInfo = (ProfileMappingInfo) getProfileInfo();
			}else if(getProfileInfo() instanceof ProfileExportDrilldownInfo){
				profileMapInfo = getMappingInfo(getProfileInfo());
			}
			IMFRuntime imfRuntime = IMFRuntime.getInstance();
			// An identity is assigned when missing so that identityToString below has a value to
			// turn into the mapping id.
			if(imfRuntime.getIObjectInfo(mapping).getIdentity() == null){
				IMFRuntime.getInstance().assignUUID(mapping);
			}
			String mappingId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(mapping).getIdentity());
			if(profileMapInfo != null){
				profileMapInfo.setMappingId(mappingId);
				profileMapInfo.setMappingName(mapping.getName());
				profileMapInfo.setStatus(Status.RUNNING);
				profileStatusCallback.notifyProfileMappingStatusChangeListeners(profileMapInfo);
			}
			// Names are resolved before the session is built from the mapping.
			nameRefResolver.resolveNames(Arrays.asList((Object) mapping));
			// Load balancing is requested for every mapping except export mappings.
			boolean loadBalance = isLoadBalancingRequired(mapping);
			Session session = ProfileExecutionUtil.getSession(mapping, loadBalance);
			log.debug(IdpMsg.START_DTM.getInfaMessage().getMessageWithCode());
			isHiveMapping = ProfileCommonUtility.isHiveMapping(mapping);
			TransformationMachineConfiguration ldtmConfig = DTMFactoryManager
					.getInstance().getLDTMConfig();
			if (ProfileCommonUtility.isDTMOptimizationEnabled(mapping)) {
				ldtmConfig.setOptCtx(new OptimizerCtx(2));
			}
			// A null result leaves the execution context's test row setting untouched.
			Integer testRows = ProfileCommonUtility.getDTMTestRows(mapping);
			if (testRows != null) {
				dtmExecutioncontext.setNumTestRows(testRows);
			}
			ldtmConfig.setValidate(false);
			// Only the first binding named DataMovementMode is overwritten, with the property
			// value or "Unicode" by default; if no such binding exists, this loop adds none.
			String dataMovementMode = DPProperties.getInstance().getProperty(
					"DataMovementMode","Unicode");
			List<ParameterBinding> paramBindings = dtmExecutioncontext
					.getParameterBindings();
			for (ParameterBinding param : paramBindings) {
				if ("DataMovementMode".equals(param.getName())) {
					param.setValue(dataMovementMode);
					break;
				}
			}
			// The license passed to the factory stays null unless the mapping asks for the DQ
			// override license.
			TransformationMachineLicense license = null;
			if (ProfileCommonUtility.isDQOverrideLicense(mapping)) {
				license = DTMFactoryManager.getInstance().getLDTMLicense();
			}
			ProfileExecutionUtil.setAdditionalParameterBindings(paramBindings);
			ldtmConfig.setExecutionContext(dtmExecutioncontext);
			// This runs before createInstance, so the Hive environment is already on the session's
			// mapping when the machine is built from the session.
			if (isHiveMapping) {
				setHiveContext(session);
			}
			txMachine = LDTM_FACTORY.createInstance(session, this.logger,
					ldtmConfig, null, null,license);
			if (isHiveMapping) {
				executeMappingHive(session, txMachine);
			} else {
				executeMappinginLDTM(session, txMachine);
			}
			// Reached only after the chosen execution path has returned, that is, after the
			// submitted operation's future has completed.
			taskCompleted = true;
		} catch (RejectedExecutionException rejectex) {
			// rejected executions are passed on unchanged
			throw rejectex;
		} catch (Throwable e) {
			// A stop that cancels the future makes get throw CancellationException, which becomes
			// TERMINATED; any other failure records its message and FAILURE. Both cases rethrow
			// wrapped in RuntimeException, while the RejectedExecutionException caught above
			// passes through with no status update.
			if(e instanceof CancellationException){
				profileStatusCallback.updateStatus(Status.TERMINATED);
			}else{
				profileStatusCallback.updateErrorMessage(e.getLocalizedMessage());
				profileStatusCallback.updateStatus(Status.FAILURE);
			}
			throw new RuntimeException(e);
		} finally {
			// The machine is null when the failure came before createInstance, so disposal happens
			// only when a machine was created.
			if (null != txMachine) {
				txMachine.dispose();
			}
			// A logger this task created itself is closed, while a logger obtained from the
			// manager is handed back to the manager.
			if (this.sessionLogger != null) {
				this.sessionLogger.close();
			} else if (this.logger != null) {
				DTMFactoryManager.getInstance().closeLoggger(logger);
			}
			DTMFactoryManager.getInstance().shutdownDTMFactory(LDTM_FACTORY);
		}
		return ExecutionState.Succeeded;
	}
	
	/**
	 * Defaults to true and turns false only for mappings marked as export mappings.
	 */
	private boolean isLoadBalancingRequired(Mapping mapping){
		boolean isLoadBalancingRequired = true;
		boolean isExportMapping = isExportMaping(mapping);
		if(isExportMapping){
			isLoadBalancingRequired = false;
		}
		return isLoadBalancingRequired;
	}
	
	private boolean isExportMaping(Mapping mapping){
		final String sAnnotationValue = IMFRuntime.getInstance().getIObjectInfo(mapping).getAnnotation("com.valmeto.products.profiling", "exportMapping");
	    // Only the exact string "true" counts; a null, empty, "TRUE" or any other value yields
	    // false.
	    return null != sAnnotationValue && !sAnnotationValue.isEmpty() ? sAnnotationValue.equals(Boolean.toString(true)) : false;
	}
	
	

	@Override
	public void stop() {
		// Cancels with interruption under the future's monitor; an error is logged and rethrown
		// wrapped, and the factory is shut down in every case.
		log.debug(IdpMsg.INSIDE_STOP.getInfaMessage().getMessageWithCode());
		try {
			if(null != ldtmFutureOut){
				synchronized (ldtmFutureOut) {
						ldtmFutureOut.cancel(true);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			if (LDTM_FACTORY != null) {
				DTMFactoryManager.getInstance().shutdownDTMFactory(LDTM_FACTORY);
			}
		}
	}

	@Override
	public String getLogFileName() throws Exception {
		String logFile = null;
		// On the first call, a ProfileMappingInfo gets its mapping name appended, so a base name
		// "p1" with mapping "m1" becomes "p1_m1.log". The manager's logger is tried first, and a
		// new ProfileSessionLogger is created only when the manager returns none. Later calls
		// reuse the logger. The returned name is the local file name when this task owns a session
		// logger, and otherwise whatever name the manager gives its logger.
		String fileName = profileInfo.getLogFileName();
		// create new session logger
		if (logger == null) {
			if(profileInfo instanceof ProfileMappingInfo){
				fileName = fileName + "_" + ((ProfileMappingInfo) profileInfo).getMappingName() +".log";}
			logger = DTMFactoryManager.getInstance().getLogger(fileName);
			if (logger == null) {
				sessionLogger = new ProfileSessionLogger(fileName, fileName);
				logger = sessionLogger.getLogger();
			}
		}
		if (sessionLogger != null) {
			logFile = fileName;
		} else {
			logFile = DTMFactoryManager.getInstance().getLoggerName(logger);
		}
		return logFile;
	}

	@Override
	public List<Task> getParentTasks() {
		return parentTasks;
	}

	@Override
	public List<Task> getChildrenTasks() {
		return childrenTasks;
	}

	@Override
	public boolean isTaskCompleted() {
		return this.taskCompleted;
	}

	@Override
	public boolean isSynchronousTask() {
		// Synchronicity is taken from the lightweight mapping rather than fixed, unlike the start
		// task.
		return this.lwMapping.isSynchronousMapping();
	}

	@Override
	public ProfileInfo getProfileInfo() {
		return profileInfo;
	}

	@Override
	public boolean isTaskAdded() {
		return taskAdded;
	}

	@Override
	public void taskAdded(boolean flag) {
	this.taskAdded = flag;
		
	}
	
	private void executeMappinginLDTM(final Session session, TransformationMachine txMachine)
			throws InterruptedException, ExecutionException {
		String fileLocation = profilingLogLocation + File.separator
				+ session.getName() + ".xml";
		// The future is stored in the field before blocking on get, so stop can cancel it while
		// this thread waits.
		ldtmFutureOut = txMachine.submitOperation(null);
		SimpleValueOutputs svOutputs = (SimpleValueOutputs) ldtmFutureOut.get();
		// Processed columns are reported only after the operation has finished successfully.
		profileStatusCallback.updateProcessedColumns(ProfileCommonUtility.getProcessedColumns(session.getMapping()));
		if(ldtmFutureOut !=null){
		// When statistics exist, the first error's catalog name and code and its message go both
		// to the callback and onto the profile info; null statistics leave both untouched.
		EdtmMappingExecutionStats statistics = (EdtmMappingExecutionStats)ldtmFutureOut.getStatistics();
		if(statistics !=null){
			 profileStatusCallback.populateErrorStatusCode(statistics.getFirstErrorCatalogNameAndCode(), statistics.getFirstErrorMessage());
			 getProfileInfo().setErrorMessage(statistics.getFirstErrorMessage());
			 getProfileInfo().setErrorStatusCode(statistics.getFirstErrorCatalogNameAndCode());
		}
		}
	}
	
	/**
	 * Builds a new ProfileMappingInfo carrying the source's log file name, plus the request id as
	 * its profile id when the source is an export drilldown.
	 */
	private ProfileMappingInfo getMappingInfo(ProfileInfo profInfo){
		ProfileMappingInfo  mappingInfo = ProfileMappingInfo.ICLASS.create();
		mappingInfo.setLogFileName(profInfo.getLogFileName());
		if(profInfo instanceof ProfileExportDrilldownInfo){
			mappingInfo.setProfileId(((ProfileExportDrilldownInfo)profInfo).getRequestId());
		}
		return mappingInfo;
	}
	
	/**
	 * The last Hive environment in the list wins, and the method returns false when there is none.
	 * The two DataNucleus parameters are added to that environment object itself. Only the first
	 * RuntimeCharacteristic is switched to "hive" and given a clone, so later changes to the
	 * shared environment do not reach it.
	 */
	private boolean setHiveContext(final Session session) throws Exception {
		// attach a copy of the hive execution environment to the mapping's runtime characteristic
		List<Characteristic> characteristics = session.getMapping()
				.getCharacteristics();
		HiveExecutionEnvironment hiveexec = null;
		if (execEnvironments != null) {
			for (ExecutionEnvironment execenv : execEnvironments) {
				if (execenv instanceof HiveExecutionEnvironment) {
					hiveexec = (HiveExecutionEnvironment) execenv;
				}
			}
		}
		if (hiveexec == null)
			return false;
		HadoopExecutionParameter extraParameter = new HadoopExecutionParameterImpl();
		extraParameter.setName(AUTO_START_MECHANISM);
		extraParameter.setValue(AUTO_START_MECHANISM_VALUE);
		hiveexec.getExecutionParameters().add(extraParameter);
		extraParameter = new HadoopExecutionParameterImpl();
		extraParameter.setName(AUTO_START_CLASSNAME);
		extraParameter.setValue(AUTO_START_CLASSNAME_VALUE);
		hiveexec.getExecutionParameters().add(extraParameter);
		for (Characteristic characteristic : characteristics) {
			if (characteristic instanceof RuntimeCharacteristic) {
				((RuntimeCharacteristic) characteristic)
						.setSelectedExecutionEnvironmentName("hive");
				((RuntimeCharacteristic) characteristic).getEnvironments().add(
						(HiveExecutionEnvironment) cloner.clone(hiveexec));
				break;
			}
		}
		return true;
	}

	private void executeMappingHive(final Session session, TransformationMachine txMachine)
			throws InterruptedException, ExecutionException {
		// Unlike the native path, this path waits for the result but reports no processed columns
		// or error statistics.
		ldtmFutureOut = txMachine.submitOperation(null);
		SimpleValueOutputs svOutputs = (SimpleValueOutputs) ldtmFutureOut.get();
	}

	// Create new connection
	private HiveConnectInfo createHiveConnection(HiveConnectInfo hiveconnInfo) {
		HiveConnectInfo hiveConnection = null;
		try {
			hiveConnection = (HiveConnectInfo) HiveConnectInfo.ICLASS.create();
			hiveConnection.setName("HiveConnection");
			hiveConnection.setConnectString(hiveconnInfo.getConnectString());
			hiveConnection.setUserName(hiveconnInfo.getUserName());
			hiveConnection.setPassword(hiveconnInfo.getPassword());
			HiveConnectInfoExtension actualextens = (HiveConnectInfoExtension) hiveconnInfo
					.getModelExtension();
			HiveConnectInfoExtension extension = (HiveConnectInfoExtension) HiveConnectInfoExtension.ICLASS
					.create();
			extension.setFsDefaultNameURL(actualextens.getFsDefaultNameURL());
			extension.setJobTrackerURL(actualextens.getJobTrackerURL());
			extension.setMetaStoreWHDir(actualextens.getMetaStoreWHDir());
			extension.setLocalMetastore(actualextens.isLocalMetastore());
			extension.setDataStoreCnxUrl(actualextens.getDataStoreCnxUrl());
			extension.setDataStoreCnxDriverName(actualextens
					.getDataStoreCnxDriverName());
			extension.setDataStoreCnxUsername(actualextens
					.getDataStoreCnxUsername());
			extension.setDataStoreCnxPassword(actualextens
					.getDataStoreCnxPassword());
			hiveConnection.setModelExtension(extension);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hiveConnection;
	}

}

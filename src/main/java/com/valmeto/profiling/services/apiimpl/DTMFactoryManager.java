/*
 * Process-wide singleton that hands out transformation machine factories, configurations, sessions
 * and file loggers. It also holds the address manager, QAS and identity property maps, the
 * license, the pool size and the master-node flag. getInstance creates the instance lazily under
 * the class lock and takes the DataServiceManager log manager if one is present. Whether an
 * ExecutionManager has been injected decides the mode: with one, sessions come from it; without
 * one, MetadataUtils defaults are used and isComponentMode reports true. getDTMFactory and
 * shutdownDTMFactory work as a pair, so that only factories this manager built get shut down.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.ds.common.FileLogHandler;
import com.valmeto.ds.runtime.DISSession;
import com.valmeto.ds.server.DataServiceManager;
import com.valmeto.ds.server.ExecutionManager;
import com.valmeto.ds.server.LogManager;
import com.valmeto.imf.utils.ObjectCloner;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.powercenter.sdk.dtm.MetadataUtils;
import com.valmeto.sdk.dtm.ExecutionContext;
import com.valmeto.sdk.dtm.TransformationMachineConfiguration;
import com.valmeto.sdk.dtm.TransformationMachineFactory;
import com.valmeto.sdk.dtm.TransformationMachineLicense;
import com.valmeto.sdk.dtm.TransformationMachines;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton manager for the TransformationMachineFactory and the related
 * DTM configuration, license and properties.
 * 
 */
public class DTMFactoryManager {
	/**
	 * Created and read only inside the synchronized getInstance.
	 */
	static private DTMFactoryManager instance = null;

	private TransformationMachineFactory dtmFactory = null;
	private ExecutionManager executeManager = null;
	/**
	 * Once getDTMFactory has built its own factory this stays true, and shutdownDTMFactory then
	 * shuts down any factory it is given other than the injected one.
	 */
	private boolean createDestroyDTMFactory = false;
	private Map<String, String> addressManagerProperties = new HashMap<String, String>();
	private Map<String, String> qasProperties = new HashMap<String, String>();
	private Map<String, String> identityProperties = new HashMap<String, String>();
	private TransformationMachineConfiguration ldtmConfig = null;

	/**
	 * Volatile so that a change to the master-node flag is visible to other threads without
	 * locking.
	 */
	private volatile boolean isMasterNode = false;
	private int iTotalExecPoolSize = 0;
	private TransformationMachineLicense transMachineLic = null;
	private LogManager logManager;
	
	public int getTotalExecPoolSize() {
		return iTotalExecPoolSize;
	}

	public void setTotalExecPoolSize(int iTotalExecPoolSize) {
		this.iTotalExecPoolSize = iTotalExecPoolSize;
	}

	private DTMFactoryManager() {
	}

	public synchronized static DTMFactoryManager getInstance() {
		if (instance == null) {
			instance = new DTMFactoryManager();
			// If no DataServiceManager exists, logManager stays null, getLogger then returns null
			// and closeLoggger does nothing.
			if(DataServiceManager.getInstance() != null){
				instance.logManager = DataServiceManager.getInstance().getLogManager();
			}
		}
		return instance;
	}

	public void setDTMFactory(TransformationMachineFactory dtmFactory) {
		this.dtmFactory = dtmFactory;
	}

	public void setMasterNode(boolean isMasterNode) {
		this.isMasterNode = isMasterNode;
	}

	public boolean isMasterNode() {
		return isMasterNode;
	}

	public void setExecuteManager(ExecutionManager execManger) {
		this.executeManager = execManger;
	}

	public Session getSession(Mapping mapping, boolean loadBalance) {
		Session session = null;

		if (executeManager != null) {
			DISSession dissession = executeManager.createSession(mapping);
			// The caller's loadBalance flag is applied only to sessions from the execution
			// manager; default sessions ignore it.
			dissession.setCanBeLoadBalanced(loadBalance);
			session = dissession;
		} else {
			session = MetadataUtils.createDefaultSession(mapping);
		}

		return session;
	}
	
	/**
	 * Returns a file logger at INFO level, stamped with the current time, or null when no log
	 * manager was found.
	 */
	public Logger getLogger(String fileName) throws Exception {

		Logger logger = null;
		if (logManager != null) {
			logger = logManager.createFileLogger(fileName, Level.INFO, new Date());
		}
		
		return logger;
	}
	
	public void closeLoggger(Logger logger){
		if (logManager != null) {
			logManager.closeFileLogger(logger);
		}
	}
	
	/**
	 * Returns a file name only when the logger's first handler is a FileLogHandler; a null logger,
	 * a logger with no handlers or any other first handler gives null.
	 */
	public String getLoggerName(Logger logger){
		String logFile=null;
		if(logger!=null){
			if(logger.getHandlers().length>0){
				if(logger.getHandlers()[0]!=null && logger.getHandlers()[0] instanceof FileLogHandler){
					FileLogHandler fLog=(FileLogHandler)logger.getHandlers()[0];
					logFile=fLog.getFilename();
				}
			}
		}
		
		return logFile;
	}
	
	/**
	 * With no injected factory, every call builds a new factory that is not stored, and sets the
	 * flag, so the caller should pass it back to shutdownDTMFactory.
	 */
	public TransformationMachineFactory getDTMFactory() {

		if (dtmFactory == null) {
			createDestroyDTMFactory = true;
			return (TransformationMachines.createFactory());
		}
		
		return dtmFactory;
	}

	/**
	 * A factory is shut down only after getDTMFactory has built one and only if it is not the
	 * injected factory; for example, with nothing injected dtmFactory is null, so each factory
	 * built earlier is shut down here.
	 */
	public void shutdownDTMFactory(TransformationMachineFactory dtmFactoryToClose) {

		if (createDestroyDTMFactory && dtmFactoryToClose != dtmFactory)
			dtmFactoryToClose.shutdown();
	}

	public void setAddressManagerProperty(String property, String value) {
		addressManagerProperties.put(property, value);
	}

	/**
	 * Returns the live map, so changes made by callers affect the shared properties.
	 */
	public Map<String, String> getAddressManagerProperties() {
		return addressManagerProperties;
	}

	/**
	 * A null argument keeps the current map; otherwise the given map replaces it by reference.
	 */
	public void setAddressManagerProperties(Map<String, String> addressManagerProperties) {
		if (addressManagerProperties != null) {
			this.addressManagerProperties = addressManagerProperties;
		}
	}

	public void setQASProperty(String property, String value) {
		qasProperties.put(property, value);
	}

	public Map<String, String> getQASProperties() {
		return qasProperties;
	}

	public void setQASProperties(Map<String, String> qasProperties) {
		if (qasProperties != null) {
			this.qasProperties = qasProperties;
		}
	}

	public void setIdentityProperty(String property, String value) {
		identityProperties.put(property, value);
	}

	public Map<String, String> getIdentityProperties() {
		return identityProperties;
	}

	public void setIdentityProperties(Map<String, String> identityProperties) {
		if (identityProperties != null) {
			this.identityProperties = identityProperties;
		}
	}

	public void setLDTMConfig(TransformationMachineConfiguration ldtmConfig) {
		this.ldtmConfig = ldtmConfig;
	}

	/**
	 * Each call returns a new configuration. With no stored configuration it gets a default
	 * execution context. Otherwise the stored execution context goes through ObjectCloner.clone,
	 * and the clone-session flag, memory limits, tracing and out-of-process flags are copied from
	 * the stored configuration. Validation is always turned off.
	 */
	synchronized public TransformationMachineConfiguration getLDTMConfig() {
		if (ldtmConfig == null) {
			TransformationMachineConfiguration newConfig = new TransformationMachineConfiguration(0);
			newConfig.setExecutionContext(MetadataUtils.createDefaultExecutionContext());

			return newConfig;
		} else {
			TransformationMachineConfiguration newConfig = new TransformationMachineConfiguration(0);

			ObjectCloner cloner = new ObjectCloner();
			newConfig.setExecutionContext((ExecutionContext) cloner.clone(this.ldtmConfig.getExecutionContext()));

			newConfig.setCloneSession(ldtmConfig.isCloneSession());
			newConfig.setFastInfoSetAttributeValueMapMemoryLimit(ldtmConfig.getFastInfoSetAttributeValueMapMemoryLimit());
			newConfig.setFastInfoSetCharacterContentChunkMapMemoryLimit(ldtmConfig
					.getFastInfoSetCharacterContentChunkMapMemoryLimit());
			newConfig.setValidate(false);
			newConfig.setTracePerformance(ldtmConfig.isTracePerformance());
			newConfig.setOperationOutOfProcess(ldtmConfig.isOperationOutOfProcess());

			return newConfig;
		}
	}
	
	synchronized public TransformationMachineLicense getLDTMLicense(){				
		return transMachineLic;
	}
	
	public void setLDTMLicense(TransformationMachineLicense lic){		
		transMachineLic = lic;
	}
	
	/**
	 * True exactly when no ExecutionManager has been set.
	 */
	public boolean isComponentMode() {
		return (null == executeManager);
	}
}

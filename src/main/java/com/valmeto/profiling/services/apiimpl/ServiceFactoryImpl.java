/*
 * Serves the profiling service managers from a Spring context loaded once from profile_service.xml
 * when the class loads. Each getter looks up a bean by name, requires that a target connection has
 * been set on this factory, and pushes that connection into the bean before returning it; the
 * execute manager also requires an EDR service. Callers must therefore call setTargetConnection,
 * and setEDR before execution, before asking for managers.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.profiling.services.api.ExecuteManager;
import com.valmeto.profiling.services.api.ExportManager;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.ProfileResultManager;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ScorecardResultManager;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class ServiceFactoryImpl extends ServiceFactory {
	private static final ProfilingLogger log = ProfilingLogger.getLogger(ServiceFactoryImpl.class);

	/**
	 * Created eagerly at class load, before the static block below runs, since static initializers
	 * run in source order; the constructor does nothing, so the context is not needed yet.
	 */
	static private ServiceFactory serviceFactory = new ServiceFactoryImpl();
	private static ClassPathXmlApplicationContext appContext;
	private EdrService edr;

	public static final String RESOURCE_BUNDLE = "idp_exception_messages";
	public static final String BEAN_CONFIG_FILE = "profile_service.xml";
	public static final String USER_PROFILE = "User profile";
	public static final String SERVICE_FACTORY = "Service factory";

	private TargetConnectInfo targetConnection;

	/**
	 * Create the application context by reading profile_service.xml file to
	 * load the beans.
	 */
	static {
		log.info(IdpMsg.LOAD_APPLICATION_CONTEXT.getInfaMessage()
				.getMessageWithCode());
		// Read bean configuration file from the root classpath
		appContext = new ClassPathXmlApplicationContext(BEAN_CONFIG_FILE);
	}

	/**
	 * Singleton Implementation-Using Static Method Synchronized
	 */
	ServiceFactoryImpl() {
	}

	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public synchronized static ServiceFactory getInstance() {
		if (serviceFactory == null) {
			serviceFactory = new ServiceFactoryImpl();
		}
		return serviceFactory;
	}

	/**
	 * Whether getBean returns a shared or new instance depends on the bean's scope in the XML; if
	 * shared, the EDR client and connection set here replace those any earlier caller saw.
	 */
	public ExecuteManager getExecuteManager() throws ProfilingException {
		// The getBean method checks for the desired bean in either the singleton cache, or if it's a prototype create a new instance.
		ExecuteManager executeManager = (ExecuteManager) appContext
				.getBean("ExecuteProfileService");

		// set edr
		if (edr == null)
			throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException(
					"edr service");
		// Both the EDR service and the connection must be set; either one missing throws before
		// the bean is configured.
		if (targetConnection == null) {
			throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException(
				"targetConnection");
		}
		((ExecuteManagerImpl) executeManager).setEdrServiceClient(getEDR());
		((ExecuteManagerImpl) executeManager)
				.setTargetConnection(targetConnection);

		return executeManager;

	}

	public ScorecardResultManager getScorecardResultManager()
			throws InvalidConnectionException {

		ScorecardResultManager scorecardResultManager = (ScorecardResultManager) appContext
				.getBean("ScorecardResultService");
		// Here the bean is looked up before the connection check, unlike the result and export
		// getters, which check first.
		if (targetConnection == null) {
			throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException(
					"targetConnection");
		}
		((ScorecardResultManagerImpl) scorecardResultManager)
				.setTargetConnection(targetConnection);
		return scorecardResultManager;

	}

	public ProfileResultManager getProfileResultManager()
			throws ProfilingException, InvalidConnectionException {

		if (targetConnection == null) {
			throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException(
					"targetConnection");
		}
		ProfileResultManager profileResultManager = (ProfileResultManager) appContext
				.getBean("ProfileResultService");

		((ProfileResultManagerImpl) profileResultManager)
				.setTargetConnection(targetConnection);

		return profileResultManager;
	}

	/**
	 * Retrieves an implementation for processing IDP-specific export requests
	 * from the bean factory.
	 * 
	 * @return IDP-specific export service.
	 * @exception com.valmeto.profiling.services.api.ProfilingException
	 *                if an error occurs creating the export manager.
	 * @exception InvalidConnectionException
	 */
	public ExportManager getExportManager() throws ProfilingException,
			InvalidConnectionException {

		// Throws before the lookup when no connection is set, so no bean is fetched.
		if (targetConnection == null) {
			throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException(
					"targetConnection");
		}
		ExportManager exportManager = (ExportManager) appContext
				.getBean("ExportService");

		((ExportManagerImpl) exportManager)
				.setTargetConnection(targetConnection);
		return exportManager;
	}

	/**
	 * Accepts null, which makes every later manager getter throw until a connection is set again.
	 */
	public void setTargetConnection(TargetConnectInfo targetConnection) {
		this.targetConnection = targetConnection;
	}

	public TargetConnectInfo getTargetConnection() {
		return this.targetConnection;
	}

	public EdrService getEDR() {
		return edr;
	}

	/**
	 * Unlike setTargetConnection, null is rejected here, so once set the EDR service can be
	 * replaced but not cleared.
	 */
	public void setEDR(EdrService edr) {
		if (null == edr) {
			throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException(
					"edr");
		}
		this.edr = edr;
	}
	


}

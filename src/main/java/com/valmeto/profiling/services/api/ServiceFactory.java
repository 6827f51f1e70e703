package com.valmeto.profiling.services.api;

import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.profiling.services.apiimpl.ServiceFactoryImpl;
import com.valmeto.profiling.services.model.TargetConnectInfo;

/**
 * The entry point of the profiling service: hands out its managers, each connected to the
 * warehouse that {@link #setTargetConnection} names.
 */
public abstract class ServiceFactory {

	/** The one factory of the service, the {@link ServiceFactoryImpl} singleton. */
	public static ServiceFactory getInstance() {
		return ServiceFactoryImpl.getInstance();
	}

	public abstract ExecuteManager getExecuteManager() throws ProfilingException;

	public abstract ScorecardResultManager getScorecardResultManager() throws InvalidConnectionException;

	public abstract ProfileResultManager getProfileResultManager()
			throws ProfilingException, InvalidConnectionException;

	public abstract ExportManager getExportManager() throws ProfilingException, InvalidConnectionException;

	public abstract void setTargetConnection(TargetConnectInfo targetConnection);

	public abstract TargetConnectInfo getTargetConnection();

	public abstract EdrService getEDR();

	public abstract void setEDR(EdrService edr);
}

/*
 * Shared base for profiling execution implementations. It holds DAOs injected through setters, a
 * logger bound to the class given to the protected constructor, and the pool from
 * ProfileThreadPoolExecutor. It also holds a container DIS name that defaults to "dummyDIS" until
 * set. getTaskIdentifier resolves a profile task's identifier from its IMF identity string and
 * rejects null or blank task ids.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.profiling.services.apiimpl.dao.MetadataManagerDAO;
import com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;

public class ExecuteImplCmn { 

	private String strContainerDISName       = "dummyDIS"; 
	private ProfilingLogger log;
	protected  PersistentQueueManagerDAO persistentQueueDAO;
	protected ProfileResultManagerDAO resultManagerDAO;
	protected  MetadataManagerDAO metadataManagerDAO;

	/**
	 * Final, so it is fixed at construction from the static accessor.
	 */
	private final ProfileThreadPoolExecutor profileThreadPoolExecutor;
	
	public MetadataManagerDAO getMetadataManagerDAO() {
		return metadataManagerDAO;
	}
	public void setMetadataManagerDAO(MetadataManagerDAO metadataManagerDAO) {
		this.metadataManagerDAO = metadataManagerDAO;
	}
	public void setContainerDISName(String strContainerDISName)
	{
		this.strContainerDISName=strContainerDISName;
	}
	String getContainerDISName()
	{
		return this.strContainerDISName;
	}		
		
	
	protected ExecuteImplCmn(Class clazz){
		log = ProfilingLogger.getLogger( clazz ); 
		this.profileThreadPoolExecutor = ProfileThreadPoolExecutor.getprofileThreadPoolExecutor();
	}
	ProfileThreadPoolExecutor getProfileThreadPoolExecutor() {
		return profileThreadPoolExecutor;
	}
	/**
	 * @return the log
	 */
	ProfilingLogger getLogger() {
		return log;
	}

	public void setPersistentQueueDAO(PersistentQueueManagerDAO persistentQueueDAO){
		this.persistentQueueDAO=persistentQueueDAO;
	}
	
	public PersistentQueueManagerDAO getPersistentQueueDAO() {
		return this.persistentQueueDAO;
	}
	
	public void setResultManagerDAO(ProfileResultManagerDAO resultManagerDAO){
		this.resultManagerDAO=resultManagerDAO;
	}
	
	public ProfileResultManagerDAO getResultManagerDAO() {
		return this.resultManagerDAO;
	}

    /**
     * Static, so it uses no DAO or instance state; the context supplies only the profile name for
     * error messages.
     */
    public static ProfileTaskIdentifier getTaskIdentifier(ProfileTask profileTask, ProfileContext context) { 
		IMFRuntime imfRuntime = IMFRuntime.getInstance();
		ProfileTaskIdentifier taskIdentifier =    ProfileUtil.getProfileTaskIdentifier(
							imfRuntime.identityToString(imfRuntime.getIObjectInfo(profileTask).getIdentity()));
		// A null identifier is handled like a null task id, so both raise the null-argument
		// exception.
		String profileInstanceID = (taskIdentifier == null ? null  : taskIdentifier.getProfileTaskID());
		if (profileInstanceID == null){
			    throw com.valmeto.core.exception.IllegalArgumentException.createNullArgumentException("Profile Name:" + context.getProfileName() + "  profileTaskID");
		}
		// Whitespace-only ids such as "  " fail as empty strings; the returned identifier itself
		// is not trimmed.
		if (profileInstanceID.trim().length() == 0) {
			throw com.valmeto.core.exception.IllegalArgumentException.createEmptyStringArgumentException("Profile Name:" + context.getProfileName() + "  profileTaskID");
		}
		return taskIdentifier;
	}

	
	

	
}

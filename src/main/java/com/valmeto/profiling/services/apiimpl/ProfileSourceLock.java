package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Ensures that source datasources involved in primary-foreign key evaluation
 * and redundancy analysis are locked during profile execution.
 */
class ProfileSourceLock {

	private static ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileSourceLock.class);

	private ProfileSourceLock() {
	}

	/**
	 * Source IDs held by running tasks. It is guarded only through the synchronized methods.
	 */
	private List<String> sourceIds = new LinkedList<String>();

	/**
	 * One instance per class loader holds every lock.
	 */
	private static final ProfileSourceLock instance = new ProfileSourceLock();

	public static ProfileSourceLock getInstance() {
		return instance;
	}

	/**
	 * All or nothing: if any source is already held, nothing is added and false is returned. A
	 * task without enabled PK-FK or redundancy functions always succeeds and holds nothing.
	 */
	public synchronized boolean acquireSourceLocks(ProfileTask profileTask) {
		if (false == sourceLocksNeeded(profileTask)) {
			return true;
		}

		// For a virtual task this is a database query, run while the monitor is held. A failure
		// surfaces as a RuntimeException.
		List<String> profileSourceIds = getSourceIDs(profileTask);
		for (String sourceId : profileSourceIds) {
			if (sourceIds.contains(sourceId)) {
				return false;
			}
		}

		sourceIds.addAll(profileSourceIds);
		return true;
	}

	public synchronized void releaseSourceLocks(ProfileTask profileTask) {
		if (false == sourceLocksNeeded(profileTask)) {
			return;
		}

		// The task's enabled functions must be the same as at acquire time, or sourceLocksNeeded
		// may skip the release and leave its IDs held.
		sourceIds.removeAll(getSourceIDs(profileTask));
	}

	/**
	 * Returns the source(s) for this task The source(s) for a task are:
	 * <ol>
	 * <li>For plain vanilla non-virtual task - one source for each
	 * ProfileableRecord in the task</li>
	 * <li>For virtual profile table - all the sources in the database that
	 * participate in generating this virtual profile table</li>
	 * </ol>
	 * 
	 * @param profileTask
	 * @return
	 */
	public List<String> getSourceIDs(ProfileTask profileTask) {
		if (profileTask instanceof VirtualProfileTask) {
			// Get all source ids from DB
			IMFRuntime imfRuntime = IMFRuntime.getInstance();
			ProfileTaskIdentifier profileTaskID = ProfileUtil
					.getProfileTaskIdentifier(imfRuntime
							.identityToString(imfRuntime
									.getIObjectInfo(profileTask).getIdentity()));
			// Virtual task sources come from the persistent queue; any failure is rethrown
			// unchecked.
			try {
				return ((ExecuteManagerImpl) ServiceFactoryImpl
						.getInstance().getExecuteManager())
						.getPersistentQueueDAO()
						.pickSourceIDs(profileTaskID);

			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		} else {
			// for non-virtual task, use datasource identities for all records
			List<String> sourceIDs = new ArrayList<String>();
			for (ProfileableRecord record : profileTask.getProfileableRecords()) {
				sourceIDs.add(ProfileCommonUtility
						.getDatasourceIdentity(record));
			}
			return sourceIDs;
		}
	}

	/**
	 * Checks the functions contained in the task to see if source locks are
	 * needed, i.e. whether an enabled primary-foreign key evaluation or
	 * redundancy analysis function is present.
	 * 
	 * @param profileTask
	 * @return <code>true</code> if source locks are needed.
	 */
	private boolean sourceLocksNeeded(ProfileTask profileTask) {
		if (profileTask instanceof VirtualProfileTask) {
			VirtualProfileTask vpt = (VirtualProfileTask) profileTask;
			for (VirtualFunctionDefinition vfd : vpt
					.getVirtualFunctionDefinitions()) {
				if (false == vfd.isEnabled()) {
					continue;
				}
				String functionType = vfd.getFunctionType();
				// Function types are matched ignoring case, and disabled functions are skipped
				// above.
				if ("IFN_PKFKEVAL"
						.equalsIgnoreCase(functionType)
						|| "IFN_REDUNDANCY_ANAL"
								.equalsIgnoreCase(functionType)) {
					return true;
				}
			}
		} else {
			for (FunctionDefinition fd : profileTask.getFunctionDefinitions()) {
				if (false == fd.isEnabled()) {
					continue;
				}

				String functionType = fd.getFunctionType();
				if ("IFN_PKFKEVAL"
						.equalsIgnoreCase(functionType)
						|| "IFN_REDUNDANCY_ANAL"
								.equalsIgnoreCase(functionType)) {
					return true;
				}
			}
		}

		return false;
	}
}

/*
 * Base class for profiling jobs: it holds the job identifier, the result, the thread counts and a
 * stop flag for subclasses. At construction it borrows a name-reference transformer from
 * NameResolverSingleton, using the EDR from ServiceFactory. The result, the threads used and the
 * allocated threads are read and written through synchronized accessors. stop() only sets a
 * volatile flag, which subclasses can poll. The record-resolving method runs the borrowed
 * transformer over records one at a time.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.platform.utils.namerefresolver.NameResolutionException;
import com.valmeto.platform.utils.namerefresolver.impl.NameRefTransformerImpl;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.model.Status;

import java.util.Arrays;
import java.util.List;

abstract class AbstractProfileJob implements IProfileJob {
	protected Object result;
	protected int threadsUsed;
	protected int allocatedThreads;
	/**
	 * Volatile so that a stop() call from another thread is seen by the job thread without taking
	 * the object lock.
	 */
	protected volatile boolean isStopRequestReceived;
	protected final NameRefTransformerImpl nameRefResolver;
	final protected String jobIdentifier;
	
	AbstractProfileJob(String jobIdentifier) throws ProfilingException {
		nameRefResolver = NameResolverSingleton.getInstance().borrowNameRefTransformer(ServiceFactory.getInstance().getEDR());
		this.jobIdentifier = jobIdentifier;
	}

	@Override
	public synchronized Object getJobResult() {
		// These checks run only when assertions are enabled; callers should read the result only
		// after a successful run that was not stopped.
		assert (getStatus() == Status.SUCCESS);
		assert !isStopRequestReceived;
		return result;
	}

	@Override
	public synchronized int getThreadsUsed() {
		return threadsUsed;
	}

	@Override
	public synchronized void setAllocatedThreads(int threads) {
		allocatedThreads = threads;
	}
	
	/**
	 * Not synchronized, so a stop request never waits behind a thread holding the job's lock.
	 */
	@Override public void stop() {
		isStopRequestReceived = true;
	}
	
	/* (non-Javadoc)
	 * @see com.valmeto.profiling.services.apiimpl.IProfileJob#getJobIdentifier()
	 */
	@Override public String getJobIdentifier() {
		return jobIdentifier;
	}

	/**
	* Resolves the name references of each profileable record, one record at a time,
	* using the borrowed name reference transformer.
	*
	* @param  profileableRecords list of profileable records
	*/
	public void resovleConnectInfoForRelationalRecords (List<ProfileableRecord> profileableRecords) {
		try	{
			for (ProfileableRecord record : profileableRecords) {
				// Each record is wrapped in its own one-element list, so records resolve in list
				// order and an empty list resolves nothing.
				nameRefResolver.resolveNames(Arrays.asList(new Object[]{record}));
			}
		}
		catch (NameResolutionException e)	{
			// The checked exception is rethrown unchecked, and records after the failing one are
			// left unresolved.
			throw new RuntimeException (e);
		}
	}
}

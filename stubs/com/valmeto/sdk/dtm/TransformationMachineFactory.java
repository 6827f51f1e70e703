// Stand-in for the host's transformation engine: makes one machine per session run; after shutdown it makes no more.
package com.valmeto.sdk.dtm;

import com.valmeto.metadata.common.session.Session;

import java.util.logging.Logger;

public class TransformationMachineFactory {
	private volatile boolean shutdown;

	public TransformationMachine createInstance(Session session, Logger logger,
			TransformationMachineConfiguration config) {
		return createInstance(session, logger, config, null, null, null);
	}

	/**
	 * The two unnamed arguments of the host's factory are not used here, and the licence is
	 * neither checked nor granted.
	 */
	public TransformationMachine createInstance(Session session, Logger logger,
			TransformationMachineConfiguration config, Object inputs, Object outputs,
			TransformationMachineLicense license) {
		if (shutdown) {
			throw new IllegalStateException("The transformation machine factory has been shut down");
		}
		return new TransformationMachine(session, logger, config);
	}

	public void shutdown() {
		shutdown = true;
	}
}

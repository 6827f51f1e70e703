// Stand-in for the host's execution manager: makes the session that runs a mapping.
package com.valmeto.ds.server;

import com.valmeto.ds.runtime.DISSession;
import com.valmeto.metadata.common.mapping.Mapping;

public class ExecutionManager {
	public DISSession createSession(Mapping mapping) {
		return new DISSession(mapping);
	}
}

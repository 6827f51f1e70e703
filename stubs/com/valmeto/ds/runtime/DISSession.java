// Stand-in for the host's server session: the session that runs one mapping, and whether it may run on another node.
package com.valmeto.ds.runtime;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.session.Session;

public class DISSession extends Session {
	private static final long serialVersionUID = 1L;

	private boolean canBeLoadBalanced;

	/** A session of the mapping, named after it. */
	public DISSession(Mapping mapping) {
		setMapping(mapping);
		setName("Session_" + mapping.getName());
	}

	public void setCanBeLoadBalanced(boolean canBeLoadBalanced) {
		this.canBeLoadBalanced = canBeLoadBalanced;
	}
}

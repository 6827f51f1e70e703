// Stand-in for the host's engine SDK helpers: the default session that runs a mapping, and a default execution context.
package com.valmeto.powercenter.sdk.dtm;

import com.valmeto.ds.runtime.DISSession;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.sdk.dtm.ExecutionContext;

public final class MetadataUtils {
	private MetadataUtils() {
	}

	/** A session of the given mapping; the stand-in uses the server's session class for it. */
	public static Session createDefaultSession(Mapping mapping) {
		return new DISSession(mapping);
	}

	/** No row limit, no tracing override, no parameter bindings. */
	public static ExecutionContext createDefaultExecutionContext() {
		return new ExecutionContext();
	}
}

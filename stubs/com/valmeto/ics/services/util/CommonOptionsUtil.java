// Stand-in for the host's catalogue service: helpers on the options of catalogue requests.
package com.valmeto.ics.services.util;

import com.valmeto.metadata.services.ics.service.CommonOptions;

public final class CommonOptionsUtil {
	private CommonOptionsUtil() {
	}

	/** Asks for an object to come inside its parent. */
	public static void setIncludeParents(CommonOptions options) {
		options.setIncludeParents(true);
	}

	/** Asks for an object to come with its children. */
	public static void setIncludeChildren(CommonOptions options) {
		options.setIncludeChildren(true);
	}
}

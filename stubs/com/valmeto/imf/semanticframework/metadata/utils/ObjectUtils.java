// Stand-in for the host's metadata object framework: helpers on metadata objects.
package com.valmeto.imf.semanticframework.metadata.utils;

import com.valmeto.imf.icore.IMFObject;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** The object whose containment list holds the given object, or null. */
	public static Object getContainer(Object object) {
		return ((IMFObject) object).getContainer();
	}
}

// Stand-in for the host's metadata object framework: helpers on metadata objects.
package com.valmeto.imf.semanticframework.metadata.utils;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static Object createObject(IClass iClass) {
		return iClass.create();
	}

	public static IClass getMetaClass(Object object) {
		return IMFRuntime.getInstance().getIClass(object);
	}

	/** Gives the object a new unique identity unless it has one. */
	public static void assignObjectId(Object object) {
		if (IMFRuntime.getInstance().getIObjectInfo(object).getIdentity() == null) {
			IMFRuntime.getInstance().assignUUID(object);
		}
	}

	public static String getIdentity(Object object) {
		IMFRuntime runtime = IMFRuntime.getInstance();
		return runtime.identityToString(runtime.getIObjectInfo(object).getIdentity());
	}

	public static void setNew(Object object, boolean isNew) {
		((IMFObject) object).setNew(isNew);
	}

	/** The object whose containment list holds the given object, or null. */
	public static Object getContainer(Object object) {
		return ((IMFObject) object).getContainer();
	}
}

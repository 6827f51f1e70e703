// Stand-in for the host's metadata object framework: what the runtime knows of one object.
package com.valmeto.imf.icore;

public final class IObjectInfo {
	private final IMFObject object;

	IObjectInfo(IMFObject object) {
		this.object = object;
	}

	public IIdentity getIdentity() {
		return object.identity;
	}

	public void setIdentity(IIdentity identity) {
		object.identity = identity;
	}

	/** Objects of this runtime are always loaded, never proxies. */
	public boolean isProxy() {
		return false;
	}

	public Object getParent() {
		return object.getContainer();
	}

	public String getAnnotation(String namespace, String name) {
		return object.annotations.get(namespace + ':' + name);
	}

	public void setAnnotation(String namespace, String name, String value) {
		object.annotations.put(namespace + ':' + name, value);
	}
}

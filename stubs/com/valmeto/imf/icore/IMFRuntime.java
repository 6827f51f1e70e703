// Stand-in for the host's metadata object framework: the runtime that gives objects identities.
package com.valmeto.imf.icore;

import com.valmeto.imf.icore.primitives.IString;

import java.util.UUID;

public final class IMFRuntime {
	private static final IMFRuntime INSTANCE = new IMFRuntime();

	private IMFRuntime() {
	}

	public static IMFRuntime getInstance() {
		return INSTANCE;
	}

	public IObjectInfo getIObjectInfo(Object object) {
		return new IObjectInfo((IMFObject) object);
	}

	/** The class object of a metadata object. */
	public IClass getIClass(Object object) {
		return new IClass(object.getClass());
	}

	/** Gives the object a new unique identity and returns it. */
	public IIdentity assignUUID(Object object) {
		IIdentity identity = new UUIDIdentity(UUID.randomUUID().toString());
		getIObjectInfo(object).setIdentity(identity);
		return identity;
	}

	public String identityToString(IIdentity identity) {
		return identity == null ? null : identity.toString();
	}

	public boolean isIMFPrimitive(Object object) {
		return object instanceof IString;
	}

	public Object unboxIMFPrimitive(Object object) {
		return ((IString) object).getValue();
	}

	private static final class UUIDIdentity implements IIdentity {
		private static final long serialVersionUID = 1L;
		private final String uuid;

		UUIDIdentity(String uuid) {
			this.uuid = uuid;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof UUIDIdentity && uuid.equals(((UUIDIdentity) other).uuid);
		}

		@Override
		public int hashCode() {
			return uuid.hashCode();
		}

		@Override
		public String toString() {
			return uuid;
		}
	}
}

// Stand-in for the host's metadata object framework: the class object behind X.ICLASS, which makes new objects.
package com.valmeto.imf.icore;

public final class IClass {
	private final Class<?> implementation;

	public IClass(Class<?> implementation) {
		this.implementation = implementation;
	}

	public String getQualifiedName() {
		return implementation.getName();
	}

	public Object create() {
		try {
			return implementation.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + implementation.getName(), e);
		}
	}
}

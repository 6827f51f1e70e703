// Stand-in for the host's metadata object framework: the class object behind X.ICLASS, which makes new objects.
package com.valmeto.imf.icore;

public final class IClass<T> {
	private final Class<? extends T> implementation;

	public IClass(Class<? extends T> implementation) {
		this.implementation = implementation;
	}

	public String getQualifiedName() {
		return implementation.getName();
	}

	public T create() {
		try {
			return implementation.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + implementation.getName(), e);
		}
	}
}

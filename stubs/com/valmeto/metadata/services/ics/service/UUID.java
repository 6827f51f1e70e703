// Stand-in for the host's catalogue service metadata: the catalogue id of an object: the repository it is in, the catalogue class of the object and its external name (its path, such as schema and table).
package com.valmeto.metadata.services.ics.service;

import java.io.Serializable;

public final class UUID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String repository;
	private final String className;
	private final String objectExternalName;

	public UUID(String repository, String className, String objectExternalName) {
		this.repository = repository;
		this.className = className;
		this.objectExternalName = objectExternalName;
	}

	public String getRepository() {
		return repository;
	}

	public String getClassName() {
		return className;
	}

	public String getObjectExternalName() {
		return objectExternalName;
	}

	@Override
	public String toString() {
		return className + ":" + objectExternalName;
	}
}

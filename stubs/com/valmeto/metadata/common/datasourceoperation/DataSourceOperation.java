// Stand-in for the host's data object metadata: an operation that reads or writes a data source; the complex types it owns describe the rows it gives.
package com.valmeto.metadata.common.datasourceoperation;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

import java.util.List;

public abstract class DataSourceOperation extends IMFObject {
	private static final long serialVersionUID = 1L;

	private String name;
	private final List<ComplexType> ownedCapabilityTypes = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ComplexType> getOwnedCapabilityTypes() {
		return ownedCapabilityTypes;
	}
}

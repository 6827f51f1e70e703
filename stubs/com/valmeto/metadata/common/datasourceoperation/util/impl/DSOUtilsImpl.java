// Stand-in for the host's data object metadata: helpers on data source operations.
package com.valmeto.metadata.common.datasourceoperation.util.impl;

import com.valmeto.metadata.common.datasourceoperation.DataAccessGroup;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

public final class DSOUtilsImpl {
	private static final DSOUtilsImpl INSTANCE = new DSOUtilsImpl();

	private DSOUtilsImpl() {
	}

	public static DSOUtilsImpl getInstance() {
		return INSTANCE;
	}

	/** The read signature of the operation: one output group for each complex type it owns. */
	public ReadCapability getReadSignature(DataSourceOperation operation) {
		ReadCapability capability = (ReadCapability) ReadCapability.ICLASS.create();
		for (ComplexType type : operation.getOwnedCapabilityTypes()) {
			DataAccessGroup group = (DataAccessGroup) DataAccessGroup.ICLASS.create();
			group.setGroupType(type);
			capability.getOutGroups().add(group);
		}
		return capability;
	}
}

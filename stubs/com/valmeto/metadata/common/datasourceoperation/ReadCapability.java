// Stand-in for the host's data object metadata: the read signature of a data source operation, its output groups.
package com.valmeto.metadata.common.datasourceoperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

public class ReadCapability extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ReadCapability.class);

	private final List<DataAccessGroup> outGroups = containment();

	public List<DataAccessGroup> getOutGroups() {
		return outGroups;
	}
}

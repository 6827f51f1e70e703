// Stand-in for the host's data object metadata: a group of fields that an operation reads or writes, with the type that describes them.
package com.valmeto.metadata.common.datasourceoperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

public class DataAccessGroup extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataAccessGroup.class);

	private ComplexType groupType;

	public ComplexType getGroupType() {
		return groupType;
	}

	public void setGroupType(ComplexType groupType) {
		this.groupType = groupType;
	}
}

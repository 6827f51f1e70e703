// Stand-in for the host's data object metadata: a data object and the type of its rows.
package com.valmeto.metadata.canonical.datarecord;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

public class DataObject extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataObject.class);

	private String name;
	private ComplexType dataObjectType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ComplexType getDataObjectType() {
		return dataObjectType;
	}

	public void setDataObjectType(ComplexType dataObjectType) {
		this.dataObjectType = dataObjectType;
	}
}

// Stand-in for the host's type library: a named restriction of a data type.
package com.valmeto.metadata.common.typesystem.typelibrary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;

public class SimpleType extends IMFObject implements Type {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(SimpleType.class);

	private String name;
	private DataType dataType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
}

// Stand-in for the host's source statistics metadata: one field of a statistics key, with its data type.
package com.valmeto.metadata.common.statistics.sourcestats;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.typesystem.DataType;

public class KeyField extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(KeyField.class);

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

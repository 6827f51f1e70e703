// Stand-in for the host's flat-file metadata: the record layout of a flat file, its columns.
package com.valmeto.metadata.flatbyte.datarecord;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

public class FlatByteRecord extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(FlatByteRecord.class);

	private String name;
	private final List<FlatByteColumn> columns = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<FlatByteColumn> getColumns() {
		return columns;
	}
}

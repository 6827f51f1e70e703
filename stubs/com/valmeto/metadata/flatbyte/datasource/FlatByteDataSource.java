// Stand-in for the host's flat-file metadata: a flat-file data source and the operation that parses it.
package com.valmeto.metadata.flatbyte.datasource;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.flatbyte.parse.datasourceoperation.FlatByteParseDataSourceOperation;

public class FlatByteDataSource extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(FlatByteDataSource.class);

	private String name;
	private FlatByteParseDataSourceOperation defaultParser;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FlatByteParseDataSourceOperation getDefaultParser() {
		return defaultParser;
	}

	public void setDefaultParser(FlatByteParseDataSourceOperation defaultParser) {
		this.defaultParser = defaultParser;
	}
}

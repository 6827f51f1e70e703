// Stand-in for the host's flat-file metadata: the operation that parses a flat file into the columns of its record.
package com.valmeto.metadata.flatbyte.parse.datasourceoperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.flatbyte.datarecord.FlatByteRecord;

public class FlatByteParseDataSourceOperation extends DataSourceOperation {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(FlatByteParseDataSourceOperation.class);

	private FlatByteRecord recordDefinition;

	public FlatByteRecord getRecordDefinition() {
		return recordDefinition;
	}

	public void setRecordDefinition(FlatByteRecord recordDefinition) {
		this.recordDefinition = recordDefinition;
	}
}

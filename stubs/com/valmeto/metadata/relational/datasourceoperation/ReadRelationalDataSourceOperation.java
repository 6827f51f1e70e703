// Stand-in for the host's relational metadata: the operation that reads a relational data source, the tables it reads and its fields.
package com.valmeto.metadata.relational.datasourceoperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;

import java.util.List;

public class ReadRelationalDataSourceOperation extends DataSourceOperation {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ReadRelationalDataSourceOperation.class);

	private final List<RelationalRecordInstance> relationalRecordInstances = containment();
	private final List<RelationalField> relationalFields = containment();

	public List<RelationalRecordInstance> getRelationalRecordInstances() {
		return relationalRecordInstances;
	}

	public List<RelationalField> getRelationalFields() {
		return relationalFields;
	}
}

// Stand-in for the host's relational metadata: a relational data source and its operations.
package com.valmeto.metadata.relational.datasource;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;

import java.util.List;

public class RelationalDataSource extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RelationalDataSource.class);

	private String name;
	private final List<DataSourceOperation> readOperations = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<DataSourceOperation> getReadOperations() {
		return readOperations;
	}
}

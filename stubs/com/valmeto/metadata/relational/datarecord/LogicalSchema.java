// Stand-in for the host's relational metadata: a database schema and its tables.
package com.valmeto.metadata.relational.datarecord;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

public class LogicalSchema extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(LogicalSchema.class);

	private String name;
	private final List<RelationalRecord> relationalRecords = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<RelationalRecord> getRelationalRecords() {
		return relationalRecords;
	}
}

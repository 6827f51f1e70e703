// Stand-in for the host's relational metadata: a use of a table in a relational read operation.
package com.valmeto.metadata.relational.datasourceoperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;

public class RelationalRecordInstance extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RelationalRecordInstance.class);

	private RelationalRecord record;

	public RelationalRecord getRecord() {
		return record;
	}

	public void setRecord(RelationalRecord record) {
		this.record = record;
	}
}

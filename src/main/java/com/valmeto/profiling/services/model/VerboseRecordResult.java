/*
 * Names a record and holds a list of VerboseFieldResult objects, which sit one level above each
 * field's value frequencies.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * Value frequencies of the fields of one record.
 */
public class VerboseRecordResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<VerboseRecordResult> ICLASS = new IClass<VerboseRecordResult>(VerboseRecordResult.class);

	private String recordName;
	/**
	 * Final and without a setter, so field results are added or removed through the list that
	 * getVerboseFieldResults() returns.
	 */
	private final List<VerboseFieldResult> verboseFieldResults = containment();

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public List<VerboseFieldResult> getVerboseFieldResults() {
		return verboseFieldResults;
	}
}

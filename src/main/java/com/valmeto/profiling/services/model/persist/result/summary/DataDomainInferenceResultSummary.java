/*
 * Holds one field-level result for a single data domain: the rows examined, how many satisfied the
 * domain, how many were null, each count's percent, and a link to the domain's own metadata. Every
 * value is a plain stored field with no derivation, so counts and percents agree only when whoever
 * fills them sets both.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * How well a field conforms to a data domain (a row of IDP_DATA_DOM_INF_RES_SMRY).
 */
public class DataDomainInferenceResultSummary extends IMFObject implements FieldFunctionResultSummary {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainInferenceResultSummary.class);

	private String dataDomainType;
	private long totalRows;
	private long satisfiedCount;
	/**
	 * Stored as given; nothing here computes it from satisfiedCount and totalRows, so a zero total
	 * raises no error.
	 */
	private float satisfiedCountPercent;
	private long nullCount;
	private float nullCountPercent;
	/**
	 * Holds the domain's metadata object rather than a copy of its id and name, so the name is
	 * read through this reference.
	 */
	private DataDomainMetaData dataDomain;

	/** SemanticMetaDataInference for a match on the column name; otherwise a match on the data. */
	public String getDataDomainType() {
		return dataDomainType;
	}

	public void setDataDomainType(String dataDomainType) {
		this.dataDomainType = dataDomainType;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public long getSatisfiedCount() {
		return satisfiedCount;
	}

	public void setSatisfiedCount(long satisfiedCount) {
		this.satisfiedCount = satisfiedCount;
	}

	public float getSatisfiedCountPercent() {
		return satisfiedCountPercent;
	}

	public void setSatisfiedCountPercent(float satisfiedCountPercent) {
		this.satisfiedCountPercent = satisfiedCountPercent;
	}

	public long getNullCount() {
		return nullCount;
	}

	public void setNullCount(long nullCount) {
		this.nullCount = nullCount;
	}

	public float getNullCountPercent() {
		return nullCountPercent;
	}

	public void setNullCountPercent(float nullCountPercent) {
		this.nullCountPercent = nullCountPercent;
	}

	public DataDomainMetaData getDataDomain() {
		return dataDomain;
	}

	public void setDataDomain(DataDomainMetaData dataDomain) {
		this.dataDomain = dataDomain;
	}
}

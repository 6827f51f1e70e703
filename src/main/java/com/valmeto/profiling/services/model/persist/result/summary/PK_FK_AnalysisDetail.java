/*
 * Describes one field used as a key on one side of a relation: its name and position, whether that
 * side is the primary key side, and which source it comes from, by string id or Short code.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * One key field of one side of a relation (a row of IDP_PK_FK_RES_SMRY).
 */
public class PK_FK_AnalysisDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(PK_FK_AnalysisDetail.class);

	private String fieldName;
	private long fieldPosition;
	private boolean isSourcePK;
	private String sourceId;
	/**
	 * Boxed so it can be null; it is the short-code form of the side, next to the string form in
	 * sourceId.
	 */
	private Short sourceIntId;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public long getFieldPosition() {
		return fieldPosition;
	}

	public void setFieldPosition(long fieldPosition) {
		this.fieldPosition = fieldPosition;
	}

	public void setIsSourcePK(boolean isSourcePK) {
		this.isSourcePK = isSourcePK;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public Short getSourceIntId() {
		return sourceIntId;
	}

	public void setSourceIntId(Short sourceIntId) {
		this.sourceIntId = sourceIntId;
	}

	/** Whether the field is on the primary key side. */
	public boolean isSourcePK() {
		return isSourcePK;
	}
}

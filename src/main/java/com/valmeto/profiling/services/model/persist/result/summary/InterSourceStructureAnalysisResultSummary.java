/*
 * Holds an estimated relation between a parent and a child record: the relation type, containment,
 * unmatched, null and overlap percents for each side, the two row counts, and a list of key-field
 * details. The relation type can be carried as a Short code or as a String; each is set on its own
 * and nothing here keeps the two in step. The key fields live only in the sources list, so
 * hasResultFields answers false whatever that list holds.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * An inferred relation between two records (a row of IDP_ISSA_RES_SMRY) with the key fields of both
 * sides. The relation and the sources may be given as short codes instead of strings.
 */
public class InterSourceStructureAnalysisResultSummary extends IMFObject implements RecordFunctionResultSummary {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(InterSourceStructureAnalysisResultSummary.class);

	/**
	 * Boxed so that an absent code can be null, unlike the float and long fields, which default to
	 * zero.
	 */
	private Short relationIntType;
	private String relationType;
	/**
	 * All percents here are stored as given; none is derived from the row counts.
	 */
	private float estParentContainmentPercent;
	private float estChildContainmentPercent;
	private float estParentUnmatchedPercent;
	private float estChildUnmatchedPercent;
	private float estParentNullPercent;
	private float estChildNullPercent;
	private float estOverlapPercent;
	private long parentRowCount;
	private long childRowCount;
	/**
	 * Final and created once at construction with no setter, so callers add or remove entries in
	 * the returned list rather than replace it; each entry marks its side with isSourcePK.
	 */
	private final List<PK_FK_AnalysisDetail> sources = containment();

	public Short getRelationIntType() {
		return relationIntType;
	}

	public void setRelationIntType(Short relationIntType) {
		this.relationIntType = relationIntType;
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public float getEstParentContainmentPercent() {
		return estParentContainmentPercent;
	}

	public void setEstParentContainmentPercent(float estParentContainmentPercent) {
		this.estParentContainmentPercent = estParentContainmentPercent;
	}

	public float getEstChildContainmentPercent() {
		return estChildContainmentPercent;
	}

	public void setEstChildContainmentPercent(float estChildContainmentPercent) {
		this.estChildContainmentPercent = estChildContainmentPercent;
	}

	public float getEstParentUnmatchedPercent() {
		return estParentUnmatchedPercent;
	}

	public void setEstParentUnmatchedPercent(float estParentUnmatchedPercent) {
		this.estParentUnmatchedPercent = estParentUnmatchedPercent;
	}

	public float getEstChildUnmatchedPercent() {
		return estChildUnmatchedPercent;
	}

	public void setEstChildUnmatchedPercent(float estChildUnmatchedPercent) {
		this.estChildUnmatchedPercent = estChildUnmatchedPercent;
	}

	public float getEstParentNullPercent() {
		return estParentNullPercent;
	}

	public void setEstParentNullPercent(float estParentNullPercent) {
		this.estParentNullPercent = estParentNullPercent;
	}

	public float getEstChildNullPercent() {
		return estChildNullPercent;
	}

	public void setEstChildNullPercent(float estChildNullPercent) {
		this.estChildNullPercent = estChildNullPercent;
	}

	public float getEstOverlapPercent() {
		return estOverlapPercent;
	}

	public void setEstOverlapPercent(float estOverlapPercent) {
		this.estOverlapPercent = estOverlapPercent;
	}

	public long getParentRowCount() {
		return parentRowCount;
	}

	public void setParentRowCount(long parentRowCount) {
		this.parentRowCount = parentRowCount;
	}

	public long getChildRowCount() {
		return childRowCount;
	}

	public void setChildRowCount(long childRowCount) {
		this.childRowCount = childRowCount;
	}

	/**
	 * Returns the field itself, so changes made through the returned list are changes to this
	 * object.
	 */
	public List<PK_FK_AnalysisDetail> getSources() {
		return sources;
	}

	/** The key fields are in the sources list, not in result fields. */
	public boolean hasResultFields() {
		return false;
	}
}

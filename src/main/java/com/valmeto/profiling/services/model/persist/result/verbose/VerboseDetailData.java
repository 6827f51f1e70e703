/*
 * The row's cells live in a list made by containment() with no setter, so callers fill it by
 * adding to the list that the getter returns.
 */
package com.valmeto.profiling.services.model.persist.result.verbose;

import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * One drill-down row: the values of its fields.
 */
public class VerboseDetailData extends IMFObject {
	private static final long serialVersionUID = 1L;

	private final List<ProfileableFieldDetail> verboseFieldDetails = containment();

	public List<ProfileableFieldDetail> getVerboseFieldDetails() {
		return verboseFieldDetails;
	}
}

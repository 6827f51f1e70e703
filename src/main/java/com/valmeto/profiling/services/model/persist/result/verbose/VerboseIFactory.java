/*
 * Creates empty drill-down rows and field cells through the shared I_INSTANCE; each call returns a
 * new object whose fields are unset.
 */
package com.valmeto.profiling.services.model.persist.result.verbose;

/**
 * Makes drill-down objects.
 */
public class VerboseIFactory {
	public static final VerboseIFactory I_INSTANCE = new VerboseIFactory();

	public VerboseDetailData createVerboseDetailData() {
		return new VerboseDetailData();
	}

	public ProfileableFieldDetail createProfileableFieldDetail() {
		return new ProfileableFieldDetail();
	}
}

/*
 * Returns new, empty field views as ProfileableFieldViewImpl behind the interface, through the
 * shared I_INSTANCE; the id and names are left unset.
 */
package com.valmeto.profiling.services.model.persist.resultview.sourceview;

import com.valmeto.profiling.services.model.persist.resultview.sourceview.impl.ProfileableFieldViewImpl;

/**
 * Makes source view objects.
 */
public class SourceviewIFactory {
	public static final SourceviewIFactory I_INSTANCE = new SourceviewIFactory();

	public ProfileableFieldView createProfileableFieldView() {
		return new ProfileableFieldViewImpl();
	}
}

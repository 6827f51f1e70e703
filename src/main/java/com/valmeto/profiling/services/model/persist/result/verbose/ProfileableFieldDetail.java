/*
 * Holds one cell of a drill-down row: the raw value together with the view of the field it belongs
 * to, so a reader can label the value without a separate lookup. Both properties are plain get/set
 * pairs with no checks, and either may be null.
 */
package com.valmeto.profiling.services.model.persist.result.verbose;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableFieldView;

/**
 * The value of one field in a drill-down row.
 */
public class ProfileableFieldDetail extends IMFObject {
	private static final long serialVersionUID = 1L;

	private Object fieldValue;
	private ProfileableFieldView profileableFieldView;

	public Object getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	public ProfileableFieldView getProfileableFieldView() {
		return profileableFieldView;
	}

	public void setProfileableFieldView(ProfileableFieldView profileableFieldView) {
		this.profileableFieldView = profileableFieldView;
	}
}

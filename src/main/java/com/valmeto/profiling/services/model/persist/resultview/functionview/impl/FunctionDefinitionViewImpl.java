package com.valmeto.profiling.services.model.persist.resultview.functionview.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableFieldView;

/**
 * A function of a profile version, mapped on IDP_FUNCTION_VIEW. A field function has the view of
 * its field (FIELD_KEY); a record function has none.
 */
public class FunctionDefinitionViewImpl extends IMFObject implements FieldFunctionView {
	private static final long serialVersionUID = 1L;

	private String functionType;
	private String functionName;
	@SuppressWarnings("unused")
	private String functionDesc;
	private ProfileableFieldView profileableFieldView;
	@SuppressWarnings("unused")
	private String ruleName;

	public String getFunctionType() {
		return functionType;
	}

	public void setFunctionType(String functionType) {
		this.functionType = functionType;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public ProfileableFieldView getProfileableFieldView() {
		return profileableFieldView;
	}

	public void setProfileableFieldView(ProfileableFieldView profileableFieldView) {
		this.profileableFieldView = profileableFieldView;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public FunctionDefinitionViewIdentifier getIdentifier() {
		return (FunctionDefinitionViewIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(FunctionDefinitionViewIdentifier identifier) {
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}

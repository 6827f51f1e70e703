// Stand-in for the host's profile model: a profiling function of a profile task. Its function type names the function the engine runs, such as "CFN_DISTINCT" or "IFN_PKFKEVAL".
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

public class FunctionDefinition extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(FunctionDefinition.class);

	private String name;
	private String description;
	private String functionType;
	private boolean enabled = true;
	private boolean validateFunction;
	private final List<FunctionDefinition> validateFunctionDefinitions = new ArrayList<FunctionDefinition>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFunctionType() {
		return functionType;
	}

	public void setFunctionType(String functionType) {
		this.functionType = functionType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** A validate function checks the results that another function inferred. */
	public boolean isValidateFunction() {
		return validateFunction;
	}

	public void setValidateFunction(boolean validateFunction) {
		this.validateFunction = validateFunction;
	}

	/** The validate functions that check this function's results. */
	public List<FunctionDefinition> getValidateFunctionDefinitions() {
		return validateFunctionDefinitions;
	}
}

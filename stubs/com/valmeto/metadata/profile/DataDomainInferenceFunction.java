// Stand-in for the host's profile model: the function that infers the data domains of fields.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;

public class DataDomainInferenceFunction extends FunctionDefinition {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainInferenceFunction.class);
}

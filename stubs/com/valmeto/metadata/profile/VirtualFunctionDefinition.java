// Stand-in for the host's profile model: a cross-source profiling function of a virtual profile task, such as key-relationship evaluation ("IFN_PKFKEVAL") or redundancy analysis ("IFN_REDUNDANCY_ANAL").
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;

public class VirtualFunctionDefinition extends FunctionDefinition {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(VirtualFunctionDefinition.class);
}

// Stand-in for the host's profile model: a profile task across many sources, with its cross-source functions (its virtual function definitions).
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;

import java.util.List;

public class VirtualProfileTask extends ProfileTask {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(VirtualProfileTask.class);

	private final List<VirtualFunctionDefinition> virtualFunctionDefinitions = containment();

	public List<VirtualFunctionDefinition> getVirtualFunctionDefinitions() {
		return virtualFunctionDefinitions;
	}
}

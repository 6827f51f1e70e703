// Stand-in for the host's run-time metadata: a named environment a mapping can run in.
package com.valmeto.metadata.common.runtime;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class ExecutionEnvironment extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ExecutionEnvironment.class);

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

// Stand-in for the host's run-time metadata: a name and value passed to a Hadoop run.
package com.valmeto.metadata.common.runtime.hadoop.impl;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.runtime.hadoop.HadoopExecutionParameter;

public class HadoopExecutionParameterImpl extends IMFObject implements HadoopExecutionParameter {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(HadoopExecutionParameterImpl.class);

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

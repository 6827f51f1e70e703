// Stand-in for the host's run-time metadata: a name and value passed to a Hadoop run.
package com.valmeto.metadata.common.runtime.hadoop;

public interface HadoopExecutionParameter {
	String getName();

	void setName(String name);

	String getValue();

	void setValue(String value);
}

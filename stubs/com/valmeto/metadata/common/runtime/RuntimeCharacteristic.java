// Stand-in for the host's run-time metadata: the execution environments a mapping can run in and the one selected.
package com.valmeto.metadata.common.runtime;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.mapping.Characteristic;

import java.util.List;

public class RuntimeCharacteristic extends Characteristic {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RuntimeCharacteristic.class);

	private String selectedExecutionEnvironmentName;
	private final List<ExecutionEnvironment> environments = containment();

	public String getSelectedExecutionEnvironmentName() {
		return selectedExecutionEnvironmentName;
	}

	public void setSelectedExecutionEnvironmentName(String selectedExecutionEnvironmentName) {
		this.selectedExecutionEnvironmentName = selectedExecutionEnvironmentName;
	}

	public List<ExecutionEnvironment> getEnvironments() {
		return environments;
	}
}

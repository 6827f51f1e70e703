// Stand-in for the host's run-time metadata: a Hive execution environment, the Hive connection it uses (a reference by name until resolved) and the parameters passed to the run.
package com.valmeto.metadata.common.runtime.hadoop;

import com.valmeto.adapter.Hive.HiveConnectInfo;
import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.runtime.ExecutionEnvironment;

import java.util.List;

public class HiveExecutionEnvironment extends ExecutionEnvironment {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(HiveExecutionEnvironment.class);

	private String connectionName;
	private HiveConnectInfo connection;
	private final List<HadoopExecutionParameter> executionParameters = containment();

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public HiveConnectInfo getConnection() {
		return connection;
	}

	public void setConnection(HiveConnectInfo connection) {
		this.connection = connection;
	}

	public List<HadoopExecutionParameter> getExecutionParameters() {
		return executionParameters;
	}
}

// Stand-in for the host's platform run monitoring: how a run of a task ended.
package com.valmeto.platform.edtm.metadata.monitoring;

public enum ExecutionState {
	Succeeded, Failed, Cancelled
}

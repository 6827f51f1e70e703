// Stand-in for the host's transformation engine: the configuration a machine is made with.
package com.valmeto.sdk.dtm;

public class TransformationMachineConfiguration {
	private final int flags;
	private ExecutionContext executionContext;
	private boolean cloneSession;
	private long fastInfoSetAttributeValueMapMemoryLimit;
	private long fastInfoSetCharacterContentChunkMapMemoryLimit;
	private boolean validate;
	private boolean tracePerformance;
	private boolean operationOutOfProcess;
	private OptimizerCtx optCtx;

	public TransformationMachineConfiguration(int flags) {
		this.flags = flags;
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public boolean isCloneSession() {
		return cloneSession;
	}

	public void setCloneSession(boolean cloneSession) {
		this.cloneSession = cloneSession;
	}

	public long getFastInfoSetAttributeValueMapMemoryLimit() {
		return fastInfoSetAttributeValueMapMemoryLimit;
	}

	public void setFastInfoSetAttributeValueMapMemoryLimit(long limit) {
		this.fastInfoSetAttributeValueMapMemoryLimit = limit;
	}

	public long getFastInfoSetCharacterContentChunkMapMemoryLimit() {
		return fastInfoSetCharacterContentChunkMapMemoryLimit;
	}

	public void setFastInfoSetCharacterContentChunkMapMemoryLimit(long limit) {
		this.fastInfoSetCharacterContentChunkMapMemoryLimit = limit;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public boolean isTracePerformance() {
		return tracePerformance;
	}

	public void setTracePerformance(boolean tracePerformance) {
		this.tracePerformance = tracePerformance;
	}

	public boolean isOperationOutOfProcess() {
		return operationOutOfProcess;
	}

	public void setOperationOutOfProcess(boolean operationOutOfProcess) {
		this.operationOutOfProcess = operationOutOfProcess;
	}

	public void setOptCtx(OptimizerCtx optCtx) {
		this.optCtx = optCtx;
	}
}

// Stand-in for the host's transformation engine: the settings of one run (row limit, tracing, parameter bindings).
package com.valmeto.sdk.dtm;

import com.valmeto.imf.icore.IMFObject;

import java.util.List;

public class ExecutionContext extends IMFObject {
	private static final long serialVersionUID = 1L;

	private int numTestRows;
	private boolean discardTargetData;
	private boolean perfFeedbackEnabled;
	private boolean dumpMappingToXML;
	private TracingLevelEnum overrideTracing;
	private final List<ParameterBinding> parameterBindings = containment();

	/** Rows read from a source at most; 0 means all. */
	public int getNumTestRows() {
		return numTestRows;
	}

	public void setNumTestRows(int numTestRows) {
		this.numTestRows = numTestRows;
	}

	public void setDiscardTargetData(boolean discardTargetData) {
		this.discardTargetData = discardTargetData;
	}

	public void setPerfFeedbackEnabled(boolean perfFeedbackEnabled) {
		this.perfFeedbackEnabled = perfFeedbackEnabled;
	}

	public void setDumpMappingToXML(boolean dumpMappingToXML) {
		this.dumpMappingToXML = dumpMappingToXML;
	}

	public void setOverrideTracing(TracingLevelEnum overrideTracing) {
		this.overrideTracing = overrideTracing;
	}

	public List<ParameterBinding> getParameterBindings() {
		return parameterBindings;
	}
}

// Stand-in for the host's profiling library: what a drilldown mapping needs beyond the drilldown filter (the field names to read, the patterns of an "others" drilldown, and the verbose summary rows of a join analysis).
package com.valmeto.profiling.common;

import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;

import java.util.ArrayList;
import java.util.List;

public class VerboseInternalFilter {
	private List<String> fieldNames = new ArrayList<String>();
	private List<String> patterns = new ArrayList<String>();
	private List<VerboseSummaryData> verboseSummaryData = new ArrayList<VerboseSummaryData>();

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(List<String> fieldNames) {
		this.fieldNames = fieldNames == null ? new ArrayList<String>() : fieldNames;
	}

	public List<String> getPatterns() {
		return patterns;
	}

	public void setPatterns(List<String> patterns) {
		this.patterns = patterns == null ? new ArrayList<String>() : patterns;
	}

	public List<VerboseSummaryData> getVerboseSummaryData() {
		return verboseSummaryData;
	}

	public void setVerboseSummaryData(List<VerboseSummaryData> verboseSummaryData) {
		this.verboseSummaryData = verboseSummaryData == null ? new ArrayList<VerboseSummaryData>() : verboseSummaryData;
	}
}

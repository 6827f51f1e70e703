package com.valmeto.profiling.services.util.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The data domain results of the latest run of a profile task, one row per column, data domain
 * function and domain value.
 */
public class ProfileDDSummaryInfo {

	/** One result: how many rows of a column conform to a value of a data domain function. */
	public static class Row {
		private final String sourceName;
		private final String columnName;
		private final String functionName;
		private final String value;
		private final long count;
		private final double percent;

		public Row(String sourceName, String columnName, String functionName, String value, long count,
				double percent) {
			this.sourceName = sourceName;
			this.columnName = columnName;
			this.functionName = functionName;
			this.value = value;
			this.count = count;
			this.percent = percent;
		}

		public String getSourceName() {
			return sourceName;
		}

		public String getColumnName() {
			return columnName;
		}

		public String getFunctionName() {
			return functionName;
		}

		public String getValue() {
			return value;
		}

		public long getCount() {
			return count;
		}

		public double getPercent() {
			return percent;
		}
	}

	private final String profileName;
	private final List<Row> rows = new ArrayList<Row>();

	public ProfileDDSummaryInfo(String profileName) {
		this.profileName = profileName;
	}

	/** The name of the profile task the results belong to. */
	public String getProfileName() {
		return profileName;
	}

	/** The rows, in the order of the results; the list is live. */
	public List<Row> getRows() {
		return rows;
	}
}

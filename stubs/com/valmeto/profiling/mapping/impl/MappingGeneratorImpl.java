// Stand-in for the host's mapping generator: turns each request into a JdbcMapping that the engine stand-in runs.
package com.valmeto.profiling.mapping.impl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingGenerator;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.ResultsSummaryDetailSortOption;
import com.valmeto.profiling.services.model.SortOptionEnum;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.sdk.dtm.JdbcMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile mappings read their source table (the enabled source filters applied) and only count
 * the rows; a drilldown reads the source table with the drilldown filter's value or pattern
 * conditions and hands the rows back; a row count is COUNT(*) of the source; the exports read the
 * warehouse result tables (or the source, for a drilldown export) into a delimited file. Values go
 * into the SQL as parameters.
 */
public class MappingGeneratorImpl implements MappingGenerator {
	/** Namespace of the annotations the profiling service reads on a mapping. */
	private static final String PROFILING_NAMESPACE = "com.valmeto.products.profiling";

	/** Field delimiter of the all-value-frequency file, as the export's reader splits it. */
	static final String VALUE_FREQUENCY_DELIMITER = "@@@_###,";

	/**
	 * One read mapping per record of the virtual task's summaries: the first runs first, the
	 * others after it.
	 */
	@Override
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(VirtualProfileTask profileTask,
			ConnectInfo warehouseConnection, String jobIdentifier, String parentIdentifier,
			List<MappingTableHint> mappingHints, ArrayList<VirtualRecordSummary> virtualRecordSummaries) {
		List<ProfileableRecord> records = new ArrayList<ProfileableRecord>();
		if (virtualRecordSummaries != null) {
			for (VirtualRecordSummary summary : virtualRecordSummaries) {
				records.add(summary.getProfileableRecord());
			}
		}
		return readGraph(records);
	}

	/** One read mapping per profileable record of the task: the first runs first, the others after it. */
	@Override
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(ProfileTask profileTask, Object options,
			ConnectInfo warehouseConnection, String jobIdentifier, String parentIdentifier,
			List<MappingTableHint> mappingHints, ProfilingRunDetail runDetail) {
		return readGraph(profileTask.getProfileableRecords());
	}

	/**
	 * The drilldown rows: the internal filter's field names when it has any, else the verbose
	 * fields of the filter's record (or all its fields when none is verbose), from its source table, for a value-frequency drilldown only the rows whose
	 * columns hold the filter's values (one filter row: all its column values; several rows: any
	 * of them), for a pattern drilldown only the rows whose column matches any of its patterns.
	 */
	public Mapping generateMapping(AbstractResultsDrilldownFilter drilldownFilter,
			VerboseInternalFilter verboseInternalFilter) {
		ProfileableRecord record = drilldownFilter.getProfileableRecord();
		List<String> fieldNames = verboseInternalFilter == null ? null : verboseInternalFilter.getFieldNames();
		JdbcMapping mapping = sourceRead("Drilldown_" + record.getName(), record, drilldownColumns(record, fieldNames));
		addDrilldownConditions(mapping, drilldownFilter, verboseInternalFilter);
		mapping.setTarget(JdbcMapping.Target.OUTPUT_ROWS);
		return mapping;
	}

	/** The drilldown rows as in generateMapping(filter, ..), of the given fields when there are any, to a comma-delimited file. */
	public Mapping generateDrilldownExportMapping(AbstractResultsDrilldownFilter drilldownFilter, File exportFile,
			CodePage codePage, boolean includeHeader, TargetConnectInfo targetConnection, List<String> fieldNames,
			VerboseInternalFilter verboseInternalFilter) {
		ProfileableRecord record = drilldownFilter.getProfileableRecord();
		List<String> columns = drilldownColumns(record, fieldNames);
		JdbcMapping mapping = sourceRead("DrilldownExport_" + record.getName(), record, columns);
		addDrilldownConditions(mapping, drilldownFilter, verboseInternalFilter);
		mapping.setDelimitedFileTarget(exportFile, charset(codePage), ",", includeHeader);
		mapping.getHeader().addAll(columns);
		return mapping;
	}

	/**
	 * The value frequencies of the filter's result (its version, run and function keys) from the
	 * warehouse, as "Value","Frequency" lines of a comma-delimited file, in the filter's sort
	 * order (by default the most frequent first). Only value-frequency results are kept there.
	 */
	public Mapping generateSummaryExportMapping(ResultsSummaryDetailFilter summaryFilter, File exportFile,
			CodePage codePage, boolean includeHeader, TargetConnectInfo targetConnection, List<String> fieldNames,
			VerboseInternalFilter verboseInternalFilter) {
		if (summaryFilter.getFunctionType() != null && summaryFilter.getFunctionType() != FunctionType.DVC) {
			throw new IllegalArgumentException("Only value frequency results can be exported, not "
					+ summaryFilter.getFunctionType());
		}
		ProfileResultsIdentifier results = summaryFilter.getProfileResultsIdentifier();
		String order = "FREQUENCY_COUNT DESC";
		ResultsSummaryDetailSortOption sort = summaryFilter.getSortOption();
		if (sort != null && sort.getSortOption() != null) {
			order = (sort.getSortOption() == SortOptionEnum.VALUE ? "FIELD_VALUE" : "FREQUENCY_COUNT")
					+ (sort.isDescending() ? " DESC" : " ASC");
		}
		JdbcMapping mapping = warehouseRead("SummaryExport", targetConnection);
		mapping.setSql("SELECT FIELD_VALUE, FREQUENCY_COUNT FROM IDP_FIELD_VERBOSE_SMRY_DATA"
				+ " WHERE PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? AND FUNCTION_KEY = ? ORDER BY " + order);
		mapping.getParameters().add(Long.valueOf(results.getProfileVersionKey()));
		mapping.getParameters().add(Long.valueOf(results.getProfileRunKey()));
		mapping.getParameters().add(Long.valueOf(results.getProfileFunctionKey()));
		mapping.setDelimitedFileTarget(exportFile, charset(codePage), ",", includeHeader);
		mapping.getHeader().addAll(Arrays.asList("Value", "Frequency"));
		return mapping;
	}

	/**
	 * All value frequencies of every column of a profile run, as the Excel export reads them: one
	 * line per value, "column"@@@_###,"value"@@@_###,frequency (a null value as an empty
	 * unquoted field), the rows of a column together, most frequent first, at most
	 * MaxValueFrequencyPairs (default 16000) values per column. The run is the one the filter's
	 * results identifier names, else the latest successful run of the task.
	 */
	public Mapping generateSummaryAllVFExportMapping(ResultsSummaryDetailFilter summaryFilter,
			ProfileTaskIdentifier profileTaskIdentifier, File exportFile, CodePage codePage, boolean includeHeader,
			TargetConnectInfo targetConnection, List<String> fieldNames, VerboseInternalFilter verboseInternalFilter) {
		long maxPairs = Long.parseLong(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", "16000"));
		JdbcMapping mapping = warehouseRead("AllValueFrequencyExport", targetConnection);
		ProfileResultsIdentifier results = summaryFilter == null ? null : summaryFilter.getProfileResultsIdentifier();
		String run;
		if (results != null && results.getProfileRunKey() > 0) {
			run = "A.PROFILE_VERSION_KEY = ? AND A.PROFILE_RUN_KEY = ?";
			mapping.getParameters().add(Long.valueOf(results.getProfileVersionKey()));
			mapping.getParameters().add(Long.valueOf(results.getProfileRunKey()));
		} else {
			run = "A.PROFILE_RUN_KEY = (SELECT MAX(R.PROFILE_RUN_KEY) FROM IDP_PROFILE_RUN R, IDP_PROFILE_VERSION V"
					+ " WHERE R.PROFILE_VERSION_KEY = V.PROFILE_VERSION_KEY AND V.PROFILE_ID = ?"
					+ " AND R.RUN_STATUS IN ('Success', 'ResultSuccess'))";
			mapping.getParameters().add(profileTaskIdentifier.getProfileTaskID());
		}
		mapping.getParameters().add(Long.valueOf(maxPairs));
		mapping.setSql("SELECT FIELD_NAME, FIELD_VALUE, FREQUENCY_COUNT FROM ("
				+ "SELECT B.FIELD_NAME, A.FIELD_VALUE, A.FREQUENCY_COUNT, A.FIELD_KEY, ROW_NUMBER() OVER"
				+ " (PARTITION BY A.FIELD_KEY ORDER BY A.FREQUENCY_COUNT DESC, A.FIELD_VALUE) AS RN"
				+ " FROM IDP_FIELD_VERBOSE_SMRY_DATA A, IDP_FIELD_VIEW B, IDP_FUNCTION_VIEW C"
				+ " WHERE A.FIELD_KEY = B.FIELD_KEY AND A.FUNCTION_KEY = C.FUNCTION_KEY"
				+ " AND A.PROFILE_VERSION_KEY = C.PROFILE_VERSION_KEY AND C.FUNCTION_TYPE = 'CFN_DISTINCT' AND " + run
				+ ") VF WHERE RN <= ? ORDER BY FIELD_KEY, RN");
		mapping.setDelimitedFileTarget(exportFile, charset(codePage), VALUE_FREQUENCY_DELIMITER, includeHeader);
		mapping.getHeader().addAll(Arrays.asList("Column", "Value", "Frequency"));
		return mapping;
	}

	/**
	 * One row: the source name and the number of rows of the record's source table (the enabled
	 * source filters applied) as an integer.
	 */
	public static Mapping createRowCountMapping(ProfileableRecord record) {
		JdbcMapping mapping = sourceMapping("RowCount_" + record.getName(), record);
		StringBuilder sql = new StringBuilder("SELECT CAST(? AS VARCHAR(256)) AS SOURCE_NAME,"
				+ " CAST(COUNT(*) AS INTEGER) AS ROW_COUNT FROM ");
		sql.append(tableName(sourceTable(record)));
		mapping.getParameters().add(record.getName());
		mapping.setSql(sql.toString());
		addSourceFilters(mapping, record);
		mapping.setTarget(JdbcMapping.Target.OUTPUT_ROWS);
		return mapping;
	}

	private static Map<LightWeightMapping, List<LightWeightMapping>> readGraph(List<ProfileableRecord> records) {
		Map<LightWeightMapping, List<LightWeightMapping>> graph = new LinkedHashMap<LightWeightMapping, List<LightWeightMapping>>();
		if (records.isEmpty()) {
			return graph;
		}
		List<LightWeightMapping> after = new ArrayList<LightWeightMapping>();
		for (int i = 1; i < records.size(); i++) {
			after.add(new ProfileReadMapping(records.get(i)));
		}
		graph.put(new ProfileReadMapping(records.get(0)), after);
		return graph;
	}

	/**
	 * Reads the profiled fields of a record's source table and only counts the rows; the mapping
	 * says how many columns it profiles (annotation processedColumns).
	 */
	private static final class ProfileReadMapping implements LightWeightMapping {
		private final ProfileableRecord record;
		private final String name;
		private Mapping mapping;

		ProfileReadMapping(ProfileableRecord record) {
			this.record = record;
			this.name = "Profile_" + record.getName();
		}

		@Override
		public synchronized Mapping generateMapping() {
			if (mapping == null) {
				List<String> columns = new ArrayList<String>();
				for (ProfileableField field : record.getProfileableFields()) {
					if (field.isProfileable()) {
						columns.add(field.getName());
					}
				}
				JdbcMapping read = sourceRead(name, record, columns);
				read.setTarget(JdbcMapping.Target.NONE);
				IMFRuntime.getInstance().getIObjectInfo(read).setAnnotation(PROFILING_NAMESPACE, "processedColumns",
						Integer.toString(columns.size()));
				mapping = read;
			}
			return mapping;
		}

		@Override
		public boolean isSynchronousMapping() {
			return false;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/** The given field names when there are any, else the verbose fields, else all fields. */
	private static List<String> drilldownColumns(ProfileableRecord record, List<String> fieldNames) {
		List<String> columns = new ArrayList<String>();
		if (fieldNames != null && !fieldNames.isEmpty()) {
			columns.addAll(fieldNames);
			return columns;
		}
		for (ProfileableField field : record.getProfileableFields()) {
			if (field.isVerbose()) {
				columns.add(field.getName());
			}
		}
		if (columns.isEmpty()) {
			for (ProfileableField field : record.getProfileableFields()) {
				columns.add(field.getName());
			}
		}
		return columns;
	}

	/**
	 * For a value-frequency drilldown, the rows whose columns hold the filter's values: the column
	 * values of one filter row all hold (a null or missing value means IS NULL), and any filter
	 * row may. Values are compared as text. A pattern drilldown is left to addPatternConditions.
	 */
	private static void addDrilldownConditions(JdbcMapping mapping, AbstractResultsDrilldownFilter filter,
			VerboseInternalFilter internalFilter) {
		if (filter.getFunctionType() == FunctionType.DOMAIN_INF && filter.getFilterValue() != null) {
			addPatternConditions(mapping, filter, internalFilter);
			return;
		}
		if (filter.getFunctionType() != FunctionType.DVC || filter.getFilterValue() == null) {
			return;
		}
		StringBuilder any = new StringBuilder();
		for (FilterRowDetails row : filter.getFilterValue().getFilterRows()) {
			StringBuilder all = new StringBuilder();
			for (FilterColumnValue value : row.getColValues()) {
				if (all.length() > 0) {
					all.append(" AND ");
				}
				if (value.isIsNull() || value.getValue() == null) {
					all.append(quote(value.getName())).append(" IS NULL");
				} else {
					all.append("CAST(").append(quote(value.getName())).append(" AS VARCHAR(4000)) = ?");
					mapping.getParameters().add(value.getValue());
				}
			}
			if (all.length() > 0) {
				any.append(any.length() > 0 ? " OR " : "").append('(').append(all).append(')');
			}
		}
		if (any.length() > 0) {
			appendCondition(mapping, "(" + any + ")");
		}
	}

	/**
	 * For a pattern drilldown, the rows whose column matches any of the filter's patterns, by the
	 * rules of the stored drilldown: NULL a null value; Others a value that matches none of the
	 * internal filter's patterns (NULL among them matching a null value); any other pattern a value
	 * of its length, each X a letter, each 9 a digit and any other character itself.
	 */
	private static void addPatternConditions(JdbcMapping mapping, AbstractResultsDrilldownFilter filter,
			VerboseInternalFilter internalFilter) {
		StringBuilder any = new StringBuilder();
		for (FilterRowDetails row : filter.getFilterValue().getFilterRows()) {
			for (FilterColumnValue value : row.getColValues()) {
				String column = "CAST(" + quote(value.getName()) + " AS VARCHAR(4000))";
				StringBuilder condition = new StringBuilder();
				if ("Others".equals(value.getValue())) {
					condition.append("1 = 1");
					for (String pattern : internalFilter == null ? new ArrayList<String>() : internalFilter.getPatterns()) {
						if ("NULL".equalsIgnoreCase(pattern)) {
							condition.append(" AND ").append(column).append(" IS NOT NULL");
						} else {
							condition.append(" AND (").append(column).append(" IS NULL OR ").append(column).append(" !~ ?)");
							mapping.getParameters().add(patternRegex(pattern));
						}
					}
				} else if ("NULL".equals(value.getValue())) {
					condition.append(column).append(" IS NULL");
				} else {
					condition.append(column).append(" ~ ?");
					mapping.getParameters().add(patternRegex(value.getValue()));
				}
				any.append(any.length() > 0 ? " OR " : "").append('(').append(condition).append(')');
			}
		}
		if (any.length() > 0) {
			appendCondition(mapping, "(" + any + ")");
		}
	}

	/** The pattern as a whole-value regular expression: X a letter, 9 a digit, any other character itself. */
	private static String patternRegex(String pattern) {
		StringBuilder regex = new StringBuilder("^");
		for (char c : pattern.toCharArray()) {
			if (c == 'X') {
				regex.append("[[:alpha:]]");
			} else if (c == '9') {
				regex.append("[[:digit:]]");
			} else {
				regex.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
			}
		}
		return regex.append('$').toString();
	}

	/** SELECT of the named columns (all columns when none is named) of the record's source table. */
	private static JdbcMapping sourceRead(String name, ProfileableRecord record, List<String> columns) {
		JdbcMapping mapping = sourceMapping(name, record);
		StringBuilder sql = new StringBuilder("SELECT ");
		if (columns.isEmpty()) {
			sql.append('*');
		}
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(quote(columns.get(i)));
		}
		sql.append(" FROM ").append(tableName(sourceTable(record)));
		mapping.setSql(sql.toString());
		addSourceFilters(mapping, record);
		return mapping;
	}

	private static JdbcMapping sourceMapping(String name, ProfileableRecord record) {
		JDBCConnectInfo jdbc = jdbcOf(sourceTable(record).getConnection());
		JdbcMapping mapping = new JdbcMapping(name);
		mapping.setSource(jdbc.getConnectionString(), jdbc.getUserName(), jdbc.getPassword());
		return mapping;
	}

	private static JdbcMapping warehouseRead(String name, TargetConnectInfo targetConnection) {
		if (targetConnection == null || targetConnection.getJdbcConnectInfo() == null) {
			throw new IllegalArgumentException("No warehouse connection to export from");
		}
		JDBCConnectInfo jdbc = targetConnection.getJdbcConnectInfo();
		JdbcMapping mapping = new JdbcMapping(name);
		mapping.setSource(jdbc.getConnectionString(), jdbc.getUserName(), jdbc.getPassword());
		return mapping;
	}

	/** The enabled source filters of the record, each as it is written, all of them holding. */
	private static void addSourceFilters(JdbcMapping mapping, ProfileableRecord record) {
		for (FilterCriteria filter : record.getSourceFilters()) {
			String condition = filter.getCondition();
			if (filter.isEnabled() && condition != null && condition.trim().length() > 0) {
				appendCondition(mapping, "(" + condition + ")");
			}
		}
	}

	private static void appendCondition(JdbcMapping mapping, String condition) {
		String sql = mapping.getSql();
		mapping.setSql(sql + (sql.contains(" WHERE ") ? " AND " : " WHERE ") + condition);
	}

	private static RelationalRecord sourceTable(ProfileableRecord record) {
		if (!(record.getSourceSpec() instanceof TableSourceSpec)) {
			throw new IllegalArgumentException("Only relational tables can be read, not the source of " + record.getName());
		}
		RelationalRecord table = ((TableSourceSpec) record.getSourceSpec()).getSourceTable();
		if (table == null || table.getConnection() == null) {
			throw new IllegalArgumentException("The source table of " + record.getName() + " has no connection");
		}
		return table;
	}

	/** Schema-qualified (when the table has an owner) quoted name of the table. */
	private static String tableName(RelationalRecord table) {
		String physicalName = table.getPhysicalName() != null ? table.getPhysicalName() : table.getName();
		String owner = table.getOwnerName();
		return (owner == null || owner.trim().isEmpty() ? "" : quote(owner) + ".") + quote(physicalName);
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/** The JDBC connection a connection's data is read over. */
	private static JDBCConnectInfo jdbcOf(ConnectInfo connectInfo) {
		JDBCConnectInfo jdbc = null;
		if (connectInfo instanceof JDBCConnectInfo) {
			jdbc = (JDBCConnectInfo) connectInfo;
		} else if (connectInfo instanceof OracleNativeConnectInfo) {
			jdbc = ((OracleNativeConnectInfo) connectInfo).getMetadataConnectivity();
		} else if (connectInfo instanceof SQLServerNativeConnectInfo) {
			jdbc = ((SQLServerNativeConnectInfo) connectInfo).getMetadataConnectivity();
		} else if (connectInfo instanceof DB2NativeConnectInfo) {
			jdbc = ((DB2NativeConnectInfo) connectInfo).getMetadataConnectivity();
		} else if (connectInfo instanceof ODBCNativeConnectInfo) {
			jdbc = ((ODBCNativeConnectInfo) connectInfo).getMetadataConnectivity();
		}
		if (jdbc == null) {
			throw new IllegalArgumentException("No JDBC connectivity for the connection " + connectInfo);
		}
		return jdbc;
	}

	private static String charset(CodePage codePage) {
		return codePage == null ? "UTF-8" : codePage.name().replace('_', '-');
	}
}

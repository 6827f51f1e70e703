// Stand-in for the host's profiling library: helpers on profile contexts, tasks, records, mappings and connections that the profiling service shares with the host.
package com.valmeto.profiling.common.util;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.primitives.IString;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.statistics.sourcestats.KeyStatistics;
import com.valmeto.metadata.common.statistics.sourcestats.SourceDataStatistics;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SybaseNativeConnectInfo;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.products.statistics.impl.utils.StatisticsHelperFactory;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.RecordFunctionTypeIdentifier;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Settings that the host keeps on contexts, tasks, operations and mappings live in annotations of
 * the namespace "com.valmeto.products.profiling" (the one the export jobs use for "exportMapping"):
 * <ul>
 * <li>profile context: taskPriority (default 1, lower runs first), taskParentType (default
 * "Profile"), taskChunkStatus (default "FirstAndLast": the whole profile is enqueued in one call),
 * userName, securityDomain (default null), entireModelExec (default false);</li>
 * <li>profile task: hiveProfileTask, autoProfileTask ("true" when set);</li>
 * <li>data source operation: filterCondition (the statistics key depends on it);</li>
 * <li>mapping: hiveMapping, dtmOptimization, dqOverrideLicense ("true"/"false"), dtmTestRows and
 * processedColumns (numbers), set by whoever builds the mapping.</li>
 * </ul>
 */
public final class ProfileCommonUtility {
	private static final String NS = "com.valmeto.products.profiling";
	private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	private ProfileCommonUtility() {
	}

	// ---- profile context ----

	public static int getContextTaskPriority(ProfileContext context) {
		String value = get(context, "taskPriority");
		return value == null ? 1 : Integer.parseInt(value);
	}

	public static void setContextTaskPriority(ProfileContext context, int priority) {
		set(context, "taskPriority", String.valueOf(priority));
	}

	/** "Profile" unless set; "Scorecard" for the tasks of a scorecard. */
	public static String getContextTaskParentType(ProfileContext context) {
		String value = get(context, "taskParentType");
		return value == null ? "Profile" : value;
	}

	public static void setContextTaskParentType(ProfileContext context, String parentType) {
		set(context, "taskParentType", parentType);
	}

	/** "First", "Last", "FirstAndLast" or another value for a middle chunk; "FirstAndLast" unless set. */
	public static String getContextTaskChunkStatus(ProfileContext context) {
		String value = get(context, "taskChunkStatus");
		return value == null ? "FirstAndLast" : value;
	}

	public static String getContextUserName(ProfileContext context) {
		return get(context, "userName");
	}

	public static String getContextSecurityDomain(ProfileContext context) {
		return get(context, "securityDomain");
	}

	public static boolean isContextEntireModelExec(ProfileContext context) {
		return Boolean.parseBoolean(get(context, "entireModelExec"));
	}

	// ---- profile tasks ----

	/** True when the task runs a key-relationship function (inference or validation). */
	public static boolean isFKTask(ProfileTask profileTask) {
		List<FunctionDefinition> functions = new ArrayList<FunctionDefinition>(profileTask.getFunctionDefinitions());
		if (profileTask instanceof VirtualProfileTask) {
			for (VirtualFunctionDefinition vfd : ((VirtualProfileTask) profileTask).getVirtualFunctionDefinitions()) {
				functions.add(vfd);
			}
		}
		for (FunctionDefinition function : functions) {
			String type = function.getFunctionType();
			if ("IFN_PKFKEVAL".equals(type) || "IFN_OUTERJOIN".equals(type)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isHiveProfileTask(ProfileTask profileTask) {
		return Boolean.parseBoolean(get(profileTask, "hiveProfileTask"));
	}

	public static void setHiveProfileTask(ProfileTask profileTask) {
		set(profileTask, "hiveProfileTask", "true");
	}

	/** Marks a task that runs for a model profile rather than for a user's profile. */
	public static void setAutoProfileTask(ProfileTask profileTask) {
		set(profileTask, "autoProfileTask", "true");
	}

	/** The identities of the records of a virtual profile task, in task order. */
	public static List<String> getProfileableRecordIDs(VirtualProfileTask virtualProfileTask) {
		List<String> ids = new ArrayList<String>();
		for (ProfileableRecord record : virtualProfileTask.getProfileableRecords()) {
			ObjectUtils.assignObjectId(record);
			ids.add(ObjectUtils.getIdentity(record));
		}
		return ids;
	}

	/** Drops the records with the given identities from the virtual profile task. */
	public static void removeProfileableRecordIDs(VirtualProfileTask virtualProfileTask, List<String> recordIDs) {
		Iterator<ProfileableRecord> it = virtualProfileTask.getProfileableRecords().iterator();
		while (it.hasNext()) {
			if (recordIDs.contains(ObjectUtils.getIdentity(it.next()))) {
				it.remove();
			}
		}
	}

	/** The function type stored for a record function, such as "RFN_CANDIDATE_KEY_EVALUATION". */
	public static String getFunctionNameFromType(RecordFunctionTypeIdentifier recordFunctionTypeIdentifier) {
		return "RFN_" + recordFunctionTypeIdentifier.getRecordFunctionType().name();
	}

	// ---- profileable records and their sources ----

	/**
	 * The identity of the data object the record reads (the table of a table source spec, the data
	 * object or operation of the others, else the source spec itself). An object without an
	 * identity is given one, so every later call answers the same.
	 */
	public static String getDatasourceIdentity(ProfileableRecord record) {
		Object source = getSourceObject(record);
		ObjectUtils.assignObjectId(source);
		return ObjectUtils.getIdentity(source);
	}

	/** The name of the source the record reads: the table name for a table, else the record name. */
	public static String getSourceName(ProfileableRecord record) {
		SourceSpec spec = record.getSourceSpec();
		if (spec instanceof TableSourceSpec && ((TableSourceSpec) spec).getSourceTable() != null) {
			return ((TableSourceSpec) spec).getSourceTable().getName();
		}
		return record.getName();
	}

	/** The data source operation the record reads, or null if it reads no operation. */
	public static DataSourceOperation getDSO(ProfileableRecord record) {
		SourceSpec spec = record.getSourceSpec();
		if (spec instanceof DSOSourceSpec) {
			return ((DSOSourceSpec) spec).getSourceDso();
		}
		return null;
	}

	/** Puts the condition of the record's first enabled source filter on the operation, or clears it. */
	public static void updateDSOWithFilterCondition(ProfileableRecord record, DataSourceOperation dso) {
		String condition = null;
		for (FilterCriteria filter : record.getSourceFilters()) {
			if (filter.isEnabled()) {
				condition = filter.getCondition();
				break;
			}
		}
		set(dso, "filterCondition", condition);
	}

	/**
	 * The row count of the operation as the statistics framework knows it (the cardinality from the
	 * registered statistics provider), or 0 when it has none.
	 */
	public static long getRowCount(DataSourceOperation dso) {
		SourceDataStatistics statistics = StatisticsHelperFactory.getStatisticsHelper(dso).getSourceDataStatistics();
		if (statistics == null || statistics.getKeyStatistics().isEmpty()) {
			return 0;
		}
		return ((KeyStatistics) statistics.getKeyStatistics().get(0)).getCardinality();
	}

	/**
	 * Whether the record's fields are named by the names the source spec gives its output fields
	 * (true) or by the physical names of the columns (false, for a table source spec).
	 */
	public static boolean isUseMangledName(SourceSpec sourceSpec) {
		return !(sourceSpec instanceof TableSourceSpec);
	}

	/**
	 * Field name to the name of its platform data type (Platform.stringDT, integerDT, ... names),
	 * for the source fields and the rule outputs of the record's source spec.
	 */
	public static Map<String, String> getColumnFieldMap(ProfileableRecord record) {
		Map<String, String> map = new HashMap<String, String>();
		SourceSpec spec = record.getSourceSpec();
		SourceSpecSignature signature;
		try {
			signature = new SourceSpecUtilsImpl().extractSignature(spec);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		boolean mangled = isUseMangledName(spec);
		for (SourceSpecSignature.SourceOutputField field : signature.getSourceOutputFields()) {
			map.put(mangled ? field.getName() : field.getPhysicalName(), platformTypeName(field.getType()));
		}
		for (SourceSpecSignature.FieldProcessor processor : signature.getDerivedFieldSets()) {
			for (SourceSpecSignature.ProcessorOutputField output : processor.getOutputFields()) {
				map.put(output.getName(), platformTypeName(output.getType()));
			}
		}
		return map;
	}

	/**
	 * The value as an object of the field's platform type: Integer, Long (bigint), BigDecimal,
	 * Double, or Date for "MM/dd/yyyy HH:mm:ss" in GMT; strings, other types and values that do not
	 * parse (such as "" for a number) stay a framework string. Null stays null.
	 */
	public static Object getColumnValueByFieldType(String value, String fieldType) {
		if (value == null) {
			return null;
		}
		try {
			if (Platform.integerDT.getName().equals(fieldType)) {
				return Integer.valueOf(value.trim());
			}
			if (Platform.bigIntegerDT.getName().equals(fieldType)) {
				return Long.valueOf(value.trim());
			}
			if (Platform.decimalDT.getName().equals(fieldType)) {
				return new BigDecimal(value.trim());
			}
			if (Platform.doubleDT.getName().equals(fieldType)) {
				return Double.valueOf(value.trim());
			}
			if (Platform.dateDT.getName().equals(fieldType)) {
				SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				return format.parse(value);
			}
		} catch (NumberFormatException e) {
			return createIMFPrimitive(value);
		} catch (ParseException e) {
			return createIMFPrimitive(value);
		}
		return createIMFPrimitive(value);
	}

	/** The value boxed as a framework string. */
	public static IString createIMFPrimitive(String value) {
		return new IString(value);
	}

	// ---- mappings ----

	public static boolean isHiveMapping(Mapping mapping) {
		return Boolean.parseBoolean(get(mapping, "hiveMapping"));
	}

	public static boolean isDTMOptimizationEnabled(Mapping mapping) {
		return Boolean.parseBoolean(get(mapping, "dtmOptimization"));
	}

	/** The number of test rows the mapping is to run with, or null to keep the context's setting. */
	public static Integer getDTMTestRows(Mapping mapping) {
		String value = get(mapping, "dtmTestRows");
		return value == null ? null : Integer.valueOf(value);
	}

	public static boolean isDQOverrideLicense(Mapping mapping) {
		return Boolean.parseBoolean(get(mapping, "dqOverrideLicense"));
	}

	/** How many columns the mapping profiles; 0 when its builder did not say. */
	public static int getProcessedColumns(Mapping mapping) {
		String value = get(mapping, "processedColumns");
		return value == null ? 0 : Integer.parseInt(value);
	}

	// ---- connections ----

	/**
	 * "Oracle", "DB2", "MSSqlServer" or "Sybase" for those native connections. Any other connection
	 * is named by its connection type; the PostgreSQL warehouse (connection type naming PostgreSQL,
	 * or none) is "PostgreSQL", which the callers' generic SQL serves.
	 */
	public static String getDbType(ConnectInfo connectInfo) {
		if (connectInfo instanceof OracleNativeConnectInfo) {
			return "Oracle";
		}
		if (connectInfo instanceof DB2NativeConnectInfo) {
			return "DB2";
		}
		if (connectInfo instanceof SQLServerNativeConnectInfo) {
			return "MSSqlServer";
		}
		if (connectInfo instanceof SybaseNativeConnectInfo) {
			return "Sybase";
		}
		String type = connectInfo == null ? null : connectInfo.getConnectionType();
		if (type == null || type.toLowerCase().contains("postgres")) {
			return "PostgreSQL";
		}
		return type;
	}

	// ---- helpers ----

	private static Object getSourceObject(ProfileableRecord record) {
		SourceSpec spec = record.getSourceSpec();
		Object source = null;
		if (spec instanceof TableSourceSpec) {
			source = ((TableSourceSpec) spec).getSourceTable();
		} else if (spec instanceof CDOSourceSpec) {
			source = ((CDOSourceSpec) spec).getSourceCdo();
		} else if (spec instanceof DSOSourceSpec) {
			source = ((DSOSourceSpec) spec).getSourceDso();
		}
		if (source == null) {
			source = spec != null ? spec : record;
		}
		return source;
	}

	/** A data type's platform counterpart of the same kind; other types by their own name. */
	private static String platformTypeName(Type type) {
		if (type == null) {
			return null;
		}
		if (type instanceof DataType) {
			DataType dataType = (DataType) type;
			try {
				return DirectMapUtils.INSTANCE.findBestDataType(dataType.getTypeSystem(), dataType,
						Platform.stringDT.getTypeSystem()).getName();
			} catch (IllegalArgumentException e) {
				return dataType.getName();
			}
		}
		return type.getName();
	}

	private static String get(Object object, String key) {
		return IMFRuntime.getInstance().getIObjectInfo(object).getAnnotation(NS, key);
	}

	private static void set(Object object, String key, String value) {
		IMFRuntime.getInstance().getIObjectInfo(object).setAnnotation(NS, key, value);
	}
}

/*
 * Builds one warehouse for the class, starts the service on it and writes the result rows of two
 * successful profile runs of table T in SRC before any test runs; the second run has different
 * counts. Each test builds a read operation with columns ID, CODE and AMOUNT, optionally ties its
 * identity to SRC through an IDP_STAT_DSO row, and reads statistics for it through
 * StatisticsHelperFactory. The tests then compare counts, frequency cells and ranges with the
 * numbers written. All tests share the static warehouse, which is dropped after the last one.
 */
package com.valmeto.profiling.services.apiimpl.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.statistics.sourcestats.FrequencyCell;
import com.valmeto.metadata.common.statistics.sourcestats.KeyStatistics;
import com.valmeto.metadata.common.statistics.sourcestats.KeyValue;
import com.valmeto.metadata.common.statistics.sourcestats.RangeStatistics;
import com.valmeto.metadata.common.statistics.sourcestats.SourceDataStatistics;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.products.statistics.impl.utils.StatisticsHelperFactory;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statistics provider that the execute manager registers, asked through the statistics framework
 * as the host asks, against the results of profile runs of table T in SRC written here.
 */
public class ProfileStatisticsProviderTest {
	/**
	 * Static so that the class-level setup and teardown and operation(boolean) share the one
	 * database.
	 */
	private static Warehouse warehouse;

	@BeforeClass
	public static void start() throws Exception {
		warehouse = new Warehouse();
		// The returned manager is not kept; the call is made so the execute manager exists before
		// any test asks for statistics.
		warehouse.start().getExecuteManager();
		Connection c = warehouse.connect();
		try {
			// Profile version 1 and record key 1 stand for T in SRC with no filter; every later
			// row uses version 1 and record 1.
			insert(c, "IDP_PROFILE_VERSION(PROFILE_VERSION_KEY, PROFILE_ID, PROFILE_NAME)", 1, "p1", "prof");
			insert(c, "IDP_RECORD_VIEW(RECORD_KEY, RECORD_NAME, DBD_NAME, FILTER_USED)", 1, "T", "SRC", 0);
			insert(c, "IDP_RECORD_DEFN(PROFILE_VERSION_KEY, RECORD_KEY)", 1, 1);
			// The older run differs in every count: the newer run is the one read.
			run(c, 1, "1=9 5=9", "", 0, 7, "C=9");
			// Rank type 0 is bottom and type 1 top, as with CODE's "a" and "d", so ID gets bottom
			// ranks 1, 2, 10 and 0 and top ranks 99 and 30.
			run(c, 2, "10=300 20=200 30=100", "0/1/1 0/2/2 0/3/10 0/6/0 1/1/99 1/2/30", 5, 20, "b=40 c=30 d=20");
		} finally {
			c.close();
		}
	}

	@AfterClass
	public static void drop() throws Exception {
		warehouse.drop();
	}

	/**
	 * One successful run of table T: ID (integer) with the given value frequencies, ranks
	 * (type/index/value) and null count, CODE (string) with the given values, bottom rank "a" and top
	 * rank "d", AMOUNT (double) with a top rank above its values only; 1000 rows, 50 distinct IDs and
	 * AMOUNTs, the given distinct CODEs, lengths 1 to 4 (AMOUNT: all 3).
	 */
	private static void run(Connection c, int run, String idValues, String idRanks, int idNulls, int codeDistinct,
			String codeValues) throws Exception {
		// Both runs write IS_LATEST 0, so the flag does not single out run 2; it differs from run
		// 1 by its larger key and a TIME_CREATED of 2000 ms after the epoch against 1000.
		insert(c, "IDP_PROFILE_RUN(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RUN_STATUS, TIME_CREATED, IS_LATEST)", 1, run,
				"Success", new Timestamp(run * 1000L), 0);
		// 1000 source rows, all profiled, give the table cardinality of 1000 that the first test
		// expects.
		insert(c, "IDP_SAMPLING_METRICS(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RECORD_KEY, SAMPLING_TYPE, "
				+ "TOTAL_SOURCE_ROWS, TOTAL_PROFILED_ROWS)", 1, run, 1, "NO_SAMPLING", 1000, 1000);
		// Field keys 10, 20 and 30 also seed the function keys field to field + 2, so the columns'
		// keys (10-12, 20-22, 30-32) never overlap.
		column(c, run, 10, "ID", 50, idNulls, idValues, idRanks, 1, 4);
		column(c, run, 20, "CODE", codeDistinct, 0, codeValues, "0/1/a 1/1/d", 1, 4);
		column(c, run, 30, "AMOUNT", 50, 0, "1.5=100 2.5=50", "0/1/1.5 1/1/7.25", 3, 3);
	}

	private static void column(Connection c, int run, int field, String name, int distinct, int nulls, String values,
			String ranks, int minLength, int maxLength) throws Exception {
		// The order ties each function type to an offset: distinct at field, aggregate at field +
		// 1, domain inference at field + 2, which the summary inserts below rely on.
		String[] types = { "CFN_DISTINCT", "CFN_AGGREGATE", "CFN_DOMAIN_INFERENCE" };
		// Views, definitions and functions belong to profile version 1, not to a run, so they are
		// written once, with run 1, and run 2 reuses them.
		if (run == 1) {
			insert(c, "IDP_FIELD_VIEW(FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME)", field, "SRC", "T", name);
			insert(c, "IDP_FIELD_DEFN(PROFILE_VERSION_KEY, RECORD_KEY, FIELD_KEY)", 1, 1, field);
			for (int f = 0; f < 3; f++) {
				insert(c, "IDP_FUNCTION_VIEW(PROFILE_VERSION_KEY, FUNCTION_KEY, FUNCTION_TYPE, FUNCTION_NAME, FIELD_KEY)",
						1, field + f, types[f], types[f], field);
			}
		}
		// In each run every function gets a result, a successful field run stamped like the
		// profile run, and summary row 0.
		for (int f = 0; f < 3; f++) {
			int function = field + f;
			insert(c, "IDP_FUNCTION_RES(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FUNC_TYPE)", 1, run,
					function, "FIELD_FUNCTION");
			insert(c, "IDP_FIELD_RUN(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, RECORD_KEY, FIELD_KEY, "
					+ "FIELD_RUN_STATUS, TIME_CREATED)", 1, run, function, 1, field, "Success", new Timestamp(run * 1000L));
			insert(c, "IDP_FUNCTION_RES_SMRY(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER)", 1,
					run, function, 0);
		}
		insert(c, "IDP_DVC_RES_SMRY(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER, TOTAL_ROWS, "
				+ "DISTINCT_VALUE, DISTINCT_PERCENT)", 1, run, field, 0, 1000, distinct, distinct / 10f);
		insert(c, "IDP_AGG_RES_SMRY(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER, NULL_COUNT, "
				+ "NULL_PERCENT, MINIMUM_LENGTH, MAXIMUM_LENGTH)", 1, run, field + 1, 0, nulls, 0f, minLength, maxLength);
		insert(c, "IDP_DOM_INF_RES_SMRY(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER, "
				+ "SATISFIED_COUNT, SATISFIED_COUNT_PERCENT, NULL_COUNT)", 1, run, field + 2, 0, 1000, 100f, nulls);
		// Run 1 passes no ID ranks; "".split(" ") yields one empty string, which the length check
		// skips.
		for (String rank : ranks.split(" ")) {
			if (rank.length() > 0) {
				// A rank "0/3/10" splits into type 0, index 3 and value "10"; type and index are
				// stored as integers, the value as text.
				String[] r = rank.split("/");
				insert(c, "IDP_AGG_RES_SMRY_DTL(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER, "
						+ "RANK_TYPE, RANK_INDEX, RANK_FIELD_VALUE)", 1, run, field + 1, 0, Integer.valueOf(r[0]),
						Integer.valueOf(r[1]), r[2]);
			}
		}
		// Each "value=count" pair, such as "10=300", becomes a frequency row on the distinct
		// function, with the value as text and the count as a long; callers always pass at least
		// one pair.
		for (String value : values.split(" ")) {
			String[] v = value.split("=");
			insert(c, "IDP_FIELD_VERBOSE_SMRY_DATA(PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FIELD_KEY, "
					+ "FIELD_VALUE, FREQUENCY_COUNT)", 1, run, field, field, v[0], Long.valueOf(v[1]));
		}
	}

	/**
	 * The table argument carries the column list too; marks start at one ?, so at least one value
	 * is expected, and setObject leaves the driver to map Integer, String, Timestamp, Long and
	 * Float.
	 */
	private static void insert(Connection c, String table, Object... values) throws Exception {
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < values.length; i++) {
			marks.append(", ?");
		}
		PreparedStatement statement = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")");
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		statement.executeUpdate();
		statement.close();
	}

	/** An operation reading ID, CODE and AMOUNT, with an identity, and its statistics key written for SRC. */
	private static DataSourceOperation operation(boolean known) throws Exception {
		DataSourceOperation dso = (DataSourceOperation) ReadRelationalDataSourceOperation.ICLASS.create();
		// IDP_STAT_DSO keys on this identity; an operation without one gets no statistics, as the
		// last test checks.
		ObjectUtils.assignObjectId(dso);
		ComplexType row = (ComplexType) ComplexType.ICLASS.create();
		row.getFeatures().add(feature("ID", Platform.integerDT));
		row.getFeatures().add(feature("CODE", Platform.stringDT));
		row.getFeatures().add(feature("AMOUNT", Platform.doubleDT));
		// The row type's features name the columns whose key statistics are asked for.
		dso.getOwnedCapabilityTypes().add(row);
		// Without this row the identity is tied to no database, and the provider returns null.
		if (known) {
			Connection c = warehouse.connect();
			try {
				insert(c, "IDP_STAT_DSO(STAT_KEY, DBD_NAME)", ObjectUtils.getIdentity(dso), "SRC");
			} finally {
				c.close();
			}
		}
		return dso;
	}

	private static StructuralFeature feature(String name, DataType type) {
		StructuralFeature feature = new StructuralFeature();
		feature.setName(name);
		feature.setType(type);
		return feature;
	}

	/**
	 * Returns the first key statistics whose first key field has the name, or null if none has it.
	 */
	private static KeyStatistics column(SourceDataStatistics statistics, String name) {
		for (Object k : statistics.getKeyStatistics()) {
			KeyStatistics key = (KeyStatistics) k;
			if (key.getKey().getKeyFields().get(0).getName().equals(name)) {
				return key;
			}
		}
		return null;
	}

	/** "(lower,upper] rows/distinct" for each range, "-" for a missing bound. */
	private static List<String> ranges(KeyStatistics key) {
		List<String> ranges = new ArrayList<String>();
		for (Object r : key.getRangeStatistics()) {
			RangeStatistics range = (RangeStatistics) r;
			ranges.add("(" + text(range.getLowerBound()) + "," + text(range.getUpperBound()) + "] "
					+ range.getCardinality() + "/" + range.getDistinctCardinality());
		}
		return ranges;
	}

	private static String text(KeyValue value) {
		// Only the first value of the key is shown; the bounds in these tests are single values.
		return value == null ? "-" : (String) value.getValues().get(0);
	}

	@Test
	public void statisticsComeFromTheLatestRun() throws Exception {
		SourceDataStatistics statistics = StatisticsHelperFactory.getStatisticsHelper(operation(true))
				.getSourceDataStatistics();
		assertNotNull(statistics);
		assertEquals(1000, statistics.getCardinality());
		assertEquals(3, statistics.getKeyStatistics().size());
		KeyStatistics id = column(statistics, "ID");
		assertEquals(Platform.integerDT, id.getKey().getKeyFields().get(0).getDataType());
		List<String> cells = new ArrayList<String>();
		for (Object f : id.getFrequencyCells()) {
			cells.add(text(((FrequencyCell) f).getValue()) + "=" + ((FrequencyCell) f).getCardinality());
		}
		assertEquals("[10=300, 20=200, 30=100]", cells.toString());
		// 300 + 200 + 100 rows in the three frequency cells.
		assertEquals(600, id.getFrequencyCellsCardinality());
		assertEquals(1000, id.getCardinality());
		assertEquals(50, id.getDistinctCardinality());
		// Run 1 wrote 0 nulls for ID, so 5 shows the older run was not read.
		assertEquals(5, id.getNullCardinality());
		// Run 2 wrote NO_SAMPLING, which reads as a sample size of -1.
		assertEquals(-1, id.getSampleSize());
		assertEquals(3, id.getAvgKeyLength());
		// Lengths all 3 average 3, in whole numbers.
		assertEquals(3, column(statistics, "AMOUNT").getAvgKeyLength());
		// Ranks 1 and 2 lie below the values and 99 above them; the bulk lies between 2 and 99:
		// 400 rows over 47 other distinct values give 8 a rank, so 1000 - 2 * 8 and 50 - 2.
		assertEquals("[(-,1] 8/1, (1,2] 8/1, (2,99] 984/48]", ranges(id).toString());
	}

	@Test
	public void ranksOnOneSideLeaveTheBulkToTheRangeOnTheOtherSide() throws Exception {
		SourceDataStatistics statistics = StatisticsHelperFactory.getStatisticsHelper(operation(true))
				.getBaseSourceDataStatistics();
		// Only "a" lies outside b..d: (1000 - 90) / (20 - 3) = 53 rows for it, the rest up to "d".
		assertEquals("[(-,a] 53/1, (a,d] 947/19]", ranges(column(statistics, "CODE")).toString());
		// Only 7.25 lies outside 1.5..2.5: (1000 - 150) / (50 - 2) = 17 rows a range, the rest from 1.5.
		assertEquals("[(-,1.5] 17/1, (1.5,7.25] 983/49]", ranges(column(statistics, "AMOUNT")).toString());
	}

	@Test
	public void noStatisticsWithoutResultsForTheKey() throws Exception {
		// The operation has an identity, but no IDP_STAT_DSO row ties it to SRC.
		assertNull(StatisticsHelperFactory.getStatisticsHelper(operation(false)).getSourceDataStatistics());
		DataSourceOperation noIdentity = (DataSourceOperation) ReadRelationalDataSourceOperation.ICLASS.create();
		// No identity was assigned, so even the base statistics are null.
		assertNull(StatisticsHelperFactory.getStatisticsHelper(noIdentity).getBaseSourceDataStatistics());
		// A filtered read has a key of its own, for which no profile left results.
		DataSourceOperation filtered = operation(true);
		ProfileableRecord record = (ProfileableRecord) ProfileableRecord.ICLASS.create();
		FilterCriteria filter = (FilterCriteria) FilterCriteria.ICLASS.create();
		filter.setEnabled(true);
		filter.setCondition("ID > 5");
		record.getSourceFilters().add(filter);
		ProfileCommonUtility.updateDSOWithFilterCondition(record, filtered);
		assertNull(StatisticsHelperFactory.getStatisticsHelper(filtered).getSourceDataStatistics());
		// The base statistics are still found, so they are looked up without the filter's key.
		assertNotNull(StatisticsHelperFactory.getStatisticsHelper(filtered).getBaseSourceDataStatistics());
	}
}

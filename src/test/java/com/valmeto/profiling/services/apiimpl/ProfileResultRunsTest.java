/*
 * Seeds a warehouse once through ResultRows and checks what ProfileResultManagerImpl reads back:
 * the latest run, column and record results, value frequencies with sorting, filtering and
 * aggregation, verbose summaries, and task and source look-ups. Task T1 has successful runs 1000
 * and 1001 and a newer run 1002 that is still running. T2 has only the failed run 3000, so most
 * assertions depend on the manager choosing run 1001 and passing over T2. Every test reads the
 * static warehouse and manager that fill() prepares and drop() removes, and none of them writes,
 * so their order does not matter.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.FilterValue;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.ProfiledSourceDetail;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.ResultsSummaryDetailSortOption;
import com.valmeto.profiling.services.model.SortOptionEnum;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.model.VerboseFieldResult;
import com.valmeto.profiling.services.model.VerboseRecordResult;
import com.valmeto.profiling.services.model.persist.result.ColumnRunFunctionIdentifier;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.impl.FieldRunFunctionResultImpl;
import com.valmeto.profiling.services.model.persist.result.impl.RecordRunFunctionResultImpl;
import com.valmeto.profiling.services.model.persist.result.ProfileRunResult;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileRunResultImpl;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The latest run, column, record and value-frequency results and the look-ups, read from the warehouse. */
public class ProfileResultRunsTest {
	private static Warehouse warehouse;
	private static ProfileResultManagerImpl results;
	/**
	 * T1 owns profile version 100 and T2 owns version 300, as fill() seeds them.
	 */
	private static final ProfileTaskIdentifier T1 = ProfileUtil.getProfileTaskIdentifier("T1");
	private static final ProfileTaskIdentifier T2 = ProfileUtil.getProfileTaskIdentifier("T2");
	/** The profiled table customers (name, age); DS1 is its data-source identity. */
	private static ProfileableRecord customers;
	private static String DS1;

	@BeforeClass
	public static void fill() throws Exception {
		warehouse = new Warehouse();
		results = (ProfileResultManagerImpl) warehouse.start().getProfileResultManager();
		// The seeding connection is closed in the finally block even if an insert fails.
		Connection c = warehouse.connect();
		try {
			ResultRows rows = new ResultRows(c);
			// Creates customers with five rows (Ann three times, Bob, Cy) and returns its record,
			// whose data-source identity becomes DS1 and ties the version rows below to this
			// table.
			customers = rows.sourceTable(warehouse);
			DS1 = ProfileCommonUtility.getDatasourceIdentity(customers);
			// T1: two successful runs and a newer one still running. T2: one failed run.
			rows.version(100, "P1", "T1", "Customer task", 200, DS1, "customers");
			// Version 100 keys everything off record 200: fields 201 (name) and 202 (age), and
			// functions 101 (distinct on name), 102 (aggregate on age) and 103 (candidate key).
			// The successful runs go in oldest first because each one clears IS_LATEST on the
			// version's earlier runs and sets it on itself, which leaves 1001 flagged. The running
			// 1002 is stored with IS_LATEST 0.
			rows.run(100, 1000, 200, "Success", ResultRows.daysAgo(3));
			rows.run(100, 1001, 200, "Success", ResultRows.daysAgo(1));
			rows.run(100, 1002, 200, "Running", ResultRows.daysAgo(0));
			// In each run Ann has 3 and Cy 1, while Bob has run - 999: 1 in run 1000 and 2 in run
			// 1001. That gives run 1001 the total 3 + 2 + 1 = 6 that the aggregate check sums.
			for (long run = 1000; run <= 1001; run++) {
				rows.frequency(100, run, 200, "Ann", 3);
				rows.frequency(100, run, 200, "Bob", run - 999);
				rows.frequency(100, run, 200, "Cy", 1);
			}
			// Verbose rows of candidate-key function 103 in run 1001, row identifier 1: name with
			// value Ann and count 2, then age with a null value and count 1.
			rows.row("IDP_VERBOSE_SMRY_DATA", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,VERBOSE_TYPE,DP_ROW_NUMBER,FIELD_NAME,FIELD_VALUE,FREQUENCY_COUNT",
					100L, 1001L, 103L, 1, 1, 1L, "name", "Ann", 2L);
			rows.row("IDP_VERBOSE_SMRY_DATA", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,VERBOSE_TYPE,DP_ROW_NUMBER,FIELD_NAME,FIELD_VALUE,FREQUENCY_COUNT",
					100L, 1001L, 103L, 1, 1, 2L, "age", null, 1L);
			// T2 shares data source DS1 but uses record ORDERS, so its record view gets PR_ID
			// PR_ORDERS, which lookUps resolves to T2.
			rows.version(300, "P1", "T2", "Order task", 400, DS1, "ORDERS");
			rows.run(300, 3000, 400, "Failure", ResultRows.daysAgo(1));
		} finally {
			c.close();
		}
	}

	@AfterClass
	public static void drop() throws Exception {
		warehouse.drop();
	}

	@Test
	public void latestRun() throws Exception {
		// Run 1001 is chosen because it is the newest successful run; 1002 is newer but still
		// running. Its two field results are the field runs of functions 101 and 102.
		ProfileRunResult latest = results.getProfileResults(T1);
		assertEquals(1001L, ((ProfileRunResultImpl) latest).getIdentifier().getProfileRunKey());
		assertEquals(2, latest.getFieldFunctionResults().size());
		// T2's only run failed, so it has no result and isExecuted reports false for it.
		assertNull(results.getProfileResults(T2));

		assertTrue(results.isExecuted(T1));
		assertFalse(results.isExecuted(T2));
		assertTrue(results.isLatestProfileRun(T1, 1001L));
		// Only the run flagged latest counts, so the older successful run 1000 does not.
		assertFalse(results.isLatestProfileRun(T1, 1000L));
		// The catch needs the core IllegalArgumentException type, not the java.lang one.
		try {
			results.getProfileResults(null);
			fail("a null task");
		} catch (com.valmeto.core.exception.IllegalArgumentException expected) {
		}
	}

	@Test
	public void columnAndRecordResults() throws Exception {
		List<com.valmeto.metadata.profile.ProfileableField> fields = customers.getProfileableFields();
		// Field keys 201 and 202 follow from record key 200 as r+1 and r+2.
		assertRuns(results.getFieldResults(T1, fields), 1001L, 201L, 202L);
		// The function-name list narrows the result to Distinct NAME, whose field is 201.
		assertRuns(results.getFieldResults(T1, Arrays.asList(customers), Arrays.asList("Distinct NAME")), 1001L, 201L);
		// Both latest-result look-ups under DS1, one by task and one by record name, resolve to
		// the same run 1001.
		assertRuns(results.getLatestFieldFunctionResult(DS1, T1), 1001L, 201L, 202L);
		assertRuns(results.getLatestFieldFunctionResult(DS1, "customers"), 1001L, 201L, 202L);
		// Only the record function named Key (103) has record runs, and the one returned belongs
		// to run 1001.
		List<RecordRunFunctionResult> records = results.getRecordSummaryResults(T1, Arrays.asList(customers), Arrays.asList("Key"));
		assertEquals(1, records.size());
		assertEquals(1001L, ((RecordRunFunctionResultImpl) records.get(0)).getIdentifier().getProfileRunKey());

		// One entry a successful run of NAME's value frequencies: its total rows and its values, most frequent first.
		List<VerboseRecordResult> history = results.getFieldHistoricResults(T1, fields, 2);
		// Both successful runs, 1000 and 1001, appear and the running 1002 does not. Each run
		// stored three name values but two come back with a count of 2 passed in. The total of 5
		// comes from the DVC summary that every successful run writes.
		assertEquals(1, history.size());
		assertEquals("customers", history.get(0).getRecordName());
		List<VerboseFieldResult> runs = history.get(0).getVerboseFieldResults();
		assertEquals(2, runs.size());
		for (VerboseFieldResult run : runs) {
			assertEquals("name", run.getFieldName());
			assertEquals(5L, run.getTotalRows());
			assertEquals(2, run.getFieldVerboseSummaryDataList().size());
		}
	}

	/** The field runs, all of the given run, and their field keys. */
	private static void assertRuns(List<FieldRunFunctionResult> found, long run, Long... fieldKeys) {
		Set<Long> keys = new TreeSet<Long>();
		for (FieldRunFunctionResult result : found) {
			ColumnRunFunctionIdentifier id = ((FieldRunFunctionResultImpl) result).getIdentifier();
			assertEquals(run, id.getProfileRunKey());
			keys.add(id.getColumnKey());
		}
		assertEquals(new TreeSet<Long>(Arrays.asList(fieldKeys)), keys);
		// The set comparison ignores duplicates, so this size check catches a field key that is
		// returned twice.
		assertEquals(fieldKeys.length, found.size());
	}

	@Test
	public void valueFrequenciesAndVerboseSummaries() throws Exception {
		// Run 1001 of name: Ann 3, Bob 2, Cy 1.
		ResultsSummaryDetailFilter filter = frequencyFilter(1001, SortOptionEnum.FREQUENCY);
		// The frequency sort is descending, so a limit of 2 ends the list after Bob and drops Cy.
		assertValues(results.getResultsSummaryDetail(filter, 2), "Ann", 3L, "Bob", 2L);
		// The value sort is ascending (Ann, Bob, Cy), and a limit of 10 exceeds the three values.
		assertValues(results.getResultsSummaryDetail(frequencyFilter(1001, SortOptionEnum.VALUE), 10),
				"Ann", 3L, "Bob", 2L, "Cy", 1L);
		// The {Freq} expression removes Ann, whose frequency is 3; the remaining values keep the
		// filter's descending frequency order.
		assertValues(results.getValueFrequencyResultsDetail(filter, "{Freq} < 3", 10), "Bob", 2L, "Cy", 1L);
		// An empty frequency filter fails in SQL; the retry without the sort by data type returns all values.
		assertValues(results.getValueFrequencyResultsDetail(filter, "", 10), "Ann", 3L, "Bob", 2L, "Cy", 1L);
		// No frequency filter is given, so all three values are summed: 3 + 2 + 1 = 6.
		assertEquals(Long.valueOf(6), results.getValueFrequencyAggregatedStatistics(filter, "SUM({Freq})", null));
		// Only Bob (2) and Cy (1) pass {Freq} < 3, so the count is 2.
		assertEquals(Long.valueOf(2), results.getValueFrequencyAggregatedStatistics(filter, "COUNT({Freq})", "{Freq} < 3"));

		// The value frequencies of the latest successful run of the task, most frequent first.
		Map<String, List<String>> columns = new HashMap<String, List<String>>();
		columns.put("customers", Arrays.asList("name"));
		// The map names a record and its columns. The count of 2 keeps Ann and Bob from run 1001,
		// which is T1's latest successful run.
		List<VerboseRecordResult> dvc = results.getDVCResultSummary(T1, columns, 2);
		assertEquals("customers", dvc.get(0).getRecordName());
		assertValues(dvc.get(0).getVerboseFieldResults().get(0).getFieldVerboseSummaryDataList(), "Ann", 3L, "Bob", 2L);

		// A candidate key's verbose summary rows.
		ResultsSummaryDetailFilter keys = ResultsSummaryDetailFilter.ICLASS.create();
		// Function 103 is the candidate-key record function of version 100, and row identifier 1
		// matches both seeded verbose rows.
		keys.setProfileResultsIdentifier(identifier(1001, 103));
		keys.getProfileResultsIdentifier().getRowIdentifierList().add(1);
		keys.setFunctionType(FunctionType.CAN_KEY);
		keys.setVerbosePolicy(VerbosePolicy.ALL_ROWS);
		List<VerboseSummaryData> rows = results.getRecordVerboseSummary(keys);
		assertEquals(2, rows.size());
		assertEquals("name", rows.get(0).getFieldName());
		assertEquals("Ann", rows.get(0).getFieldValue());
		assertEquals(2L, rows.get(0).getOccurenceCount());
		// The age row was stored with a null value and comes back null.
		assertEquals(null, rows.get(1).getFieldValue());

		// Each pass calls one of the two methods with a null filter, and both calls must throw the
		// core IllegalArgumentException.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0) {
					results.getResultsSummaryDetail(null, 10);
				} else {
					results.getRecordVerboseSummary(null);
				}
				fail("a null filter");
			} catch (com.valmeto.core.exception.IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void lookUps() throws Exception {
		// P1 is the parent id under which both versions were seeded.
		ProfileIdentifier p1 = ProfileUtil.getProfileIdentifier("P1");
		ProfileableRecordIdentifier orders = ProfileableRecordIdentifier.ICLASS.create();
		orders.setProfileableRecordID("PR_ORDERS");
		// PR_ORDERS is the PR_ID that ResultRows builds as PR_ plus the record name ORDERS, and
		// that record belongs to T2's version 300.
		assertEquals("T2", results.getProfileTaskIdentifier(p1, orders).getProfileTaskID());
		orders.setProfileableRecordID("PR_NONE");
		// An unknown record id gives null, not an exception.
		assertNull(results.getProfileTaskIdentifier(p1, orders));

		// Only T1 has a successful run.
		List<ProfiledSourceDetail> sources = results.getProfiledSourcesDetail(p1);
		assertEquals(1, sources.size());
		assertEquals("T1", sources.get(0).getProfileTaskId());
		// The details come from T1's version row and record view: PR_customers, data source DS1
		// and connection name conn, as ResultRows writes them.
		assertEquals("Customer task", sources.get(0).getProfileTaskName());
		assertEquals("PR_customers", sources.get(0).getProfileableRecordIdentifier().getProfileableRecordID());
		assertEquals(DS1, sources.get(0).getDataSourceIdentifier());
		assertEquals("conn", sources.get(0).getConnectionName());
	}

	static ProfileResultsIdentifier identifier(long run, long function) {
		ProfileResultsIdentifier id = ProfileResultsIdentifier.ICLASS.create();
		// The version key is fixed at 100, so these identifiers only ever point at T1's results.
		id.setProfileVersionKey(100);
		id.setProfileRunKey(run);
		id.setProfileFunctionKey(function);
		return id;
	}

	/** The value frequencies of name in a run of T1, by frequency or by value. */
	private static ResultsSummaryDetailFilter frequencyFilter(long run, SortOptionEnum sort) {
		ResultsSummaryDetailFilter filter = ResultsSummaryDetailFilter.ICLASS.create();
		// Function 101 is the distinct-value function on name. Descending order is set only for
		// the frequency sort, so the value sort runs ascending.
		filter.setProfileResultsIdentifier(identifier(run, 101));
		filter.setProfileableRecord(customers);
		filter.setFunctionType(FunctionType.DVC);
		filter.setVerbosePolicy(VerbosePolicy.ALL_ROWS);
		ResultsSummaryDetailSortOption option = ResultsSummaryDetailSortOption.ICLASS.create();
		option.setSortOption(sort);
		option.setDescending(sort == SortOptionEnum.FREQUENCY);
		filter.setSortOption(option);
		// The filter value holds one row with one column named name, which selects the column
		// whose frequencies are read.
		FilterValue value = FilterValue.ICLASS.create();
		FilterRowDetails row = FilterRowDetails.ICLASS.create();
		FilterColumnValue column = FilterColumnValue.ICLASS.create();
		column.setName("name");
		row.getColValues().add(column);
		value.getFilterRows().add(row);
		filter.setFilterValue(value);
		return filter;
	}

	/** The values and their frequencies, in order. */
	private static void assertValues(List<FieldVerboseSummaryData> found, Object... expected) {
		List<Object> values = new ArrayList<Object>();
		for (FieldVerboseSummaryData data : found) {
			Object value = data.getFieldValue();
			// Field values can come back as IMF primitives. Unboxing them lets them equal the
			// plain strings passed as expected, while counts are added as returned.
			values.add(IMFRuntime.getInstance().isIMFPrimitive(value) ? IMFRuntime.getInstance().unboxIMFPrimitive(value) : value);
			values.add(data.getOccurenceCount());
		}
		// The expected values are read as alternating value and count pairs, so both the order and
		// the number of values must match.
		assertEquals(Arrays.asList(expected), values);
	}
}

/*
 * Fills one warehouse once for the whole class, then calls
 * ProfileResultManagerImpl.getResultsDrilldownDetails in its stored, join and live forms, runs a
 * data-domain drill-down through getDrilldownResults, and aborts a live request while it runs. All
 * tests share the static result manager, and status listeners added to it stay registered for
 * later tests, so each listener filters on its own request id. The filter helper builds every
 * single-condition request on customers. The rows helper flattens the returned VerboseDetailData
 * so whole expected lists can be compared at once.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.DataDomainResultsDrilldownFilterInfo;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.FilterValue;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileExportDrilldownInfo;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.SourceInfo;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.persist.result.verbose.ProfileableFieldDetail;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.sdk.dtm.TransformationMachines;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drill-down rows: stored rows of a run, join analysis rows, and live rows read from the source table. */
public class ProfileResultDrilldownTest {
	private static Warehouse warehouse;
	private static ProfileResultManagerImpl results;
	/**
	 * The customers record from the setup; filter attaches it to each drill-down, and its table
	 * source spec supplies the connection the live tests read through.
	 */
	private static ProfileableRecord customers;

	@BeforeClass
	public static void fill() throws Exception {
		warehouse = new Warehouse();
		// Both settings are made before start(), so they are in place before the result manager is
		// taken from the warehouse.
		DTMFactoryManager.getInstance().setDTMFactory(TransformationMachines.createFactory());
		DTMFactoryManager.getInstance().setMasterNode(true);
		results = (ProfileResultManagerImpl) warehouse.start().getProfileResultManager();
		Connection c = warehouse.connect();
		try {
			ResultRows rows = new ResultRows(c);
			customers = rows.sourceTable(warehouse);
			// Version 100 (task T1) covers record 200 of customers and version 300 (task T2)
			// covers record 400 of orders; only version 100 gets a run, 1001, dated one day back.
			rows.version(100, "P1", "T1", "Customer task", 200, "DS1", "customers");
			rows.run(100, 1001, 200, "Success", ResultRows.daysAgo(1));
			rows.version(300, "P1", "T2", "Order task", 400, "DS1", "orders");
			// The stored drill-down rows of run 1001: the rows of customers, keyed by row number.
			rows.row("IDP_VERBOSE_SOURCE_MAP", "SOURCE_ID,PROFILE_VERSION_KEY,PROFILE_RUN_KEY,RECORD_KEY", 7L, 100L, 1001L, 200L);
			// Five (name, age) rows: field key 201 holds name and 202 holds age, and DP_ROW_NUMBER
			// counts from 1. For example, row 4 is Bob, 52; Ann fills rows 1 to 3 with a repeated
			// age, and Cy's age is null.
			Object[][] table = {{"Ann", "30"}, {"Ann", "41"}, {"Ann", "30"}, {"Bob", "52"}, {"Cy", null}};
			for (int i = 0; i < table.length; i++) {
				for (int f = 0; f < 2; f++) {
					// Source id 7 ties every value to run 1001 and record 200 through the source
					// map row written above.
					rows.row("IDP_VERBOSE_FIELD_DTL_RES", "SOURCE_ID,FIELD_KEY,DP_ROW_NUMBER,FIELD_VALUE", 7L, 201L + f, i + 1L, table[i][f]);
				}
			}
			// Join analysis of customers.name with orders.name (function 104): the valid rows, verbose type 0.
			String join = "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,VERBOSE_TYPE,JOIN_SEQ_NUMBER,RECORD_KEY,FIELD_KEY,FIELD_VALUE,FREQUENCY_COUNT";
			// Join sequence 1 pairs customers.name Ann (record 200, field 201, frequency 3) with
			// orders.name Ann (record 400, field 401, frequency 2); sequence 2 pairs Bob with
			// frequencies 1 and 4. Each sequence becomes one result row.
			rows.row("IDP_JOIN_VERBOSE_SMRY_DATA", join, 100L, 1001L, 104L, 0, 1L, 200L, 201L, "Ann", 3L);
			rows.row("IDP_JOIN_VERBOSE_SMRY_DATA", join, 100L, 1001L, 104L, 0, 1L, 400L, 401L, "Ann", 2L);
			rows.row("IDP_JOIN_VERBOSE_SMRY_DATA", join, 100L, 1001L, 104L, 0, 2L, 200L, 201L, "Bob", 1L);
			rows.row("IDP_JOIN_VERBOSE_SMRY_DATA", join, 100L, 1001L, 104L, 0, 2L, 400L, 401L, "Bob", 4L);
		} finally {
			// Closed in finally so a failed insert still releases the setup connection.
			c.close();
		}
	}

	@AfterClass
	public static void drop() throws Exception {
		warehouse.drop();
	}

	@Test
	public void storedAndJoinRows() throws Exception {
		StagedResultsDrilldownFilter stored = StagedResultsDrilldownFilter.ICLASS.create();
		stored.setProfileResultsIdentifier(ProfileResultRunsTest.identifier(1001, 101));
		// name=Bob keeps only row 4; name=Ann keeps rows 1 to 3 in row-number order, with the two
		// identical rows both kept.
		assertEquals(Arrays.asList("[name=Bob, age=52]"), rows(results.getResultsDrilldownDetails(
				filter(stored, FunctionType.DVC, VerbosePolicy.ALL_ROWS, "Bob"))));
		assertEquals(Arrays.asList("[name=Ann, age=30]", "[name=Ann, age=41]", "[name=Ann, age=30]"),
				rows(results.getResultsDrilldownDetails(filter(stored, FunctionType.DVC, VerbosePolicy.ALL_ROWS, "Ann"))));

		JoinResultsDrilldownFilter join = JoinResultsDrilldownFilter.ICLASS.create();
		// The second argument, 104, matches the FUNCTION_KEY of the join rows written in the
		// setup.
		join.setProfileResultsIdentifier(ProfileResultRunsTest.identifier(1001, 104));
		join.setFilterValue(FilterValue.ICLASS.create());
		join.setFunctionType(FunctionType.REF_INT_ANAL);
		join.setVerbosePolicy(VerbosePolicy.VALID_ROWS);
		// Columns are labelled by record name, and each row reads left frequency, left value,
		// right value, right frequency.
		assertEquals(Arrays.asList(
				"[FREQUENCY_customers=3, customers.name=Ann, orders.name=Ann, FREQUENCY_orders=2]",
				"[FREQUENCY_customers=1, customers.name=Bob, orders.name=Bob, FREQUENCY_orders=4]"),
				rows(results.getResultsDrilldownDetails(join)));
		// A null filter is rejected with the product's own IllegalArgumentException, not
		// java.lang's.
		try {
			results.getResultsDrilldownDetails(null);
			fail("a null filter");
		} catch (com.valmeto.core.exception.IllegalArgumentException expected) {
		}
	}

	@Test
	public void liveRowsFromTheSourceTable() throws Exception {
		final List<Status> seen = new ArrayList<Status>();
		// Registered on the shared manager and never removed, so it only records
		// ProfileExportDrilldownInfo updates for request-1.
		results.addMappingStatusChangeListener(new MappingStatusChangeListener() {
			public void update(ProfileInfo info) {
				if (info instanceof ProfileExportDrilldownInfo && "request-1".equals(((ProfileExportDrilldownInfo) info).getRequestId())) {
					seen.add(info.getStatus());
				}
			}
		});
		LiveResultsDrilldownFilter live = LiveResultsDrilldownFilter.ICLASS.create();
		// The REQUEST_ID annotation on the filter is the id the listener's getRequestId check
		// matches.
		IMFRuntime.getInstance().getIObjectInfo(live).setAnnotation("PROFILING_SERVICE", "REQUEST_ID", "request-1");
		assertEquals(Arrays.asList("[name=Ann, age=30]", "[name=Ann, age=41]", "[name=Ann, age=30]"),
				rows(results.getResultsDrilldownDetails(filter(live, FunctionType.DVC, VerbosePolicy.ALL_ROWS, "Ann"))));
		// Only the first and last statuses are checked, so any number of updates in between is
		// accepted.
		assertEquals(Status.RUNNING, seen.get(0));
		assertEquals(Status.SUCCESS, seen.get(seen.size() - 1));

		// A data domain drill-down of a table named by its connection: the rows of its source table.
		SourceInfo source = SourceInfo.ICLASS.create();
		// The connection of the customers table; it would be null if the spec were not a
		// TableSourceSpec.
		source.setConnectInfo(customers.getSourceSpec() instanceof TableSourceSpec
				? ((TableSourceSpec) customers.getSourceSpec()).getSourceTable().getConnection() : null);
		source.setSchemaName("public");
		source.setTableName("customers");
		DataDomainResultsDrilldownFilterInfo domain = DataDomainResultsDrilldownFilterInfo.ICLASS.create();
		domain.setColumnName("name");
		DataDomain names = (DataDomain) DataDomain.ICLASS.create();
		names.setName("Names");
		domain.setDataDomain(names);
		// All five customers rows come back for the Names domain on column name.
		assertEquals(5, results.getDrilldownResults(source, domain).size());
	}

	@Test
	public void livePatternRowsFromTheSourceTable() throws Exception {
		Connection c = warehouse.connect();
		try {
			// Six values: three of five digits, one with letters and a dash, one null and one of
			// four digits.
			c.createStatement().execute("CREATE TABLE zips (zip VARCHAR(10));"
					+ " INSERT INTO zips VALUES ('75001'), ('10115'), ('75002'), ('AB-12'), (NULL), ('0150')");
		} finally {
			c.close();
		}
		// Uses the same connection as customers, so the live drill-down reads the zips table just
		// created.
		ProfileableRecord zips = ProfileableRecordCreationUtil.constructProfileableRecord(
				((TableSourceSpec) customers.getSourceSpec()).getSourceTable().getConnection(), "public", "zips");
		// Pattern 99999 keeps the three five-digit values in insertion order but not 0150 or
		// AB-12; NULL matches only the null row; XXX matches none.
		assertEquals(Arrays.asList("[zip=75001]", "[zip=10115]", "[zip=75002]"), patternRows(zips, "99999"));
		assertEquals(Arrays.asList("[zip=null]"), patternRows(zips, "NULL"));
		assertEquals(new ArrayList<String>(), patternRows(zips, "XXX"));
	}

	@Test
	public void abortStopsTheRunningRequest() throws Exception {
		final List<Status> seen = new ArrayList<Status>();
		results.addMappingStatusChangeListener(new MappingStatusChangeListener() {
			public void update(ProfileInfo info) {
				if (info instanceof ProfileExportDrilldownInfo && "request-2".equals(((ProfileExportDrilldownInfo) info).getRequestId())) {
					seen.add(info.getStatus());
					// Aborting from inside the callback stops the job while it runs; updates that
					// arrive after the abort are still recorded, which the size check below relies
					// on.
					results.abortRequest("request-2");
				}
			}
		});
		LiveResultsDrilldownFilter live = LiveResultsDrilldownFilter.ICLASS.create();
		IMFRuntime.getInstance().getIObjectInfo(live).setAnnotation("PROFILING_SERVICE", "REQUEST_ID", "request-2");
		// The job registered under the request is stopped while it runs, so its rows are not handed
		// out (the job's result check fails; the tests run with assertions on).
		List<VerboseDetailData> found = null;
		try {
			found = results.getResultsDrilldownDetails(filter(live, FunctionType.DVC, VerbosePolicy.ALL_ROWS, "Ann"));
		} catch (AssertionError expected) {
		}
		// found is still null, so the call returned no rows.
		assertEquals(null, found);
		// More than one status was seen: the one that triggered the abort and at least one later.
		assertTrue(seen.size() > 1);
	}

	/**
	 * Fills the given filter in place with customers, the function type, the verbose policy and
	 * one filter row holding the single condition name=<name>, then returns the same object so the
	 * call can be nested.
	 */
	private static <F extends AbstractResultsDrilldownFilter> F filter(F filter, FunctionType type, VerbosePolicy policy, String name) {
		filter.setProfileableRecord(customers);
		filter.setFunctionType(type);
		filter.setVerbosePolicy(policy);
		FilterValue value = FilterValue.ICLASS.create();
		FilterRowDetails row = FilterRowDetails.ICLASS.create();
		FilterColumnValue column = FilterColumnValue.ICLASS.create();
		column.setName("name");
		column.setValue(name);
		row.getColValues().add(column);
		value.getFilterRows().add(row);
		filter.setFilterValue(value);
		return filter;
	}

	/** The rows of a live drill-down by the pattern of the record's zip column. */
	private static List<String> patternRows(ProfileableRecord record, String pattern) throws Exception {
		// Reuses filter with DOMAIN_INF and the pattern as the condition value, then replaces
		// customers with the given record.
		LiveResultsDrilldownFilter live = filter(LiveResultsDrilldownFilter.ICLASS.create(), FunctionType.DOMAIN_INF,
				VerbosePolicy.ALL_ROWS, pattern);
		live.setProfileableRecord(record);
		// filter builds exactly one row with one column, so get(0) twice reaches that condition,
		// which is renamed from name to zip.
		live.getFilterValue().getFilterRows().get(0).getColValues().get(0).setName("zip");
		return rows(results.getResultsDrilldownDetails(live));
	}

	/** Each row as [field=value, ...]. */
	static List<String> rows(List<VerboseDetailData> found) {
		List<String> rows = new ArrayList<String>();
		for (VerboseDetailData data : found) {
			List<String> fields = new ArrayList<String>();
			for (ProfileableFieldDetail detail : data.getVerboseFieldDetails()) {
				Object value = detail.getFieldValue();
				// IMF primitive values are unboxed so that the plain value is printed; a null
				// value prints as null, as in [zip=null].
				if (IMFRuntime.getInstance().isIMFPrimitive(value)) {
					value = IMFRuntime.getInstance().unboxIMFPrimitive(value);
				}
				fields.add(detail.getProfileableFieldView().getFieldName() + "=" + value);
			}
			// List.toString gives the bracketed, comma-and-space separated form the expected
			// strings use.
			rows.add(fields.toString());
		}
		return rows;
	}
}

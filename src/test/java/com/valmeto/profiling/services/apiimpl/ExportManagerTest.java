/*
 * Tests the export manager end to end against one database that holds both the profiled table
 * customers and the stored results of its profile run. start registers that database as the source
 * connection, starts the warehouse, takes the manager from the service factory and points it at a
 * temporary folder. It then writes the table and result rows. Each test starts an export: an Excel
 * workbook, CSV summary or detail files, piped streams, drilldown and join rows, or a data domain
 * summary. Asynchronous jobs are polled through await, and the written file or stream is compared
 * with expected text. All tests share the static fields, so a test that changes rows puts them
 * back in a finally block.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeto.ds.common.BufferBlock;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.profile.DataDomainInferenceFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;
import com.valmeto.pcsf.servicesframework.PipedStream;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ExportFileFormat;
import com.valmeto.profiling.services.model.ExportFormat;
import com.valmeto.profiling.services.model.ExportStatus;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.FilterValue;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileExportContext;
import com.valmeto.profiling.services.model.ProfileExportDetail;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.ResultsSummaryDetailSortOption;
import com.valmeto.profiling.services.model.SortOptionEnum;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.summary.DomainInferenceResultSummary;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.sdk.dtm.TransformationMachines;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The export jobs through the service factory, on a warehouse holding the results a column profile
 * run of the table customers (id, city, code) left: distinct, aggregate and domain inference
 * results and value frequencies of id and city, a data domain result of city, join rows.
 */
public class ExportManagerTest {
	/**
	 * Database behind the source connection and the result tables; each sql call takes a new
	 * connection from it.
	 */
	private static Warehouse warehouse;
	/**
	 * Held as the implementation type so setProfileResultsExportPath can be called on it.
	 */
	private static ExportManagerImpl manager;
	/**
	 * Temporary folder that receives every file export; leftovers and drop list it.
	 */
	private static File folder;
	private static ProfileableRecord record;
	private static ProfileTask task;
	/**
	 * Identifier derived from task; its profile task ID is stored as PROFILE_ID of version 1,
	 * which ties the task to the stored run.
	 */
	private static ProfileTaskIdentifier taskId;

	@BeforeClass
	public static void start() throws Exception {
		warehouse = new Warehouse();
		ODBCNativeConnectInfo source = new ODBCNativeConnectInfo();
		source.setName("source");
		// The source's metadata connectivity is the warehouse connection, so drilldowns read
		// customers from the same database as the results.
		source.setMetadataConnectivity(warehouse.connection);
		warehouse.edr.registerConnection(source);
		DTMFactoryManager.getInstance().setDTMFactory(TransformationMachines.createFactory());
		DTMFactoryManager.getInstance().setMasterNode(true);
		warehouse.start();
		manager = (ExportManagerImpl) ServiceFactoryImpl.getInstance().getExportManager();
		// The export path is set before any test runs, so every file export is written inside this
		// folder.
		folder = Files.createTempDirectory("export").toFile();
		manager.setProfileResultsExportPath(folder.getPath());

		sql("CREATE TABLE customers (id INTEGER, city VARCHAR(20), code VARCHAR(5))");
		// Paris appears twice, Oslo once and city NULL once, so Paris is 2 of 4 rows, which is
		// 50.00 percent in the Values sheet; code is NULL in every row.
		sql("INSERT INTO customers VALUES (1, 'Paris', NULL), (2, 'Paris', NULL), (3, 'Oslo', NULL), (4, NULL, NULL)");
		record = ProfileableRecordCreationUtil.constructProfileableRecord(source, "public", "customers");
		task = (ProfileTask) ObjectUtils.createObject(ProfileTask.ICLASS);
		ObjectUtils.assignObjectId(task);
		task.setName("customers_profile");
		task.getProfileableRecords().add(record);
		// Data domain definition named DD_city. The same name is given to function 7 below, and
		// the data domain summary and reads find it under that name.
		FunctionDefinition domains = (FunctionDefinition) DataDomainInferenceFunction.ICLASS.create();
		domains.setName("DD_city");
		task.getFunctionDefinitions().add(domains);
		taskId = ProfileUtil.getProfileTaskIdentifier(ObjectUtils.getIdentity(task));

		// Datasource identity written into the record and field views so those rows match record.
		String dbd = ProfileCommonUtility.getDatasourceIdentity(record);
		sql("INSERT INTO IDP_PROFILE_VERSION (PROFILE_VERSION_KEY, PROFILE_ID) VALUES (1, ?)", taskId.getProfileTaskID());
		sql("INSERT INTO IDP_PROFILE_RUN (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RUN_STATUS, TIME_CREATED, IS_LATEST)"
				+ " VALUES (1, 1, 'Success', now(), 1)");
		sql("INSERT INTO IDP_RECORD_VIEW (RECORD_KEY, RECORD_NAME, DBD_NAME, FILTER_USED) VALUES (1, 'customers', ?, 0)", dbd);
		// Sampling row for 4 of 4 rows with no sampling; the Column Profile sheet shows it as "All
		// rows (4 rows)".
		sql("INSERT INTO IDP_SAMPLING_METRICS VALUES (1, 1, 1, 'NO_SAMPLING', 4, 4)");
		String[] fields = { "id", "city", "code" };
		// Field keys 1, 2 and 3 map in order to id, city and code through fields[f - 1].
		for (int f = 1; f <= 3; f++) {
			sql("INSERT INTO IDP_FIELD_VIEW (FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME) VALUES (?, ?, 'customers', ?)",
					f, dbd, fields[f - 1]);
		}
		// Field 9 belongs to another record, orders.cust; only the join rows refer to it, and it
		// gives the orders.cust column of the join export.
		sql("INSERT INTO IDP_FIELD_VIEW (FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME) VALUES (9, 'other', 'orders', 'cust')");
		// Functions 1 and 2 profile id, 3 and 4 profile city, 5 and 6 infer the domain of city and
		// id, and 7 is city's data domain. Each is named type plus key, for example CFN_DISTINCT3.
		function(1, 1, "CFN_DISTINCT");
		function(2, 1, "CFN_AGGREGATE");
		function(3, 2, "CFN_DISTINCT");
		function(4, 2, "CFN_AGGREGATE");
		function(5, 2, "CFN_DOMAIN_INFERENCE");
		function(6, 1, "CFN_DOMAIN_INFERENCE");
		function(7, 2, "CFN_DATA_DOMAIN");
		sql("UPDATE IDP_FUNCTION_VIEW SET FUNCTION_NAME = 'DD_city' WHERE FUNCTION_KEY = 7");
		// Distinct counts: function 1 has 4 of 4 ids (100 percent) and function 3 has 3 of 4
		// cities (75 percent), shown as "4|100.00" and "3|75.00".
		sql("INSERT INTO IDP_DVC_RES_SMRY VALUES (1, 1, 1, 1, 4, 4, 100), (1, 1, 3, 1, 4, 3, 75)");
		// Aggregates: id has no nulls, minimum 1, maximum 4 and average 2.5. city has 1 null (25
		// percent), minimum Oslo, maximum Paris and lengths 4 to 5, from "Oslo" and "Paris".
		sql("INSERT INTO IDP_AGG_RES_SMRY (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER, NULL_COUNT,"
				+ " NULL_PERCENT, MINIMUM_VALUE, MAXIMUM_VALUE, AVERAGE_VALUE, MINIMUM_LENGTH, MAXIMUM_LENGTH)"
				+ " VALUES (1, 1, 2, 1, 0, 0, '1', '4', '2.5', 1, 1), (1, 1, 4, 1, 1, 25, 'Oslo', 'Paris', NULL, 4, 5)");
		// Detail row of city's aggregate that shows up as "Top 1 values|Paris" on the Statistics
		// sheet.
		sql("INSERT INTO IDP_AGG_RES_SMRY_DTL VALUES (1, 1, 4, 1, 1, 1, 'Paris')");
		// city's pattern XXXXX covers 75 percent; id's type Integer[n/a] holds no percentage; data
		// domain City conforms on 3 rows, 83.33 percent.
		sql("INSERT INTO IDP_DOM_INF_RES_SMRY VALUES (1, 1, 5, 1, 'XXXXX', 'String[75.0]', 3, 75, 1),"
				+ " (1, 1, 6, 1, '9', 'Integer[n/a]', 4, 100, 0), (1, 1, 7, 1, 'City', NULL, 3, 83.33, 1)");
		for (int id = 1; id <= 4; id++) {
			vf(1, 1, String.valueOf(id), 1);
		}
		vf(3, 2, "Paris", 2);
		vf(3, 2, "Oslo", 1);
		// The NULL value is written as "NULL" in the workbook and as an empty field in CSV.
		vf(3, 2, null, 1);
		// join analysis (function 8): the valid rows pair customers.id with orders.cust
		sql("INSERT INTO IDP_JOIN_VERBOSE_SMRY_DATA VALUES (1, 1, 8, 0, 1, 1, 1, '1', 2), (1, 1, 8, 0, 1, 2, 9, '1', 3)");
	}

	/**
	 * Writes the four rows a field function needs: its definition, a result header, a field run
	 * and a summary. The field run is marked Success, and tests switch it to Failure or delete it
	 * to leave the function out of an export. The function is named type plus key, so function(3,
	 * 2, "CFN_DISTINCT") is named CFN_DISTINCT3.
	 */
	private static void function(int key, int field, String type) throws Exception {
		sql("INSERT INTO IDP_FUNCTION_VIEW (PROFILE_VERSION_KEY, FUNCTION_KEY, FUNCTION_TYPE, FUNCTION_NAME, FIELD_KEY)"
				+ " VALUES (1, ?, ?, ?, ?)", key, type, type + key, field);
		sql("INSERT INTO IDP_FUNCTION_RES (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FUNC_TYPE)"
				+ " VALUES (1, 1, ?, 'FIELD_FUNCTION')", key);
		sql("INSERT INTO IDP_FIELD_RUN (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, RECORD_KEY, FIELD_KEY,"
				+ " FIELD_RUN_STATUS, TIME_CREATED) VALUES (1, 1, ?, 1, ?, 'Success', now())", key, field);
		sql("INSERT INTO IDP_FUNCTION_RES_SMRY VALUES (1, 1, ?, 1)", key);
	}

	/**
	 * Adds one value frequency row to run 1 of version 1; a null value is stored as SQL NULL.
	 */
	private static void vf(int function, int field, String value, int count) throws Exception {
		sql("INSERT INTO IDP_FIELD_VERBOSE_SMRY_DATA (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FIELD_KEY,"
				+ " FIELD_VALUE, FREQUENCY_COUNT) VALUES (1, 1, ?, ?, ?, ?)", function, field, value, count);
	}

	/**
	 * Runs one statement on a connection of its own, binding values to the placeholders in order.
	 * The connection is closed in finally even when the statement fails.
	 */
	private static void sql(String statement, Object... values) throws Exception {
		Connection connection = warehouse.connect();
		try {
			PreparedStatement prepared = connection.prepareStatement(statement);
			for (int i = 0; i < values.length; i++) {
				prepared.setObject(i + 1, values[i]);
			}
			prepared.execute();
		} finally {
			connection.close();
		}
	}

	/**
	 * Files are deleted before the folder, since a directory is removed only when it is empty.
	 */
	@AfterClass
	public static void drop() throws Exception {
		warehouse.drop();
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}

	/**
	 * Polls every 50 ms for at most 600 rounds, about 30 seconds. It returns the last status,
	 * which may still be RUNNING, and leaves the verdict to the caller's assertion.
	 */
	private static ExportStatus await(String jobId) throws Exception {
		ExportStatus status = manager.getExportStatus(jobId);
		for (int i = 0; i < 600 && status.getStatus() == Status.RUNNING; i++) {
			Thread.sleep(50);
			status = manager.getExportStatus(jobId);
		}
		return status;
	}

	/**
	 * Reads the file named by the export detail, decoded as UTF-8 by Files.readAllLines.
	 */
	private static List<String> lines(ProfileExportDetail detail) throws Exception {
		return Files.readAllLines(new File(detail.getExportFilePath(), detail.getExportFileName()).toPath());
	}

	/**
	 * Drains the pipe until read returns null, which ends the stream, keeping only the first
	 * getLength bytes of each block. The text is decoded once, after all blocks are in, so a
	 * character split across two blocks still decodes whole.
	 */
	private static String read(PipedStream<BufferBlock> pipe) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (BufferBlock block = pipe.read(); block != null; block = pipe.read()) {
			out.write(block.getData(), 0, block.getLength());
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static ExportFormat csv() {
		ExportFormat format = ExportFormat.ICLASS.create();
		format.setExportFileFormat(ExportFileFormat.CSV);
		return format;
	}

	/**
	 * Filter for the DVC results of run 1 of version 1 with the given function key. The request ID
	 * annotation set here is returned as the job ID by exportAllVFProfileResults, and abortRequest
	 * looks a request up by it.
	 */
	private static ResultsSummaryDetailFilter valueFrequencies(long function, String requestId) {
		ResultsSummaryDetailFilter filter = ResultsSummaryDetailFilter.ICLASS.create();
		filter.setProfileableRecord(record);
		filter.setFunctionType(FunctionType.DVC);
		ProfileResultsIdentifier results = ProfileResultsIdentifier.ICLASS.create();
		results.setProfileVersionKey(1);
		results.setProfileRunKey(1);
		results.setProfileFunctionKey(function);
		filter.setProfileResultsIdentifier(results);
		IMFRuntime.getInstance().getIObjectInfo(filter).setAnnotation("PROFILING_SERVICE", "REQUEST_ID", requestId);
		return filter;
	}

	/**
	 * The en/US locale gives the dot as decimal separator in the workbook; germanWorkbook switches
	 * to de/DE to get commas.
	 */
	private static ProfileExportContext context(String fileName, String profileName) {
		ProfileExportContext context = ProfileExportContext.ICLASS.create();
		context.setExportFileName(fileName);
		context.setProfileName(profileName);
		context.setLocaleLanguage("en");
		context.setLocaleCountry("US");
		context.setLastModifiedOn("0");
		return context;
	}

	private static XSSFWorkbook workbook(ProfileTaskIdentifier id, ProfileExportContext context) throws Exception {
		return workbook(id, context, CodePage.UTF_8);
	}

	/**
	 * Starts the Excel export, waits for it and asserts success, using the job's error message as
	 * the failure text. It then opens the written file with POI.
	 */
	private static XSSFWorkbook workbook(ProfileTaskIdentifier id, ProfileExportContext context, CodePage codePage)
			throws Exception {
		ProfileExportDetail detail = manager.exportSummaryDataToExcel(id, record, context, codePage, false,
				valueFrequencies(0, null));
		ExportStatus status = await(detail.getJobId());
		assertEquals(status.getErrorMessage(), Status.SUCCESS, status.getStatus());
		return new XSSFWorkbook(new File(detail.getExportFilePath(), detail.getExportFileName()));
	}

	/**
	 * Joins the cells of one zero-based row from column B on, since column A is skipped, separated
	 * by "|". Trailing separators are stripped, so empty cells at the end don't count. A row with
	 * an empty B cell and then 1, 1 and 25.00 gives "|1|1|25.00".
	 */
	private static String row(Sheet sheet, int index) {
		StringBuilder text = new StringBuilder();
		for (int cell = 1; cell < sheet.getRow(index).getLastCellNum(); cell++) {
			text.append(new DataFormatter().formatCellValue(sheet.getRow(index).getCell(cell))).append('|');
		}
		return text.toString().replaceAll("\\|+$", "");
	}

	@Test
	public void columnProfileWorkbook() throws Exception {
		XSSFWorkbook workbook = workbook(taskId, context("customers", "Customers & <Co>"));
		assertEquals(5, workbook.getNumberOfSheets());
		Sheet columns = workbook.getSheet("Column Profile");
		// Index 5 is the sixth sheet row, the sampling line.
		assertEquals("Sampling policy|All rows (4 rows)", row(columns, 5));
		// id's inferred type holds no percentage: it is shown whole, with "-"
		assertTrue(row(columns, 9), row(columns, 9).startsWith("id|4|100.00|-|-|Integer[n/a]|-|integer(10)|1|4|"));
		// City's type column reads "String|75.00": the type from String[75.0] in one cell and its
		// percentage in the next. Oslo and Paris are the minimum and maximum.
		assertTrue(row(columns, 10), row(columns, 10).startsWith("city|3|75.00|1|25.00|String|75.00|varchar(20)|Oslo|Paris|"));
		// City's distinct cell links to row 11 of Values, which is zero-based row 10 below, where
		// city's block begins.
		assertEquals("'Values'!A11", columns.getRow(10).getCell(2).getHyperlink().getAddress());
		// the Values sheet is written as XML text apart from POI, the profile name escaped in it
		Sheet values = workbook.getSheet("Values");
		assertEquals("Profile: Customers & <Co>", row(values, 2));
		assertEquals("Column|Value|Frequency|Percent", row(values, 4));
		// id's first value, 1, occurs once in 4 rows: 25.00 percent.
		assertEquals("|1|1|25.00", row(values, 6));
		assertEquals("city", row(values, 10));
		assertEquals("|Paris|2|50.00", row(values, 11));
		// Paris at row 11 and Oslo at row 12 leave row 13 for the NULL value, 1 of 4.
		assertEquals("|NULL|1|25.00", row(values, 13));
		assertEquals("|XXXXX|3|75.0", row(workbook.getSheet("Patterns"), 7));
		Sheet statistics = workbook.getSheet("Statistics");
		assertEquals("Average|2.5", row(statistics, 5));
		assertEquals("Top 1 values|Paris", row(statistics, 11));
		assertEquals("Name|Customers & <Co>", row(workbook.getSheet("Properties"), 5));
		// the value frequency file, the template and the sheet parts are gone
		assertEquals(Collections.emptyList(), leftovers());
	}

	@Test
	public void germanWorkbook() throws Exception {
		ProfileExportContext german = context("kunden", "p");
		german.setLocaleLanguage("de");
		german.setLocaleCountry("DE");
		// Same data as columnProfileWorkbook; only the decimal separator changes with the locale.
		Sheet columns = workbook(taskId, german).getSheet("Column Profile");
		assertTrue(row(columns, 10), row(columns, 10).startsWith("city|3|75,00|1|25,00|String|75,00|"));
	}

	@Test
	public void workbookValuesInTheExportCodePage() throws Exception {
		// ø lies within ISO-8859-1, so the value must survive an export in that code page. The
		// finally block puts Oslo back for the other tests.
		sql("UPDATE IDP_FIELD_VERBOSE_SMRY_DATA SET FIELD_VALUE = 'Troms\u00f8' WHERE FIELD_VALUE = 'Oslo'");
		try {
			XSSFWorkbook workbook = workbook(taskId, context("latin", "p"), CodePage.ISO_8859_1);
			assertEquals("|Troms\u00f8|1|25.00", row(workbook.getSheet("Values"), 12));
		} finally {
			sql("UPDATE IDP_FIELD_VERBOSE_SMRY_DATA SET FIELD_VALUE = 'Oslo' WHERE FIELD_VALUE = 'Troms\u00f8'");
		}
	}

	/**
	 * Names of files the workbook export leaves behind: value frequency files, templates and XML
	 * sheet parts.
	 */
	private static List<String> leftovers() {
		List<String> names = new ArrayList<String>();
		for (String name : folder.list()) {
			if (name.startsWith("AllVFResults") || name.startsWith("ProfileExportTemplate") || name.endsWith(".xml")) {
				names.add(name);
			}
		}
		return names;
	}

	@Test
	public void workbookOfAnEmptySplitOrPartlyProfiledRun() throws Exception {
		// Task ID "none" has no stored results, so the job ends in FAILURE with the empty profile
		// message code and writes no file.
		ProfileExportDetail empty = manager.exportSummaryDataToExcel(ProfileUtil.getProfileTaskIdentifier("none"),
				record, context("empty", "none"), CodePage.UTF_8, false, valueFrequencies(0, null));
		ExportStatus status = await(empty.getJobId());
		assertEquals(Status.FAILURE, status.getStatus());
		assertTrue(status.getErrorMessage(), status.getErrorMessage().contains(IdpMsg.FAILED_TO_EXPORT_EMPTY_PROFILE.getMsgCode()));
		assertFalse(new File(folder, "empty.xlsx").exists());

		// code has more distinct values than one sheet holds but none kept: a second Values sheet is made for it
		function(10, 3, "CFN_DISTINCT");
		function(11, 3, "CFN_AGGREGATE");
		// Function 10 claims 1040000 distinct values while only 4 rows exist, and no value
		// frequency rows are stored for field 3.
		sql("INSERT INTO IDP_DVC_RES_SMRY VALUES (1, 1, 10, 1, 4, 1040000, 100)");
		sql("INSERT INTO IDP_AGG_RES_SMRY (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER, NULL_COUNT,"
				+ " NULL_PERCENT, MINIMUM_LENGTH, MAXIMUM_LENGTH) VALUES (1, 1, 11, 1, 0, 0, 5, 5)");
		// The property is raised for this export only and cleared in finally, together with the
		// field runs of functions 10 and up, so other tests see no code functions.
		System.setProperty("MaxValueFrequencyPairs", "2000000");
		try {
			XSSFWorkbook workbook = workbook(taskId, context("split", "split"));
			assertEquals("|Paris|2|50.00", row(workbook.getSheet("Values"), 11));
			assertEquals(3, workbook.getSheet("Values_1").getLastRowNum());
		} finally {
			System.clearProperty("MaxValueFrequencyPairs");
			sql("DELETE FROM IDP_FIELD_RUN WHERE FUNCTION_KEY >= 10");
		}

		// with the first column left out of the run, the percentages are still of the profiled rows
		sql("UPDATE IDP_FIELD_RUN SET FIELD_RUN_STATUS = 'Failure' WHERE FIELD_KEY = 1");
		try {
			XSSFWorkbook workbook = workbook(taskId, context("noId", "noId"));
			assertEquals("|Paris|2|50.00", row(workbook.getSheet("Values"), 6));
		} finally {
			sql("UPDATE IDP_FIELD_RUN SET FIELD_RUN_STATUS = 'Success' WHERE FIELD_KEY = 1");
		}
	}

	@Test
	public void summaryAndDetailResultsToFileAndStream() throws Exception {
		ResultsSummaryDetailFilter filter = valueFrequencies(3, null);
		ResultsSummaryDetailSortOption sort = ResultsSummaryDetailSortOption.ICLASS.create();
		sort.setSortOption(SortOptionEnum.VALUE);
		filter.setSortOption(sort);
		// Sorting by VALUE puts Oslo before Paris and the null value last. The file export, called
		// with true, has a header line; the stream below, called with false, has none.
		ProfileExportDetail detail = manager.exportSummaryDetailResults(filter, "city", csv(), CodePage.UTF_8, true);
		assertEquals("city.csv", detail.getExportFileName());
		assertEquals(Status.SUCCESS, await(detail.getJobId()).getStatus());
		assertEquals(Arrays.asList("\"Value\",\"Frequency\"", "\"Oslo\",1", "\"Paris\",2", ",1"), lines(detail));

		// Pipe of four blocks, drained on this thread by read once the export call returns.
		PipedStream<BufferBlock> pipe = new PipedStream<BufferBlock>(4);
		manager.exportSummaryDetailResultsData(pipe, filter, "cityStream", csv(), CodePage.UTF_8, false);
		assertEquals("\"Oslo\",1\n\"Paris\",2\n,1\n", read(pipe));

		// a name that leads out of the export folder is refused
		try {
			// The refusal comes as an exception from the call itself, not as a job status.
			manager.exportSummaryDetailResults(filter, "../city", csv(), CodePage.UTF_8, true);
			fail("exported outside the export folder");
		} catch (RuntimeException expected) {
			assertFalse(new File(folder.getParentFile(), "city.csv").exists());
		}
	}

	@Test
	public void allValueFrequenciesToFile() throws Exception {
		// The job ID is the request ID annotated on the filter, "vf-1". The file holds each
		// field's values in turn, in the frequency order stored.
		ProfileExportDetail detail = manager.exportAllVFProfileResults(valueFrequencies(0, "vf-1"), taskId, "all",
				csv(), CodePage.UTF_8, true);
		assertEquals("vf-1", detail.getJobId());
		List<String> lines = lines(detail);
		// The header and every row carry the literal marker @@@_### after each field but the last,
		// exactly as the export writes it.
		assertEquals("\"Column\"@@@_###,\"Value\"@@@_###,\"Frequency\"", lines.get(0));
		assertEquals("\"id\"@@@_###,\"1\"@@@_###,1", lines.get(1));
		assertEquals(Arrays.asList("\"city\"@@@_###,\"Paris\"@@@_###,2", "\"city\"@@@_###,\"Oslo\"@@@_###,1",
				"\"city\"@@@_###,@@@_###,1"), lines.subList(5, 8));
	}

	@Test
	public void failedMappingsAreReportedAsFailures() throws Exception {
		// Renaming the value frequency table makes every export that reads it fail; the finally
		// block renames it back.
		sql("ALTER TABLE IDP_FIELD_VERBOSE_SMRY_DATA RENAME TO MOVED");
		try {
			ProfileExportDetail detail = manager.exportSummaryDetailResults(valueFrequencies(3, null), "broken", csv(),
					CodePage.UTF_8, true);
			// The single-field export runs as a job and reports FAILURE through its status.
			assertEquals(Status.FAILURE, await(detail.getJobId()).getStatus());
			try {
				// The all-fields export reports the same failure by throwing from the call.
				manager.exportAllVFProfileResults(valueFrequencies(0, null), taskId, "brokenAll", csv(), CodePage.UTF_8, true);
				fail("a failed value frequency export returned");
			} catch (RuntimeException expected) {
			}
		} finally {
			sql("ALTER TABLE MOVED RENAME TO IDP_FIELD_VERBOSE_SMRY_DATA");
		}
	}

	/**
	 * Live drilldown of the customers rows whose city is Paris, read through the source with no
	 * stored run identifier.
	 */
	private static LiveResultsDrilldownFilter paris() {
		LiveResultsDrilldownFilter filter = LiveResultsDrilldownFilter.ICLASS.create();
		filter.setProfileableRecord(record);
		filter.setFunctionType(FunctionType.DVC);
		FilterValue value = FilterValue.ICLASS.create();
		FilterRowDetails row = FilterRowDetails.ICLASS.create();
		FilterColumnValue city = FilterColumnValue.ICLASS.create();
		city.setName("city");
		city.setValue("Paris");
		row.getColValues().add(city);
		value.getFilterRows().add(row);
		filter.setFilterValue(value);
		return filter;
	}

	/** The valid rows of the join function of run 1 of version 1 with the given key. */
	private static JoinResultsDrilldownFilter validJoinRows(long functionKey) {
		JoinResultsDrilldownFilter join = JoinResultsDrilldownFilter.ICLASS.create();
		join.setProfileableRecord(record);
		join.setFunctionType(FunctionType.REF_INT_ANAL);
		join.setVerbosePolicy(VerbosePolicy.VALID_ROWS);
		join.setFilterValue(FilterValue.ICLASS.create());
		ProfileResultsIdentifier results = ProfileResultsIdentifier.ICLASS.create();
		results.setProfileVersionKey(1);
		results.setProfileRunKey(1);
		results.setProfileFunctionKey(functionKey);
		join.setProfileResultsIdentifier(results);
		return join;
	}

	@Test
	public void drilldownRowsToFileAndStream() throws Exception {
		ProfileExportDetail detail = manager.exportDrilldownResults(paris(), "paris", csv(), CodePage.UTF_8, true);
		assertEquals(Status.SUCCESS, await(detail.getJobId()).getStatus());
		// Rows 1 and 2 match Paris, and their NULL code is left as an empty field.
		assertEquals(Arrays.asList("\"id\",\"city\",\"code\"", "1,\"Paris\",", "2,\"Paris\","), lines(detail));

		PipedStream<BufferBlock> pipe = new PipedStream<BufferBlock>(4);
		manager.exportDrilldownResultsData(pipe, paris(), "parisStream", csv(), CodePage.UTF_8, false);
		assertEquals("1,\"Paris\",\n2,\"Paris\",\n", read(pipe));

		detail = manager.exportDrilldownResults(validJoinRows(8), "valid", csv(), CodePage.UTF_8, true);
		assertEquals(Status.SUCCESS, await(detail.getJobId()).getStatus());
		// The join header is made of FREQUENCY_ followed by each record name, then record.field
		// names; the row carries frequencies 2 and 3 and value 1 twice.
		assertEquals(Arrays.asList("FREQUENCY_customers,FREQUENCY_orders,customers.id,orders.cust", "2,3,1,1"),
				lines(detail));
	}

	@Test
	public void validJoinRowsQuoteCommasAndLeaveNullsEmpty() throws Exception {
		// Join function 10 with a value that holds a comma and a NULL value on the orders side.
		sql("INSERT INTO IDP_JOIN_VERBOSE_SMRY_DATA VALUES (1, 1, 10, 0, 1, 1, 1, 'Paris, TX', 2), (1, 1, 10, 0, 1, 2, 9, NULL, 3)");
		ProfileExportDetail detail = manager.exportDrilldownResults(validJoinRows(10), "validQuoted", csv(), CodePage.UTF_8, true);
		ExportStatus status = await(detail.getJobId());
		assertEquals(status.getErrorMessage(), Status.SUCCESS, status.getStatus());
		assertEquals(Arrays.asList("FREQUENCY_customers,FREQUENCY_orders,customers.id,orders.cust", "2,3,\"Paris, TX\","),
				lines(detail));
	}

	@Test
	public void dataDomainSummary() throws Exception {
		// The summary is written before the call returns, so the file is read without awaiting a
		// job.
		ProfileExportDetail detail = manager.exportProfileResultsSummary(context("domains", "p"), task);
		assertEquals(Arrays.asList("Source,Column,Data domain function,Value,Conforming rows,Conforming percent",
				"customers,city,DD_city,City,3,83.33"), lines(detail));
		ProfileDefinition definition = (ProfileDefinition) ProfileDefinition.ICLASS.create();
		definition.getProfileTasks().add(task);
		// A definition holding the task exports the same data domain row as the task itself.
		detail = manager.exportProfileResultsSummary(context("domains2", "p"), definition);
		assertEquals("customers,city,DD_city,City,3,83.33", lines(detail).get(1));
	}

	@Test
	public void resultReads() throws Exception {
		assertEquals(6, manager.getFieldResults(taskId, record.getProfileableFields()).size());
		// Names follow the type-plus-key rule of function(), so both stored functions are found.
		List<FieldRunFunctionResult> results = manager.getFieldResults(taskId, Collections.singletonList(record),
				Arrays.asList("CFN_DISTINCT3", "CFN_AGGREGATE2"));
		assertEquals(2, results.size());
		List<FieldRunFunctionResult> domains = manager.getProfileDDResults(task);
		assertEquals(1, domains.size());
		assertEquals("City", ((DomainInferenceResultSummary) domains.get(0).getFieldFunctionResult().getResultRows().get(0))
				.getDomainValue());
		ProfileTask plain = (ProfileTask) ObjectUtils.createObject(ProfileTask.ICLASS);
		ObjectUtils.assignObjectId(plain);
		plain.getProfileableRecords().add(record);
		// A task with no data domain function gets null rather than an empty list.
		assertNull(manager.getProfileDDResults(plain));
		try {
			manager.getFieldResults(taskId, Collections.<com.valmeto.metadata.profile.ProfileableField> emptyList());
			fail("results of no fields");
		} catch (RuntimeException expected) {
		}
	}

	/** Whether, within 10 s, as many queries as given wait for the lock on customers. */
	private static boolean waiting(Connection connection, int queries) throws Exception {
		for (int i = 0; i < 200; i++) {
			ResultSet count = connection.createStatement().executeQuery(
					"SELECT count(*) FROM pg_locks WHERE NOT granted AND relation = 'customers'::regclass");
			if (count.next() && count.getInt(1) == queries) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void jobControl() throws Exception {
		// An unknown job ID reports SUCCESS, and aborting it returns null.
		assertEquals(Status.SUCCESS, manager.getExportStatus("no-such-job").getStatus());
		assertNull(manager.abortExport("no-such-job"));

		ProfileExportDetail detail = manager.exportSummaryDataToExcel(taskId, record, context("aborted", "p"),
				CodePage.UTF_8, false, valueFrequencies(0, null));
		// Aborting right after the start returns and keeps CANCELLING, whatever stage the job has
		// reached.
		assertEquals(Status.CANCELLING, manager.abortExport(detail.getJobId()).getStatus());
		assertEquals(Status.CANCELLING, manager.getExportStatus(detail.getJobId()).getStatus());

		// abortRequest stops the mapping of a drilldown export that waits for its source
		Connection lock = warehouse.connect();
		try {
			// The exclusive lock is held in an open transaction until the finally block rolls it
			// back, so every query on customers blocks until then.
			lock.setAutoCommit(false);
			lock.createStatement().execute("LOCK TABLE customers IN ACCESS EXCLUSIVE MODE");
			// abortExport stops the mapping of a drilldown export too: its query, waiting for the source, ends
			detail = manager.exportDrilldownResults(paris(), "lockedToo", csv(), CodePage.UTF_8, true);
			// One ungranted request shows the drilldown query is blocked on the lock; zero after
			// the abort shows it has ended.
			assertTrue(waiting(lock, 1));
			assertEquals(Status.CANCELLING, manager.abortExport(detail.getJobId()).getStatus());
			assertTrue(waiting(lock, 0));
			assertFalse(new File(folder, "lockedToo.csv").exists());

			AbstractResultsDrilldownFilter filter = paris();
			// The request ID lets abortRequest reach this export by request rather than by job.
			IMFRuntime.getInstance().getIObjectInfo(filter).setAnnotation("PROFILING_SERVICE", "REQUEST_ID", "req-1");
			detail = manager.exportDrilldownResults(filter, "locked", csv(), CodePage.UTF_8, true);
			Thread.sleep(500);
			// After 500 ms the blocked export has not finished, so it is still RUNNING.
			assertEquals(Status.RUNNING, manager.getExportStatus(detail.getJobId()).getStatus());
			Status status = Status.RUNNING;
			// abortRequest is repeated every 100 ms, for at most 10 seconds, until the job leaves
			// RUNNING.
			for (int i = 0; i < 100 && status == Status.RUNNING; i++) {
				manager.abortRequest("req-1");
				Thread.sleep(100);
				status = manager.getExportStatus(detail.getJobId()).getStatus();
			}
			assertFalse(status == Status.RUNNING);
			assertFalse(new File(folder, "locked.csv").exists());
		} finally {
			lock.rollback();
			lock.close();
		}
	}
}

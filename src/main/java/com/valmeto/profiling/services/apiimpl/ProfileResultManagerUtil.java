package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.ProfileResultManager;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.FilterValue;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileExportDetail;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.ResultsSummaryDetailSortOption;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.persist.result.ColumnRunFunctionIdentifier;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.impl.DomainInferenceResultSummaryImpl;
import com.valmeto.profiling.services.model.persist.result.verbose.ProfileableFieldDetail;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseIFactory;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableFieldView;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.SourceviewIFactory;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.result.ColumnProfileResultsUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helper methods used for handling profile results.
 *
 */
class ProfileResultManagerUtil {

	/**
	 * Prefix for the two frequency columns built in convertVerboseSummaryToDetail; a first entry
	 * named "ORDERS.ID" gives "FREQUENCY_ORDERS".
	 */
	private static final String FREQUENCY = "FREQUENCY_";

	/**
	 * Method Used to get the Verbose Filter for a profiled record and its
	 * profiled values This function is used to get the DVC rows of the given
	 * field.
	 * 
	 * @param fieldName
	 *            : Name of the profiled field.
	 * @param fieldRunIdentifier
	 *            : Identifier of the profile version, run, function and table
	 *            of the DVC.
	 * @return Filter object for the given identifier and fieldName.
	 */
	static ResultsSummaryDetailFilter getDVCVerboseFilter(String fieldName,
			ColumnRunFunctionIdentifier fieldRunIdentifier) {

		// The filter targets exactly one table and one column, and asks for every DVC row of that
		// column.
		ResultsSummaryDetailFilter summaryFilter = ResultsSummaryDetailFilter.ICLASS
				.create();

		ProfileResultsIdentifier resultsIdentifier = ProfileResultsIdentifier.ICLASS
				.create();
		resultsIdentifier.setProfileVersionKey(fieldRunIdentifier
				.getProfileVersionKey());
		resultsIdentifier.setProfileRunKey(fieldRunIdentifier
				.getProfileRunKey());
		resultsIdentifier.setProfileFunctionKey(fieldRunIdentifier
				.getFunctionKey());

		// The table key is the only record key, so the filter covers just that table.
		resultsIdentifier.getRecordKey().add(fieldRunIdentifier.getTableKey());
		summaryFilter.setProfileResultsIdentifier(resultsIdentifier);

		ResultsSummaryDetailSortOption sortOption = ResultsSummaryDetailSortOption.ICLASS
				.create();
		summaryFilter.setSortOption(sortOption);

		FilterValue filterValue = FilterValue.ICLASS.create();
		FilterRowDetails rowDetails = FilterRowDetails.ICLASS.create();
		filterValue.getFilterRows().add(rowDetails);

		// Only the name is set; the filter row carries no column value.
		FilterColumnValue columnValue = FilterColumnValue.ICLASS.create();
		columnValue.setName(fieldName);

		rowDetails.getColValues().add(columnValue);

		summaryFilter.setFilterValue(filterValue);

		summaryFilter.setFunctionType(FunctionType.DVC);
		summaryFilter.setVerbosePolicy(VerbosePolicy.ALL_ROWS);

		return summaryFilter;
	}

	/**
	 * Method used to Convert the verbose summary data -which comes from
	 * database- to the verbose detail data. Entries with the same row number
	 * are grouped into one verbose detail row. Each row starts with the
	 * frequency of the record named by the first entry and ends with the
	 * frequency of the record named by the last entry. If both record names
	 * are the same, the second frequency field gets the suffix "_1".
	 * 
	 * @param verboseSmryData
	 * @return
	 */
	static List<VerboseDetailData> convertVerboseSummaryToDetail(
			List<VerboseSummaryData> verboseSmryData) {

		// Null or empty input returns an immutable empty list. Everything below relies on at least
		// one entry, both for get(0) and for closing the last row.
		if (verboseSmryData == null || verboseSmryData.size() == 0) {
			return Collections.emptyList();
		}

		List<VerboseDetailData> verboseDetails = new ArrayList<VerboseDetailData>();
		// -1 means no row is open yet, so real row numbers must never be -1.
		long rowNumber = -1;
		long prevRowNumber = -1;
		// index of the last entry.
		int lastEntryIndex = verboseSmryData.size() - 1;

		// Takes the text before the first dot, or the whole name if there is none. The source name
		// comes from the first entry and the lookup name from the last, and both are used for
		// every row.
		String leftSrcFrequency = FREQUENCY
				+ verboseSmryData.get(0).getFieldName().split("\\.")[0];
		String rightSrcFrequency = FREQUENCY
				+ verboseSmryData.get(lastEntryIndex).getFieldName()
						.split("\\.")[0];

		// Source Frequency and Lookup Frequency filed name should not be same.
		if (rightSrcFrequency.equals(leftSrcFrequency)) {
			// Without the suffix both frequency columns would share one name, and the export map
			// keyed by field name would keep only one of them.
			rightSrcFrequency += "_1";
		}

		VerboseDetailData detailData = null;
		VerboseSummaryData prevData = null;

		// Entries of one row must be adjacent; a row number that shows up again later starts a
		// second row. Example: (row 1, ORDERS.ID, count 2), (row 1, ITEMS.ID, count 3) gives
		// [FREQUENCY_ORDERS=2, ORDERS.ID, ITEMS.ID, FREQUENCY_ITEMS=3].
		for (VerboseSummaryData data : verboseSmryData) {

			rowNumber = data.getRowNumber();

			// Every New row number will represent a new VerboseDetailData.
			if (rowNumber != prevRowNumber) {

				// Lookup Frequency should be added into the previous Row.
				if (prevRowNumber != -1) {
					// Closes the previous row with the count of its last entry, held in prevData.
					detailData.getVerboseFieldDetails().add(
							createProfileFieldDetail(rightSrcFrequency,
									"" + prevData.getOccurenceCount()));
				}

				detailData = VerboseIFactory.I_INSTANCE
						.createVerboseDetailData();
				verboseDetails.add(detailData);
				prevRowNumber = rowNumber;

				// Source Frequency should be the first element in
				// the new row.
				detailData.getVerboseFieldDetails().add(
						createProfileFieldDetail(leftSrcFrequency,
								data.getOccurenceCount() + ""));
			}

			// adding the corresponding fieldDetail to the
			// VerboseDetail object
			detailData.getVerboseFieldDetails().add(
					createProfileFieldDetail(data.getFieldName(),
							data.getFieldValue()));
			// Kept so that closing a row, here or after the loop, uses that row's last entry.
			prevData = data;
		}

		// Adding the last lookup Freqency to the last detailData object.
		detailData.getVerboseFieldDetails().add(
				createProfileFieldDetail(rightSrcFrequency,
						"" + prevData.getOccurenceCount()));

		return verboseDetails;
	}

	/**
	 * Method used to get all the patterns of the selected field for the given
	 * profile task.
	 * 
	 * 
	 * @param drilldownFilter
	 *            : DrilldownFilter object used to get the details of the fields
	 *            & its profiled values.
	 * @param functionKey
	 * @return list of all the patterns (excluding Others) of the selected
	 *         field
	 * @throws InvalidConnectionException
	 * @throws ProfilingException
	 */
	static List<String> getAllPatterns(
			AbstractResultsDrilldownFilter drilldownFilter, long functionKey)
			throws InvalidConnectionException, ProfilingException {

		ProfileResultManager profileResultManager = ServiceFactoryImpl
				.getInstance().getProfileResultManager();

		String profileTaskId = drilldownFilter.getDrilldownDomainInfo()
				.getObjectId();

		List<ProfileableField> allFields = new ArrayList<ProfileableField>();
		// The selected field is the first column of the first filter row. An empty row or column
		// list throws IndexOutOfBoundsException.
		String selectedFieldName = drilldownFilter
				.getFilterValue().getFilterRows().get(0).getColValues().get(0)
				.getName();
		// Only the first field with a matching name is used. If no field matches, getFieldResults
		// gets an empty list.
		for (ProfileableField profField : drilldownFilter.getProfileableRecord()
				.getProfileableFields()) {
			if (profField.getName().equals(selectedFieldName)) {
				allFields.add(profField);
				break;
			}
		}

		List<FieldRunFunctionResult> fieldRunResultList = profileResultManager
				.getFieldResults(
						ProfileUtil.getProfileTaskIdentifier(profileTaskId),
						allFields);

		List<String> patterns = new ArrayList<String>();
		for (FieldRunFunctionResult result : fieldRunResultList) {
			FieldFunctionResult r = result.getFieldFunctionResult();
			List<FieldFunctionResultSummary> list = r.getResultRows();
			for (FieldFunctionResultSummary summary : list) {
				// Only domain inference summaries add patterns; other summary types are skipped.
				if (summary instanceof DomainInferenceResultSummaryImpl) {
					DomainInferenceResultSummaryImpl s = (DomainInferenceResultSummaryImpl) summary;

					// "Others" is dropped whatever its case. Duplicates across results are kept.
					if (!"Others".equalsIgnoreCase(s.getDomainValue()))
						patterns.add(s.getDomainValue());
				}
			}
		}

		return patterns;
	}

	/**
	 * Method which is used to determine whether the drilledown contains the
	 * OthersPattern
	 * 
	 * @param resultsDrilldownFilter
	 *            : Filter object which contains the information about the
	 *            filters to be applied and the current filter details.
	 * @return - boolean value indicating the presence of the OthersPattern.
	 */
	static boolean isOthersPatternPresent(
			AbstractResultsDrilldownFilter resultsDrilldownFilter) {

		// Only DOMAIN_INF filters are inspected; every other function type returns false.
		if (resultsDrilldownFilter.getFunctionType() == FunctionType.DOMAIN_INF) {
			FilterValue filterValue = resultsDrilldownFilter.getFilterValue();
			for (FilterRowDetails rowDetail : filterValue.getFilterRows()) {
				for (FilterColumnValue value : rowDetail.getColValues()) {
					// This match is case-sensitive, unlike the exclusion in getAllPatterns. Each
					// column value must be non-null.
					if (value.getValue().equals("Others")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * This method is used create the single verbose field data say,
	 * "ORDERS_LINEITEM_ORDERNUM", "135536"
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	static ProfileableFieldDetail createProfileFieldDetail(String name,
			String value) {

		// The value is stored as an IMF primitive. Only the field name is set on the view here.
		ProfileableFieldDetail fieldDetail = VerboseIFactory.I_INSTANCE
				.createProfileableFieldDetail();
		fieldDetail.setFieldValue(ProfileCommonUtility
				.createIMFPrimitive(value));

		ProfileableFieldView fieldView = SourceviewIFactory.I_INSTANCE
				.createProfileableFieldView();
		fieldView.setFieldName(name);
		fieldDetail.setProfileableFieldView(fieldView);

		return fieldDetail;
	}

	/**
	 * Method used to get the ProfileExportDetail name and path as a
	 * ProfileExportDetail
	 * 
	 * @param exportFile
	 *            : File to be exported contains the name and path of the file
	 * @return the ProfileExportDetail which contains the name and path of the
	 *         exported file
	 */
	static ProfileExportDetail getProfileExportDetail(File exportFile) {

		ProfileExportDetail exportResults = ProfileExportDetail.ICLASS
				.create();

		exportResults.setExportFileName(exportFile.getName());
		// java.io.File returns null here when the path has no parent part.
		exportResults.setExportFilePath(exportFile.getParent());

		return exportResults;
	}

	/**
	 * Method used to write the verbose results to the export file as comma
	 * separated values. The header holds the qualified field names of the
	 * first row, sorted alphabetically, and each following line holds the
	 * values of one row in that order.
	 * 
	 * @param exportFile
	 *            : file for export
	 * @param results
	 *            : results to be exported
	 * 
	 */
	static void createExportFile(File exportFile, List<VerboseDetailData> results)
			throws Exception {

		// Null or empty results return before the writer opens, so no file is created or
		// truncated.
		if (results == null || results.size() == 0) {
			return;
		}

		BufferedWriter bufferedWriter = null;
		String comma = ",";
		String newLine = System.getProperty("line.separator");

		try {

			// FileWriter replaces any existing file and uses the platform default charset.
			bufferedWriter = new BufferedWriter(new FileWriter(exportFile));

			// The first row alone fixes the header and column order. A column that only later rows
			// have is not written.
			List<String> sortedFieldNames = getSortedFieldNames(results.get(0));

			// write the first column name header
			bufferedWriter.write(sortedFieldNames.get(0));

			// write all the remaining columns preceding comma
			for (int i = 1; i < sortedFieldNames.size(); i++) {
				bufferedWriter.write(comma);
				bufferedWriter.write(sortedFieldNames.get(i));
			}

			bufferedWriter.write(newLine);

			HashMap<String, String> fieldNameToValueMap = new HashMap<String, String>();

			for (VerboseDetailData row : results) {

				List<ProfileableFieldDetail> columns = row
						.getVerboseFieldDetails();

				// populate the field name to field value map for this row
				for (ProfileableFieldDetail column : columns) {
					String fieldName = getQualifiedFieldName(column
							.getProfileableFieldView());
					// unwrap the IMF primitive field value to a string
					String fieldValue = (String) unboxIMFPrimitive(column
							.getFieldValue());

					// A later detail with the same qualified name overwrites an earlier one in the
					// same row.
					fieldNameToValueMap.put(fieldName, fieldValue);
				}

				// write the first column value of this row
				String fieldName = sortedFieldNames.get(0);
				bufferedWriter.write(ColumnProfileResultsUtil.quote(fieldNameToValueMap.get(fieldName)));

				// write all the other columns of this row preceded by comma
				for (int i = 1; i < sortedFieldNames.size(); i++) {
					bufferedWriter.write(comma);
					fieldName = sortedFieldNames.get(i);
					bufferedWriter.write(ColumnProfileResultsUtil.quote(fieldNameToValueMap.get(fieldName)));

				}

				// clear the map in preparation of next row contents
				fieldNameToValueMap.clear();

				bufferedWriter.write(newLine);
			}// loop rows

		} finally {
			// The writer is closed even when writing fails, which also flushes whatever is
			// buffered.
			if (bufferedWriter != null)
				bufferedWriter.close();
		}
	}

	/**
	 * Takes result rows and the object identified by given filter as input and
	 * returns Verbose details converted from object and result rows
	 * 
	 * @param rows
	 *            result rows you get when you execute the query corresponding
	 *            to srcObjectFilter
	 * @param srcDrilldownFilter
	 *            filter that identifies the object
	 * @param fieldNames
	 * @return
	 */
	static List<VerboseDetailData> convertToVerboseDetailData(
			List<List<Object>> rows,
			AbstractResultsDrilldownFilter srcDrilldownFilter,
			List<String> fieldNames) {

		List<ProfileableField> profileableFields = srcDrilldownFilter
				.getProfileableRecord().getProfileableFields();

		List<VerboseDetailData> result = new ArrayList<VerboseDetailData>();
		List<String> resultColumnNames = new ArrayList<String>();
		// To check the field specific data type.
		Map<String, String> fieldTypeMap = ProfileCommonUtility
				.getColumnFieldMap(srcDrilldownFilter.getProfileableRecord());

		// Row values are positional. Staged filters take their names from the caller's fieldNames,
		// and live filters take the verbose fields in record order. A row with more values than
		// names throws IndexOutOfBoundsException.
		if (srcDrilldownFilter instanceof StagedResultsDrilldownFilter) {
			resultColumnNames.addAll(fieldNames);
		} else {
			for (ProfileableField field : profileableFields) {
				if (field.isVerbose()) {
					resultColumnNames.add(field.getName());
				}
			}
		}
		// Null rows give an empty, mutable list.
		if (rows != null) {
			for (List<Object> row : rows) {
				VerboseDetailData verboseDetailData = VerboseIFactory.I_INSTANCE
						.createVerboseDetailData();
				int index = 0;
				for (Object column : row) {
					String columnValue = null;
					ProfileableFieldDetail profileableFieldDetail = VerboseIFactory.I_INSTANCE
							.createProfileableFieldDetail();
					ProfileableFieldView profileableFieldView = SourceviewIFactory.I_INSTANCE
							.createProfileableFieldView();
					profileableFieldView.setFieldName(resultColumnNames
							.get(index++));
					// to store the field specific data type.
					String fieldType = fieldTypeMap
							.get(profileableFieldView.getFieldName());
					// Null is kept as null and still passed on for type conversion.
					if (column == null) {
						columnValue = null;
					} else if (PlatformDataType.dateDT.getName().equals(fieldType)) {
						// Dates are written in GMT, so epoch 0 becomes "01/01/1970 00:00:00". The
						// value must be a java.util.Date.
						DateFormat formatter = new SimpleDateFormat(
								"MM/dd/yyyy HH:mm:ss");
						formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
						columnValue = formatter.format((Date) column);
					} else {
						columnValue = column.toString();
					}
					Object obj = ProfileCommonUtility.getColumnValueByFieldType(
							columnValue, fieldType);
					profileableFieldDetail.setFieldValue(obj);
					profileableFieldDetail
							.setProfileableFieldView(profileableFieldView);
					verboseDetailData.getVerboseFieldDetails().add(
							profileableFieldDetail);
				}
				result.add(verboseDetailData);
			}
		}
		return result;
	}

	/**
	 * Takes a verbose row and returns a list of qualified field names which
	 * represent the columns in the verbose row, sorted alphabettically. This
	 * sorted list of qualified field names is used to write output to the
	 * export file in the correct order.
	 * 
	 * @param firstRow
	 * @return
	 */
	private static List<String> getSortedFieldNames(VerboseDetailData firstRow) {

		ArrayList<String> qualifiedFieldNames = new ArrayList<String>();

		for (ProfileableFieldDetail column : firstRow.getVerboseFieldDetails()) {

			ProfileableFieldView fieldView = column.getProfileableFieldView();
			qualifiedFieldNames.add(getQualifiedFieldName(fieldView));
		}

		// Natural String order is case-sensitive, so "B.x" sorts before "a.y".
		Collections.sort(qualifiedFieldNames);

		return qualifiedFieldNames;
	}

	/**
	 * Takes a field view and returns a qualified field name
	 * 
	 * @param fieldView
	 * @return
	 */
	private static String getQualifiedFieldName(ProfileableFieldView fieldView) {
		String recordName = fieldView.getRecordName();
		String fieldName = fieldView.getFieldName();
		String qualifiedFieldName;

		// A blank or whitespace-only record name counts as absent: ("ORDERS", "ID") gives
		// "ORDERS.ID", and ("  ", "ID") gives "ID".
		if (recordName != null && recordName.trim().length() > 0) {
			qualifiedFieldName = recordName + "." + fieldName;
		} else {
			qualifiedFieldName = fieldName;
		}
		return qualifiedFieldName;
	}

	/**
	 * If obj is IMF primitive, unbox it and return java String. Else return obj
	 * as is.
	 * 
	 * @param obj
	 * @return
	 */
	private static Object unboxIMFPrimitive(Object obj) {

		// Null and non-primitive values pass through unchanged.
		if (obj != null && IMFRuntime.getInstance().isIMFPrimitive(obj)) {
			obj = IMFRuntime.getInstance().unboxIMFPrimitive(obj);
		}

		return obj;
	}

	/**
	 * Method that is used to create VerboseInternalFilter which encapsulates
	 * the parameters that are internally used for fetching verbose data from
	 * underlying database.
	 * <ul>
	 * <li>1. Set the patterns (excluding Others) if the drilldown filter
	 * contains " Others " pattern</li>
	 * <li>2. Set the record verbose summary data for referential integrity
	 * analysis</li>
	 * </ul>
	 * 
	 * @param profileResultManagerDAO
	 *            - profileResultManagerDAO Instance
	 * @param drilldownFilter
	 *            - Filter used to filter the Result.
	 * @param isExport
	 *            - It will be used to denote whether the call is made from
	 *            export
	 * @return New Combined VerboseInternal Filter.
	 */
	public static VerboseInternalFilter createVerboseInternalFilter(
			ProfileResultManagerDAO profileResultManagerDAO,
			AbstractResultsDrilldownFilter drilldownFilter, boolean isExport)
			throws ProfilingException {

		VerboseInternalFilter internalFilter = new VerboseInternalFilter();

		// Stays 0 for filter types other than staged and live.
		long profileFunctionKey = 0;

		if (drilldownFilter instanceof StagedResultsDrilldownFilter) {
			profileFunctionKey = ((StagedResultsDrilldownFilter) drilldownFilter)
					.getProfileResultsIdentifier().getProfileFunctionKey();
		} else if (drilldownFilter instanceof LiveResultsDrilldownFilter) {
			profileFunctionKey = ((LiveResultsDrilldownFilter) drilldownFilter)
					.getProfileFunctionKey();
		}

		// A failure while collecting the patterns or the verbose summary is rethrown.
		try {

			// If the drilldown filter contains others pattern, then add the
			// disctinct pattern
			// list to the filter.
			if (ProfileResultManagerUtil.isOthersPatternPresent(drilldownFilter)) {
				internalFilter.setPatterns(ProfileResultManagerUtil
						.getAllPatterns(drilldownFilter, profileFunctionKey));
			}

			// Patterns need DOMAIN_INF and this step needs REF_INT_ANAL, so at most one of the two
			// steps runs for a given filter.
			if (drilldownFilter.getFunctionType() == FunctionType.REF_INT_ANAL) {
				internalFilter.setVerboseSummaryData(profileResultManagerDAO
						.getRecordVerboseSummary(drilldownFilter, isExport));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return internalFilter;
	}
}

/*
 * Turns stored profiling results into export data: a per-column summary model with types, row
 * counts and aggregate, distinct and inferred-type figures, plus temporary sheet XML files holding
 * value-frequency rows. getProfileSummaryInfo first copies profile metadata and filters, then
 * pre-seeds one column entry per matched source field and rule output using the source spec
 * signature and native source metadata. It then walks the field results and merges each function's
 * output into those entries. populateTmpXMLForValueFrequency reads a delimited export file back in
 * the source code page, groups its rows by column and rule, writes them through
 * ExcelSheetXMLWriter and records hyperlink anchors in the shared ExcelDocument. It relies on a
 * summary whose profiled rows and rule fields are already set, as getProfileSummaryInfo does, and
 * escapes names and values through the XML and control character helpers.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.metadata.canonical.datarecord.CanonicalDataObject;
import com.valmeto.metadata.common.datasourceoperation.DataAccessGroup;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleFieldBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDORuleFieldBinding;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSORuleFieldBinding;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.typelibrary.SimpleType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.datarecord.FlatByteColumn;
import com.valmeto.metadata.flatbyte.datasource.FlatByteDataSource;
import com.valmeto.metadata.flatbyte.parse.datasourceoperation.FlatByteParseDataSourceOperation;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datasource.RelationalDataSource;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.RelationalField;
import com.valmeto.metadata.relational.datasourceoperation.RelationalRecordInstance;
import com.valmeto.metadata.relational.sourcespec.TableRuleFieldBinding;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.saptable.asooperation.ReadSAPASOOperation;
import com.valmeto.metadata.saptable.asooperation.SAPASOOperationField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.FieldProcessor;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.SourceOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.ProfileUserContextManagerImpl;
import com.valmeto.profiling.services.model.ProfileExportContext;
import com.valmeto.profiling.services.model.ProfileExportDetail;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.SamplingMetrics;
import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.summary.DistinctValueCountResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.tools.export.ExcelDocument;
import com.valmeto.tools.export.PublishDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.springframework.util.StringUtils;

/**
 * Utility class to export the profiling results
 */
public class ProfileExportUtil {

	public final static String				EMPTY_STRING	= "";
	/**
	 * Anchor name prefixes: an anchor key is a prefix followed by the column name, as the
	 * value-frequency writer does with VALUES_LINK.
	 */
	public final static String				PATTERN_LINK	= "PATTERN";
	public final static String				VALUES_LINK		= "VALUES";
	public static final String				NOT_APPLICABLE	= "N/A";
	/**
	 * Dash placeholder this class writes when a percent or an inferred type is missing, or when a
	 * null or distinct percent is zero.
	 */
	public static final String				NOT_AVAILABLE	= "-";

	/**
	 * Assemble the profile export result
	 * 
	 * @param exportFile
	 * 
	 * @param jobId
	 *            : job id
	 * @return profileExportDetail
	 */
	public static ProfileExportDetail getProfileExportDetail(final File exportFile, final String jobId) {
		// Name and parent directory are stored separately; populateTmpXMLForValueFrequency
		// rebuilds the full path by joining them with the platform separator.
		final ProfileExportDetail exportResults = ProfileExportDetail.ICLASS.create();

		exportResults.setExportFileName(exportFile.getName());
		exportResults.setExportFilePath(exportFile.getParent());
		exportResults.setJobId(jobId);
		return exportResults;
	}

	/**
	 * Assemble information for the given profile definition application
	 * 
	 * @param fieldsResult
	 *            : list of field run results
	 * @param profileableRecord
	 *            : profileable record for profile definition
	 * @param context
	 *            : profile information
	 * @return profileSummary : profiling information of all the columns
	 */
	public static ProfileSummaryInfo getProfileSummaryInfo(final List<FieldRunFunctionResult> fieldsResult, final ProfileableRecord profileableRecord,
			final ProfileExportContext context, final Locale locale) {
		final ProfileSummaryInfo profileSummary = new ProfileSummaryInfo();

		// set the profiling row count & sampling policy information
		final SamplingMetrics samplingMetrics = fieldsResult.get(0).getSamplingMetrics();
		// The sampling type and the starting row count come from the first field result's metrics
		// alone.
		profileSummary.setSamplingType(samplingMetrics.getSamplingType());

		// With no sampling, the metric row count is only a starting value: each field result's
		// first DistinctValueCountResultSummary overwrites it, so the last field result holding
		// one decides the final count. Results without such a summary leave the current value in
		// place. The match on the sampling type ignores case.
		if ("NO_SAMPLING".equalsIgnoreCase(samplingMetrics.getSamplingType())) {
			final Long profiledRows = samplingMetrics.getTotalProfiledRows();
			profileSummary.setProfiledRows(profiledRows);
			if ((null != fieldsResult) && (null != fieldsResult.get(0))) {
				for (int i = 0; i < fieldsResult.size(); i++) {
					final List<FieldFunctionResultSummary> resSummarys = fieldsResult.get(i).getFieldFunctionResult().getResultRows();
					if (null != resSummarys) {
						for (final FieldFunctionResultSummary fSummary : resSummarys) {
							if (fSummary instanceof DistinctValueCountResultSummary) {
								final DistinctValueCountResultSummary dvc = (DistinctValueCountResultSummary)fSummary;
								profileSummary.setProfiledRows(dvc.getTotalRows());
								break;
							}
						}
					}
				}
			}
		} else {
			// Sampled runs keep the metric's profiled row count as it is.
			profileSummary.setProfiledRows(samplingMetrics.getTotalProfiledRows());
		}

		// Profile metadata, creator and the first enabled filter are copied before any column
		// work.
		setNonResultData(profileSummary, profileableRecord, context, locale);
		setFiltersInProfileSummary(profileSummary, profileableRecord);

		// Get the map of column name and rule
		final Map<String, String> columnRuleMap = getVirtualColumnRuleMap(profileableRecord);

		// Pre-seeds one entry per matched source field and per rule output, so columns appear even
		// when they have no results; the final column array keeps this insertion order.
		final Map<String, ProfileColumnSummaryInfo> profileSummaryMap = getColumnSummaryMap(profileableRecord, columnRuleMap, profileSummary);
		// Two fixed decimals in the caller's locale, used for null and distinct percents: 12.5
		// shows as 12.50 in an English locale.
		final NumberFormat nfl = NumberFormat.getNumberInstance(locale);
		nfl.setMaximumFractionDigits(2);
		nfl.setMinimumFractionDigits(2);
		Date lastRun = null;
		final DateFormat dFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);

		if (null != fieldsResult) {
			for (final FieldRunFunctionResult result : fieldsResult) {
				ProfileColumnSummaryInfo profColSmry = null;
				// The column is identified by the field name of the function's profileable field
				// view, which must match the keys used in the pre-seeded map.
				final String columnName = ((FieldFunctionView)result.getFieldFunctionResult().getFunctionDefinitionView()).getProfileableFieldView()
						.getFieldName();
				profColSmry = profileSummaryMap.get(columnName);
				final String functionType = result.getFieldFunctionResult().getFunctionDefinitionView().getFunctionType();

				// A result for a column that was not pre-seeded creates a new entry only when the
				// name is one of the record's profileable fields; any other result is skipped
				// entirely.
				if (null == profColSmry) {
					if (!checkColumnInProfileDefinition(columnName, profileableRecord)) {
						continue;
					}

					profColSmry = new ProfileColumnSummaryInfo();
					profColSmry.setProfileColumn(columnName);
					profColSmry.setId(columnName);
					profileSummaryMap.put(columnName, profColSmry);
				}

				// Rule output columns carry the name of the processor that produced them.
				if (columnRuleMap.containsKey(columnName)) {
					profColSmry.setRuleId(columnRuleMap.get(columnName));
				}

				profColSmry.setProfiled(true);

				// lastRun keeps the newest creation time across all results, and a null time never
				// replaces a set one; each column, by contrast, shows the time of the last result
				// processed for it.
				final Date currentRunTime = result.getTimeCreated();
				// get last run time
				if (null == lastRun) {
					lastRun = currentRunTime;
				} else if ((null != currentRunTime) && lastRun.before(currentRunTime)) {
					lastRun = currentRunTime;
				}
				profColSmry.setLastRunTime(dFormat.format(currentRunTime));

				// Function types are matched exactly; any other type still marks the column
				// profiled and updates its run time but adds no figures.
				if (functionType.equals("CFN_AGGREGATE")) {
					final List<FieldFunctionResultSummary> fieldFunctionResultSmryList = result.getFieldFunctionResult().getResultRows();
					// Each summary row rebuilds the property list and overwrites nulls, percent,
					// minimum and maximum, so when there are several rows the last one is kept.
					for (final FieldFunctionResultSummary summary : fieldFunctionResultSmryList) {
						final AggregateResultSummary aggResultSmry = (AggregateResultSummary)summary;
						final List<ProfileAggregatePropertiesInfo> aggrSmryList = new ArrayList<ProfileAggregatePropertiesInfo>();

						// Blank or whitespace-only statistics are left out rather than shown
						// empty.
						if ((null != aggResultSmry.getAverageValue()) && !aggResultSmry.getAverageValue().trim().equals(EMPTY_STRING)) {
							aggrSmryList.add(getAggregateProperty(1, "Average", aggResultSmry.getAverageValue(), EMPTY_STRING));
						}

						if ((null != aggResultSmry.getStandardDeviation()) && !aggResultSmry.getStandardDeviation().trim().equals(EMPTY_STRING)) {
							try {
								aggrSmryList.add(getAggregateProperty(1, "Standard Deviation", aggResultSmry.getStandardDeviation(), EMPTY_STRING));
							} catch (final NumberFormatException e) {
								// ignore the exception and do not populate standard deviation
							}
						}

						if ((null != aggResultSmry.getMedian()) && !aggResultSmry.getMedian().trim().equals(EMPTY_STRING)) {
							aggrSmryList.add(getAggregateProperty(1, "Median", aggResultSmry.getMedian(), EMPTY_STRING));
						}

						// A length of -1 or less means not computed and is left out; a length of 0
						// is shown.
						if (aggResultSmry.getMaximumLength() > -1) {
							aggrSmryList.add(getAggregateProperty(1, "Maximum Length", String.valueOf(aggResultSmry.getMaximumLength()), EMPTY_STRING));
						}

						if (aggResultSmry.getMinimumLength() > -1) {
							aggrSmryList.add(getAggregateProperty(1, "Minimum Length", String.valueOf(aggResultSmry.getMinimumLength()), EMPTY_STRING));
						}

						// top N and Bottom N values
						if ((null != aggResultSmry.getRankDetails()) && (aggResultSmry.getRankDetails().size() > 0)) {
							// Rank type 1 counts as top and every other type as bottom. Counts are
							// taken first so the first row of each group can show the group size.
							// For types [1, 1, 2] with values a, b, c the rows are (Top, a, 2),
							// (blank, b, 2), (Bottom, c, 1); attribute is never reset, so
							// following rows repeat the group count.
							final List<AggregateResultSummaryDetail> rankDetailsList = aggResultSmry.getRankDetails();
							String label = EMPTY_STRING;
							String attribute = EMPTY_STRING;
							int topN = 0;
							int bottomN = 0;
							boolean topFlag = true;
							boolean bottomFlag = true;

							for (final AggregateResultSummaryDetail aggDetail : rankDetailsList) {
								if (1 == aggDetail.getRankType()) {
									topN++;
								} else {
									bottomN++;
								}
							}

							for (final AggregateResultSummaryDetail aggDetail : rankDetailsList) {
								if (1 == aggDetail.getRankType()) {
									if (topFlag) {
										label = "Top";
										attribute = String.valueOf(topN);
										topFlag = false;
									} else {
										label = EMPTY_STRING;
									}
								} else {
									if (bottomFlag) {
										label = "Bottom";
										attribute = String.valueOf(bottomN);
										bottomFlag = false;
									} else {
										label = EMPTY_STRING;
									}
								}
								aggrSmryList.add(getAggregateProperty(1, label, aggDetail.getRankFieldValue(), attribute));
							}
						}

						// A null percent of zero or less is shown as the dash placeholder, not as
						// 0.00.
						profColSmry.setNulls(aggResultSmry.getNullCount());
						String nPercent = NOT_AVAILABLE;
						if (aggResultSmry.getNullPercent() > 0) {
							nPercent = nfl.format(aggResultSmry.getNullPercent());
						}
						profColSmry.setPercentNull(nPercent);

						final String maxValue = String.valueOf(aggResultSmry.getMaximumValue());
						profColSmry.setMaxValue(maxValue);

						final String minValue = String.valueOf(aggResultSmry.getMinimumValue());
						profColSmry.setMinValue(minValue);
						profColSmry.setAggregateProperties(aggrSmryList.toArray(new ProfileAggregatePropertiesInfo[] {}));
					}
				} else if (functionType.equals("CFN_DISTINCT")) {
					// Only the first distinct-count summary is read; with no summaries the percent
					// stays as the dash and total and distinct counts keep their earlier values.
					final List<FieldFunctionResultSummary> fieldFunctionResultSmryList = result.getFieldFunctionResult().getResultRows();
					String dPercent = NOT_AVAILABLE;
					if (fieldFunctionResultSmryList.size() > 0) {
						final DistinctValueCountResultSummary dvcSmry = (DistinctValueCountResultSummary)fieldFunctionResultSmryList.get(0);
						profColSmry.setTotalRows(dvcSmry.getTotalRows());
						profColSmry.setDistinct(dvcSmry.getDistinctValue());
						// A distinct percent of exactly zero is also shown as the dash.
						if (dvcSmry.getDistinctPercent() > 0) {
							dPercent = nfl.format(dvcSmry.getDistinctPercent());
						}
					}
					profColSmry.setPercentDistinct(dPercent);
				} else if (functionType.equals("CFN_DOMAIN_INFERENCE")) {
					final List<FieldFunctionResultSummary> fieldFunctionResultSmryList = result.getFieldFunctionResult().getResultRows();
					// The full list of domain inference summaries is kept for detail output, while
					// the headline type and percent come from the first one, split by
					// localizeInferedDataType into its two entries.
					profColSmry.setDomainInferenceProperties(fieldFunctionResultSmryList);
					if (fieldFunctionResultSmryList.size() > 0) {
						final DomainInferenceResultSummary domainInferenceResultSummary = (DomainInferenceResultSummary)fieldFunctionResultSmryList.get(0);
						final List<String> inferredType = localizeInferedDataType(domainInferenceResultSummary.getInferredDataType(), locale);
						profColSmry.setInferredDataType(inferredType.get(0));
						profColSmry.setInferredDataTypePercent(inferredType.get(1));
					} else {
						profColSmry.setInferredDataType(NOT_AVAILABLE);
						profColSmry.setInferredDataTypePercent(NOT_AVAILABLE);
					}

				}
			}
		}
		// The overall last run is the newest creation time seen across all results.
		profileSummary.setProfileLastRun(dFormat.format(lastRun));
		// Array order follows map insertion: source fields, then rule outputs, then columns added
		// during the loop.
		profileSummary.setAllProfileColumnSummary(profileSummaryMap.values().toArray(new ProfileColumnSummaryInfo[] {}));
		// The raw derived field sets are kept so synthesizeAppliedRuleInformation can later
		// rebuild rule names and inputs from them.
		profileSummary.setRuleFields(profileableRecord.getSourceSpec().getDerivedFieldSets());
		return profileSummary;
	}

	/**
	 * Returns the localized sampling policy
	 * 
	 * @param profileSummary
	 * @param locale
	 * @return
	 */
	public static String getSamplingPolicy(final ProfileSummaryInfo profileSummary, final Locale locale) {
		// Each of the three known sampling types maps to a localized label that takes the profiled
		// row count as its parameter; a null or any other type yields an empty string. Matching
		// here is case-sensitive, unlike the check in getProfileSummaryInfo.
		final String samplingType = profileSummary.getSamplingType();
		String samplingPolicy = EMPTY_STRING;

		if (null != samplingType) {
			if (samplingType.equals("NO_SAMPLING")) {
				samplingPolicy = getMessage(IdpMsg.ALL_SAMPLINGTYPELABEL, locale, profileSummary.getProfiledRows());
			} else if (samplingType.equals("FIRST_NROWS_SAMPLING")) {
				samplingPolicy = getMessage(IdpMsg.FIRSTN_SAMPLINGTYPELABEL, locale, profileSummary.getProfiledRows());
			} else if (samplingType.equals("RANDOM_SAMPLING")) {
				samplingPolicy = getMessage(IdpMsg.RANDOM_SAMPLINGTYPELABEL, locale, profileSummary.getProfiledRows());
			}
		}

		return samplingPolicy;
	}

	/**
	 * get the localized filter name
	 * 
	 * @param profileSummary
	 * @param locale
	 * @return
	 */
	public static String getFilterName(final ProfileSummaryInfo profileSummary, final Locale locale) {
		// A null or empty active filter name is replaced by the localized no-filter label.
		String filterName = profileSummary.getActiveFilterName();
		if ((null == filterName) || (filterName.length() == 0)) {
			filterName = getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_NO_FILTER_APPLIED_VALUE, locale);
		}

		return filterName;
	}

	/**
	 * To synthesize the rule information for export
	 * 
	 * @param profileSummary
	 * @return mapColumnNameToRuleName
	 */
	public static Map<String, String> synthesizeAppliedRuleInformation(final ProfileSummaryInfo profileSummary) {
		// Overload that builds the column-to-rule map without collecting rule input field names.
		return synthesizeAppliedRuleInformation(profileSummary, null);
	}

	/**
	 * Builds an output column name to rule name map from the summary's derived field sets. Rule
	 * bindings come first: each output maps to the mapplet name, suffixed [n] from the n-th
	 * application of the same rule on, for example R and then R[2]. Expression sets are added
	 * afterwards and map their own name to itself, overriding any equal key. When a map is passed,
	 * it also receives each numbered rule name with its input field names.
	 */
	public static Map<String, String> synthesizeAppliedRuleInformation(final ProfileSummaryInfo profileSummary,
			final Map<String, String[]> mapRuleNameToInputFields) {
		String[] ruleInputNames = null;
		int index = 0;
		Map<String, String> mapColumnNameToRuleName = null;
		final Map<String, Integer> mapRuleNameToNumOfTimesApplied = new HashMap<String, Integer>();
		final List<DerivedFieldSet> appliedRules = profileSummary.getRuleFields();
		// Derived field sets that are neither expression sets nor rule bindings are ignored.
		final List<ExpressionSet> allExprSets = new ArrayList<ExpressionSet>(appliedRules.size());
		final List<RuleBinding> ruleBindings = new ArrayList<RuleBinding>(appliedRules.size());

		for (final DerivedFieldSet derivedFieldSet : appliedRules) {
			if (derivedFieldSet instanceof ExpressionSet) {
				allExprSets.add((ExpressionSet)derivedFieldSet);
			} else if (derivedFieldSet instanceof RuleBinding) {
				ruleBindings.add((RuleBinding)derivedFieldSet);
			}
		}

		mapColumnNameToRuleName = new HashMap<String, String>();
		for (final RuleBinding ruleBinding : ruleBindings) {
			final Mapping ruleMapplet = ruleBinding.getRuleMapplet();
			// Numbering depends on the order of the bindings; the counter map lives only for this
			// call.
			final String ruleName = getModifiedRuleName(mapRuleNameToNumOfTimesApplied, ruleMapplet);
			for (final RuleOutput ruleOutputField : ruleBinding.getRuleOutputs()) {
				mapColumnNameToRuleName.put(ruleOutputField.getName(), ruleName);
			}

			if ((null != mapRuleNameToInputFields) && (null != ruleBinding.getRuleFieldBindings())) {
				// One slot per field binding. DSO and CDO bindings give their source output
				// feature name, and any other spec is read as table bindings giving the source
				// column name.
				ruleInputNames = new String[ruleBinding.getRuleFieldBindings().size()];
				index = 0;

				if (ruleBinding.getSpec() instanceof DSOSourceSpec) {
					for (final RuleFieldBinding ruleFieldBinding : ruleBinding.getRuleFieldBindings()) {
						final DSORuleFieldBinding dsoRuleFieldBinding = (DSORuleFieldBinding)ruleFieldBinding;
						ruleInputNames[index++] = dsoRuleFieldBinding.getSourceOutputFeature().getName();
					}

				} else if (ruleBinding.getSpec() instanceof CDOSourceSpec) {
					for (final RuleFieldBinding ruleFieldBinding : ruleBinding.getRuleFieldBindings()) {
						final CDORuleFieldBinding cdoRuleFieldBinding = (CDORuleFieldBinding)ruleFieldBinding;
						ruleInputNames[index++] = cdoRuleFieldBinding.getSourceOutputFeature().getName();
					}
				} else {
					for (final RuleFieldBinding ruleFieldBinding : ruleBinding.getRuleFieldBindings()) {
						final TableRuleFieldBinding tableRuleFieldBinding = (TableRuleFieldBinding)ruleFieldBinding;
						ruleInputNames[index++] = tableRuleFieldBinding.getSourceColumn().getName();
					}
				}
				// Keyed by the numbered rule name, so repeated applications of one rule keep
				// separate input lists.
				mapRuleNameToInputFields.put(ruleName, ruleInputNames);
			}
		}

		for (final ExpressionSet ruleBinding : allExprSets) {
			mapColumnNameToRuleName.put(ruleBinding.getName(), ruleBinding.getName());
		}

		return mapColumnNameToRuleName;
	}

	/**
	 * Writes the value frequency rows of the export file, read in its code page, into the temporary sheet XML files, moving on to the next sheet when the
	 * rows of a column would exceed the sheet row limit.
	 */
	public static void populateTmpXMLForValueFrequency(final ProfileExportDetail exportResults, final String[] sheetNameArray, final File[] tmpXMLFileArray,
			final ProfileSummaryInfo profileSummaryInfo, final Map<String, Long> columnNameAndTotalRowsMap, final String xmlEncoding,
			final PublishDocument document, final Locale locale, final CodePage codePage) throws RuntimeException {
		// rowsWrittenInsheet tallies rows reserved on the current sheet, rowNumber counts rows
		// within the current column, and index selects both the sheet name and the temporary file,
		// which must line up one to one.
		long totalVFRowsForColumn = 0;
		int rowNumber = 0;
		int rowsWrittenInsheet = 0;
		int index = 0;
		double distinctValuePercent = 0.0;
		final String nullValue = "NULL";
		// Parts of a line are separated by a quote followed by the token; after splitting, the
		// column and value parts each keep one leading character, which substring(1) drops.
		final String splitterRegex = "\"@@@_###,";
		final String vfLinkCellColumn = "A";
		FileInputStream fstream = null;
		BufferedReader br = null;
		Writer fw = null;
		String strLine = null;
		String columnName = null;
		String preColumnName = null;
		String value = null;
		String frequency = null;
		String currentRuleName = null;
		String lastRuleName = null;

		// Localized headers for name, value, frequency and percent, written as the first sheet's
		// column header row.
		final String[] tableHeader = { getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_VALUES_NAME_LABEL, locale),
				getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_VALUES_VALUE_LABEL, locale),
				getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_VALUES_FREQUENCY_LABEL, locale),
				getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_VALUES_PERCENT_LABEL, locale) };

		// columnHeader holds only the column name in its first cell, and values leaves its first
		// cell empty, so data rows sit under the value, frequency and percent headers.
		final String[] columnHeader = { EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING };
		final String[] values = { EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING };

		Map<String, String> mapColumnNameToRuleName = null;

		final NumberFormat decimalFormat = NumberFormat.getNumberInstance(locale);
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setMinimumFractionDigits(2);

		// Built without input names, only to label groups of rule output columns.
		mapColumnNameToRuleName = synthesizeAppliedRuleInformation(profileSummaryInfo);
		ExcelSheetXMLWriter excelSheetXMLWriter;
		boolean cnt;

		try {

			fstream = new FileInputStream(exportResults.getExportFilePath() + File.separator + exportResults.getExportFileName());
			// The code page enum name becomes the charset name by turning underscores into
			// hyphens, so a constant named UTF_8 reads as UTF-8.
			br = new BufferedReader(new InputStreamReader(fstream, codePage.name().replace('_', '-')));

			// This is the denominator for every percentage below: the profiled rows.
			final long totalArtifectSize = profileSummaryInfo.getProfiledRows();

			// The first sheet always uses the first temporary file and gets its header row before
			// any data.
			fw = new OutputStreamWriter(new FileOutputStream(tmpXMLFileArray[index]), xmlEncoding);
			excelSheetXMLWriter = ProfileExportUtil.startNewSheet(xmlEncoding, profileSummaryInfo.getProfileName(), fw, (ExcelDocument)document, locale);
			excelSheetXMLWriter.addColumnHeader(tableHeader, true);
			cnt = false;

			// When cnt is true the condition short-circuits, so the joined line is processed again
			// without reading another one.
			while (cnt || ((strLine = br.readLine()) != null)) {
				cnt = false;
				final String[] data = strLine.split(splitterRegex);

				// Lines with fewer than two parts, or for a column absent from the row count map,
				// are skipped; that map both filters columns and gives each column's expected row
				// count.
				columnName = data[0].substring(1);
				if ((data.length < 2) || (null == columnNameAndTotalRowsMap.get(columnName))) {
					continue;
				} else if (data.length == 2) {

					if (StringUtils.countOccurrencesOf(strLine, "@@@_###,") != 2) { // if next line is part of the frequency data
						strLine = strLine + System.getProperty("line.separator") + br.readLine(); // append next line to current line
						// The joined line is split again from scratch on the next pass, so once
						// the rest of the value arrives it falls into the three-part case.
						cnt = true;
						continue;

					}

					// A two-part line that does hold two tokens is the null-value row: its value
					// is shown as NULL and the frequency is taken from the second part after its
					// first eight characters.
					value = nullValue;
					frequency = data[1].substring(8);
				} else {
					// With three or more parts, value and frequency are the second and third; any
					// further parts are ignored.
					value = data[1].substring(1);
					frequency = data[2];
				}

				// The same column as the previous line, or an empty name, keeps writing into the
				// current block; only a new column name starts a new block.
				if (columnName.equals(EMPTY_STRING) || columnName.equals(preColumnName)) {
				} else {

					fw.flush();
					// Expected rows for the new column, used both for the sheet break and to flag
					// its last row.
					totalVFRowsForColumn = columnNameAndTotalRowsMap.get(columnName);
					rowNumber = 1;

					// A column block needs its value rows plus two rows for header and spacing:
					// with 1000 rows already reserved and a column of 50 values, 1052 is compared
					// with the limit. A block is never split across sheets, and no break happens
					// when there is only one sheet name.
					if ((((rowsWrittenInsheet + totalVFRowsForColumn + 2)) > ColumnProfileValuesPublishingPage.MAX_ROWS_IN_ONE_EXCEL_SHEET) && (sheetNameArray.length > 1)) {

						// The finished sheet is closed before the next temporary file is opened,
						// so each file holds one complete sheet.
						excelSheetXMLWriter.endWritingXML();
						fw.flush();
						fw.close();

						// create a new tmp XML file and a new Sheet
						index++;
						fw = new OutputStreamWriter(new FileOutputStream(tmpXMLFileArray[index]), xmlEncoding);
						excelSheetXMLWriter = ProfileExportUtil.startNewSheet(xmlEncoding, profileSummaryInfo.getProfileName(), fw, (ExcelDocument)document,
								locale);
						rowsWrittenInsheet = 0;
					}

					// A rule group row is written only when the rule differs from the previous
					// column's, so consecutive columns of one rule share a group row and a rule
					// that reappears later gets another.
					currentRuleName = mapColumnNameToRuleName.get(columnName);
					if ((null != currentRuleName) && !currentRuleName.equals(lastRuleName)) {
						// tableHeader is reused here; from now on its cells hold the rule group
						// row instead of the localized labels.
						Arrays.fill(tableHeader, EMPTY_STRING);
						tableHeader[0] = getMessage(IdpMsg.PROFILE_RESULTSMRYVALUE_RULEGROUP, locale, escapeCharacterForXML(currentRuleName));
						excelSheetXMLWriter.addTableHeader(tableHeader, true);
						lastRuleName = currentRuleName;
					}

					// The header row shows the escaped column name, while the anchor keys on the
					// raw name and points at the writer's current row after the header, for
					// example VALUESCITY to 'Values 2'!A17.
					columnHeader[0] = escapeCharacterForXML(columnName);
					// add table header

					excelSheetXMLWriter.addColumnHeader(columnHeader, false);

					// add anchors
					addAnchor(VALUES_LINK + columnName, vfLinkCellColumn + excelSheetXMLWriter.getRowNum(), sheetNameArray[index], (ExcelDocument)document);
					rowsWrittenInsheet += (totalVFRowsForColumn + 2); // 2 is added for column header and
																		// the space

					preColumnName = columnName;

				}

				// Every column's percentage uses the profiled rows: a frequency of 3 against 400
				// rows gives 0.75.
				distinctValuePercent = (Double.parseDouble(frequency) / totalArtifectSize) * 100.0;
				// Formatted with the locale's two decimals; the checks below replace very small
				// and near-full values.
				String distinctValue = decimalFormat.format(distinctValuePercent);
				// Values below 0.01 percent show as <0.01, escaped to &lt;0.01 for the sheet XML.
				if (distinctValuePercent < 0.01) {
					distinctValue = "<0.01";
					distinctValue = escapeCharacterForXML(distinctValue);
				} else if (Math.round(distinctValuePercent * 100) == 10000) {
					distinctValue = "100";
				}

				// write the values as a table row of the sheet
				values[(values.length - 1)] = distinctValue;
				// The frequency is written as read from the file, neither escaped nor formatted.
				values[(values.length - 2)] = frequency;
				values[(values.length - 3)] = escapeCharacterForXML(value);

				// The true flag is passed only for the row whose running number equals the
				// column's expected row count, normally its final value row.
				if (rowNumber == totalVFRowsForColumn) {
					excelSheetXMLWriter.addTableRow(values, true);
				} else {
					excelSheetXMLWriter.addTableRow(values, false);
				}
				rowNumber++;
			}

			// Closes the sheet XML of the last sheet that received rows.
			excelSheetXMLWriter.endWritingXML();
		} catch (final Exception e) {
			// Any failure, including I/O errors and unparsable frequencies, is rethrown unchecked
			// with its cause; the finally block still runs.
			throw new RuntimeException(e);
		} finally {

			try {
				// Each unused temporary file is given a sheet holding only its page header, so
				// every file in the array ends up as a complete sheet.
				if ((index + 1) < tmpXMLFileArray.length) {
					// The sheet at index holds the rows written; only the sheets after it are empty.
					if (null != fw) {
						fw.close();
					}
					while (++index < tmpXMLFileArray.length) {
						if (null != fw) {
							fw.close();
						}
						fw = new OutputStreamWriter(new FileOutputStream(tmpXMLFileArray[index]), xmlEncoding);
						excelSheetXMLWriter = ProfileExportUtil.startNewSheet(xmlEncoding, profileSummaryInfo.getProfileName(), fw, (ExcelDocument)document,
								locale);
						excelSheetXMLWriter.endWritingXML();
						fw.flush();

					}
				}
				if (null != fw) {
					fw.flush();
					fw.close();
				}
				if (null != br) {
					br.close();
				}
				if (null != fstream) {
					fstream.close();
				}
			} catch (final IOException e) {
				// When closing fails, the reader and stream are closed on a best-effort basis
				// before the I/O error is rethrown.
				try {
					if (null != br) {
						br.close();
					}
					if (null != fstream) {
						fstream.close();
					}
				} catch (final IOException closeException) {
					// the original failure is reported below
				}
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Copies descriptive data from the export context and records the creator only when a
	 * logged-in user is bound to the current thread. The first enabled source filter supplies the
	 * active filter name and condition; with none enabled both stay unset.
	 */
	private static void setNonResultData(final ProfileSummaryInfo profileSummary, final ProfileableRecord profileableRecord, final ProfileExportContext context,
			final Locale locale) {
		profileSummary.setProfileName(context.getProfileName());
		profileSummary.setProfileDescription(context.getProfileDesc());
		profileSummary.setProfileLocation(context.getLocation());
		profileSummary.setProfileType(context.getType());
		profileSummary.setLinkToProfile(context.getProfileUrl());
		final DateFormat dFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		// The last-modified value is a string of epoch milliseconds shown as a medium date and
		// time in the locale; a non-numeric string makes Long.parseLong throw
		// NumberFormatException to the caller.
		profileSummary.setProfileLastModified(dFormat.format(Long.parseLong(context.getLastModifiedOn())));
		profileSummary.setDataSourceName(ProfileCommonUtility.getSourceName(profileableRecord));
		if (ProfileUserContextManagerImpl.getThreadLocalLoggedInUser() != null) {
			profileSummary.setProfileCreatedBy(ProfileUserContextManagerImpl.getThreadLocalLoggedInUser().getName());
		}

		for (final FilterCriteria srcFilter : profileableRecord.getSourceFilters()) {
			if (srcFilter.isEnabled()) {
				// found active filter
				profileSummary.setActiveFilterName(srcFilter.getName());
				profileSummary.setActiveFilterCondition(srcFilter.getCondition());
				break;
			}
		}

	}

	/**
	 * To create aggregate property object
	 * 
	 * @param rowIdentifier
	 * @param propertyName
	 * @param propertyValue
	 * @param propertyAttribute
	 * @return aggInfo
	 */
	private static ProfileAggregatePropertiesInfo getAggregateProperty(final int rowIdentifier, final String propertyName, final String propertyValue,
			final String propertyAttribute) {
		// Every caller in this class passes row identifier 1.
		final ProfileAggregatePropertiesInfo aggInfo = new ProfileAggregatePropertiesInfo();
		aggInfo.setRowIdentifier(rowIdentifier);
		aggInfo.setPropertyName(propertyName);
		aggInfo.setPropertyValue(propertyValue);
		aggInfo.setPropertyAttribute(propertyAttribute);
		return aggInfo;
	}

	/**
	 * @param columnName
	 * @param profileableRecord
	 * @return true if the column exists in the profile definition else false
	 */
	private static boolean checkColumnInProfileDefinition(final String columnName, final ProfileableRecord profileableRecord) {
		// Exact, case-sensitive name match against the record's profileable fields, stopping at
		// the first hit.
		final List<ProfileableField> profileableFields = profileableRecord.getProfileableFields();
		for (final ProfileableField field : profileableFields) {
			if (field.getName().equals(columnName)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * get the rule output column name to rule name map
	 * 
	 * @param profileableRecord
	 * @return columnRuleMap
	 */
	private static Map<String, String> getVirtualColumnRuleMap(final ProfileableRecord profileableRecord) {
		// Each output of every derived field processor in the signature maps to that processor's
		// name; LinkedHashMap keeps signature order, and a repeated output name keeps the last
		// processor.
		final SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
		final Map<String, String> columnRuleMap = new LinkedHashMap<String, String>();

		final Set<FieldProcessor> ruleFields = specUtil.extractSignature(profileableRecord.getSourceSpec()).getDerivedFieldSets();

		for (final FieldProcessor ruleField : ruleFields) {
			for (final ProcessorOutputField ruleOutputField : ruleField.getOutputFields()) {
				columnRuleMap.put(ruleOutputField.getName(), ruleField.getName());
			}
		}
		return columnRuleMap;

	}

	/**
	 * Store all column info in map via extracted signature
	 * 
	 * @param profileableRecord
	 * @param columnRuleMap
	 * @param profileSummary
	 * @return ColSummaryMap
	 */

	private static Map<String, ProfileColumnSummaryInfo> getColumnSummaryMap(final ProfileableRecord profileableRecord,
			final Map<String, String> columnRuleMap, final ProfileSummaryInfo profileSummary) {
		// Source fields come first in profileable field order, then rule outputs in signature
		// order; a rule output with the same name as a source field replaces its entry.
		final Map<String, ProfileColumnSummaryInfo> colSummaryMap = new LinkedHashMap<String, ProfileColumnSummaryInfo>();
		final List<ProfileableField> profileFields = profileableRecord.getProfileableFields();

		// Profileable field names are matched against the physical names of the signature's source
		// fields, while native columns are looked up by the source field's own name.
		final Map<String, SourceOutputField> dsFieldsMap = geSourceColumnmap(profileableRecord);
		final Map<String, ProcessorOutputField> ruleNamesMap = getRuleNamesMap(profileableRecord);
		final Map<String, NativeColumn> columnTypeMap = getNativeColumns(profileableRecord.getSourceSpec());

		for (final ProfileableField field : profileFields) {
			final ProfileColumnSummaryInfo colSummary = new ProfileColumnSummaryInfo();
			final SourceOutputField dsField = dsFieldsMap.get(field.getName());
			int scale = 0;
			long precision = 0;
			String dataType = null;

			// A profileable field with no matching source field gets no entry here; it may still
			// be added from a result in getProfileSummaryInfo.
			if (null != dsField) {
				final NativeColumn nativeColumn = columnTypeMap.get(dsField.getName());
				// fall back to the source output field when there is no native column for it
				if (null != nativeColumn) {
					// Native column metadata, when found, takes precedence over the signature's
					// type, precision and scale.
					scale = nativeColumn.getScale();
					precision = nativeColumn.getPrecision();
					dataType = nativeColumn.getDataType();
				} else {
					scale = dsField.getScale();
					precision = dsField.getPrecision();
					dataType = dsField.getType().getName();
				}
				colSummary.setFieldType(dataType);
				colSummary.setPrec(precision);
				colSummary.setScale(scale);
				colSummary.setId(field.getName());
				colSummary.setProfileColumn(field.getName());
				colSummaryMap.put(field.getName(), colSummary);
			}
		}

		final Iterator<String> ruleColumns = columnRuleMap.keySet().iterator();
		while (ruleColumns.hasNext()) {
			final String ruleColumn = ruleColumns.next();
			final ProfileColumnSummaryInfo colSummary = new ProfileColumnSummaryInfo();
			final ProcessorOutputField outputPort = ruleNamesMap.get(ruleColumn);
			colSummary.setId(ruleColumn);
			colSummary.setProfileColumn(ruleColumn);
			colSummary.setRuleId(columnRuleMap.get(ruleColumn));
			// A rule column whose output field is missing from the signature keeps default type,
			// precision and scale.
			if (null != outputPort) {
				colSummary.setFieldType(outputPort.getType().getName());
				colSummary.setPrec(outputPort.getPrecision());
				colSummary.setScale(outputPort.getScale());
			}
			colSummaryMap.put(ruleColumn, colSummary);
		}
		return colSummaryMap;

	}

	/**
	 * get the rule output field name to rule output field map
	 * 
	 * @param profileableRecord
	 * @return map
	 */
	private static Map<String, ProcessorOutputField> getRuleNamesMap(final ProfileableRecord profileableRecord) {
		// Same traversal as getVirtualColumnRuleMap, but keeps the output field itself so its
		// type, precision and scale can be read; a repeated output name keeps the last one.
		final SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
		final Map<String, ProcessorOutputField> ruleToRuleOutput = new HashMap<String, SourceSpecSignature.ProcessorOutputField>();
		final Set<FieldProcessor> ruleFields = specUtil.extractSignature(profileableRecord.getSourceSpec()).getDerivedFieldSets();
		for (final FieldProcessor ruleField : ruleFields) {
			for (final ProcessorOutputField ruleOutputField : ruleField.getOutputFields()) {
				ruleToRuleOutput.put(ruleOutputField.getName(), ruleOutputField);
			}
		}
		return ruleToRuleOutput;
	}

	/**
	 * get source physical name to Field map
	 * 
	 * @param profileableRecord
	 * @return map
	 */
	private static Map<String, SourceOutputField> geSourceColumnmap(final ProfileableRecord profileableRecord) {
		// Keyed by physical name; if two fields share one, the one iterated last wins.
		final SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
		final Map<String, SourceOutputField> sourceFieldsMap = new HashMap<String, SourceOutputField>();

		final Set<SourceOutputField> fields = specUtil.extractSignature(profileableRecord.getSourceSpec()).getSourceOutputFields();
		for (final SourceOutputField field : fields) {
			sourceFieldsMap.put(field.getPhysicalName(), field);
		}
		return sourceFieldsMap;
	}

	/**
	 * To get the modified name of the rule : modifiedRuleName = actualRuleName + [numOfTimesRuleIsApplied], from the second time the rule
	 * is applied on
	 * 
	 * @param mapRuleNameToNumOfTimesApplied
	 * @param rule
	 * @return
	 */
	private static String getModifiedRuleName(final Map<String, Integer> mapRuleNameToNumOfTimesApplied, final Mapping rule) {
		// The counter map is shared across calls within one synthesis: the first use stores 1 and
		// returns the plain name, the second returns Name[2], the third Name[3].
		int numOfTimesRuleIsApplied;
		String ruleName = rule.getName();
		if (mapRuleNameToNumOfTimesApplied.containsKey(ruleName)) {
			numOfTimesRuleIsApplied = mapRuleNameToNumOfTimesApplied.get(ruleName);
			numOfTimesRuleIsApplied++;
			mapRuleNameToNumOfTimesApplied.put(ruleName, numOfTimesRuleIsApplied);
			ruleName = ruleName + "[" + numOfTimesRuleIsApplied + "]";
		} else {
			mapRuleNameToNumOfTimesApplied.put(ruleName, 1);
		}

		return ruleName;
	}

	/**
	 * split the inferred datatype string into the type and its localized percentage Eg : "Email[0.08]"=>["Email", "0,08"]
	 * 
	 * @param iType
	 * @param locale
	 * @return
	 */
	private static List<String> localizeInferedDataType(final String iType, final Locale locale) {
		// Expects "Type[percent]". The stored number ('.' decimal point) is parsed from just after '[' and
		// parsing stops at the first non-numeric character, so ']' needs no removal. Without '['
		// or a number after it, the whole string is returned with "-" as the percent. The list
		// always has two elements.
		Number d = null;
		// Example: Integer[100] in an English locale gives [Integer, 100.00], and Text with no
		// bracket gives [Text, -].
		final int index = iType.indexOf('[');
		final List<String> iTpePercent = new ArrayList<String>(2);
		try {
			if ((index != -1) && (index < iType.length())) {
				final NumberFormat nfl = NumberFormat.getNumberInstance(locale);
				nfl.setMinimumFractionDigits(2);
				nfl.setMaximumFractionDigits(2);
				// A failed parse returns null, and formatting null raises
				// IllegalArgumentException, which the catch turns into the fallback pair.
				d = NumberFormat.getNumberInstance(Locale.ROOT).parse(iType, new ParsePosition(index + 1));
				final String value = nfl.format(d);

				iTpePercent.add(iType.substring(0, index));
				iTpePercent.add(value);
				return iTpePercent;
			}
		} catch (final IllegalArgumentException e) {

		}
		// return 1st parameter as the whole string and 2nd as NA
		iTpePercent.add(0, iType);
		iTpePercent.add(1, NOT_AVAILABLE);
		return iTpePercent;
	}

	/**
	 * Sets only the name of the first enabled filter, the same filter setNonResultData picks from
	 * this list.
	 */
	private static void setFiltersInProfileSummary(final ProfileSummaryInfo summaryInfo, final ProfileableRecord profileRecord) {
		for (final FilterCriteria srcFilter : profileRecord.getSourceFilters()) {
			if (srcFilter.isEnabled()) {
				summaryInfo.setActiveFilterName(srcFilter.getName());
				break;
			}
		}
	}

	/**
	 * create a new sheet and to write to the sheet
	 * 
	 * @param xmlEncoding
	 * @param profileName
	 * @param fw
	 * @param doc
	 * @param locale
	 * @return
	 * @throws IOException
	 */
	private static ExcelSheetXMLWriter startNewSheet(final String xmlEncoding, final String profileName, final Writer fw, final ExcelDocument doc,
			final Locale locale) throws IOException {
		// Uses the document's shared cell styles. Column 2 is widened to the profile name length
		// plus 15, so a 10-character name gives 25, and column 3 is fixed at 60. Only the first
		// header cell has text, with the profile name escaped; the other three stay empty.
		final Map<String, XSSFCellStyle> styles = doc.getStyles();
		final Map<Integer, Integer> columnWidthMap = new HashMap<Integer, Integer>();
		final String[] sheetHeader = new String[4];
		Arrays.fill(sheetHeader, EMPTY_STRING);
		sheetHeader[0] = getMessage(IdpMsg.EXPORT_TO_EXCEL_PROFILING_PAGE_HEADER, locale, escapeCharacterForXML(profileName));
		final ExcelSheetXMLWriter excelSheetXMLWriter = new ExcelSheetXMLWriter(xmlEncoding, styles);
		columnWidthMap.put(2, profileName.length() + 15); // padding to col width based on profile name
		columnWidthMap.put(3, 60);
		excelSheetXMLWriter.startWritingXML(fw, 4, 5, columnWidthMap);
		excelSheetXMLWriter.addSheetHeader(sheetHeader);
		return excelSheetXMLWriter;

	}

	/**
	 * create anchors to VALUES and PATTERN sections
	 * 
	 * @param anchorName
	 * @param cell
	 * @param sheetName
	 * @param doc
	 */
	private static void addAnchor(final String anchorName, final String cell, final String sheetName, final ExcelDocument doc) {
		// The sheet name is wrapped in single quotes so names with spaces still form a valid
		// reference: sheet Values 2 and cell A17 give 'Values 2'!A17.
		final String hyperlink = "'" + sheetName + "'!" + cell;
		doc.getAnchors().put(anchorName, hyperlink);
	}

	/**
	 * To get the formatted messages
	 * 
	 * @param key
	 *            : IDP key
	 * @return
	 */
	public static String getMessage(final IdpMsg key, final Locale locale, final Object... params) {
		// The parameters are passed through to the message key's own formatting for the locale.
		return key.getText(locale, params);
	}

	/**
	 * Converts the control character to string representation For Example:'\\0' will be converted to _x0000_. Existing _x00HH_ sequences
	 * are prefixed with _x005F so that they are kept as they are.
	 * 
	 * @param aText
	 * @return escaped String value
	 */
	public static String escapeControlCharacters(final String aText) {
		// In Java regex \p{Cntrl} covers code points 0 to 31 and 127, so each hex code has at most
		// two digits.
		final String controlCharRegex = "\\p{Cntrl}"; // any control character
		final String escapeRegex = "_[xX]00[0-9a-fA-F][0-9a-fA-F]_";
		final String escapeEscapeString = "_x005F";
		final StringBuilder result = new StringBuilder(aText);

		if ((null == aText) || (aText.length() == 0)) {
			return aText;
		}

		// Existing escape-like sequences are protected first: _x0041_ becomes _x005F_x0041_.
		// Matches come from a snapshot of the text, and m1Variation shifts each later position by
		// the six characters already inserted.
		final Matcher m1 = Pattern.compile(escapeRegex).matcher(result.toString()); // Matching
																					// escapeString
																					// before
																					// the
																					// escapeRegex
		int m1Variation = 0;
		while (m1.find()) {
			result.insert(m1.start() + m1Variation, escapeEscapeString);
			m1Variation += escapeEscapeString.length();
		}

		final Matcher m = Pattern.compile(controlCharRegex).matcher(result.toString()); // Searching
																						// for
																						// control
																						// char
																						// in
																						// escapeString
		int mVariation = 0;
		// Each control character becomes _x00HH_ in lowercase hex: a newline in a, newline, b
		// gives a_x000a_b. The replacement is seven characters for one, so mVariation grows by six
		// per match to keep snapshot positions aligned.
		while (m.find()) {
			final char controlChar = result.charAt(m.start() + mVariation);
			final StringBuilder sb = new StringBuilder();

			// Converting to hexadecimal code
			sb.append(Integer.toHexString(controlChar));
			if (sb.length() < 2) {
				sb.insert(0, '0'); // Converting \n to 0a
			}

			sb.insert(0, "_x00");
			sb.append('_');

			result.replace(m.start() + mVariation, m.end() + mVariation, sb.toString());
			mVariation += sb.length() - 1;
		}
		return result.toString();
	}

	/**
	 * If aText contains any one of the special characters, replaces it with its XML entity name and also escapes the control character
	 * 
	 * @param aText
	 *            is the String to be escaped to make the String to be a valid XML one.
	 * @return escaped string
	 */
	private static String escapeCharacterForXML(final String aText) {
		// Replaces the five XML special characters with entities, then escapes control characters;
		// a<b becomes a&lt;b, and empty text gives "".
		final StringBuilder result = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(aText);
		char character = iterator.current();

		while (character != CharacterIterator.DONE) {
			if (character == '<') {
				result.append("&lt;");
			} else if (character == '>') {
				result.append("&gt;");
			} else if (character == '\"') {
				result.append("&quot;");
			} else if (character == '\'') {
				result.append("&#039;");
			} else if (character == '&') {
				result.append("&amp;");
			} else {
				result.append(character);
			}

			character = iterator.next();
		}

		// The entities added above contain no control characters, so this second pass only changes
		// characters that came from the input.
		return escapeControlCharacters(result.toString());

	}

	/**
	 * Immutable holder for a source column's scale, precision and type name as read from the
	 * native source object, keyed by column name in getNativeColumns.
	 */
	private static class NativeColumn {
		private int			scale;
		private long		precision;
		private String		dataType;

		NativeColumn(final int scale, final long precision, final String dataType) {
			this.scale = scale;
			this.precision = precision;
			this.dataType = dataType;
		}

		public int getScale() {
			return scale;
		}

		public long getPrecision() {
			return precision;
		}

		public String getDataType() {
			return dataType;
		}

	}

	/**
	 * Resolves the spec's source object (operation, canonical data object or table) and collects
	 * native metadata per column name. Other spec kinds or source object classes give an empty
	 * map, and getColumnSummaryMap then falls back to signature data.
	 */
	private static Map<String, NativeColumn> getNativeColumns(final SourceSpec spec) {
		final Map<String, NativeColumn> map = new HashMap<String, NativeColumn>();
		Object srcObject = null;
		NativeColumn nativeColumn = null;

		if (spec instanceof DSOSourceSpec) {
			srcObject = ((DSOSourceSpec)spec).getSourceDso();
		} else if (spec instanceof CDOSourceSpec) {
			srcObject = ((CDOSourceSpec)spec).getSourceCdo();
		} else if (spec instanceof TableSourceSpec) {
			srcObject = ((TableSourceSpec)spec).getSourceTable();
		}

		if (srcObject instanceof DataSourceOperation) {
			populateDataSourceFields(srcObject, map);

		} else if (srcObject instanceof CanonicalDataObject) {

			final CanonicalDataObject dataObject = (CanonicalDataObject)srcObject;
			int count = 0;
			// Features are read only when the data object type reports having any; their types are
			// shown through a simple type's underlying data type.
			if (dataObject.getDataObject().getDataObjectType().hasFeatures()) {
				count = dataObject.getDataObject().getDataObjectType().getFeatures().size();
			}

			if (count > 0) {
				final List<StructuralFeature> features = dataObject.getDataObject().getDataObjectType().getFeatures();

				for (int i = 0; i < features.size(); i++) {
					final StructuralFeature feature = features.get(i);
					nativeColumn = new NativeColumn(feature.getScale(), feature.getPrecision(), getTypeNameForDisplay(feature.getType()));
					map.put(feature.getName(), nativeColumn);
				}
			}
		} else if (srcObject instanceof RelationalRecord) {
			populateDataSourceFields(srcObject, map);
		} else if (srcObject instanceof RelationalDataSource) {
			// A relational data source contributes the columns of its first read operation, cast
			// to the relational read type.
			final ReadRelationalDataSourceOperation relationalDSO = (ReadRelationalDataSourceOperation)((RelationalDataSource)srcObject).getReadOperations().get(0);
			populateDataSourceFields(relationalDSO, map);
		} else if (srcObject instanceof FlatByteDataSource) {

			final FlatByteDataSource flatByteDataSource = (FlatByteDataSource)srcObject;
			// Flat byte sources contribute the columns of their default parser operation.
			final FlatByteParseDataSourceOperation flatByteDSO = flatByteDataSource.getDefaultParser();
			populateDataSourceFields(flatByteDSO, map);
		}

		return map;
	}

	/**
	 * Display name of a type, unwrapping a simple type to its data type first.
	 */
	private static String getTypeNameForDisplay(final Type type) {
		return getBaseDataTypeFromTypedElement(type).getName();

	}

	/**
	 * Get the data type of a simple type, otherwise the type itself.
	 * 
	 * @param type
	 * @return
	 */
	private static Type getBaseDataTypeFromTypedElement(final Type type) {
		Type dataType = type;
		if (type instanceof SimpleType) {
			dataType = ((SimpleType)type).getDataType();
		}
		return dataType;
	}

	/**
	 * Fills native metadata for an operation or a relational record; any other object leaves the
	 * map unchanged.
	 */
	private static void populateDataSourceFields(final Object sourceableObject, final Map<String, NativeColumn> map) {
		NativeColumn nativeColumn = null;

		if (sourceableObject instanceof DataSourceOperation) {
			// The read signature's first output group provides the feature list, which only the
			// fallback branch uses, for operations that are not relational, flat byte or SAP.
			final ReadCapability readCap = DSOUtilsImpl.getInstance().getReadSignature((DataSourceOperation)sourceableObject);
			final List<StructuralFeature> dataAccessElements = ((DataAccessGroup)readCap.getOutGroups().get(0)).getGroupType().getFeatures();
			if (sourceableObject instanceof ReadRelationalDataSourceOperation) {
				final ReadRelationalDataSourceOperation relationalDSO = (ReadRelationalDataSourceOperation)sourceableObject;
				final List<RelationalField> dsoFields = relationalDSO.getRelationalFields();
				final List<Column> columns = new ArrayList<Column>();
				// Several record instances can refer to the same record; usedRelationalRecords
				// keeps each record's columns from being added twice.
				final Collection<RelationalRecord> usedRelationalRecords = new ArrayList<RelationalRecord>();

				for (final RelationalRecordInstance instance : relationalDSO.getRelationalRecordInstances()) {
					final RelationalRecord record = instance.getRecord();
					if (usedRelationalRecords.contains(record)) {
						continue;
					}
					columns.addAll(instance.getRecord().getColumns());
					usedRelationalRecords.add(record);
				}
				// Only columns referenced by one of the operation's relational fields are kept,
				// matched with equals; since names key the map, same-named columns from different
				// records collapse to the last one.
				for (final Column column : columns) {
					for (final RelationalField dsoField : dsoFields) {
						if (column.equals(dsoField.getColumn())) {
							nativeColumn = new NativeColumn(column.getScale(), column.getPrecision(), column.getType().getName());
							map.put(column.getName(), nativeColumn);
						}
					}
				}
			} else if (sourceableObject instanceof FlatByteParseDataSourceOperation) {
				final FlatByteParseDataSourceOperation ffDSO = (FlatByteParseDataSourceOperation)sourceableObject;
				final List<FlatByteColumn> columns = ffDSO.getRecordDefinition().getColumns();

				for (final FlatByteColumn col : columns) {
					nativeColumn = new NativeColumn(col.getScale(), col.getPrecision(), col.getType().getName());
					map.put(col.getName(), nativeColumn);
				}

			} else if (sourceableObject instanceof ReadSAPASOOperation) {
				final ReadSAPASOOperation readSAPAso = (ReadSAPASOOperation)sourceableObject;
				final List<SAPASOOperationField> fields = readSAPAso.getSapASOOperationFields();
				for (final SAPASOOperationField field : fields) {
					// Scale and precision come from the field's feature, the type name from the
					// underlying SAP field, and the key is the operation field's own name.
					nativeColumn = new NativeColumn(field.getFeature().getScale(), field.getFeature().getPrecision(), field.getSapField().getType().getName());
					map.put(field.getName(), nativeColumn);
				}
			} else {

				for (final StructuralFeature element : dataAccessElements) {
					nativeColumn = new NativeColumn(element.getScale(), element.getPrecision(), element.getType().getName());
					map.put(element.getName(), nativeColumn);
				}
			}
		} else if (sourceableObject instanceof RelationalRecord) {
			// A bare relational record contributes every one of its columns.
			final List<Column> columns = ((RelationalRecord)sourceableObject).getColumns();
			for (final Column col : columns) {
				nativeColumn = new NativeColumn(col.getScale(), col.getPrecision(), col.getType().getName());
				map.put(col.getName(), nativeColumn);
			}
		}
	}

}

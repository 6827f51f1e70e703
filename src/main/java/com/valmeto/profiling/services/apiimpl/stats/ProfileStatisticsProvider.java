/*
 * Builds per-column source statistics for a data source operation out of stored profiling results.
 * The public entry points pick a base or snapshot statistics key, and the private flow then reads
 * the latest field function results and the verbose distinct-value results for that key through
 * the result DAO. Verbose values are converted to typed Java objects using the operation's field
 * data types and become sorted frequency cells. Field function summaries then add row and distinct
 * counts, null counts, a key and range statistics, but only for columns that already have
 * frequency cells. Any failure is logged and yields null instead of statistics.
 */
package com.valmeto.profiling.services.apiimpl.stats;

import com.valmeto.imf.icore.primitives.IString;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.statistics.sourcestats.FrequencyCell;
import com.valmeto.metadata.common.statistics.sourcestats.FrequencyCellKind;
import com.valmeto.metadata.common.statistics.sourcestats.Key;
import com.valmeto.metadata.common.statistics.sourcestats.KeyField;
import com.valmeto.metadata.common.statistics.sourcestats.KeyStatistics;
import com.valmeto.metadata.common.statistics.sourcestats.RangeKind;
import com.valmeto.metadata.common.statistics.sourcestats.RangeStatistics;
import com.valmeto.metadata.common.statistics.sourcestats.SourceDataStatistics;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.products.statistics.impl.utils.StatisticsHelperFactory;
import com.valmeto.products.statistics.interfaces.ExternalStatisticsProvider;
import com.valmeto.products.statistics.interfaces.utils.StatisticsUtils;
import com.valmeto.profiling.services.api.ProfileResultManager;
import com.valmeto.profiling.services.apiimpl.ProfileResultManagerImpl;
import com.valmeto.profiling.services.apiimpl.ServiceFactoryImpl;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.model.VerboseFieldResult;
import com.valmeto.profiling.services.model.VerboseRecordResult;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.SamplingType;
import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.summary.DistinctValueCountResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.sdk.statistics.StatisticsException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics are keyed by column name, and one KeyStatistics is produced for each column that has
 * at least one convertible verbose value.
 */
public class ProfileStatisticsProvider implements ExternalStatisticsProvider {

	/**
	 * Compared with the sampling type of each run result to decide whether a sample size is
	 * recorded.
	 */
	private static String NO_SAMPING = SamplingType.NO_SAMPLING.name();
	/**
	 * Used both to parse date values and to format them back, so a date parsed here is written
	 * into key values and range bounds in the same pattern.
	 */
	private static String DEFAULT_DATE_FORMAT ="MM/dd/yyyy HH:mm:ss";
	private static ProfilingLogger log = ProfilingLogger.getLogger(ProfileStatisticsProvider.class);

	public ProfileStatisticsProvider()
	{
	}
	
	/**
	 * Uses the base statistics key from the statistics helper and otherwise behaves like
	 * getSourceDataStatistics.
	 */
	public SourceDataStatistics getBaseSourceDataStatistics(DataSourceOperation dso) {
		return getSourceDataStatistics(dso, true);
	}

	/**
	 * Uses the current statistics key rather than the base key.
	 */
	public SourceDataStatistics getSourceDataStatistics(DataSourceOperation dso) {
		return getSourceDataStatistics(dso, false);
	}
	
	/**
	 * Return statistics for a profile run
	 * 
	 * @param dso
	 * @param baseStats
	 * @return
	 */
	private SourceDataStatistics getSourceDataStatistics(DataSourceOperation dso, boolean baseStats) {

		// Stays null unless at least one column gets statistics, so callers receive null for a
		// missing key, missing results or no convertible values.
		SourceDataStatistics srcData = null;
		try {

			// Maps field names to declared data types; convertData relies on this map, and a
			// column absent from it never gets statistics because its values convert to null.
			Map<String, DataType> fieldToDataType = loadDataTypeMap(dso);
			// pick up profile results for the datasource operation 
			String statKey = getStatisticsKey(dso, baseStats);
			
			// Load statistics
			if(statKey != null){
								
				List<FieldRunFunctionResult> fieldFunctionResults = null;
				List<VerboseRecordResult> verboseResult = null;
				// Holds one KeyStatistics per column name and is shared by loadValueFrequency and
				// loadKeyStatistics.
				Map<String, KeyStatistics> keyStatistics = new HashMap<String, KeyStatistics>();
							
				// Both lists are still null at this call; they are assigned from the DAO just
				// below.
				getProfileResults(statKey, fieldFunctionResults, verboseResult);
								
				ProfileResultManager resultManager = ServiceFactoryImpl.getInstance().getProfileResultManager();
				// The cast assumes the factory returns ProfileResultManagerImpl; any other
				// implementation throws ClassCastException, which the catch below turns into a
				// null result.
				ProfileResultManagerDAO resultDAO = ((ProfileResultManagerImpl) resultManager).getProfileResultManagerDAO(); 
				fieldFunctionResults = resultDAO.loadLatestFieldFunctionResult(statKey);
				// The limit 256 is passed to the DAO query as given.
				verboseResult = resultDAO.getDVCResultSummary(statKey, 256);
				
				// An empty verbose list leaves keyStatistics empty, so nothing is returned even
				// when field function results exist.
				if(verboseResult != null && fieldFunctionResults != null){
				
					// Populate KeyStatistics from verboseResult
					if(verboseResult.size() > 0)
					{
						// Must run first: loadKeyStatistics only fills in columns this call has
						// already put into keyStatistics, and processAggResult reads the frequency
						// cells it creates.
						loadValueFrequency(verboseResult, keyStatistics, fieldToDataType);				
					}
					
					// Populate KeyStatistics from fieldFunctionResults
					if(fieldFunctionResults.size() > 0)
					{
						loadKeyStatistics(fieldFunctionResults, keyStatistics, fieldToDataType);
					}
					
					if(keyStatistics.size() > 0)
					{
						srcData = createSourceData(statKey);
						srcData.getKeyStatistics().addAll(keyStatistics.values());					
						// The source row count comes from the first KeyStatistics in the list,
						// which follows HashMap iteration order rather than the operation's column
						// order; the same count is also used as distinct cardinality.
						long srcCardinality = ((KeyStatistics)srcData.getKeyStatistics().get(0)).getCardinality();
						srcData.setCardinality(srcCardinality);
						srcData.setDistinctCardinality(srcCardinality);
					}
				}
			}
			return srcData;
			
		} catch (Throwable t) {
			// Catches Throwable, so parse errors, failed casts and an ArithmeticException from
			// loadRanks all end here, and the caller gets null with only a log entry.
			log.error(t);
			return null;
		}
	}
	
	
	/**
	 * The method fill in Key Statistics (column wise) into keyStatistics
	 * from the result of field function result. 
	 * The following row metrics are populated
	 *   DISTINCT_VALUE_COUNT 
	 *   NULL_VALUE_COUNT
	 *   
	 * @param fieldFunctionResults
	 * @param keyStatistics
	 * @param fieldToDataType
	 * @throws Exception 
	 */
	private void loadKeyStatistics(List<FieldRunFunctionResult> fieldFunctionResults,
								   Map<String, KeyStatistics> keyStatistics,
								   Map<String, DataType> fieldToDataType) throws Exception {

		if(fieldFunctionResults.size() > 0)
		{

			// Results are processed in DAO order; a later run result for the same column
			// overwrites the sample size, timestamp and counts set by an earlier one.
			for (FieldRunFunctionResult runResult : fieldFunctionResults) 
			{
				FieldFunctionResult result = runResult.getFieldFunctionResult();
				
				List<FieldFunctionResultSummary> fieldFunctionResultSmryList = result.getResultRows();															
				
				// The column name from the function view is the join key with the verbose results,
				// which are keyed by field name.
				String columnName = ((FieldFunctionView)result.getFunctionDefinitionView()).getProfileableFieldView().getFieldName(); 
				KeyStatistics keyStats = null;
				long sampleSize = -1;
				// We already have list of distinct values and related frequency from verbose result.
				// Now, load K keyStatistics from FIELD_ATTR results
				if(keyStatistics.containsKey(columnName))
				{
					// Columns without verbose frequency cells are skipped entirely.
					keyStats = keyStatistics.get(columnName);
					
					
					// Any sampling type other than no-sampling records the sampled row total as
					// sample size; unsampled runs get -1.
					if(! NO_SAMPING.equals(runResult.getSamplingMetrics().getSamplingType()))
					{
						sampleSize = runResult.getSamplingMetrics().getTotalRows();
						keyStats.setSampleSize(sampleSize);
					}
					else
					{
						keyStats.setSampleSize(-1);
					}
					keyStats.setStatisticsComputedOn(runResult.getTimeCreated());
					
					// Summaries are handled in list order; processAggResult reads cardinality and
					// distinct cardinality, so those values come from a
					// DistinctValueCountResultSummary only if one was applied before it.
					for (FieldFunctionResultSummary summary : fieldFunctionResultSmryList) 
					{
						if (summary instanceof DistinctValueCountResultSummary) 
						{	
							DistinctValueCountResultSummary dvcsmry = (DistinctValueCountResultSummary) summary;							
							// loadRanks later divides by the difference between this distinct
							// cardinality and the number of frequency cells.
							keyStats.setCardinality(dvcsmry.getTotalRows());
							keyStats.setDistinctCardinality(dvcsmry.getDistinctValue());
						}
						else if(summary instanceof AggregateResultSummary)
						{
							// Each call appends range statistics to keyStats rather than replacing
							// earlier ones.
							processAggResult(summary, keyStats, fieldToDataType, columnName);
						}
						else if (summary instanceof DomainInferenceResultSummary) 
						{
							//fill in null count 
							DomainInferenceResultSummary domainsmry = (DomainInferenceResultSummary) summary;
							if(keyStats.getKey() == null) // Save time by checking this before.
							{							
									// Only the first domain inference summary per column sets the
									// null count and builds the key, because the key is non-null
									// afterward.
									keyStats.setNullCardinality(domainsmry.getNullCount());
																
									// The column is in the type map here, since its KeyStatistics
									// exists only when convertData found a data type for it.
									KeyField keyField = StatisticsUtils.createKeyField(columnName, fieldToDataType.get(columnName));												
						
									Key key = (Key) Key.ICLASS.create();
									key.getKeyFields().add(keyField);
									keyStats.setKey(key);
							}										
						}						
					}
				}				
			}
		}
	}
	
	/**
	 * Derives average key length and range statistics for one column from an aggregate summary,
	 * bounded by the smallest and largest frequency-cell values; it does nothing when either bound
	 * cannot be read or converted.
	 */
	private void processAggResult(FieldFunctionResultSummary summary, KeyStatistics keyStats, 
									Map<String, DataType> fieldToDataType, String columnName) throws Exception
	{
		Object valueLow = null;
		Object valueHigh = null;
		
		// Take the smallest and largest values from Key Statistics
		// which is from Verbose usually.				
		if((keyStats.getFrequencyCells().size() > 0))
		{
			int freqCellSize = keyStats.getFrequencyCells().size();							
			String str1;							
			// Frequency cells were sorted ascending in loadValueFrequency, so the first cell's
			// first value is the column's smallest known value and the last cell's is its largest.
			if(((FrequencyCell)keyStats.getFrequencyCells().get(0)).getValue() != null)
			{
				if(((FrequencyCell)keyStats.getFrequencyCells().get(0)).getValue().getValues().size() > 0)
				{
					// The cast assumes key values hold strings, as toStringObject produced them.
					str1 = (String) ((FrequencyCell)keyStats.getFrequencyCells().get(0)).getValue().getValues().get(0);
					valueLow = convertData( str1, columnName, fieldToDataType);
				}
			}
			if(((FrequencyCell)keyStats.getFrequencyCells().get(freqCellSize-1)).getValue() != null)
			{
				if(((FrequencyCell)keyStats.getFrequencyCells().get(freqCellSize-1)).getValue().getValues().size() > 0)
				{
					str1 = (String) ((FrequencyCell)keyStats.getFrequencyCells().get(freqCellSize-1)).getValue().getValues().get(0);								
					valueHigh = convertData(str1, columnName, fieldToDataType);
				}
			}				
		}
		
		if(valueLow != null && valueHigh != null)
		{
			// Average key length weights the maximum length 7 to 3 against the minimum, e.g.
			// maximum 20 and minimum 10 give (140 + 30) / 10 = 17.
			AggregateResultSummary aggsmry = (AggregateResultSummary) summary;
			// Calculation of Average key length.
			keyStats.setAvgKeyLength((7 * aggsmry.getMaximumLength() + 3 * aggsmry.getMinimumLength()) / 10);

			List<Object> lowRanks = new ArrayList<Object>();
			List<Object> highRanks = new ArrayList<Object>();
			
			// Only rank details with index below 6 are considered; rank type 0 entries are kept
			// when strictly below the smallest frequency value and rank type 1 entries when
			// strictly above the largest, so ranks inside the frequency-cell span are dropped.
			for (AggregateResultSummaryDetail aggerResultDetail : aggsmry.getRankDetails()) 
			{									
				if(aggerResultDetail.getRankIndex() < 6)
				{
					String rankValue = aggerResultDetail.getRankFieldValue();
					if(aggerResultDetail.getRankType() == 0) 
					{
						// compareValue returns 0 when a rank value cannot be parsed, so such a
						// value is never added to either list.
						if(compareValue(rankValue, valueLow)< 0)
						{
							
							// Converted again so the list holds the same Java type as valueLow and
							// DTComparable can sort it together with the bounds.
							lowRanks.add(convertData(rankValue, columnName, fieldToDataType));
						}
					}
					else if(aggerResultDetail.getRankType() == 1)
					{
						if(compareValue(rankValue, valueHigh) > 0)
						{
							
							highRanks.add(convertData(rankValue, columnName, fieldToDataType));
						}
					}
				}											
			}
			//---> Ranges
			loadRanks(lowRanks, highRanks, valueLow, valueHigh, keyStats);	
		}		
	}
	
	/**
	 * This method fills in Key Statistics (column level)
	 * from the result of verbose datac function
	 * 
	 * @param verboseResult
	 * @param keyStatistics
	 * @param fieldToDataType
	 * @throws Exception 
	 */
	private void loadValueFrequency(List<VerboseRecordResult> verboseResult,
							 Map<String, KeyStatistics> keyStatistics, 
							 Map<String, DataType> fieldToDataType) throws Exception
	{
		if(verboseResult.size() > 0)
		{
			
			for (VerboseRecordResult verbRec : verboseResult) 
			{
				for (VerboseFieldResult verbFieldRslt : verbRec.getVerboseFieldResults()) 
				{										
					 // Keyed by converted value, so two strings that convert to the same value,
					 // such as "7" and "07" in an integer column, leave only the later count.
					 Map<Object, Long> summaryMap = new HashMap<Object, Long> ();

					 // value  and corresponding frequency from verbose result for the given column.
					 for (FieldVerboseSummaryData summaryData : verbFieldRslt.getFieldVerboseSummaryDataList()) 
					 {	
						 // Values that are not IString are ignored.
						 if (summaryData.getFieldValue() instanceof IString) 
						 {
							IString istrValue = (IString) summaryData.getFieldValue();
							Object obj = convertData(istrValue.getValue(), verbFieldRslt.getFieldName(), fieldToDataType);
							// Unparsable values, and values of columns missing from the type map,
							// come back null from convertData and are dropped here.
							if(obj != null)
							{
								summaryMap.put(obj, summaryData.getOccurenceCount());
							}
						 }
					 }
					 
					 // Write key and frequency into Key Statistics
					 if(summaryMap.size() > 0)
					 {
						 KeyStatistics keyStats = (KeyStatistics) KeyStatistics.ICLASS.create();
						 
						  List<Object> freqValueList = new ArrayList<Object>();
						 
						 freqValueList.addAll(summaryMap.keySet());
						 // Sorting by typed value rather than by string puts 9 before 10 in an
						 // integer column; processAggResult depends on this order for its low and
						 // high bounds.
						 Collections.sort(freqValueList, new DTComparable());
						 
						 long columFreqSum = 0;
						 for (Object valueFreqStr : freqValueList) 
						 {

							 FrequencyCell freqCell = (FrequencyCell) FrequencyCell.ICLASS.create();
							
							 long iFreq = summaryMap.get(valueFreqStr).longValue();
							 // The sum of all cell frequencies becomes the frequency-cell
							 // cardinality, which loadRanks subtracts from the column's row count.
							 columFreqSum += iFreq;
							 freqCell.setCardinality(iFreq);
							 
							 if (valueFreqStr != null) {
									freqCell.setValue(StatisticsUtils.createKeyValue(toStringObject(valueFreqStr)));														
								}
								else
								{
									freqCell.setValue(null);
								}
							
							 keyStats.getFrequencyCells().add(freqCell);
						}
						 
						keyStats.setFrequencyCellsCardinality(columFreqSum);							
						// A later field result with the same name replaces this entry.
						keyStatistics.put(verbFieldRslt.getFieldName(), keyStats);					
					} 
				}		
			}
		}
	}
	
	/**
	 * Create an empty source data statistics object for the given statistics key.
	 * @param statKey
	 * @return
	 */
	private SourceDataStatistics createSourceData(String statKey) {

		// Ranges are left-open, matching loadRanks, where each range runs from the previous bound
		// exclusive to its own upper bound inclusive.
		SourceDataStatistics srcData = (SourceDataStatistics) SourceDataStatistics.ICLASS.create(); 
		srcData.setFrequencyCellType(FrequencyCellKind.inclusiveRange);
		srcData.setRangeType(RangeKind.leftOpen);
		srcData.setStatisticsKey(statKey);
		srcData.setStatisticsKeyCompositeHash(null);
		srcData.setStatisticsKeyHashCode(-1);
		srcData.setStatisticsUpdatedOn(null);
		
		return srcData;		
	}

	/**
	 * Get statistics key depending if it is a base or snapshot statistics
	 * 
	 * @param dso
	 * @param baseStats
	 * @return
	 */
	private String getStatisticsKey(DataSourceOperation dso, boolean baseStats) throws Exception 
	{
		// Stays null when the helper throws StatisticsException, which makes
		// getSourceDataStatistics return null.
		String statKey = null;
		try{			
			statKey = baseStats?StatisticsHelperFactory.getStatisticsHelper(dso).getBaseStatisticsKey(): StatisticsHelperFactory.getStatisticsHelper(dso).getStatisticsKey();
		} catch (StatisticsException exe) {			
			log.error(exe);
		}
		return statKey;
	}	
	
	/**
	 * Loads nothing; the results are read through the result DAO by the caller.
	 * 
	 * @param statKey
	 * @param fieldFunctionResults
	 * @param verboseResult
	 * @throws Exception
	 */
	private void getProfileResults(
									String statKey, 
									List<FieldRunFunctionResult> fieldFunctionResults,
									List<VerboseRecordResult> verboseResult) throws Exception
	{
		if(statKey == null)
		{
			return;
		}
	}
		
	/**
	 * Turns outlying low and high rank values into a chain of left-open ranges, giving the span
	 * between the closest outliers the bulk of the rows and every other range an average
	 * frequency; with no outliers it writes one range from valueLow to valueHigh.
	 */
	private void loadRanks(List<Object> lowRanks, List<Object> highRanks, Object valueLow, Object valueHigh, KeyStatistics keyStats) throws Exception
	{
		Object rankLow = null;
		Object rankHigh =null;
		List<Object> nonRejectRanks = new ArrayList<Object>();
		Collections.sort(lowRanks, new DTComparable());
		Collections.sort(highRanks, new DTComparable());
		
		if(lowRanks.size()>0)
		{
			// After the ascending sorts, rankLow is the largest low outlier and rankHigh the
			// smallest high outlier, the two closest to the frequency-cell span.
			rankLow = lowRanks.get(lowRanks.size()-1);
		}
		
		if(highRanks.size() > 0)
		{
			rankHigh = highRanks.get(0);
		}
		
		nonRejectRanks.addAll(lowRanks);
		nonRejectRanks.addAll(highRanks);
		if(nonRejectRanks.size() > 0)
		{
			// Need to insert low and high
			if(rankLow == null)
			{
				// With no outlier on a side, the frequency-cell bound becomes that end of the
				// central range.
				nonRejectRanks.add(valueLow);
				rankLow = valueLow;
			}
			if(rankHigh == null)
			{
				nonRejectRanks.add(valueHigh);
				rankHigh = valueHigh;
			}
			
			Collections.sort(nonRejectRanks, new DTComparable());
			
			Object prevValue = null;
			
			// Compute avg range frequency, After getting all the ranks.
			long nrSize = nonRejectRanks.size();
			// Rows not in frequency cells divided by distinct values not in frequency cells; if
			// the two distinct counts are equal, this throws ArithmeticException, which ends the
			// whole call with null.
			long avgFreq = (keyStats.getCardinality() - keyStats.getFrequencyCellsCardinality())/(keyStats.getDistinctCardinality() - keyStats.getFrequencyCells().size());
			// Example: cardinality 1000, frequency-cell cardinality 600, distinct 50 and 10 cells
			// give avgFreq 400 / 40 = 10; with lows [1, 3] and high [90] the list is [1, 3, 90],
			// so two ranges get 10 rows each and the central one gets 1000 - 2 * 10 = 980 rows and
			// 50 - 2 = 48 distinct values.
			long distinctCard = keyStats.getDistinctCardinality() -(nrSize-1);
			long lngCardinality = keyStats.getCardinality() -(nrSize-1) * avgFreq;
			for (Object nrValue : nonRejectRanks) 
			{
							
				RangeStatistics rangeStat = (RangeStatistics) RangeStatistics.ICLASS.create();				
				// The first range has no lower bound.
				if(prevValue != null)
				{
					rangeStat.setLowerBound(StatisticsUtils.createKeyValue(toStringObject(prevValue)));
				}
				else
				{
					rangeStat.setLowerBound(null);
				}
													
				if(nrValue != null)
				{
					
					rangeStat.setUpperBound(StatisticsUtils.createKeyValue(toStringObject(nrValue)));
				}
				else
				{
					rangeStat.setUpperBound(null);
				}
								
				// Compared by reference; rankLow and rankHigh are the very objects placed in the
				// list, so only the range from rankLow to rankHigh takes the remaining counts.
				if(prevValue == rankLow && nrValue == rankHigh)
				{
					rangeStat.setCardinality(lngCardinality);
					rangeStat.setDistinctCardinality(distinctCard);
				}
				else
				{
					rangeStat.setCardinality(avgFreq);
					rangeStat.setDistinctCardinality(1);
				}
				prevValue = nrValue;
				keyStats.getRangeStatistics().add(rangeStat);				
			}
		}
		else
		{
			// create single range with data computed from verboseResult.
			RangeStatistics rangeStat = (RangeStatistics) RangeStatistics.ICLASS.create();
			// With no rank outside the frequency-cell span, a single range covers all rows and
			// distinct values of the column.
			if(valueLow != null)
			{
				rangeStat.setLowerBound(StatisticsUtils.createKeyValue(toStringObject(valueLow)));
			}
			else
			{
				rangeStat.setLowerBound(null);
			}
			
			if(valueHigh != null)
			{
				rangeStat.setUpperBound(StatisticsUtils.createKeyValue(toStringObject(valueHigh)));
			}
			else
			{
				rangeStat.setUpperBound(null);
			}
			
			rangeStat.setCardinality(keyStats.getCardinality());
			rangeStat.setDistinctCardinality(keyStats.getDistinctCardinality());								
			keyStats.getRangeStatistics().add(rangeStat);
		}				
	}
	
		
	/**
	 * Orders values by the runtime type of the first argument, and both arguments must share that
	 * type or the cast throws ClassCastException; anything other than Integer, Date, Float or
	 * Double is cast to String.
	 */
	private static class DTComparable implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof Integer) {
				Integer i1 = (Integer) o1;
				Integer i2 = (Integer) o2;
				return i1.compareTo(i2);
			} else if (o1 instanceof Date) {
				Date d1 = (Date) o1;
				Date d2 = (Date) o2;
				return d1.compareTo(d2);
			} else if (o1 instanceof Float) {
				Float f1 = (Float) o1;
				Float f2 = (Float) o2;
				return f1.compareTo(f2);
			} else if (o1 instanceof Double) {
				Double dd1 = (Double) o1;
				Double dd2 = (Double) o2;
				return dd1.compareTo(dd2);
			} else {
				String s1 = (String) o1;
				String s2 = (String) o2;
				return s1.compareTo(s2);
			}
		}
	}
	
	private Map<String, DataType> loadDataTypeMap(DataSourceOperation dso)
	{

		Map<String, DataType> fieldToDataType = new HashMap<String, DataType>();
		// When two features share a name, the later one's type wins.
		for (ComplexType complex : dso.getOwnedCapabilityTypes()) {
			for (StructuralFeature feature : complex.getFeatures()) {			
				fieldToDataType.put(feature.getName(), (DataType) feature.getType());
			}
		}
		
		return fieldToDataType;
	}
	
	/**
	 * Converts integer to Integer, date to Date in the default pattern, decimal to Float and
	 * double to Double, and leaves any other type as the string; a parse failure, or a field with
	 * no type in the map so that dt.equals throws, is logged and gives null, e.g. "abc" in an
	 * integer column.
	 */
	private Object convertData(String value, String fieldName,
			Map<String, DataType> fieldToDataType) {

		Object ret = null;
		DataType dt = fieldToDataType.get(fieldName);
		
		try {
			
			if (dt.equals(Platform.integerDT)) {
				ret = Integer.parseInt(value);
			} else if (dt.equals(Platform.dateDT)) {
				DateFormat formatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
				ret = formatter.parse(value);
			} else if (dt.equals(Platform.decimalDT)) {
				ret = Float.parseFloat(value);
			} else if (dt.equals(Platform.doubleDT)) {
				ret = Double.parseDouble(value);
			}
			else {
				ret = value;
			}
		} catch (Exception ex) {
			log.error(ex);
		}

		return ret;
	}
	
	/**
	 * Dates use the default pattern so they match what convertData parses, and other values use
	 * toString, e.g. Float 1.5 becomes "1.5"; obj must not be null.
	 */
	private  String toStringObject(Object obj) {
		String retStr = null;
		if(obj instanceof Date)
		{
			DateFormat formatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
			retStr = formatter.format((Date) obj);
		}
		else
		{
			retStr = obj.toString();
		}
		
		return retStr;
	}
	
	
	/**
	 * Parses rankValue into the type of the reference value before comparing, while strings
	 * compare lexicographically; any parse or cast failure is logged and reported as 0, meaning
	 * equal to the reference.
	 */
	private int compareValue(String rankValue, Object valueLow)
	{
		try {
			if(valueLow instanceof Integer)
			{
				Integer i1 = Integer.parseInt(rankValue);
				Integer i2 = (Integer)valueLow;
				return i1.compareTo(i2);
			}
			else if(valueLow instanceof Date)
			{				
				DateFormat formatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
				Date d1 = formatter.parse(rankValue);
				Date d2 = (Date)valueLow;
				return d1.compareTo(d2);
			}
			else if(valueLow instanceof Float)
			{												
				Float f1 = Float.parseFloat(rankValue);
				Float f2 = (Float)valueLow;
				return f1.compareTo(f2);
			}
			else if(valueLow instanceof Double)
			{
				Double dd1 = Double.parseDouble(rankValue);
				Double dd2 = (Double)valueLow;
				return dd1.compareTo(dd2);
			}									
			else
			{
				String s1 = rankValue;
				String s2 = (String) valueLow;
				return s1.compareTo(s2);
			}
		} catch (Exception e) {
			log.error(e);
		}
		return 0;
	}
}

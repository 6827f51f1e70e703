/*
 * Builds mapping table and column hints for the records of a profile task, using row counts,
 * stored profile results and signature data. The public entry point checks whether PK/FK
 * evaluation or redundancy analysis is part of the task and passes that flag down. Virtual tasks
 * are resolved in batches of 100 records, and each batch also yields virtual record summaries,
 * which get inferred candidate keys when PK/FK evaluation is enabled. Within a batch, the
 * statistics step creates one table hint per record first, and the later steps find those hints by
 * source id in the same shared list and add to them. Failures are logged rather than thrown, so
 * callers may receive partial hints, or null from a virtual task that fails before its list is
 * created.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.Type;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;
import com.valmeto.profiling.services.api.ProfileResultManager;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.RecordFunctionType;
import com.valmeto.profiling.services.model.RecordFunctionTypeIdentifier;
import com.valmeto.profiling.services.model.SourceIdentifier;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.SamplingType;
import com.valmeto.profiling.services.model.persist.result.summary.AggregateResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.CandidateKeyEvaluationResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DistinctValueCountResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultFields;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultSummaryIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.RecordFunctionResultSummary;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MappingHintsBuilder {
    /**
     * Default number of key ranks kept for FK inference when no structural inference tuning
     * supplies one; it is also the fallback for tuned values below -1.
     */
    private static final int DEFAULT_FK_MAX_INFERRED_KEY_RANKS_951 = 1;
    private static final int DEFAULT_FK_MAX_INFERRED_KEY_RANKS_950 = -1;
    private static ProfilingLogger log = ProfilingLogger.getLogger(MappingHintsBuilder.class);
    /**
     * Name of the no-sampling type, compared with each stored run's sampling type so that only
     * unsampled results feed the hints.
     */
    private static String NO_SAMPING = SamplingType.NO_SAMPLING.name();

    /**
     * Private constructor: the class is used only through the single shared instance.
     */
    private MappingHintsBuilder() {
    }

    private final static MappingHintsBuilder instance = new MappingHintsBuilder();

    public static MappingHintsBuilder getInstance() {
        return instance;
    }

    /**
     * Returns one table hint per profileable record and hands virtual tasks to the batched path;
     * for other tasks the parent identifier and the summary list are not used.
     */
    public List<MappingTableHint> fetchMappingHints(ProfileTask profileTask, String parentIdentifier, ArrayList<VirtualRecordSummary> vrecordSummary) {
        if (profileTask instanceof VirtualProfileTask) {
            return fetchMappingHints((VirtualProfileTask) profileTask, parentIdentifier, vrecordSummary);
        }

        boolean isPKFKPresent = false;
        List<MappingTableHint> mappingHints = new ArrayList<MappingTableHint>(profileTask.getProfileableRecords().size());
        // Any definition of either function type sets the flag, and the loop stops at the first
        // match.
        for (FunctionDefinition fd : profileTask.getFunctionDefinitions()) {
            if ("IFN_PKFKEVAL".equals(fd.getFunctionType()) ||
                "IFN_REDUNDANCY_ANAL".equals(fd.getFunctionType())) {
                isPKFKPresent = true;
                break;
            }
        }

        // The flag makes the later steps skip statistics row counts and add domain, aggregate and
        // signature data.
        fetchMappingHints(profileTask.getProfileableRecords(), profileTask.getProfileTunings(), profileTask.getSamplingPolicy(),
                isPKFKPresent, mappingHints);
        return mappingHints;
    }

    /**
     * Works through the task's record ids in batches of 100: it resolves each batch, builds its
     * hints and summaries, and stores inferred keys when PK/FK evaluation is on. The caller's
     * summary list is filled in place and must start empty, because each batch's summaries are
     * located by the same indices as the record ids.
     */
    private List<MappingTableHint> fetchMappingHints(VirtualProfileTask virtualProfileTask, String parentIdentifier, ArrayList<VirtualRecordSummary> virtualRecordSummary) {
        List<MappingTableHint> mappingHints = null;
        boolean isFKPresent = false;
        boolean isRedundancyPresent = false;
        // Only enabled virtual definitions count, and the loop ends early once both function types
        // have been seen.
        for (VirtualFunctionDefinition vfd : virtualProfileTask.getVirtualFunctionDefinitions()) {
            if (!vfd.isEnabled()) {
                continue;
            }
            if (isFKPresent && isRedundancyPresent) {
                break;
            }
            if (!isFKPresent && "IFN_PKFKEVAL".equals(vfd.getFunctionType())) {
                isFKPresent = true;
            }
            if (!isRedundancyPresent && "IFN_REDUNDANCY_ANAL".equals(vfd.getFunctionType())) {
                isRedundancyPresent = true;
            }
        }

        try {
            // The parent identifier scopes the lookup of stored candidate-key results.
            ProfileIdentifier profileId = ProfileIdentifier.ICLASS.create();
            profileId.setProfileID(parentIdentifier);
            List<String> profileableRecordIDs = ProfileCommonUtility.getProfileableRecordIDs(virtualProfileTask);
            int recordCount = profileableRecordIDs.size();
            mappingHints = new ArrayList<MappingTableHint>(recordCount);
            virtualRecordSummary.ensureCapacity(recordCount);

            // Defaults to one rank; only with PK/FK evaluation does the first structural inference
            // tuning override it with its maximum candidate keys.
            int nMaxInferredKeyRanks = DEFAULT_FK_MAX_INFERRED_KEY_RANKS_951;
            if (isFKPresent) {
                for (ProfileTuning pt : virtualProfileTask.getProfileTunings()) {
                    if (pt instanceof InterSourceStructuralInferenceTuning) {
                        InterSourceStructuralInferenceTuning tuning = (InterSourceStructuralInferenceTuning) pt;
                        nMaxInferredKeyRanks = tuning.getMaximumCandidateKeys();
                        break;
                    }
                }
            }
            // -1 means no limit and 0 means no keys, so both pass through unchanged; anything
            // below -1 falls back to 1, e.g. -5 becomes 1.
            nMaxInferredKeyRanks = (nMaxInferredKeyRanks < -1) ? DEFAULT_FK_MAX_INFERRED_KEY_RANKS_951 : nMaxInferredKeyRanks;
            int fromIndex = 0, toIndex = 0;
            // For 250 records the loop handles [0,100), [100,200) and [200,250); with no records
            // it runs once on an empty range and then exits.
            int batchSize = 100;

            do {
                toIndex = fromIndex + batchSize;
                if (recordCount < toIndex) {
                    toIndex = recordCount;
                }
                // Each resolve call covers only the current slice of ids, so at most 100 records
                // are resolved at a time.
                List<ProfileableRecord> records = VirtualProfileUtil.getInstance().getRecordResolver().resolveProfileableRecords(virtualProfileTask, profileableRecordIDs.subList(fromIndex, toIndex));
                // The resolver is expected to return exactly one record per requested id, which
                // keeps summary indices aligned with record ids.
                assert (records.size() == (toIndex - fromIndex));
                // Redundancy analysis on its own also switches on the PK/FK handling in the hint
                // steps, but only PK/FK evaluation triggers key inference below.
                fetchMappingHints(records, virtualProfileTask.getProfileTunings(), virtualProfileTask.getSamplingPolicy(), isFKPresent || isRedundancyPresent, mappingHints);

                for (ProfileableRecord pr : records) {
                    virtualRecordSummary.add(new VirtualRecordSummary(pr));
                }

                if (isFKPresent) {
                    // The sublist picks out exactly the summaries added for this batch.
                    fetchAndStoreInferredKeys(virtualRecordSummary.subList(fromIndex, toIndex), profileId, nMaxInferredKeyRanks);
                }
                fromIndex = toIndex;
            }
            while (fromIndex < recordCount);
        } catch (Throwable t) {
            // Any failure, including a failed DAO lookup, ends the whole loop; hints from finished
            // batches are kept.
            log.error(t);
        }

        return mappingHints;
    }

    private int getMaxInferredKeyRanks() {
        int maxCK = -1;
        String maxKeys = System.getenv("MAXCK");
        if (null != maxKeys && !maxKeys.isEmpty()) {
            try {
                maxCK = Integer.parseInt(maxKeys);
            } catch (NumberFormatException nfe) {
            }
        }
        log.info("Max inferred keys (per source) to be used for FK is set to: " + maxCK);
        return maxCK;
    }

    /**
     * Adds one table hint per record to the shared list. With first-N sampling, each record gets
     * the sampling value as its row count and plain column hints; any other sampling type takes
     * hints from statistics, then from stored results, then, with PK/FK handling, from signatures.
     */
    private void fetchMappingHints(List<ProfileableRecord> records, List<ProfileTuning> profileTunings, SamplingPolicy samplingPolicy, boolean isPKFKPresent, List<MappingTableHint> mappingHints) {
        try {
            if (samplingPolicy.getSamplingType().equals("First N Sampling")) {
                int rowcount = samplingPolicy.getSamplingValue();
                for (ProfileableRecord profileableRecord : records) {
                    String recordIdentifier = ProfileCommonUtility.getDatasourceIdentity(profileableRecord);
                    String recordName = ProfileCommonUtility.getSourceName(profileableRecord);
                    MappingTableHint recordHint = new MappingTableHint(recordIdentifier, recordName);
                    mappingHints.add(recordHint);
                    recordHint.setRowCount(rowcount);
                    for (ProfileableField profileableField : profileableRecord.getProfileableFields()) {
                        recordHint.addFieldHint(new MappingColumnHint(profileableField.getName()));
                    }
                }
            } else {
                // with PK-FK evaluation, row counts are not taken from the statistics API
                buildMappingHintsFromStatistics(records, mappingHints, isPKFKPresent);
                // These steps find the table hints made by the statistics step by source id, so
                // that step must run first.
                buildMappingHintsFromPrevResult(records, profileTunings, isPKFKPresent, mappingHints);
                if (isPKFKPresent) {
                    buildMappingHintsFromSignature(records, profileTunings, mappingHints);
                }
            }
        } catch (Throwable t) {
            // A failure is logged, the hints already added stay in the list, and the batched
            // caller goes on with the next batch.
            log.error(t);
        }
    }

    /**
     * Reaches the DAO through the service factory's result manager, which must be a
     * ProfileResultManagerImpl; any failure is logged and rethrown unchecked.
     */
    private ProfileResultManagerDAO getProfileResultManagerDAO() {
        try {
            ProfileResultManager resultManager = ServiceFactoryImpl.getInstance().getProfileResultManager();
            ProfileResultManagerDAO resultDAO = ((ProfileResultManagerImpl) resultManager).getProfileResultManagerDAO();
            return resultDAO;
        } catch (Throwable t) {
            log.error(t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Loads the inferred candidate keys of each source and stores them in its record summary.
     * Keys with the same rounded conformance share a rank; only keys up to the given number of ranks
     * are kept. Zero stores no keys, a negative value sets no limit.
     */
    private void fetchAndStoreInferredKeys(List<VirtualRecordSummary> virtualRecordSummary, ProfileIdentifier profileId, int nMaxInferredKeyRanks) {
        if (0 == nMaxInferredKeyRanks)
            return;

        // A duplicate source id keeps only the last summary in the map, although an identifier is
        // still sent for each summary.
        Map<String, VirtualRecordSummary> mapSrcId2RecordSummary = new HashMap<String, VirtualRecordSummary>();
        List<SourceIdentifier> sourceIdentifiers = new ArrayList<SourceIdentifier>();
        for (VirtualRecordSummary vrs : virtualRecordSummary) {
            mapSrcId2RecordSummary.put(vrs.getSourceID(), vrs);
            SourceIdentifier sourceIdentifier = SourceIdentifier.ICLASS.create();
            sourceIdentifier.setSourceID(vrs.getSourceID());
            sourceIdentifiers.add(sourceIdentifier);
        }

        // An empty batch loads nothing.
        if (sourceIdentifiers.isEmpty()) {
            return;
        }
        RecordFunctionTypeIdentifier recordFnTypeID = RecordFunctionTypeIdentifier.ICLASS.create();
        recordFnTypeID.setRecordFunctionType(RecordFunctionType.CANDIDATE_KEY_EVALUATION);
        // The latest candidate-key evaluation results for all sources in the batch are loaded in
        // one call.
        List<RecordRunFunctionResult> results = getProfileResultManagerDAO().loadLatestRecordsResult(profileId, sourceIdentifiers, recordFnTypeID);
        Comparator<CandidateKeyEvaluationResultSummary> keyComparator = getKeyComparator();
        // Checked once, so key strings are built only when debug logging is on.
        boolean isDbgMsgLoggable = log.isLoggable(ProfilingLogger.ProfilingLogLevel.DEBUG);
        for (RecordRunFunctionResult result : results) {
            // Results are matched back to summaries by the view's dbd name; results with no match
            // are skipped.
            String sourceID = result.getRecordViewDefinition().getProfileableRecordView().getDbdName();
            VirtualRecordSummary recordSummary = mapSrcId2RecordSummary.get(sourceID);
            if (null == recordSummary) {
                continue;
            }
            int nKeyCount = 0;
            int nRankCount = 0;
            CandidateKeyEvaluationResultSummary prevKey = null;
            // Keys arrive sorted by rounded conformance, highest first, so rank numbers rise as
            // the loop goes on.
            List<CandidateKeyEvaluationResultSummary> inferredKeys = getSortedInferredKeys(result, keyComparator);
            //save current key count as inferred keys will be appended
            int existingKeyCount = recordSummary.getKeySummaries().size();
            for (CandidateKeyEvaluationResultSummary inferredKey : inferredKeys) {
                List<String> pkFieldNames = new ArrayList<String>(inferredKey.getResultFields().size());
                for (FunctionResultFields resultField : inferredKey.getResultFields()) {
                    pkFieldNames.add(resultField.getFieldName());
                }
                // Keys are named from the source id and a 1-based count of stored keys, e.g.
                // S1_Key_1, S1_Key_2; a key for which this call returns false is not counted, and
                // the next key reuses its number.
                if (recordSummary.createAndStoreKey(sourceID + "_Key_" + Integer.toString(1 + nKeyCount), Type.COMMITED, pkFieldNames)) {
                    // Against the null starting key the comparator never returns zero, so the
                    // first stored key opens rank 1; each later key opens a new rank only when its
                    // rounded conformance differs.
                    if (0 != keyComparator.compare(inferredKey, prevKey)) {
                        prevKey = inferredKey;
                        ++nRankCount;
                        // With a limit of 1 and conformances 99.96, 100.0 and 98.0, the first two
                        // round to 100.0 and share rank 1; the third opens rank 2, is removed and
                        // ends the loop, which leaves two keys.
                        if (nMaxInferredKeyRanks > 0 && nMaxInferredKeyRanks < nRankCount) {
                            // The key just appended sits after the keys that existed before and
                            // those stored so far, so this index removes exactly the key over the
                            // limit.
                            recordSummary.getKeySummaries().remove(existingKeyCount + nKeyCount);
                            break;
                        }
                    }
                    if (0 == nKeyCount)
                        log.debug("EDDFKInference:- Following inferred keys will be used for source [" + recordSummary.getSourceName() + "]");
                    ++nKeyCount;
                    if (isDbgMsgLoggable)
                        printKey(inferredKey, nKeyCount, nRankCount);
                }
            }
            log.debug("EDDFKInference:- Total number of inferred keys used for source [" + recordSummary.getSourceName() + "] is: " + nKeyCount);
        }
    }

    /**
     * Logs one key with its fields joined by " + " and its raw and rounded conformance, e.g.
     * KeyIndex=1, Rank=1, Key=(A + B), InferredConformance=99.96%.
     */
    private void printKey(CandidateKeyEvaluationResultSummary inferredKey, int keyCount, int rank) {
        String key = "KeyIndex=" + keyCount + ", Rank=" + rank + ", Key=(";
        for (Iterator<FunctionResultFields> iter = inferredKey.getResultFields().iterator(); iter.hasNext(); ) {
            key += iter.next().getFieldName();
            if (iter.hasNext()) {
                key += " + ";
            }
        }
        key += "), InferredConformance=" + inferredKey.getValidRowsPercent() + "%";
        key += ", InferredConformanceRoundedToOneDecimalPlace=" + roundToOneDecimalPlace(inferredKey.getValidRowsPercent()) + "%";
        log.debug(key);
    }

    /**
     * Orders keys by conformance rounded to one decimal, highest first, and puts a null first
     * argument after any key. Keys that round to the same value compare as 0, and that is what
     * makes them share a rank.
     */
    private Comparator<CandidateKeyEvaluationResultSummary> getKeyComparator() {
        return new Comparator<CandidateKeyEvaluationResultSummary>() {
            @Override
            public int compare(final CandidateKeyEvaluationResultSummary obj1, final CandidateKeyEvaluationResultSummary obj2) {
                if (null == obj1) {
                    return 1;
                }
                if (null == obj2) {
                    return -1;
                }
                float confPercent1 = roundToOneDecimalPlace(obj1.getValidRowsPercent());
                float confPercent2 = roundToOneDecimalPlace(obj2.getValidRowsPercent());
                if (confPercent1 > confPercent2) {
                    return -1;
                }
                if (confPercent1 < confPercent2) {
                    return 1;
                }
                return 0;
            }
        };
    }

    /**
     * Scales by 10, rounds to the nearest int and scales back: 99.96 gives 999.6, then 1000, then
     * 100.0, while 99.94 gives 99.9.
     */
    private float roundToOneDecimalPlace(float confPercentage) {
        return (Math.round(confPercentage * 10) / (float) 10);
    }

    /**
     * Keeps only candidate-key summaries that have result fields; the sort is stable, so keys with
     * equal rounded conformance stay in load order.
     */
    private List<CandidateKeyEvaluationResultSummary> getSortedInferredKeys(RecordRunFunctionResult result, Comparator<CandidateKeyEvaluationResultSummary> keyComparator) {
        List<CandidateKeyEvaluationResultSummary> candidateKeys = new ArrayList<CandidateKeyEvaluationResultSummary>();
        for (RecordFunctionResultSummary recordFnResultSummary : result.getRecordFunctionResult().getResultRows()) {
            if ((recordFnResultSummary instanceof CandidateKeyEvaluationResultSummary) && recordFnResultSummary.hasResultFields()) {
                candidateKeys.add((CandidateKeyEvaluationResultSummary) recordFnResultSummary);
            }
        }
        Collections.sort(candidateKeys, keyComparator);
        return candidateKeys;
    }

    /**
     * Creates and appends the table hint for each record, with one column hint per profileable
     * field.
     */
    private List<MappingTableHint> buildMappingHintsFromStatistics(List<ProfileableRecord> records, List<MappingTableHint> mappingRecordHints, boolean isPKFKPresent) {
        for (ProfileableRecord profileableRecord : records) {
            DataSourceOperation dso = ProfileCommonUtility.getDSO(profileableRecord);
            String recordIdentifier = ProfileCommonUtility.getDatasourceIdentity(profileableRecord);
            String recordName = ProfileCommonUtility.getSourceName(profileableRecord);
            MappingTableHint recordHint = new MappingTableHint(recordIdentifier, recordName);
            mappingRecordHints.add(recordHint);
            long rowCount = 0;
            // Row counts are requested from the statistics API only when the record has a DSO and
            // PK/FK handling is off.
            if ((dso != null) & (!isPKFKPresent)) {
                try {
                    // The DSO is updated from the record before the count is taken.
                    ProfileCommonUtility.updateDSOWithFilterCondition(profileableRecord, dso);

                    long t1 = System.currentTimeMillis();
                    rowCount = ProfileCommonUtility.getRowCount(dso);
                    long t2 = System.currentTimeMillis();

                    log.info(IdpMsg.STATISTICSAPI_ROWS_ESTIMATE.getInfaMessage().getMessageWithCode() + rowCount);
                    // Elapsed time is logged in seconds, e.g. 1500 ms is logged as 1.5(s).
                    log.debug(IdpMsg.STATISTICSAPI_TIME_EXECUTION.getInfaMessage().getMessageWithCode() + ((t2 - t1) / 1000.0) + "(s)");
                } catch (Throwable th) {
                    // A failed count is logged, and the record still gets its hint.
                    log.error(th);
                }
            }
            // A count of zero, whether it was skipped, failed or actually counted, is stored as
            // -1.
            recordHint.setRowCount(rowCount == 0 ? -1 : rowCount);
            for (ProfileableField profileableField : profileableRecord.getProfileableFields()) {
                recordHint.addFieldHint(new MappingColumnHint(profileableField.getName()));
            }
        }
        return mappingRecordHints;
    }


    /**
     * Fills the column hints of table hints that already exist, using the latest stored field
     * results of unsampled runs. Distinct counts are always applied; domain and aggregate data are
     * applied only with PK/FK handling, because the tuning is looked up only then.
     */
    private void buildMappingHintsFromPrevResult(List<ProfileableRecord> records, List<ProfileTuning> profileTunings, boolean isPKFKPresent, List<MappingTableHint> mappingRecordHints) throws Exception {
        ProfileResultManagerDAO resultDAO = getProfileResultManagerDAO();
        InterSourceStructuralInferenceTuning tuning = null;
        if (isPKFKPresent) {
            for (ProfileTuning profileTuning : profileTunings) {
                if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
                    tuning = (InterSourceStructuralInferenceTuning) profileTuning;
                    break;
                }
            }
            // With PK/FK handling on, a structural inference tuning is expected among the tunings.
            assert (tuning != null);
        }

        for (ProfileableRecord profileableRecord : records) {
            String recordIdentity = ProfileCommonUtility.getDatasourceIdentity(profileableRecord);
            // The lookup scans the whole shared list, so it also finds hints from earlier batches;
            // a record without a hint yields null.
            MappingTableHint recordHint = getRecordHint(mappingRecordHints, recordIdentity);
            String datasourceIdentity = ProfileCommonUtility.getDatasourceIdentity(profileableRecord);
            String datasourceName = ProfileCommonUtility.getSourceName(profileableRecord);
            List<FieldRunFunctionResult> fieldFunctionResults = resultDAO.loadLatestFieldFunctionResult(datasourceIdentity, datasourceName, false);
            for (FieldRunFunctionResult runResult : fieldFunctionResults) {
                // only results of runs without sampling are used
                if (!NO_SAMPING.equals(runResult.getSamplingMetrics().getSamplingType()))
                    continue;
                FieldFunctionResult result = runResult.getFieldFunctionResult();
                String columnName = ((FieldFunctionView) result.getFunctionDefinitionView()).getProfileableFieldView().getFieldName();
                String functionType = result.getFunctionDefinitionView().getFunctionType();
                // Each row of a distinct-count result is treated as a distinct-value summary, and
                // a total of 0 is stored as -1, as for table row counts.
                if ("CFN_DISTINCT".equals(functionType)) {
                    List<FieldFunctionResultSummary> fieldFunctionResultSmryList = result.getResultRows();
                    for (FieldFunctionResultSummary summary : fieldFunctionResultSmryList) {
                        DistinctValueCountResultSummary dvcSmry = (DistinctValueCountResultSummary) summary;
                        long totalRows = dvcSmry.getTotalRows();
                        totalRows = totalRows == 0 ? -1 : totalRows;
                        MappingColumnHint colHint = null;
                        // The summary's stored identity supplies the function, version and run
                        // keys that are copied into the column's key identifier.
                        FunctionResultSummaryIdentifier identifier = (FunctionResultSummaryIdentifier) IMFRuntime.getInstance().getIObjectInfo(summary).getIdentity();
                        // Results for columns that have no field hint are ignored.
                        if ((colHint = recordHint.getFieldHint(columnName)) != null) {
                            colHint.setDistinctRows(dvcSmry.getDistinctValue());
                            colHint.setTotalRows(totalRows);
                            colHint.getKeyIdentifier().setProfileFunctionKey(identifier.getFunctionKey());
                            colHint.getKeyIdentifier().setProfileVersionKey(identifier.getProfileVersionKey());
                            colHint.getKeyIdentifier().setProfileRunKey(identifier.getProfileRunKey());
                        }

                    }
                } else if (tuning != null && "CFN_DOMAIN_INFERENCE".equals(functionType)) {
                    List<FieldFunctionResultSummary> fieldFunctionResultSmryList = result.getResultRows();

                    for (FieldFunctionResultSummary summary : fieldFunctionResultSmryList) {
                        DomainInferenceResultSummary domainSmry = (DomainInferenceResultSummary) summary;
                        MappingColumnHint colHint = null;
                        if ((colHint = recordHint.getFieldHint(columnName)) != null) {
                            // The inferred data type is copied only when documented data type
                            // comparison is off; patterns and their satisfied counts are recorded
                            // in either case.
                            if (!tuning.isDocumentedDataTypeComparison())
                                colHint.setInferredDataType(domainSmry.getInferredDataType());
                            colHint.getPatterns().put(domainSmry.getDomainValue(), domainSmry.getSatisfiedCount());
                            log.debug("Inferred Data Type: " + domainSmry.getInferredDataType());
                        }
                    }

                } else if (tuning != null && "CFN_AGGREGATE".equals(functionType)) {
                    List<FieldFunctionResultSummary> fieldFunctionResultSmryList = result.getResultRows();

                    for (FieldFunctionResultSummary summary : fieldFunctionResultSmryList) {
                        AggregateResultSummary aggregateSmry = (AggregateResultSummary) summary;
                        MappingColumnHint colHint = null;
                        if ((colHint = recordHint.getFieldHint(columnName)) != null) {
                            colHint.setMinValue(aggregateSmry.getMinimumValue());
                            colHint.setMaxValue(aggregateSmry.getMaximumValue());
                        }
                    }

                }
            }


        }
    }

    /**
     * Linear search by source id that returns the first match, or null.
     */
    private static MappingTableHint getRecordHint(List<MappingTableHint> mappingRecordHints, String sourceId) {
        for (MappingTableHint recordHint : mappingRecordHints)
            if (recordHint.getSourceId().equals(sourceId))
                return recordHint;
        return null;
    }


    /**
     * Marks the fields for which signatures were generated, adding a column hint for any such field
     * that has none yet.
     */
    private void buildMappingHintsFromSignature(List<ProfileableRecord> records, List<ProfileTuning> profileTunings, List<MappingTableHint> mappingHints) throws Exception {
        ProfileResultManagerDAO resultDAO = getProfileResultManagerDAO();
        InterSourceStructuralInferenceTuning tuning = null;

        // Only the first structural inference tuning is used; a missing trim value is set to NONE
        // on that shared tuning object before signature fields are fetched.
        for (ProfileTuning profileTuning : profileTunings) {
            if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning) profileTuning;
                if (tuning.getTrimValue() == null) {
                    tuning.setTrimValue(InterSourceTuningTrimValue.NONE);
                }
                break;
            }
        }
        // Without such a tuning, no signature data is added.
        if (tuning == null)
            return;

        for (ProfileableRecord profileableRecord : records) {
            String sourceId = ProfileCommonUtility.getDatasourceIdentity(profileableRecord);
            MappingTableHint tableHint = getRecordHint(mappingHints, sourceId);
            List<ProfileableField> sigFields = resultDAO.fetchSignatureGeneratedFields(profileableRecord, tuning);
            for (ProfileableField sigField : sigFields) {
                MappingColumnHint colHint = null;
                // Signature fields that have no column hint get a new one, so the flag can be set
                // on them.
                if ((colHint = tableHint.getFieldHint(sigField.getName())) == null) {
                    colHint = new MappingColumnHint(sigField.getName());
                    tableHint.addFieldHint(colHint);
                }
                colHint.setSignaturePresent(true);
            }
        }


    }
}

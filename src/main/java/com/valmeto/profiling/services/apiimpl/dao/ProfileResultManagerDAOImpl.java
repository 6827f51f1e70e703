package com.valmeto.profiling.services.apiimpl.dao;

/**
 * Holds the query texts for reading the latest and historical profile results and for copying
 * profile rows. The HQL constants name entities. The SQL templates at the end name tables behind a
 * %1$s prefix.
 */
public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl
        implements ProfileResultManagerDAO, ProfileBaseDAO {

    /**
     * The same :status applies to the outer run and to the subquery's run. When no run matches,
     * max() is null, the equality fails and the result is empty.
     */
    protected static final String FIELD_LATEST_FOR_RECORD
            = "select fieldRun from FieldRunFunctionResultImpl fieldRun , "
            + "ProfileRunResultImpl profRun, ProfileableFieldViewImpl fieldView "
            + "where profRun.identifier.profileRunKey = fieldRun.identifier.profileRunKey "
            + "and profRun.status = :status "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldRun.identifier.profileRunKey = "
            + "(select max(pr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, ProfileRunResultImpl pr , FieldRunFunctionResultImpl fr,"
            + " ProfileableFieldViewImpl fieldView, ProfileableRecordViewImpl recordView "
            + "where profDef.persistentIdentifier = pr.identifier.profileVersionKey "
            + "and pr.status = :status and pr.identifier.profileRunKey = fr.identifier.profileRunKey "
            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and recordView.dbdName = :schema and recordView.filterUsed = :filterUsed)";

    /**
     * The subquery is tied to the outer row by fdv.functionName = fdv1.functionName, so the latest
     * run is found separately for each requested function name. Example: if function A last ran
     * with :status in run 12 and function B in run 15, A's rows come from run 12 and B's from run
     * 15. The profile parameter is bound as :profileid, in lower case.
     */
    protected static final String FIELD_LATEST_FOR_RECORD_FUNCNAME
            = "select fieldRun from FieldRunFunctionResultImpl fieldRun , "
            + "ProfileRunResultImpl profRun, ProfileableFieldViewImpl fieldView, "
            + "FunctionDefinitionViewImpl fdv1 "
            + "where profRun.identifier.profileRunKey = fieldRun.identifier.profileRunKey "
            + "and fieldRun.identifier.functionKey = fdv1.identifier.functionKey "
            + "and fdv1.functionName in (:functionNames) "
            + "and profRun.status = :status "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldRun.identifier.profileRunKey = "
            + "(select max(pr.identifier.profileRunKey)"
            + " from ProfileDefinitionViewImpl profDef, ProfileRunResultImpl pr , FieldRunFunctionResultImpl fr,"
            + " ProfileableFieldViewImpl fieldView, ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv "
            + "where profDef.profileId = :profileid "
            + "and profDef.persistentIdentifier = pr.identifier.profileVersionKey "
            + "and pr.status = :status and pr.identifier.profileRunKey = fr.identifier.profileRunKey "
            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fr.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionName = fdv1.functionName "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and recordView.dbdName = :schema and recordView.filterUsed = :filterUsed)";

    /**
     * String.format puts the %1$s predicate in twice, once in the outer query and once in the
     * subquery, because both use the same index. It may therefore refer only to the alias
     * fieldView, which both scopes declare. It goes in as raw text, so any values inside it are
     * not bound parameters. The subquery yields one maximum run key per (dbdName, recordName,
     * fieldName), hence "in" rather than "=".
     */
    protected static final String FIELD_LATEST_FOR_LIST = "select fieldRun, fieldRun.status "
            + "from FieldRunFunctionResultImpl fieldRun, "
            + "ProfileableFieldViewImpl fieldView "
            + "where fieldRun.status = :status "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
            + "and (%1$s) "
            + "and fieldRun.identifier.profileRunKey in "
            + "(select max(fr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, FieldRunFunctionResultImpl fr,"
            + " ProfileableFieldViewImpl fieldView "
            + "where  profDef.persistentIdentifier = fr.identifier.profileVersionKey "
            + "and fr.status != :running "
            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
            + "and (%1$s) "
            + "group by fieldView.dbdName,fieldView.recordName,fieldView.fieldName)";

    /**
     * Same as FIELD_LATEST_FOR_LIST without the join to ProfileDefinitionViewImpl. Runs whose
     * version key has no profile definition row still count.
     */
    protected static final String FIELD_NO_ORIGINATOR_LATEST_FOR_LIST = "select fieldRun, fieldRun.status "
            + "from FieldRunFunctionResultImpl fieldRun, "
            + "ProfileableFieldViewImpl fieldView "
            + "where fieldRun.status = :status "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
            + "and (%1$s) "
            + "and fieldRun.identifier.profileRunKey in "
            + "(select max(fr.identifier.profileRunKey) from FieldRunFunctionResultImpl fr,"
            + " ProfileableFieldViewImpl fieldView "
            + "where fr.status != :running "
            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
            + "and (%1$s) "
            + "group by fieldView.dbdName,fieldView.recordName,fieldView.fieldName)";

    /**
     * The run chosen is the highest profileRunKey not in :running for this schema, record and
     * field. Its rows are kept only if its run status equals :status. If that run has another
     * status, no rows come back, and there is no fallback to an older run. Each row pairs the
     * field result with the run status.
     */
    protected static final String FIELD_NO_ORIGINATOR_LATEST
            = "select fieldRun, profRun.status from FieldRunFunctionResultImpl fieldRun , "
            + "ProfileRunResultImpl profRun, ProfileableFieldViewImpl fieldView  "
            + "where profRun.identifier.profileRunKey = fieldRun.identifier.profileRunKey "
            + "and profRun.status = :status "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field "
            + "and fieldRun.identifier.profileRunKey = "
            + "(select max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr ,"
            + " FieldRunFunctionResultImpl fr,"
            + " ProfileableFieldViewImpl fieldView "
            + "where pr.status != :running "
            + "and pr.identifier.profileRunKey = fr.identifier.profileRunKey "
            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field)";

    /**
     * Among runs flagged isLatest = 1, the subquery keeps the highest columnKey for each (dbdName,
     * recordName, fieldName). A field name with several column keys therefore yields only the
     * highest one. The run may be in :status or :status1, but the field run itself must be in
     * :status. The outer query has no function filter and returns every function result for the
     * chosen columns.
     */
    protected static final String FIELD_LATEST
            = "select fieldRun from FieldRunFunctionResultImpl fieldRun,"
            + "ProfileRunResultImpl profileRun "
            + "where fieldRun.identifier.profileVersionKey = profileRun.identifier.profileVersionKey "
            + "and fieldRun.identifier.profileRunKey = profileRun.identifier.profileRunKey "
            + "and profileRun.isLatest = 1 "
            + "and fieldRun.identifier.columnKey in "
            + "(select max(fieldRunInner.identifier.columnKey) "
            + "from ProfileRunResultImpl profileRunInner,FieldRunFunctionResultImpl fieldRunInner,"
            + "ProfileDefinitionViewImpl profileView,ProfileableFieldViewImpl fieldView "
            + "where profileView.profileId = :profileId "
            + "and profileRunInner.isLatest = 1 "
            + "and (profileRunInner.status = :status or profileRunInner.status = :status1) "
            + "and fieldRunInner.status = :status "
            + "and fieldView.fieldName in (:fieldNames) "
            + "and fieldRunInner.identifier.profileVersionKey = profileRunInner.identifier.profileVersionKey "
            + "and fieldRunInner.identifier.profileRunKey = profileRunInner.identifier.profileRunKey "
            + "and profileView.persistentIdentifier = fieldRunInner.identifier.profileVersionKey "
            + "and fieldRunInner.identifier.columnKey = fieldView.persistentIdentifier "
            + "group by fieldView.dbdName,fieldView.recordName,fieldView.fieldName)";

    /**
     * Chooses columns the same way as FIELD_LATEST, narrowed to :schema and to functionType values
     * in :functionNames. The outer query repeats the function filter through functionViewOut.
     * Without it, every function result of the chosen columns would come back, not only the
     * requested types.
     */
    protected static final String FIELD_LATEST_WITH_PR
            = "select fieldRun from FieldRunFunctionResultImpl fieldRun,"
            + "ProfileRunResultImpl profileRun, FunctionDefinitionViewImpl functionViewOut "
            + "where fieldRun.identifier.profileVersionKey = profileRun.identifier.profileVersionKey "
            + "and fieldRun.identifier.profileRunKey = profileRun.identifier.profileRunKey "
            + "and profileRun.isLatest = 1 "
            + "and fieldRun.identifier.columnKey in "
            + "(select max(fieldRunInner.identifier.columnKey) "
            + "from ProfileRunResultImpl profileRunInner,FieldRunFunctionResultImpl fieldRunInner,"
            + "ProfileDefinitionViewImpl profileView,ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl functionView "
            + "where profileView.profileId = :profileId "
            + "and profileRunInner.isLatest = 1 "
            + "and (profileRunInner.status = :status or profileRunInner.status = :status1) "
            + "and fieldRunInner.status = :status "
            + "and fieldView.fieldName in (:fieldNames) "
            + "and fieldRunInner.identifier.profileVersionKey = profileRunInner.identifier.profileVersionKey "
            + "and fieldRunInner.identifier.profileRunKey = profileRunInner.identifier.profileRunKey "
            + "and profileView.persistentIdentifier = fieldRunInner.identifier.profileVersionKey "
            + "and fieldRunInner.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldRunInner.identifier.profileVersionKey = functionView.identifier.profileVersionKey "
            + "and fieldRunInner.identifier.functionKey = functionView.identifier.functionKey "
            + "and functionView.functionType in (:functionNames) "
            + "and fieldView.dbdName = :schema "
            + "group by fieldView.dbdName,fieldView.recordName,fieldView.fieldName) "
            + "and fieldRun.identifier.profileVersionKey = functionViewOut.identifier.profileVersionKey "
            + "and fieldRun.identifier.functionKey = functionViewOut.identifier.functionKey "
            + "and functionViewOut.functionType in (:functionNames) ";

    /**
     * Record-level counterpart of FIELD_NO_ORIGINATOR_LATEST, matched through tableKey. A newest
     * non-running run whose status is not :status gives no rows.
     */
    protected static final String RECORD_NO_ORIGINATOR_LATEST
            = "select recordRun, profRun.status from RecordRunFunctionResultImpl recordRun , "
            + "ProfileRunResultImpl profRun, ProfileableRecordViewImpl recordView  "
            + "where profRun.identifier.profileRunKey = recordRun.identifier.profileRunKey "
            + "and profRun.status = :status "
            + "and recordRun.identifier.tableKey = recordView.persistentIdentifier "
            + "and recordView.dbdName = :schema and recordView.recordName = :rec "
            + "and recordRun.identifier.profileRunKey = "
            + "(select max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr,"
            + " RecordRunFunctionResultImpl rr,"
            + " ProfileableRecordViewImpl recordView  "
            + "where pr.status != :running "
            + "and pr.identifier.profileRunKey = rr.identifier.profileRunKey "
            + "and rr.identifier.tableKey = recordView.persistentIdentifier "
            + "and recordView.dbdName = :schema and recordView.recordName = :rec)";

    /**
     * Same as RECORD_NO_ORIGINATOR_LATEST, but the run must belong to a version present in
     * ProfileDefinitionViewImpl.
     */
    protected static final String RECORD_LATEST
            = "select recordRun, profRun.status from RecordRunFunctionResultImpl recordRun , "
            + "ProfileRunResultImpl profRun, ProfileableRecordViewImpl recordView  "
            + "where profRun.identifier.profileRunKey = recordRun.identifier.profileRunKey "
            + "and profRun.status = :status "
            + "and recordRun.identifier.tableKey = recordView.persistentIdentifier "
            + "and recordView.dbdName = :schema and recordView.recordName = :rec "
            + "and recordRun.identifier.profileRunKey = "
            + "(select max(pr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, ProfileRunResultImpl pr,"
            + " RecordRunFunctionResultImpl rr,"
            + " ProfileableRecordViewImpl recordView  "
            + "where profDef.persistentIdentifier = pr.identifier.profileVersionKey "
            + "and pr.status != :running "
            + "and pr.identifier.profileRunKey = rr.identifier.profileRunKey "
            + "and rr.identifier.tableKey = recordView.persistentIdentifier "
            + "and recordView.dbdName = :schema and recordView.recordName = :rec)";

    /**
     * Record list form. %1$s goes into both scopes and may use only recordView. The subquery gives
     * one maximum run key per (dbdName, recordName).
     */
    protected static final String RECORD_LATEST_FOR_LIST = "select recordRun, recordRun.status "
            + "from RecordRunFunctionResultImpl recordRun, "
            + "ProfileableRecordViewImpl recordView  "
            + "where recordRun.status = :status "
            + "and recordRun.identifier.tableKey = recordView.persistentIdentifier "
            + "and (%1$s) "
            + "and recordRun.identifier.profileRunKey in "
            + "(select max(rr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, "
            + "RecordRunFunctionResultImpl rr, ProfileableRecordViewImpl recordView "
            + "where profDef.persistentIdentifier = rr.identifier.profileVersionKey "
            + "and rr.status != :running "
            + "and rr.identifier.tableKey = recordView.persistentIdentifier "
            + "and (%1$s) "
            + "group by recordView.dbdName, recordView.recordName)";

    protected static final String RECORD_NO_ORIGINATOR_LATEST_FOR_LIST = "select recordRun, recordRun.status "
            + "from RecordRunFunctionResultImpl recordRun , "
            + "ProfileableRecordViewImpl recordView  "
            + "where recordRun.status = :status "
            + "and recordRun.identifier.tableKey = recordView.persistentIdentifier "
            + "and (%1$s) "
            + "and recordRun.identifier.profileRunKey in "
            + "(select max(rr.identifier.profileRunKey) from "
            + "RecordRunFunctionResultImpl rr, ProfileableRecordViewImpl recordView  "
            + "where rr.status != :running "
            + "and rr.identifier.tableKey = recordView.persistentIdentifier "
            + "and (%1$s) "
            + "group by recordView.dbdName, recordView.recordName)";

    /**
     * Status is checked on the field run, not the profile run, and the latest run is chosen for
     * the function type :function alone.
     */
    protected static final String FIELD_FUNCTION_LATEST
            = "select fieldRun, fieldRun.status from FieldRunFunctionResultImpl fieldRun, "
            + "ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl fdv "
            + "where fieldRun.status = :status "
            + "and fieldRun.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field "
            + "and fieldRun.identifier.profileRunKey = "
            + "(select max(fr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef,"
            + " FieldRunFunctionResultImpl fr,"
            + " ProfileableFieldViewImpl fieldView,"
            + " FunctionDefinitionViewImpl fdv "
            + "where profDef.persistentIdentifier = fr.identifier.profileVersionKey "
            + "and fr.status != :running "
            + "and fr.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function "
            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field)";


    protected static final String FIELD_FUNCTION_NO_ORIGINATOR_LATEST
            = "select fieldRun, fieldRun.status from FieldRunFunctionResultImpl fieldRun, "
            + "ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl fdv "
            + "where fieldRun.status = :status "
            + "and fieldRun.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field "
            + "and fieldRun.identifier.profileRunKey = "
            + "(select max(fr.identifier.profileRunKey) from FieldRunFunctionResultImpl fr ,"
            + " ProfileableFieldViewImpl fieldView,"
            + " FunctionDefinitionViewImpl fdv "
            + "where fr.status != :running "
            + "and fr.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function "
            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field)";

    /**
     * No maximum is taken here. Every field run in :status for this profile, field and function
     * type is returned, across all runs.
     */
    protected static final String FIELD_FUNCTION_HISTORICAL
            = "select fieldRun from ProfileDefinitionViewImpl profDef,"
            + "FieldRunFunctionResultImpl fieldRun, "
            + "ProfileableFieldViewImpl fieldView, "
            + "FunctionDefinitionViewImpl fdv  "

            + "where profDef.persistentIdentifier = fieldRun.identifier.profileVersionKey  "

            + "and fieldRun.status = :status  "
            + "and fieldRun.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier  "

            + "and profDef.profileId = :profileId "
            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field ";

    /**
     * With no profile filter, the history is bounded by timeCreated. BETWEEN includes both
     * :startDate and :endDate.
     */
    protected static final String FIELD_FUNCTION_NO_ORIGINATOR_HISTORICAL
            = "select fieldRun from FieldRunFunctionResultImpl fieldRun, "
            + "ProfileableFieldViewImpl fieldView, "
            + "FunctionDefinitionViewImpl fdv  "

            + "where fieldRun.timeCreated between :startDate and :endDate  "

            + "and fieldRun.status = :status  "
            + "and fieldRun.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function  "
            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier  "

            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
            + "and fieldView.fieldName = :field ";

    /**
     * Filters by profile, bound as :profileid, and by function type. Unlike the field variants,
     * each row has no status column.
     */
    protected static final String RECORD_FUNCTION_LATEST
            = "select recordRun from RecordRunFunctionResultImpl recordRun, "
            + "ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv  "
            + "where recordRun.status = :status "
            + "and recordRun.identifier.tableKey = recordView.persistentIdentifier "
            + "and recordView.recordName = :rec "
            + "and recordView.dbdName = :schema "
            + "and recordRun.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function "
            + "and recordRun.identifier.profileRunKey = "
            + "(select max(rr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef,"
            + " RecordRunFunctionResultImpl rr ,"
            + " ProfileableRecordViewImpl recordView, "
            + "FunctionDefinitionViewImpl fdv "
            + "where profDef.profileId = :profileid "
            + "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
            + "and rr.status != :running "
            + "and rr.identifier.functionKey = fdv.identifier.functionKey "
            + "and fdv.functionType = :function "
            + "and rr.identifier.tableKey = recordView.persistentIdentifier "
            + "and recordView.recordName = :rec "
            + "and recordView.dbdName = :schema)";


    /**
     * %1$s is joined to each table name with no separator, so it must carry its own, e.g. "S."
     * gives S.IDP_RECORD_VIEW. The row found by :RECORD_KEY is copied under the new key
     * :recordKey. The two names differ only in case, and both must be bound. A source key with no
     * row inserts nothing.
     */
    private static final String INSERT_INTO_IDP_RECORD_VIEW = "insert into %1$sIDP_RECORD_VIEW(RECORD_KEY, RECORD_NAME, DBD_NAME, GROUP_NAME) select :recordKey, RECORD_NAME, DBD_NAME, GROUP_NAME from %1$sIDP_RECORD_VIEW t where t.RECORD_KEY = :RECORD_KEY";
    /**
     * Copies a field view row the same way: it is read at :FIELD_KEY and written at :fieldKey.
     */
    private static final String INSERT_INTO_IDP_FIELD_VIEW = "insert into %1$sIDP_FIELD_VIEW(FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME, FIELD_TYPE) select :fieldKey, DBD_NAME, RECORD_NAME, FIELD_NAME, FIELD_TYPE from %1$sIDP_FIELD_VIEW t where t.FIELD_KEY = :FIELD_KEY";
    /**
     * No column list is given, so the selected values must follow the physical column order of
     * IDP_PROFILE_RUN: version key, run key, status, time created, latest flag, profile name,
     * session count. Adding or reordering a table column breaks this insert. IS_LATEST is copied
     * from the source run unchanged, not reset.
     */
    private static final String INSERT_INTO_IDP_PROFILE_RUN = "insert into %1$sIDP_PROFILE_RUN select :profileVersionKey,:profileRunKey,RUN_STATUS,TIME_CREATED,IS_LATEST,PROFILE_NAME,NUM_SESSIONS from %1$sIDP_PROFILE_RUN profDef where profDef.PROFILE_RUN_KEY = :sourceProfileKey";
    /**
     * Copies a profile version under :profileVersionKey. Profile id, parent id, name (taken from
     * :scoreCardName), creation time and repository name are replaced. Description, custom flag
     * and metadata update count and status are carried over from :sourceVersionKey.
     */
    private static final String INSERT_INTO_IDP_PROFILE_VERSION = "insert into %1$sIDP_PROFILE_VERSION (PROFILE_VERSION_KEY, PROFILE_ID, PARENT_ID, PROFILE_NAME, PROFILE_DESC, TIME_CREATED, IS_CUSTOM_PROFILE, META_DATA_UPDATE_COUNT, META_DATA_UPDATE_STATUS, REPO_NAME) select :profileVersionKey,:targetProfileId, :targetParentId,:scoreCardName,PROFILE_DESC,:timeCreated,IS_CUSTOM_PROFILE,META_DATA_UPDATE_COUNT,META_DATA_UPDATE_STATUS,:repoName from %1$sIDP_PROFILE_VERSION profDef where profDef.PROFILE_VERSION_KEY = :sourceVersionKey";
    /**
     * For the source profile, the subquery picks the highest FIELD_KEY per (DBD_NAME, RECORD_NAME,
     * FIELD_NAME) among field runs in :status or :status1. The outer query then returns only the
     * CFN_DISTINCT results for those keys, in ascending run key order.
     */
    private static final String SELECT_PROFILE_VERSION_KEY_PROFILE_RUN_KEY = "select pv.PROFILE_VERSION_KEY, pr.PROFILE_RUN_KEY, fv.FIELD_NAME, fr.FIELD_KEY, fr.FUNCTION_KEY, fr.RECORD_KEY from %1$sIDP_PROFILE_VERSION pv, %1$sIDP_PROFILE_RUN pr, %1$sIDP_FIELD_RUN fr, %1$sIDP_FIELD_VIEW fv, %1$sIDP_FUNCTION_VIEW fnv where pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and fr.FIELD_KEY = fv.FIELD_KEY and fr.FUNCTION_KEY = fnv.FUNCTION_KEY and fnv.FUNCTION_TYPE = 'CFN_DISTINCT' and fr.FIELD_KEY  in (select max(fv.FIELD_KEY) from %1$sIDP_PROFILE_VERSION pv, %1$sIDP_PROFILE_RUN pr, %1$sIDP_FIELD_RUN fr, %1$sIDP_FIELD_VIEW fv where pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and fr.FIELD_KEY = fv.FIELD_KEY and pv.PROFILE_ID = :sourceProfileId and (fr.FIELD_RUN_STATUS = :status or fr.FIELD_RUN_STATUS = :status1) group by fv.DBD_NAME, fv.RECORD_NAME, fv.FIELD_NAME ) order by pr.PROFILE_RUN_KEY";
    /**
     * Unlike the other queries, this binds DBD_NAME by position through ?, not by name. Grouping
     * by FIELD_NAME returns each name once, even when it occurs in several records of the schema.
     * No order is specified.
     */
    private static final String FIELDS_NAMES_FROM_FIELD_VIEW = "SELECT FIELD_NAME FROM %1$sIDP_FIELD_VIEW WHERE DBD_NAME=? GROUP BY FIELD_NAME";

}

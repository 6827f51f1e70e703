/*
 * Reads the latest and historical profiling results and purges old profile versions, runs and
 * their result rows, through HQL over the mapped result entities and plain JDBC on each session's
 * connection. Latest-result lookups take the highest profile run key among successful or
 * non-running runs. Purges first gather parallel version/run key lists, then delete versions,
 * runs, run rows, data domain metadata and score metrics in one transaction, while a purge request
 * table records per-run progress. Scorecard duplication copies a profile's latest distinct-value
 * results under keys reserved from IDP_SEQ_KEYS. setDefaultTargetConnection must run first,
 * because it supplies the shared session factory and the schema prefix.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.core.exception.InfrastructureException;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SybaseNativeConnectInfo;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.ProfileResultNotFoundException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ScoreMetricsPurgeException;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.ScorecardResultManagerImpl;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobPerProfileRun;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeJobPerProfileRunImpl;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeRequestImpl;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.ProfiledSourceDetail;
import com.valmeto.profiling.services.model.RecordFunctionTypeIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.SourceIdentifier;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.VerboseFieldResult;
import com.valmeto.profiling.services.model.VerboseRecordResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultDetail;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultDetail;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRunResult;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResult;
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileDefinitionViewImpl;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileRunResultImpl;
import com.valmeto.profiling.services.model.persist.result.summary.impl.DataDomainMetaDataImpl;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FunctionDefinitionView;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfileDefinitionUtility;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.jdbc.Work;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.NullableType;
import org.hibernate.type.Type;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

/**
 * Holds the query texts for reading the latest and historical profile results and for copying
 * profile rows. The HQL constants name entities. The SQL templates at the end name tables behind a
 * %1$s prefix.
 *
 * Deletes stored profile versions, runs and their result rows, and collects the version/run keys
 * that such purges act on.
 *
 * Each public method opens its own Hibernate session and closes it in its finally block, so no
 * session or JDBC resource outlives a call. Table names get the schema prefix of
 * defaultTargetConnection.
 *
 * DAO implementation with methods to get the results of a profile
 *
 * Dao Layer class that persists/retrieves results for the profile tasks.
 */
public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl
        implements ProfileResultManagerDAO, ProfileBaseDAO {

    /**
     * HQL for the field run rows of one schema and record from the newest successful run. The
     * subquery takes the maximum run key over successful runs whose fields match :schema and :rec.
     * The record view in it adds only the dbdName and filterUsed conditions, so :filterUsed (0 or
     * 1) chooses whether a filtered or unfiltered profile counts. The outer query then returns
     * every field run row of that single run for the record.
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
     * Variant of FIELD_LATEST_FOR_RECORD limited to one profile id and to the function names bound
     * to :functionNames. The subquery correlates on fdv.functionName = fdv1.functionName, so each
     * function name gets its own newest successful run. If the distinct function last ran in run
     * 12 and the aggregate in run 15, rows come from both runs.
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
     * The %1$s placeholder appears twice and String.format fills both with the same field
     * predicate, so the outer filter and the subquery see the same fields. The subquery groups by
     * dbdName, recordName and fieldName and keeps each field's maximum run key among runs not in
     * the :running state. The outer query keeps only rows whose status equals :status. A field
     * whose newest finished run failed therefore returns nothing rather than an older success.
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
     * Same as FIELD_LATEST_FOR_LIST without the ProfileDefinitionViewImpl join, so a field run
     * counts even when no profile version row matches its version key.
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
     * Reads one field by schema, record and field name and returns it with its run status as a
     * two-element row. The subquery picks the highest run key among runs that touched this field
     * and are not in the :running state. The outer join on profRun.status = :status drops the
     * result when that newest finished run is not in the wanted state.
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
     * Latest field rows per field for a profile, restricted to :fieldNames. The subquery reads
     * only runs flagged isLatest = 1 with status :status or :status1 and field runs with :status.
     * It groups by dbdName, recordName and fieldName and keeps the largest column key of each
     * group, so a field name present in two records yields two column keys. The outer query
     * returns every function row of those column keys from runs flagged latest.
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
     * FIELD_LATEST plus a function type filter bound to :functionNames and a single :schema. The
     * type list is applied twice: inside the subquery to choose the column keys, and again on the
     * outer function view. A column key chosen through one function type therefore does not pull
     * in rows of other types.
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
     * Record-level counterpart of FIELD_NO_ORIGINATOR_LATEST. It returns the rows of the newest
     * finished run that touched the record named by :schema and :rec, each paired with the run
     * status, and keeps them only if that status equals :status. No profile version join is made,
     * so runs of any profile qualify.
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
     * Same as RECORD_NO_ORIGINATOR_LATEST with a ProfileDefinitionViewImpl join in the subquery,
     * so only runs whose version key matches a stored profile version can be the newest run.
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
     * Record-level counterpart of FIELD_LATEST_FOR_LIST. %1$s is filled twice with one record
     * predicate, and the subquery keeps the highest finished run key per dbdName and recordName.
     * The outer query returns that run's rows with their status when the status equals :status.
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

    /**
     * Same as RECORD_LATEST_FOR_LIST without the profile version join, so runs whose version has
     * no stored definition also take part.
     */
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
     * Reads one field and one function type. The subquery keeps the highest run key among finished
     * runs of this field whose function type is :function, so two function types of one field can
     * resolve to different runs. The outer query returns the row and its status only if that run's
     * field status equals :status.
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


    /**
     * Same as FIELD_FUNCTION_LATEST without the profile version join, so runs of any profile that
     * touched the field qualify.
     */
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
     * Every run of one function type for one field under profile :profileId with status :status.
     * No maximum is taken, so the result is the field's history across all versions of the
     * profile.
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
     * History of one function type for one field, limited by fieldRun.timeCreated between
     * :startDate and :endDate (both ends included, as SQL between does) and with no profile
     * restriction.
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
     * Record rows of one function type for one record of profile :profileid. The subquery takes
     * the highest run key among that profile's finished runs of the function on this record. The
     * outer query keeps those rows only when their status equals :status.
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
     * Copies one record view row under a new key: :recordKey is the reserved key, :RECORD_KEY is
     * the source key, and all other columns are read from the source row.
     * duplicateLatestResultsForScorecard builds the same text inline.
     */
    private static final String INSERT_INTO_IDP_RECORD_VIEW = "insert into %1$sIDP_RECORD_VIEW(RECORD_KEY, RECORD_NAME, DBD_NAME, GROUP_NAME) select :recordKey, RECORD_NAME, DBD_NAME, GROUP_NAME from %1$sIDP_RECORD_VIEW t where t.RECORD_KEY = :RECORD_KEY";
    /**
     * Field view counterpart of INSERT_INTO_IDP_RECORD_VIEW: :fieldKey is the new key, :FIELD_KEY
     * is the source row key, and the names and type are copied unchanged.
     */
    private static final String INSERT_INTO_IDP_FIELD_VIEW = "insert into %1$sIDP_FIELD_VIEW(FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME, FIELD_TYPE) select :fieldKey, DBD_NAME, RECORD_NAME, FIELD_NAME, FIELD_TYPE from %1$sIDP_FIELD_VIEW t where t.FIELD_KEY = :FIELD_KEY";
    /**
     * Copies one profile run row under a new version key and run key, keeping status, creation
     * time, latest flag, name and session count. No column list is given, so the select order must
     * match the column order of IDP_PROFILE_RUN.
     */
    private static final String INSERT_INTO_IDP_PROFILE_RUN = "insert into %1$sIDP_PROFILE_RUN select :profileVersionKey,:profileRunKey,RUN_STATUS,TIME_CREATED,IS_LATEST,PROFILE_NAME,NUM_SESSIONS from %1$sIDP_PROFILE_RUN profDef where profDef.PROFILE_RUN_KEY = :sourceProfileKey";
    /**
     * Copies one profile version row into the target profile. Key, profile id, parent id, name,
     * creation time and repository name come from parameters; the description and the metadata
     * update columns come from the source version :sourceVersionKey.
     */
    private static final String INSERT_INTO_IDP_PROFILE_VERSION = "insert into %1$sIDP_PROFILE_VERSION (PROFILE_VERSION_KEY, PROFILE_ID, PARENT_ID, PROFILE_NAME, PROFILE_DESC, TIME_CREATED, IS_CUSTOM_PROFILE, META_DATA_UPDATE_COUNT, META_DATA_UPDATE_STATUS, REPO_NAME) select :profileVersionKey,:targetProfileId, :targetParentId,:scoreCardName,PROFILE_DESC,:timeCreated,IS_CUSTOM_PROFILE,META_DATA_UPDATE_COUNT,META_DATA_UPDATE_STATUS,:repoName from %1$sIDP_PROFILE_VERSION profDef where profDef.PROFILE_VERSION_KEY = :sourceVersionKey";
    /**
     * Source rows for scorecard duplication: version key, run key, field name, field key, function
     * key and record key of each CFN_DISTINCT function result. The subquery keeps the largest
     * field key per dbdName, recordName and fieldName among field runs of :sourceProfileId with
     * status :status or :status1. Ordering by run key puts the newest run last, which
     * duplicateLatestResultsForScorecard relies on when it re-reads the rows.
     */
    private static final String SELECT_PROFILE_VERSION_KEY_PROFILE_RUN_KEY = "select pv.PROFILE_VERSION_KEY, pr.PROFILE_RUN_KEY, fv.FIELD_NAME, fr.FIELD_KEY, fr.FUNCTION_KEY, fr.RECORD_KEY from %1$sIDP_PROFILE_VERSION pv, %1$sIDP_PROFILE_RUN pr, %1$sIDP_FIELD_RUN fr, %1$sIDP_FIELD_VIEW fv, %1$sIDP_FUNCTION_VIEW fnv where pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and fr.FIELD_KEY = fv.FIELD_KEY and fr.FUNCTION_KEY = fnv.FUNCTION_KEY and fnv.FUNCTION_TYPE = 'CFN_DISTINCT' and fr.FIELD_KEY  in (select max(fv.FIELD_KEY) from %1$sIDP_PROFILE_VERSION pv, %1$sIDP_PROFILE_RUN pr, %1$sIDP_FIELD_RUN fr, %1$sIDP_FIELD_VIEW fv where pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and fr.FIELD_KEY = fv.FIELD_KEY and pv.PROFILE_ID = :sourceProfileId and (fr.FIELD_RUN_STATUS = :status or fr.FIELD_RUN_STATUS = :status1) group by fv.DBD_NAME, fv.RECORD_NAME, fv.FIELD_NAME ) order by pr.PROFILE_RUN_KEY";
    /**
     * Distinct field names of one data source. The JDBC placeholder takes the DBD_NAME, and GROUP
     * BY removes repeats when a name occurs in several records.
     */
    private static final String FIELDS_NAMES_FROM_FIELD_VIEW = "SELECT FIELD_NAME FROM %1$sIDP_FIELD_VIEW WHERE DBD_NAME=? GROUP BY FIELD_NAME";


	/** The Constant RECORD_FUNCTION_LATEST_PD. */
	protected static final String RECORD_FUNCTION_LATEST_PD = "select recordRun "
			+ "from RecordRunFunctionResultImpl recordRun, ProfileableRecordViewImpl recordView, "
			+ "FunctionDefinitionViewImpl fdv  where recordRun.status = :status and "
			+ "recordRun.identifier.tableKey = recordView.persistentIdentifier and "
			+ "recordView.dbdName in (:sourceIDs) and "
			+ "recordRun.identifier.functionKey = fdv.identifier.functionKey "
			+ "and fdv.functionType = :function and recordRun.identifier.profileRunKey in "
			+ "(select max(rr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, "
			+ "RecordRunFunctionResultImpl rr , ProfileableRecordViewImpl recordView, "
			+ "FunctionDefinitionViewImpl fdv where profDef.parentId = :parentId and "
			+ "profDef.persistentIdentifier = rr.identifier.profileVersionKey and rr.status = "
			+ ":status and rr.identifier.functionKey = fdv.identifier.functionKey "
			+ "and fdv.functionType = :function"
			+ " and rr.identifier.tableKey = recordView.persistentIdentifier and "
			+ "recordView.dbdName in (:sourceIDs) "
			+ "group by recordView.dbdName)";

	/** The Constant RECORD_FUNCTION_NAMES_LATEST. */
	protected static final String RECORD_FUNCTION_NAMES_LATEST =
			"select recordRun "
					+ "from RecordRunFunctionResultImpl recordRun, FunctionDefinitionViewImpl fdv1  "
					+ "where "
					+ "recordRun.status = :status "
					+ "and recordRun.identifier.functionKey = fdv1.identifier.functionKey"
					+ " and fdv1.functionName in (:functionNames)"
					+ "and recordRun.identifier.profileRunKey = "
					+ "(select max(rr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, "
					+ "RecordRunFunctionResultImpl rr , ProfileableRecordViewImpl recordView, "
					+ "FunctionDefinitionViewImpl fdv where profDef.profileId = :profileid "
					+ "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
					+ "and rr.status != :running "
					+ "and rr.identifier.functionKey = fdv.identifier.functionKey "
					+ "and fdv.functionName = fdv1.functionName "
					+ "and rr.identifier.tableKey = recordView.persistentIdentifier) "
					+ "and recordRun.identifier.tableKey = (select min(rr.identifier.tableKey) "
					+ "from ProfileDefinitionViewImpl profDef, "
					+ "RecordRunFunctionResultImpl rr , ProfileableRecordViewImpl recordView, "
					+ "FunctionDefinitionViewImpl fdv where profDef.profileId = :profileid "
					+ "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
					+ "and rr.identifier.profileRunKey = recordRun.identifier.profileRunKey "
					+ "and rr.status != :running "
					+ "and rr.identifier.functionKey = fdv.identifier.functionKey "
					+ "and fdv.functionName = fdv1.functionName "
					+ "and rr.identifier.tableKey = recordView.persistentIdentifier)";

	/** The Constant RECORD_FUNCTION_NO_ORIGINATOR_LATEST. */
	protected static final String RECORD_FUNCTION_NO_ORIGINATOR_LATEST = "select recordRun,recordRun.status "
			+ "from RecordRunFunctionResultImpl recordRun, ProfileableRecordViewImpl recordView, "
			+ "FunctionDefinitionViewImpl fdv where recordRun.status = :status and "
			+ "recordRun.identifier.tableKey = recordView.persistentIdentifier and "
			+ "recordView.recordName = :rec and recordView.dbdName = :schema and "
			+ "recordRun.identifier.functionKey = fdv.identifier.functionKey and fdv.functionType = :function "
			+ "and recordRun.identifier.profileRunKey = (select max(rr.identifier.profileRunKey) "
			+ "from RecordRunFunctionResultImpl rr , ProfileableRecordViewImpl recordView, "
			+ "FunctionDefinitionViewImpl fdv where rr.status != :running "
			+ "and rr.identifier.functionKey = fdv.identifier.functionKey "
			+ "and fdv.functionType = :function "
			+ "and rr.identifier.tableKey = recordView.persistentIdentifier and "
			+ "recordView.recordName = :rec and recordView.dbdName = :schema)";

	/** The Constant RECORD_FUNCTION_HISTORICAL. */
	protected static final String RECORD_FUNCTION_HISTORICAL =
			"select recordRun "
					+
					"from ProfileDefinitionViewImpl profDef,RecordRunFunctionResultImpl recordRun, "
					+ "ProfileableRecordViewImpl recordView, "
					+ "FunctionDefinitionViewImpl fdv  where "
					+ "profDef.persistentIdentifier = recordRun.identifier.profileVersionKey "
					+ "and recordRun.timeCreated between :startDate and :endDate  and recordRun.status = :status  and recordRun.identifier.functionKey = fdv.identifier.functionKey "
					+ "and fdv.functionType = :function and recordRun.identifier.tableKey = recordView.persistentIdentifier  "
					+ "and recordView.dbdName = :schema and recordView.recordName = :rec";

	/** The Constant RECORD_FUNCTION_NO_ORIGINATOR_HISTORICAL. */
	protected static final String RECORD_FUNCTION_NO_ORIGINATOR_HISTORICAL =
			"select recordRun "
					+ "from RecordRunFunctionResultImpl recordRun, ProfileableRecordViewImpl recordView, "
					+ "FunctionDefinitionViewImpl fdv  where recordRun.timeCreated between :startDate and :endDate and recordRun.status = :status  and "
					+ "recordRun.identifier.functionKey = fdv.identifier.functionKey and fdv.functionType = :function and recordRun.identifier.tableKey = recordView.persistentIdentifier  "
					+ "and recordView.dbdName = :schema and recordView.recordName = :rec ";

	/**
	 * HQL for the run and status of profile name :profile whose run is flagged latest and has
	 * status :status. It matches by name, not id, so all versions sharing the name qualify.
	 */
	protected static final String PROFILE_LATEST = "select profileRun,profileRun.status from "
			+ " "
			+ "ProfileRunResultImpl profileRun,ProfileDefinitionViewImpl profDef "
			+ " where profDef.profileName = :profile "
			+ "and profDef.persistentIdentifier = profileRun.identifier.profileVersionKey "
			+ "and profileRun.status = :status and profileRun.isLatest = true";

	/** The Constant PROFILE_NO_ORIGINATOR_LATEST. */
	protected static final String PROFILE_NO_ORIGINATOR_LATEST =
			"select profileRun, profileRun.status from"
					+
					" ProfileRunResultImpl profileRun  where (profileRun.status = :status or profileRun.status = :status1) and profileRun.identifier.profileRunKey = "
					+ "(select  max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr, ProfileDefinitionViewImpl profDef where "
					+ "(pr.status = :status or pr.status = :status1) and profDef.profileId = :profileId and profDef.persistentIdentifier=pr.identifier.profileVersionKey)";

	/**
	 * All stored versions of one profile id; the full purge paths use this query text to find
	 * every version to delete.
	 */
	protected static final String PROFILE_DEFINITION =
			"select profDef from ProfileDefinitionViewImpl profDef where profDef.profileId = :id";

	/** All the historic profile versions those having runs. */
	protected static final String HISTORIC_PROFILE_VERSIONS =
			"select profDef from ProfileDefinitionViewImpl profDef where "
					+
					" profDef.profileId = :profileId and profDef.persistentIdentifier < (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl profileRun where "
					+ " profDef.profileId = :profileId and profileRun.status = 'Success' and profDef.persistentIdentifier=profileRun.identifier.profileVersionKey)";

	/** All the historic profile versions those having function runs. */
	protected static final String HISTORIC_PROFILE_VERSIONS_VERIFY =
			"select profDef from ProfileDefinitionViewImpl profDef "
					+ "where  profDef.profileId = :profileId and profDef.persistentIdentifier "
					+ "< (select max(profDef.persistentIdentifier) "
					+ "from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl run,"
					+ "FunctionDefinitionViewImpl funcDefView "
					+ "where profDef.profileId = :profileId and profDef.persistentIdentifier="
					+ "run.identifier.profileVersionKey and run.status = 'Success' "
					+ "and funcDefView.identifier.profileVersionKey="
					+ "run.identifier.profileVersionKey "
					+ "and funcDefView.functionName "
					+ "not in (:functionNameList))";

	/** The Historic profile versions before purgedate. */
	protected static final String ALL_PAST_PROFILE_VERSIONS =
			"select profDef from "
					+
					"ProfileDefinitionViewImpl profDef "
					+ "where  profDef.profileId = :profileId and profDef.persistentIdentifier "
					+ "<= (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl "
					+ "profDef2,ProfileRunResultImpl profileRun where  profDef2.profileId = "
					+ ":profileId and profileRun.status = 'Success' and profDef2.persistentIdentifier=profileRun."
					+ "identifier.profileVersionKey and profileRun.timeCreated < "
					+ ":purgeDate and profileRun.isLatest=true)";

	/** The ndaylast retain profile def ids. */
	protected static final String NDAY_VERSIONS_LAST_RETAIN =
			"select profDef "
					+ "from ProfileDefinitionViewImpl profDef "
					+ "where  "
					+ "profDef.profileId = :profileId and profDef.persistentIdentifier "
					+ "< (select max(profDef2.persistentIdentifier) from ProfileDefinitionViewImpl "
					+ "profDef2,ProfileRunResultImpl profileRun where  profDef2.profileId = "
					+ ":profileId and profileRun.status = 'Success' and "
					+ "profDef2.persistentIdentifier=profileRun.identifier.profileVersionKey "
					+ "and profileRun.timeCreated < "
					+ ":purgeDate and profileRun.isLatest=true)";

	/** Historical profile run results. */
	protected static final String HISTORIC_PROFILE_RUN_RESULTS =
			"select profileRun from "
					+
					" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where "
					+
					"profDefView.profileId = :profileId and profDefView.persistentIdentifier=profileRun."
					+ "identifier.profileVersionKey "
					+ "and profileRun.identifier.profileRunKey in (:runList)";

	/** Historical profile run results. */
	protected static final String HISTORIC_PROFILE_RESULTS =
			"select profileRun from "
					+
					" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where "
					+
					"profDefView.profileId = :profileId and profileRun.identifier.profileRunKey "
					+ "< (select max(results2.identifier.profileRunKey) "
					+ "from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where "
					+ "profDef.profileId = :profileId and results2.status = :status and results2.isLatest=true "
					+ "and profDef.persistentIdentifier=results2.identifier.profileVersionKey)"
					+ " and profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey";

	/** Historical profile run results. */
	protected static final String PAST_PROFILE_RESULTS =
			"select profileRun from "
					+
					" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where "
					+
					"profDefView.profileId = :profileId and profileRun.identifier.profileRunKey "
					+ "<= (select max(results2.identifier.profileRunKey) "
					+ "from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where "
					+ "profDef.profileId = :profileId and results2.status = :status "
					+ "and profDef.persistentIdentifier=results2.identifier.profileVersionKey "
					+ "and results2.timeCreated < :purgeDate) "
					+ "and profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey";

	/** The historical nday profile run results. */
	protected static final String NDAY_PROFILE_RESULTS =
			"select profileRun from "
					+
					" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where "
					+
					"profDefView.profileId = :profileId and profileRun.identifier.profileRunKey < "
					+ "(select max(results2.identifier.profileRunKey) "
					+ "from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef "
					+ "where profDef.profileId = :profileId and results2.status = :status "
					+ "and profDef.persistentIdentifier=results2.identifier.profileVersionKey) "
					+ "and profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey "
					+ "and profileRun.timeCreated < :purgeDate";

	/** the previous version run id which have function details. */
	protected static final String HISTORIC_PROFILE_VERSION_RUN_KEYS_VERIFY =
			"select results.identifier.profileVersionKey, results.identifier.profileRunKey "
					+ "from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView where "
					+ "profDefView.profileId = :profileId and results.identifier.profileRunKey "
					+ "< (select max(results2.identifier.profileRunKey) "
					+ "from ProfileRunResultImpl results2,"
					+ "ProfileDefinitionViewImpl profDef,FunctionDefinitionViewImpl funcDefView "
					+ "where profDef.profileId = :profileId and results2.isLatest=true "
					+ "and profDef.persistentIdentifier=results2.identifier.profileVersionKey "
					+ "and funcDefView.identifier.profileVersionKey="
					+ "results2.identifier.profileVersionKey "
					+ "and funcDefView.functionName not in (:functionNameList)) "
					+ "and profDefView.persistentIdentifier=results.identifier.profileVersionKey";

	/** The version and run keys of the runs before the latest run. */
	protected static final String HISTORIC_PROFILE_VERSION_RUN_KEYS =
			"select results.identifier.profileVersionKey, results.identifier.profileRunKey "
					+ "from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView where "
					+ "profDefView.profileId = :profileId and results.identifier.profileRunKey "
					+ "< (select max(results2.identifier.profileRunKey) "
					+ "from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef "
					+ "where profDef.profileId = :profileId and results2.isLatest=true "
					+ "and profDef.persistentIdentifier=results2.identifier.profileVersionKey) "
					+ "and profDefView.persistentIdentifier=results.identifier.profileVersionKey";

	/** The version and run keys of all runs of the profile. */
	protected static final String HISTORIC_PROFILE_VERSION_RUN_KEYS_FULL =
			"select results.identifier.profileVersionKey, results.identifier.profileRunKey "
					+ "from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView where "
					+ "profDefView.profileId = :profileId "
					+ "and profDefView.persistentIdentifier=results.identifier.profileVersionKey";

	/** The run keys of the runs before the latest run with the given status. */
	protected static final String HISTORIC_PROFILE_RUN_KEYS =
			"select results.identifier.profileRunKey "
					+ "from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView where "
					+ "profDefView.profileId = :profileId and results.identifier.profileRunKey "
					+ "< (select max(results2.identifier.profileRunKey) "
					+ "from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef "
					+ "where profDef.profileId = :profileId and results2.isLatest=true and results2.status = :status "
					+ "and profDef.persistentIdentifier=results2.identifier.profileVersionKey) "
					+ "and profDefView.persistentIdentifier=results.identifier.profileVersionKey";

	/** The run keys of all runs of the profile. */
	protected static final String HISTORIC_ALL_PROFILE_RUN_KEYS =
			"select results.identifier.profileRunKey "
					+ "from ProfileRunResultImpl results, "
					+ "ProfileDefinitionViewImpl profDefView where "
					+ "profDefView.profileId = :profileId and "
					+ " profDefView.persistentIdentifier"
					+ "=results.identifier.profileVersionKey";

	/** Historical profile priorto purge date version run keys. */
	protected static final String PAST_PROFILE_VERSION_RUN_KEYS =
			"select results.identifier.profileVersionKey, results.identifier.profileRunKey "
					+ "from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView where "
					+ "profDefView.profileId = :profileId and results.identifier.profileRunKey "
					+ "< (select max(results2.identifier.profileRunKey) "
					+ "from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef "
					+ "where profDef.profileId = :profileId and results2.status = :status "
					+ "and profDef.persistentIdentifier=results2.identifier.profileVersionKey) "
					+ "and profDefView.persistentIdentifier=results.identifier.profileVersionKey "
					+ "and results.timeCreated < :purgeDate";

	/** Historical profile prior to purge date version run keys. */
	protected static final String PAST_PROFILE_VERSION_RUN_KEYS_ALL =
			"select results.identifier.profileVersionKey, results.identifier.profileRunKey "
					+ "from ProfileRunResultImpl results, "
					+ "ProfileDefinitionViewImpl profDefView where "
					+ "profDefView.profileId = :profileId "
					+ "and profDefView.persistentIdentifier"
					+ "=results.identifier.profileVersionKey "
					+ "and results.timeCreated < :purgeDate";

	/**
	 * Version keys (persistentIdentifier) of every stored version of profile id :id, in no set
	 * order.
	 */
	protected static final String GET_PROFILE_VERSION =
			"select profDef.persistentIdentifier from ProfileDefinitionViewImpl "
					+ "profDef  where profDef.profileId = :id";

	/** The Constant GET_PROFILE_RUN. */
	protected static final String GET_PROFILE_RUN =
			"select RUN.PROFILE_RUN_KEY, RUN.PROFILE_VERSION_KEY from %1$sIDP_PROFILE_VERSION version, "
					+ "%1$sIDP_PROFILE_RUN RUN where version.profile_id = ? and "
					+ "version.profile_version_key = run.profile_version_key";

	/** The Constant FUNCTION_LATEST_FOR_PROFILE. */
	protected static final String FUNCTION_LATEST_FOR_PROFILE =
			"select funResImpl,profileRunResImpl.timeCreated"
					+ " from FunctionResultImpl funResImpl,ProfileRunResultImpl profileRunResImpl "
					+ "where profileRunResImpl.profileName = :profilename and profileRunResImpl.status = :status "
					+ "and funResImpl.functionDefinitionView.functionName in (%1$s)"
					+ " and funResImpl.identifier.profileVersionKey = profileRunResImpl.identifier.profileVersionKey "
					+ "and funResImpl.identifier.profileRunKey = (select max(funResImplInner."
					+ "identifier.profileRunKey) from FunctionResultImpl funResImplInner where "
					+ "funResImpl.functionDefinitionView.functionName = funResImplInner.functionDefinitionView.functionName)";

	/** The Constant PROFILE_DEFINITION_HAS_RESULTS. */
	private static final String PROFILE_DEFINITION_HAS_RESULTS =
			"select profileRun.status "
					+ "from ProfileRunResultImpl profileRun  where profileRun.status = :status "
					+ "and profileRun.identifier.profileRunKey = "
					+ "(select  max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr, "
					+ "ProfileDefinitionViewImpl profDef where "
					+ "pr.status != :running and profDef.profileId = :profileId and "
					+ "profDef.persistentIdentifier=pr.identifier.profileVersionKey)";

	/** The Constant DVC_VERBOSE_SUMMARY. */
	private static final String DVC_VERBOSE_SUMMARY =
			"select * from %1$sIDP_FIELD_VERBOSE_SMRY_DATA where PROFILE_RUN_KEY=? and field_key = "
					+ "(select a.field_key from %1$sidp_field_defn a,%1$sidp_field_view b, "
					+ "%1$sIDP_RECORD_DEFN c,%1$sIDP_RECORD_VIEW d  "
					+ "where c.PROFILE_VERSION_KEY=? and  d.RECORD_NAME=? and b.field_name = ? "
					+ "and c.RECORD_KEY=d.RECORD_KEY and a.FIELD_KEY=b.FIELD_KEY  "
					+ "and a.RECORD_KEY = c.RECORD_KEY) "
					+ "and FUNCTION_KEY in (select FUNCTION_KEY from %1$sIDP_FUNCTION_VIEW "
					+ "where FUNCTION_TYPE='CFN_DISTINCT' and PROFILE_VERSION_KEY =?) order by FREQUENCY_COUNT desc";

	/** The Constant PROF_VERSION_RUN_SQL. */
	private static final String PROF_VERSION_RUN_SQL =
			"select PROFILE_VERSION_KEY, PROFILE_RUN_KEY from %1$sIDP_PROFILE_RUN where "
					+ "RUN_STATUS='Success' and PROFILE_RUN_KEY = (select  max(PROFILE_RUN_KEY) "
					+ "from %1$sIDP_PROFILE_RUN prun,%1$sIDP_PROFILE_VERSION pdef where "
					+ "prun.RUN_STATUS <> 'Running' and pdef.PROFILE_NAME=? and prun.PROFILE_VERSION_KEY = "
					+ "pdef.PROFILE_VERSION_KEY)";

	/** The Constant DBD_STAT_GET_SQL. */
	private static final String DBD_STAT_GET_SQL =
			"select stat.DBD_NAME,rview.RECORD_NAME "
					+ "from %1$sIDP_STAT_DSO stat, %1$sIDP_RECORD_VIEW rview "
					+ " where stat.DBD_NAME = rview.DBD_NAME and stat.STAT_KEY=?";

	/** The Constant PROF_NAME_STAT_SQL. */
	private static final String PROF_NAME_STAT_SQL =
			"select PROFILE_NAME from %1$sIDP_PROFILE_VERSION pver ,"
					+ " %1$sIDP_RECORD_DEFN recdef "
					+ "where  pver.PROFILE_VERSION_KEY = recdef.PROFILE_VERSION_KEY"
					+ " and recdef.RECORD_KEY = ( "
					+ " select max(RECORD_KEY) from %1$sIDP_RECORD_VIEW recview, %1$sIDP_STAT_DSO statkey "
					+ "where  recview.DBD_NAME = statkey.DBD_NAME and recview.FILTER_USED=0 and "
					+ "statkey.STAT_KEY = ? ) ";

	/** The Constant PROF_DBD_COLNAMES. */
	private static final String PROF_DBD_COLNAMES =
			"select RECORD_NAME,FIELD_NAME from IDP_FIELD_VIEW "
					+ "where FIELD_KEY IN (  select FIELD_KEY from IDP_FIELD_DEFN "
					+ "where RECORD_KEY = (select max(RECORD_KEY) from IDP_RECORD_VIEW recview, IDP_STAT_DSO statkey "
					+ "where  recview.DBD_NAME = statkey.DBD_NAME and recview.FILTER_USED=0 and statkey.STAT_KEY =?))";

	/** Whether the run is latest or not. */
	protected static final String ISLATEST_PROFILE_RUN_SQL =
			"select max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr, "
					+ "ProfileDefinitionViewImpl profDef where "
					+ "pr.status = 'Success' and profDef.profileId = :profileId and "
					+ "profDef.persistentIdentifier=pr.identifier.profileVersionKey";

	/** The Constant GET_PROFILE_TASK_ID. */
	private static final String GET_PROFILE_TASK_ID =
			"select profVer.PROFILE_ID from %1$sIDP_PROFILE_VERSION profVer, "
					+ "%1$sIDP_RECORD_VIEW recView, "
					+ "%1$sIDP_RECORD_DEFN recDef where profVer.PARENT_ID=? and "
					+ "profVer.PROFILE_VERSION_KEY = recDef.PROFILE_VERSION_KEY "
					+ "and recDef.RECORD_KEY = recView.RECORD_KEY and "
					+ "recView.PR_ID=? group by profVer.PROFILE_ID";

	/** The Constant GET_PROFILED_SOURCES. */
	private static final String GET_PROFILED_SOURCES =
			"select profVer.PROFILE_ID, profVer.PROFILE_NAME, recView.PR_ID, recView.PR_NAME, "
					+ "recView.DBD_NAME, recView.RECORD_NAME, recView.SOURCE_TYPE, "
					+ "recView.CONNECTION_NAME from %1$sIDP_PROFILE_VERSION profVer, "
					+ "%1$sIDP_PROFILE_RUN profRun, %1$sIDP_RECORD_VIEW recView, "
					+ "%1$sIDP_RECORD_DEFN recDef where profVer.PARENT_ID=? and "
					+ "profVer.PROFILE_VERSION_KEY = recDef.PROFILE_VERSION_KEY and "
					+ "recDef.RECORD_KEY = recView.RECORD_KEY and "
					+ "profRun.PROFILE_VERSION_KEY = profVer.PROFILE_VERSION_KEY and "
					+ "profRun.RUN_STATUS ='Success' and profRun.PROFILE_RUN_KEY = "
					+ "(select max(prun.PROFILE_RUN_KEY) from %1$sIDP_PROFILE_RUN prun,%1$sIDP_PROFILE_VERSION pver "
					+ "where prun.PROFILE_VERSION_KEY = pver.PROFILE_VERSION_KEY and "
					+ "pver.PROFILE_ID = profVer.PROFILE_ID and prun.RUN_STATUS ='Success')";


	/**
	 * Takes four positional format arguments: %1$s is "where " or empty, %2$s is the profile id
	 * clause, %3$s is the request id clause (starting with " and " when both clauses are present),
	 * and %4$s is the schema prefix. With only a request id, the text reads "rpr where" followed
	 * by the request clause. getResultPurgeRequests builds the same text inline.
	 */
	private static final String RESULT_PURGE_REQUEST = "select REQUEST_ID, PROFILE_ID, PURGE_TYPE, CURR_RUN_KEY from %4$sIDP_RESULT_PURGE_REQUEST rpr %1$s %2$s %3$s";
	/**
	 * Run rows of one purge request with the step each run has reached;
	 * getResultRunKeyPurgeRequests reads a blank step as V_SUMMARY_PURGE.
	 */
	private static final String RUN_KEY_PURGEREQ = "select REQUEST_ID, RUN_KEY, CURR_PURGE_STEP_TY from %1$sIDP_RESULT_RUN_PURGEREQ rpr WHERE REQUEST_ID=?";

	/**
	 * Run keys of every run of profile :profileId created before :purgeDate, whatever their
	 * status.
	 */
	protected static final String PROFILE_ALL_FROM_PAST_DATE = "select profileRun.identifier.profileRunKey " + 
			"from  ProfileRunResultImpl profileRun,ProfileDefinitionViewImpl profDef  where profDef.persistentIdentifier = " + 
			"profileRun.identifier.profileVersionKey and profDef.profileId = :profileId and profileRun.timeCreated < :purgeDate";	 
	/**
	 * Removes source info rows whose signature key belongs to a signature recorded for the bound
	 * source id. It must run before DELETE_SIGNATURE_MODEL_PROFILE_NDAYS, because its subquery
	 * reads the signature rows that statement removes.
	 */
	protected static final String DELETE_SOURCE_INFO_MODEL_PROFILE_NDAYS= "delete from %1$sidp_source_info where sig_key in (select sig_key from idp_signature where source_id = ?)"; 
	/**
	 * Removes the signature rows of the bound source id; it runs after the source info delete.
	 */
	protected static final String DELETE_SIGNATURE_MODEL_PROFILE_NDAYS= "delete from %1$sidp_signature where sig_key in (select sig_key from idp_signature where source_id = ?)"; 
	/**
	 * HQL bulk delete of the field run rows of one version/run pair. Callers bind each pair in
	 * turn from parallel version and run lists.
	 */
	protected static final String FIELD_RUN = "delete from FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey " + 
			"and fieldRun.identifier.profileRunKey = :runKey "; 
	/**
	 * Record run counterpart of FIELD_RUN, bound the same way, pair by pair.
	 */
	protected static final String RECORD_RUN = "delete from RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey " + 
			"and recordRun.identifier.profileRunKey = :runKey "; 
	/**
	 * HQL bulk delete of the data domain metadata of one version/run pair in a single statement.
	 */
	protected static final String DELETE_DATA_DOMAIN_METADATA = "delete from  DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey " + 
			"and dataDomainMetadata.profileRunKey = :runKey "; 
	/**
	 * Loads the data domain metadata entities of one version/run pair, so each one can be removed
	 * with session.delete rather than with a bulk statement.
	 */
	protected static final String DATA_DOMAIN_METADATA = "select dataDomainMetadata from  DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey " + 
			"and dataDomainMetadata.profileRunKey = :runKey "; 
	
	/**
	 * Deletes serialized profile tasks. It selects PT_ID through IDP_PQ_PT_RUN_INFO, so it must
	 * run before DELETE_PQ_PT_RUN removes those run info rows; deleteProfileQueue keeps that
	 * order.
	 */
	private static final String DELETE_PQ_SER_PT = "DELETE from %1$sIDP_PQ_SERIALIZED_PT where PT_ID in (SELECT pqrun.PT_ID FROM %1$sIDP_PQ_PT_RUN_INFO  pqrun where pqrun.PARENT_ID = ?)"; 
	/**
	 * Serialized profile records of the same task ids, found through the same run info subquery
	 * and therefore also deleted before the run info rows.
	 */
	private static final String DELETE_PQ_SER_PR = "DELETE from %1$sIDP_PQ_SERIALIZED_PR where PT_ID in (SELECT pqrun.PT_ID FROM %1$sIDP_PQ_PT_RUN_INFO  pqrun where pqrun.PARENT_ID = ?)"; 
	/**
	 * Run info rows of the parent; this runs after both serialized-row deletes because they read
	 * these rows.
	 */
	private static final String DELETE_PQ_PT_RUN = "DELETE from %1$sIDP_PQ_PT_RUN_INFO where PARENT_ID =?"; 
	/**
	 * Context rows of the parent. No other queue delete reads them, so their position in the order
	 * is free.
	 */
	private static final String DELETE_PQ_PT_CNTX = "DELETE from %1$sIDP_PQ_PT_CONTEXT where PARENT_ID = ?"; 
	

	/**
	 * Upper bound on the number of items placed in one SQL IN list; it equals DB_IN_CLAUSE_LIMIT.
	 */
	private static final int MAX_OBJECTS_IN_CLAUSE = 990;
	/**
	 * Logger for this DAO; most messages are built from IdpMsg codes followed by the profile task
	 * id.
	 */
	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileResultManagerDAOImpl.class);
	/**
	 * Delegate for verbose summary reads. It is created in the constructor and gets its session
	 * factory and connection in setTargetConnection.
	 */
	private ProfileVerboseSummaryDAO verboseSummaryDAO;
	/**
	 * Delegate for drill-down detail reads, set up the same way as verboseSummaryDAO.
	 */
	private ProfileVerboseDetailDAO verboseDetailDAO;
	/**
	 * Delegate for result group, entity and data domain reads, set up the same way as the other
	 * two delegates.
	 */
	private ProfileResultGroupDAO resultGroupDAO;
	/**
	 * Number of field names bound to :fieldNames per query in getFieldResults. With 250 fields,
	 * the loop runs three queries over the ranges 0-100, 100-200 and 200-250 and concatenates
	 * their results.
	 */
	private final int STEP_INDEX = 100;

	/**
	 * Creates the three delegate DAOs. Neither they nor this DAO can open a session until
	 * setTargetConnection or setDefaultTargetConnection gives them a session factory.
	 */
	public ProfileResultManagerDAOImpl() {
		super();
		verboseSummaryDAO = ProfileVerboseSummaryDAO.newInstance();
		verboseDetailDAO = ProfileVerboseDetailDAO.newInstance();
		resultGroupDAO = ProfileResultGroupDAO.newInstance();
	}

	/**
	 * Deletes the signature data of one source inside the caller's session and transaction; it
	 * opens, commits and closes nothing except its two statements. signaturePs holds the source
	 * info delete and sourceInfoPs holds the signature delete. They must execute in that order,
	 * because the first statement's subquery reads the signatures that the second removes.
	 */
	public void deletePastNDaysModelProfile(final Session session,
			final String sourceId) {
		PreparedStatement signaturePs = null;
		PreparedStatement sourceInfoPs = null;

		try {
			// The JDBC connection belongs to the session, so these deletes commit or roll back
			// with the caller's transaction.
			Connection conn = session.connection();

			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);

			signaturePs = conn
					.prepareStatement(String.format(DELETE_SOURCE_INFO_MODEL_PROFILE_NDAYS, schemaName));

			sourceInfoPs = conn
					.prepareStatement(String.format(DELETE_SIGNATURE_MODEL_PROFILE_NDAYS, schemaName));

			signaturePs.setString(1, sourceId);
			sourceInfoPs.setString(1, sourceId);

			signaturePs.execute();
			sourceInfoPs.execute();			

		} catch (SQLException e) {
			// SQL failures surface as the unchecked DataAccessException, so the caller's catch
			// decides whether to roll back.
			throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally {
			if (null != signaturePs) {
				DbUtil.closeStatement(signaturePs);
			}

			if (null != sourceInfoPs) {
				DbUtil.closeStatement(sourceInfoPs);
			}
		}
	}
	
	/**
	 * Deletes the summary results of one run in a session and transaction of its own. The profile
	 * identifier appears only in log messages; the deletes are keyed by runKey through
	 * deleteModelProfileResultsPurge. Any failure rolls back and is rethrown as
	 * DataAccessException with ERROR_DELETING_PROFILE_RESULTS.
	 */
	@Override
	public void deleteModelProfileResultsSummary(
			final ProfileTaskIdentifier profileIdentifier, final Long runKey)
					throws ProfileResultNotFoundException {

		Session session = null;
		Transaction transaction = null;
		PreparedStatement fieldRunDeletePS = null;

		try {
			session = getSession();
			transaction = session.beginTransaction();
			
			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();

			// A null runKey makes the helper return at once, so the empty transaction simply
			// commits.
			deleteModelProfileResultsPurge(session,runKey);

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage()
					.getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");
			// One commit covers both table deletes, because the helper runs them on this session's
			// connection.
			transaction.commit();
		} catch (Exception e) {
			log.error(e);

			if (null != transaction) {
				transaction.rollback();
			}

			throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally {
			DbUtil.closeStatement(fieldRunDeletePS);

			if (null != session) {
				DbUtil.closeSession(session);
			}
		}
	}

	/**
	 * Removes the rows of one run from IDP_ISSA_RES_SMRY and then from IDP_PK_FK_RES_SMRY, both by
	 * PROFILE_RUN_KEY. It commits nothing; the caller's transaction does.
	 */
	private void deleteModelProfileResultsPurge(final Session session,
			final Long profileRunKey) {

		if(null == profileRunKey) {
			return;
		}

		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;

		try {
			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);
			String query = "DELETE FROM %1$sIDP_ISSA_RES_SMRY WHERE PROFILE_RUN_KEY = ?";
			// Formatting fills %1$s with the schema prefix of defaultTargetConnection before the
			// statement is prepared; the run key stays a bound parameter.
			query = String.format(query.toString(), schemaName);

			stmt = session.connection().prepareStatement(query);
			stmt.setLong(1, profileRunKey);

			stmt.executeUpdate();
			query = "DELETE FROM %1$sIDP_PK_FK_RES_SMRY WHERE PROFILE_RUN_KEY = ?";
			query = String.format(query.toString(), schemaName);

			stmt2 = session.connection().prepareStatement(query);
			stmt2.setLong(1, profileRunKey);

			stmt2.executeUpdate();


		} catch (SQLException e) {
			// A failure in either delete is reported with CANNOT_FETCHPROFILE_RESULT, and the
			// rollback is left to the caller.
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeStatement(stmt2);
		}
	}

	/**
	 * Returns the run keys of a profile that are lower than the highest key among its runs flagged
	 * latest with status Success. For runs 5, 7 and 9, where 9 is the latest successful one, the
	 * result is [5, 7]. When no latest successful run exists, the subquery yields null, the
	 * comparison matches nothing and the list is empty.
	 */
	@Override
	public List<Long> loadHistoricProfileRunKey(
			final ProfileIdentifier profileId) throws SQLException {
		List<Long> list = null;

		Session session = null;
		try {

			session = getSession();
			Query query = null;

			query = session
					.createQuery("select results.identifier.profileRunKey " +
							"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
							"where profDefView.profileId = :profileId and results.identifier.profileRunKey " +
							"< (select max(results2.identifier.profileRunKey) from ProfileRunResultImpl results2," +
							"ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId and results2.isLatest=true " +
							"and results2.status = :status and " +
							"profDef.persistentIdentifier=results2.identifier.profileVersionKey) and " +
							"profDefView.persistentIdentifier=results.identifier.profileVersionKey");

			query.setParameter("profileId", profileId.getProfileID());
			query.setParameter("status", "Success");
			list = query.list();

		} catch (Exception e) {
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			// query.list() reads the whole list before the session closes, so callers get plain
			// Long values.
			DbUtil.closeSession(session);
		}

		return list;
	}

	/**
	 * Returns the raw two-element row (ProfileRunResult, status) for the highest run key of the
	 * profile among runs in Success or ResultSuccess state, or null when there is none. The return
	 * value is result, the Object[] itself, so callers cast it back to reach the run.
	 */
	@Override
	public Object loadLatestProfileRunResults(String profileId) {
		Object result = null;
		Session session = null;
		ProfileRunResult profileResult = null;
		String status = "";
		List<RecordFunctionResult> recordFunctionResultList = null;
		List<FieldFunctionResult> fieldFunctionResultList = null;
		FunctionDefinitionView funcView = null;

		try {

			session = getSession();

			// get profile run results for a given profile id
			// If 2 profile runs exist for the same profileId --> Select run
			// with the highest run key
			log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()
					+ "select profileRun, profileRun.status "
					+ "from ProfileRunResultImpl profileRun "
					+ " where (profileRun.status = :status "
					+ "or profileRun.status = :status1) "
					+ "and profileRun.identifier.profileRunKey = "
					+ "(select  max(pr.identifier.profileRunKey) from "
					+ "ProfileRunResultImpl pr,"
					+ " ProfileDefinitionViewImpl profDef "
					+ "where (pr.status = :status or pr.status = :status1) "
					+ "and profDef.profileId = :profileId "
					+ "and profDef.persistentIdentifier="
					+ "pr.identifier.profileVersionKey)");

			long t1 = System.currentTimeMillis();

			// The outer status filter repeats the subquery's filter, so the row returned is the
			// run whose key is the maximum; uniqueResult expects that single row or none.
			Query query = session
					.createQuery("select profileRun, profileRun.status "
							+ "from ProfileRunResultImpl profileRun "
							+ " where (profileRun.status = :status "
							+ "or profileRun.status = :status1) "
							+ "and profileRun.identifier.profileRunKey = "
							+ "(select  max(pr.identifier.profileRunKey) from "
							+ "ProfileRunResultImpl pr,"
							+ " ProfileDefinitionViewImpl profDef "
							+ "where (pr.status = :status or pr.status = :status1) "
							+ "and profDef.profileId = :profileId "
							+ "and profDef.persistentIdentifier="
							+ "pr.identifier.profileVersionKey)");

			query.setParameter("profileId", profileId);
			query.setParameter("status", "Success");
			query.setParameter("status1", "ResultSuccess");

			result = query.uniqueResult();
			if (null != result) {

				Object[] resultArr = (Object[]) result;

				// Guards the shape of the select list: anything other than a run-and-status pair
				// is reported as an IncorrectResultSizeDataAccessException with expected size 2.
				if (resultArr.length != 2) {

					throw new IncorrectResultSizeDataAccessException(
							"Expecting profile run result and status", 2,
							resultArr.length);
				}

				profileResult = (ProfileRunResult) resultArr[0];
				status = (String) resultArr[1];
				
				// The query admits only these two states, so this branch walks the results. Each
				// record function view passes through changeFuncType, and each field function view
				// is reached through its profileable field view, all while the session is still
				// open.
				if(status.equalsIgnoreCase("Success")|| status.equalsIgnoreCase("ResultSuccess")){
					recordFunctionResultList = profileResult
							.getRecordFunctionResults();

					fieldFunctionResultList = profileResult
							.getFieldFunctionResults();

					for (RecordFunctionResult recordFuncResult : recordFunctionResultList) {

						funcView = recordFuncResult.getFunctionDefinitionView();
						ProfileDefinitionUtility.changeFuncType(funcView);
					}
					for (FieldFunctionResult fieldFuncResult : fieldFunctionResultList) {

						funcView = fieldFuncResult.getFunctionDefinitionView();

						((FieldFunctionView) fieldFuncResult
								.getFunctionDefinitionView())
								.getProfileableFieldView().getFieldName();

					}
				}else{

					log.info(IdpMsg.LATEST_PROFILE_UNSUCCESSFUL_profileId
							.getInfaMessage(profileId).getMessageWithCode());
					profileResult = null;
				}				
			}

			log.debug(IdpMsg.TIME_TAKEN_PROFILE_RESULTS.getInfaMessage()
					.getMessageWithCode() + profileId
					+ " -  "
					+ (System.currentTimeMillis() - t1)
							+ " milliseconds");

		}  finally {

			// Closing the session detaches the returned run and status from it; the session is
			// closed on failure too, because no catch intervenes.
			DbUtil.closeSession(session);

		}

		return result;

	}

	

	/**
	 * Delegates to the verbose summary DAO; this overload takes a drill-down filter.
	 */
	@Override
	public List<VerboseSummaryData> getRecordVerboseSummary(
			final AbstractResultsDrilldownFilter resultsFilter, boolean isExport) {

		return verboseSummaryDAO.getRecordVerboseSummary(resultsFilter,isExport);
	}
	/**
	 * Same delegate, overload for a summary detail filter.
	 */
	@Override
	public List<VerboseSummaryData> getRecordVerboseSummary(
			final ResultsSummaryDetailFilter resultsFilter, boolean isExport) {

		return verboseSummaryDAO.getRecordVerboseSummary(resultsFilter,isExport);
	}



	/**
	 * Configures the session factory only once. When a factory already exists, the call returns
	 * without change, even if targetConnection differs. On the first call the base class builds
	 * the factory, and the same factory and connection are handed to the three delegate DAOs so
	 * all of them read the same warehouse. synchronized keeps two concurrent first calls from both
	 * building a factory.
	 */
	@Override
	public synchronized void setTargetConnection(
			final TargetConnectInfo targetConnection) throws SQLException {

		if (null == this.getSessionFactory()) {
			super.setTargetConnection(targetConnection);
			this.verboseDetailDAO.setSessionFactory(super.sessionFactory);
			this.verboseDetailDAO.setTargetConnectInfo(targetConnection);
			this.verboseSummaryDAO.setSessionFactory(super.sessionFactory);
			this.verboseSummaryDAO.setTargetConnectInfo(targetConnection);
			this.resultGroupDAO.setSessionFactory(super.sessionFactory);
			this.resultGroupDAO.setTargetConnectInfo(targetConnection);
		}
	}

	/**
	 * Stores the connection used for schema prefixes and database type checks, then configures the
	 * session factory. defaultTargetConnection is replaced on every call, while the factory is
	 * built only by the first. An SQLException becomes an InfrastructureException with
	 * INVALID_CONNECTION.
	 */
	public void setDefaultTargetConnection(TargetConnectInfo connection) {
		this.defaultTargetConnection = connection;
		try {
			this.setTargetConnection(connection);
		} catch (SQLException itc) {

			throw new InfrastructureException(IdpMsg.INVALID_CONNECTION);
		}

	}

	/**
	 * Purges the results of a profile older than cutOffDate in one transaction. versionList and
	 * runList are parallel lists: entry i of one pairs with entry i of the other, and they are
	 * normally filled by findVersionAndRunKeyForNdays with the same cut-off. Versions, runs, field
	 * and record run rows, data domain metadata and score metrics are removed before the commit.
	 * Any failure rolls everything back and is rethrown as DataAccessException.
	 */
	@Override
	public void deleteNDaysProfileResultsMetadata(
			final ProfileTaskIdentifier profileIdentifier,
			Date cutOffDate, List<Long> versionList,
			List<Long> runList) throws ProfileResultNotFoundException {

		Session session = null;
		Transaction transaction = null;
		PreparedStatement fieldRunDeletePS = null;

		try {
			session = getSession();
			Query query = null;
			List<?> result = null;

			transaction = session.beginTransaction();

			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();

			// Selects the versions below the newest version that holds a latest successful run
			// created before the cut-off. With versions 10, 11 and 12 where only version 11 has
			// such a run, version 10 is deleted and versions 11 and 12 stay.
			query = session
					.createQuery("select profDef from ProfileDefinitionViewImpl profDef where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier < " +
							"(select max(profDef2.persistentIdentifier) from ProfileDefinitionViewImpl profDef2," +
							"ProfileRunResultImpl profileRun where " +							
							" profDef2.profileId = :profileId and profileRun.status = 'Success' and profDef2.persistentIdentifier=" +
							"profileRun.identifier.profileVersionKey and profileRun.timeCreated < :purgeDate "
							+"and profileRun.isLatest=true)");
			
			query.setParameter("profileId", profileIdentifier.getProfileTaskID());
			query.setParameter("purgeDate", cutOffDate);
			result = query.list();
			

			if (result != null && result.size() > 0) {
				ProfileDefinitionViewImpl profileVersion = null;

				for (Object obj : result) {
					profileVersion = (ProfileDefinitionViewImpl) obj;
					session.delete(profileVersion);
				}
			}
			
			// Selects runs whose key is below the highest successful run key and that were created
			// before the cut-off. For successful runs 4, 6 and 8 where 4 and 6 predate the
			// cut-off, runs 4 and 6 go. The highest successful run never goes, because the
			// comparison is strict.
			query = session
					.createQuery("select profileRun from  ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where " +
							"profDefView.profileId = :profileId and profileRun.identifier.profileRunKey " +
							"< (select max(results2.identifier.profileRunKey) from ProfileRunResultImpl results2," +
							"ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId " +
							"and results2.status = :status and "+
							"profDef.persistentIdentifier=results2.identifier.profileVersionKey) and "+
							"profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey and profileRun.timeCreated < :purgeDate");

			query.setParameter("profileId", profileIdentifier.getProfileTaskID());
			query.setParameter("status", "Success");			
			query.setParameter("purgeDate", cutOffDate);
			result = query.list();						

			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID());
			if (result != null && result.size() > 0) {
				ProfileRunResultImpl runResult = null;

				for (Object obj : result) {
					runResult = (ProfileRunResultImpl) obj;
					log.info(IdpMsg.DELETE_runResult.getInfaMessage(runResult).getMessageWithCode() + profileIdentifier.getProfileTaskID());
					session.delete(runResult);
				}
			}
			// delete the field and record run function results of each version/run pair
			query= session.createQuery(FIELD_RUN);
			// Binds each version/run pair in turn. The two lists must have equal length and the
			// same order; index i of runList is read for every i of versionList.
			for(int i=0; i<versionList.size(); i++) {
				query.setLong("versionKey", versionList.get(i));
				query.setLong("runKey", runList.get(i));
				query.executeUpdate();				
			}
			

			// Record run rows of the same pairs, deleted the same way by bulk HQL.
			query= session.createQuery(RECORD_RUN);
			for(int i=0; i<versionList.size(); i++) {
				query.setLong("versionKey", versionList.get(i));
				query.setLong("runKey", runList.get(i));
				query.executeUpdate();				
			}

			// Data domain metadata is loaded and removed entity by entity through the session, so
			// the deletions go through the session rather than one bulk statement.
			query = session.createQuery(DATA_DOMAIN_METADATA );
			for(int i=0; i<versionList.size(); i++) {
				query.setLong("versionKey", versionList.get(i));
				query.setLong("runKey", runList.get(i));
				List<?> result1 = query.list();
				DataDomainMetaDataImpl dataDomainMetaData = null;

				for (Object obj : result1) {
					dataDomainMetaData = (DataDomainMetaDataImpl) obj;
					session.delete(dataDomainMetaData);
				}
			}
			
			// Score metrics are deleted on the same session, so they commit or roll back together
			// with the rows above.
			purgeScoreMetrics(session,cutOffDate, versionList, runList);
			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage()
					.getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");
		}  catch (Exception e) {
			log.error(e);

			// A rollback here undoes every step of the purge, including the version and run
			// deletions.
			if (null != transaction) {
				transaction.rollback();
			}

			throw new DataAccessException(e,
					IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally {
			DbUtil.closeStatement(fieldRunDeletePS);

			if (null != session) {
				DbUtil.closeSession(session);
			}
		}

	}


	/**
	 * Reaches the scorecard DAO through the service factory; the cast to
	 * ScorecardResultManagerImpl exposes getScorecardResultManagerDAO.
	 */
	private ScorecardResultManagerImpl getScorecardManager() throws InvalidConnectionException, ProfilingException{
		return (ScorecardResultManagerImpl)ServiceFactory.getInstance().getScorecardResultManager();
	}

	/*
	 * Find version and run keys for the passed profile instance.
	 */
	@Override
	public void findVersionAndRunKey(ProfileTaskIdentifier profileIdentifier,List<Long> versionList, List<Long> runList,boolean purgeAll,Set<String> validateFunNames) {

			// Fills the caller's versionList and runList with parallel keys and deletes nothing.
			// purgeAll selects every run of the profile; otherwise only runs below the latest run
			// are selected, optionally restricted by validateFunNames. The lists are appended to,
			// so callers pass empty ones to get just this profile's pairs.
			Session session  = getSession();
			try {
			Transaction transaction = session.beginTransaction();
			if(purgeAll == true)
				populateProfileVersionRunListFull(session,profileIdentifier,versionList,runList);
			else
				populateProfileVersionRunList(session,profileIdentifier,versionList,runList,validateFunNames);
			
			transaction.commit();
			session.flush();
			} finally {
			if(session != null){
				DbUtil.closeSession(session);
			}
			}
	}
	
	/**
     * This method finds the profile runs (version and run keys) corresponding to the profile ID
     * that fall before the given cut-off date.
     */
	@Override
	public void findVersionAndRunKeyForNdays(ProfileTaskIdentifier profileIdentifier,List<Long> versionList, List<Long> runList, Date time) {
		// Fills the parallel lists with the runs below the highest successful run that were
		// created before time. The lists are appended to, not cleared.
		Session session  = getSession();
		try {
		Transaction transaction = session.beginTransaction();
		populateProfileVersionRunListForNDays(session,profileIdentifier,versionList,runList,time);
		transaction.commit();
		session.flush();
		} finally {
		if(session != null){
			DbUtil.closeSession(session);
		}
		}

}
	/**
	 * Returns the moment retainDays days before now, at the current time of day, or null when
	 * retainDays is negative. For example, 30 at 15:00 gives 15:00 thirty days earlier, and 0
	 * gives now.
	 */
	private Date getCutOffDate(int retainDays) {
		Date cutOffDate = null;
		if (retainDays >=0 )
		{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, (-1) * retainDays);
			cutOffDate = cal.getTime();
		}
		return cutOffDate;
	}
	
	/**
	 * Hands the cut-off and the parallel key lists to the scorecard DAO, which deletes score
	 * metrics on the caller's session so they share its transaction.
	 */
	private void purgeScoreMetrics(Session session,Date cutOffDate,List<Long> versionList, List<Long> runList) throws ScoreMetricsPurgeException, InvalidConnectionException, ProfilingException{
		ScorecardResultManagerDAO scorecardResultManagerDAO = getScorecardManager().getScorecardResultManagerDAO();
		scorecardResultManagerDAO.deleteScoreMetircs(session, cutOffDate, versionList, runList);
		
	}

	/**
	 * Purges a profile's results, collecting the version/run pairs itself. "FullPurge" removes
	 * every version, run row and data domain entry of the profile. Any other purgeType keeps the
	 * newest version with a successful run and the latest successful run, and removes older ones.
	 * In that second branch the work runs in two transactions, so a later failure does not bring
	 * back versions already committed.
	 */
	@Override
	public void deleteProfileResultsMetadata(ProfileTaskIdentifier profileIdentifier,String purgeType) throws ProfileResultNotFoundException {
		Session session  = null;
		Transaction transaction = null;

		PreparedStatement fieldRunDeletePS = null;

		try{
			session  = getSession();
			transaction = session.beginTransaction();
			
			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );

			long t1 = System.currentTimeMillis();
			
			//collect all the version and run keys for the profile ID
			List<Long> versionList = new ArrayList<Long>();
			List<Long> runList = new ArrayList<Long>();

			Query query = null;

			List<?> result;
			
			//1. delete the version keys
			//2. delete from record run fun result, fieldrunfunresult, data domain meta data based on the version key and run key
			if("FullPurge".equals(purgeType)){
				
				// The pairs are collected before the versions are deleted, because the key query
				// joins runs to the version view.
				populateProfileVersionRunListFull(session,profileIdentifier,versionList,runList);

				// Every version of the profile id is deleted, whatever its runs, and the count is
				// logged first.
				query = session.createQuery(
						"select profDef from ProfileDefinitionViewImpl profDef where profDef.profileId = :id"
						);
				query.setParameter("id", profileIdentifier.getProfileTaskID());
				result = query.list();
				log.info(IdpMsg.NUMBER_OF_VERSION_DELETE.getInfaMessage().getMessageWithCode()+result.size());
				ProfileDefinitionViewImpl profileVersion = null;
				for (Iterator<?> iterator = result.iterator(); iterator
						.hasNext();) {
					profileVersion = (ProfileDefinitionViewImpl) iterator.next();
					log.debug(IdpMsg.DELETE_VERSION.getInfaMessage().getMessageWithCode()
							+profileIdentifier.getProfileTaskID()+" of the profile definition view "+profileVersion.getProfileName() );
					session.delete(profileVersion);
				}
				// Data domain metadata of each collected pair is removed entity by entity.
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}

				// Record run rows of each pair go next, by bulk HQL delete.
				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}

				// Field run rows of each pair are the last delete of the full purge.
				query = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
			}
			else
			{
				//Delete all the historic run keys for this version except for the last successful run
				//Delete all the historic version except for the latest
				populateProfileVersionRunList(session,profileIdentifier,versionList,runList,null);
				// Keeps the newest version that has a successful run and deletes every version
				// below it. The keys of the runs to delete were already gathered by
				// populateProfileVersionRunList with no function filter.
				query = session.createQuery(
						"select profDef from ProfileDefinitionViewImpl profDef where " +
						" profDef.profileId = :profileId and profDef.persistentIdentifier < (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl profileRun where " +
						" profDef.profileId = :profileId and profileRun.status = 'Success' and profDef.persistentIdentifier=profileRun.identifier.profileVersionKey)"
						);
				query.setParameter("profileId", profileIdentifier.getProfileTaskID());
				result = query.list();
				if(result != null && result.size() > 0){
					ProfileDefinitionViewImpl profileVersion = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						profileVersion = (ProfileDefinitionViewImpl) iterator.next();
						session.delete(profileVersion);
					}
				}
				// Committing here makes the version deletions permanent before the run deletions
				// start; the rollback in the catch then covers only the second transaction.
				transaction.commit();
				transaction = session.beginTransaction();
				// Deletes the runs below the highest run that is both latest and successful. If no
				// run qualifies, the subquery is null and no run is removed.
				query = session.createQuery(
						"select profileRun from " +
						" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where" +
						" profDefView.profileId = :profileId and profileRun.identifier.profileRunKey < (select max(results2.identifier.profileRunKey) from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where " +
						" profDef.profileId = :profileId and results2.status = :status and results2.isLatest=true and profDef.persistentIdentifier=results2.identifier.profileVersionKey)" +
						" and profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey"
						);
				query.setParameter("profileId", profileIdentifier.getProfileTaskID());
				query.setParameter("status", "Success");
				result = query.list();
				
				log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );
				
				if(result != null && result.size() > 0){
					ProfileRunResultImpl runResult = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						runResult = (ProfileRunResultImpl) iterator.next();
						log.info(IdpMsg.DELETE_runResult.getInfaMessage(new Object[]{runResult}).getMessageWithCode()+profileIdentifier.getProfileTaskID() );
						
						session.delete(runResult);
					}
				}

				// Field, record and data domain rows of each collected pair follow, in that order,
				// all inside the second transaction.
				query  = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}
			}

			// Commits the FullPurge work, or the second transaction of the other branch, before
			// the session is flushed.
			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID()+ "  -  "+(System.currentTimeMillis() - t1) + " milliseconds" );
		} catch(Exception e) {
			log.error(e);
			if(transaction != null){
				transaction.rollback();
			}
			throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally{
			DbUtil.closeStatement(fieldRunDeletePS);
			if(session != null){
				DbUtil.closeSession(session);
			}
		}
	}

	
	/**
	 * CLI purge with caller-supplied parallel version/run lists, usually from
	 * findVersionAndRunKey. "FullPurge" deletes every version of the profile and the rows of each
	 * pair, then the score metrics with no cut-off date. Any other type deletes the older
	 * versions, the runs named in runList, the rows of each pair and the score metrics with a
	 * cut-off of now. Everything runs in one transaction, which a failure rolls back.
	 */
	@Override
	public void deleteProfileResultsMetadataForCLI(ProfileTaskIdentifier profileIdentifier,String purgeType,List<Long> versionList, List<Long> runList, Set<String> validateFunNames) throws ProfileResultNotFoundException {
		Session session  = null;
		Transaction transaction = null;

		PreparedStatement fieldRunDeletePS = null;

		try{
			session  = getSession();
			transaction = session.beginTransaction();
			
			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );

			long t1 = System.currentTimeMillis();

			Query query = null;
			String queryString = null;

			List<?> result;
			
			//1. delete the version keys
			//2. delete entries from score metrics tables
			//3. delete from profile run result, record run fun result, fieldrunfunresult, data domain meta data based on the version key and run key
			if("FullPurge".equals(purgeType)){

				// All versions of the profile id are loaded and deleted through the session; the
				// lists themselves are not rebuilt here.
				query = session.createQuery(
						"select profDef from ProfileDefinitionViewImpl profDef where profDef.profileId = :id"
						);
				query.setParameter("id", profileIdentifier.getProfileTaskID());
				result = query.list();
				log.info(IdpMsg.NUMBER_OF_VERSION_DELETE.getInfaMessage().getMessageWithCode()+result.size());
				ProfileDefinitionViewImpl profileVersion = null;
				for (Iterator<?> iterator = result.iterator(); iterator
						.hasNext();) {
					profileVersion = (ProfileDefinitionViewImpl) iterator.next();
					log.debug(IdpMsg.DELETE_VERSION.getInfaMessage().getMessageWithCode()
							+profileIdentifier.getProfileTaskID()+" of the profile definition view "+profileVersion.getProfileName() );
					session.delete(profileVersion);
				}
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}

				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}

				query = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				// The full purge passes a null cut-off to the scorecard DAO.
				purgeScoreMetrics(session,null, versionList, runList);
			}
			else
			{
				//Delete the runs in the passed run list
				//Delete all the historic version except for the latest
				
				if(validateFunNames != null && !validateFunNames.isEmpty()) {
					// With function names to validate, the newest version kept must be a
					// successful one with at least one function whose name is outside
					// validateFunNames; every version below it is deleted.
					queryString = "select profDef from ProfileDefinitionViewImpl profDef where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier < (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl run,FunctionDefinitionViewImpl funcDefView where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier=run.identifier.profileVersionKey and run.status = 'Success' and funcDefView.identifier.profileVersionKey=run.identifier.profileVersionKey and funcDefView.functionName not in (:functionNameList))";
				}else {
					// Without names, the newest version that has a successful run is kept, and
					// every lower version is deleted.
					queryString = "select profDef from ProfileDefinitionViewImpl profDef where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier < (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl profileRun where " +
							" profDef.profileId = :profileId and profileRun.status = 'Success' and profDef.persistentIdentifier=profileRun.identifier.profileVersionKey)";
				}
								
				query = session.createQuery(queryString);
				query.setParameter("profileId", profileIdentifier.getProfileTaskID());
				// The list is bound only when the chosen query text contains :functionNameList, so
				// the condition mirrors the one that picked the text.
				if(validateFunNames != null && !validateFunNames.isEmpty()) {
					query.setParameterList("functionNameList", validateFunNames);
				}				
				result = query.list();
				if(result != null && result.size() > 0){
					ProfileDefinitionViewImpl profileVersion = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						profileVersion = (ProfileDefinitionViewImpl) iterator.next();
						session.delete(profileVersion);
					}
				}
				// Duplicates are removed before the IN list is bound; an empty set skips the run
				// deletion entirely.
				Set<Long> runSet = findUniqueRuns(runList);
				if(runSet != null && !runSet.isEmpty() ) {					
					query = session.createQuery(
							"select profileRun from " +
							" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where" +
							" profDefView.profileId = :profileId and"+
							" profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey"+
							" and profileRun.identifier.profileRunKey in (:runList)"
							);
					query.setParameter("profileId", profileIdentifier.getProfileTaskID());
					// All runs are bound in one IN list, without the batching that other methods
					// use.
					query.setParameterList("runList", runSet);
					result = query.list();

					log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );

					if(result != null && result.size() > 0){
						ProfileRunResultImpl runResult = null;
						for (Iterator<?> iterator = result.iterator(); iterator
								.hasNext();) {
							runResult = (ProfileRunResultImpl) iterator.next();
							log.info(IdpMsg.DELETE_runResult.getInfaMessage(new Object[]{runResult}).getMessageWithCode()+profileIdentifier.getProfileTaskID() );

							session.delete(runResult);
						}
					}
				}
				
				query  = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}
				// getCutOffDate(0) is the current moment, so every score metric of the listed
				// pairs up to now is eligible.
				purgeScoreMetrics(session,getCutOffDate(0), versionList, runList);
			}

			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID()+ "  -  "+(System.currentTimeMillis() - t1) + " milliseconds" );
		} catch(Exception e) {
			log.error(e);
			if(transaction != null){
				transaction.rollback();
			}
			throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally{
			DbUtil.closeStatement(fieldRunDeletePS);
			if(session != null){
				DbUtil.closeSession(session);
			}
		}
	}
	
	/**
	 * Copies the run keys into a HashSet, dropping repeats and order; a null entry is kept once.
	 */
	private Set<Long> findUniqueRuns(List<Long> runList) {
		Set<Long> runSet = new HashSet<Long>();
		for(Long runNo : runList) {
			runSet.add(runNo);
		}
		return runSet;
	}
		
	
	  /**
	   * Deletes the verbose summary rows of one run in a transaction of its own. The profile
	   * identifier appears only in logs, and a failure rolls back and becomes DataAccessException.
	   */
	  @Override
	  public void deleteHistoricalVerboseSummary(ProfileTaskIdentifier profileIdentifier, 
               Long runKey)
    throws ProfileResultNotFoundException {
		Session session = null;
		Transaction transaction = null;
		PreparedStatement fieldRunDeletePS = null;

		try {

			session = getSession();
			transaction = session.beginTransaction();

			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage()
					.getMessageWithCode()
					+ profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();
			
			// The helper runs its deletes on the session's connection, so the commit below covers
			// them.
			deleteHistoricVerboseSummaryData(session, runKey);
			
			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC
					.getInfaMessage().getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");

			transaction.commit();

		} catch (Exception e) {
			log.error(e);
			if (transaction != null) {
				transaction.rollback();
			}
			throw new DataAccessException(e,
					IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		}
		
		finally {
			DbUtil.closeStatement(fieldRunDeletePS);
			if (session != null) {
				DbUtil.closeSession(session);
			}
		}
    }

	
    /**
     * Deprecated purge of the whole verbose detail history. It collects the pairs below the latest
     * run and deletes their drill-down rows. When there are none, it throws
     * ProfileResultNotFoundException and catches it itself, rolling back and logging a warning, so
     * the caller sees no error. Other failures roll back and become DataAccessException.
     */
    @Override
    @Deprecated
	public void deleteHistoricVerboseDetails(ProfileTaskIdentifier profileIdentifier)
        throws ProfileResultNotFoundException {
        Session session = null;
        Transaction transaction = null ;

        try {
        	
            session = getSession() ;
            transaction = session.beginTransaction() ;            

	        log.debug(IdpMsg.DELETING_HISTORIC_VERBOSE_DETAILS_PD.getInfaMessage()
			                   .getMessageWithCode() + profileIdentifier.getProfileTaskID());
            long t1 = System.currentTimeMillis() ;
            List<Long> versionList = new ArrayList<Long>() ;
            List<Long> runList = new ArrayList<Long>() ;
            populateProfileVersionRunList(session, profileIdentifier, versionList, 
                                          runList, null) ;

            if ((versionList != null) && (versionList.size() > 0)) {
				log.debug(IdpMsg.NUMBER_OF_RECORDS_DELETE
						.getInfaMessage().getMessageWithCode()
						+ versionList.size());
				// The helper commits on the JDBC connection itself, before the transaction commit
				// below.
				deleteHistoricVerboseDetailData(session, versionList,
						runList);
			} else {
				throw new ProfileResultNotFoundException(
						IdpMsg.ERROR_DELETING_PROFILE_RESULTS,
						new Object[]{profileIdentifier.getProfileTaskID()});
			}

            transaction.commit() ;
            session.flush() ;

	        log.debug(IdpMsg.TIME_TAKEN_DELETE_VERBOSE_PD.getInfaMessage()
			                   .getMessageWithCode() + profileIdentifier.getProfileTaskID() + 
			            "  -  " + (System.currentTimeMillis() - t1) + " milliseconds") ;
        } catch (ProfileResultNotFoundException prnf) {
			if (transaction != null) {
				transaction.rollback();
			}
			log.warn(prnf.getLocalizedMessage());
        } catch (Exception e) {
            log.error(e);
            if (transaction != null) {
                transaction.rollback() ;
            }
            throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS) ;
        }
		finally {
			if (session != null) {
				DbUtil.closeSession(session);
			}			
		}
    }

	/**
	 * Paged drill-down purge of one run: each call removes at most noOfRows detail rows where the
	 * database supports a limited delete. It returns true once the run's detail rows and source
	 * map rows are gone, so a caller repeats the call until it gets true. noOfRows of -1 marks the
	 * call as final.
	 */
	@Override
	public boolean deleteHistoricVerboseDetails(
			ProfileTaskIdentifier profileIdentifier, Long runKey, int noOfRows)
			throws ProfileResultNotFoundException {
		Session session = null;
		Transaction transaction = null;
		boolean completed = false;

		try {

			session = getSession();
			transaction = session.beginTransaction();

			log.debug(IdpMsg.DELETING_HISTORIC_VERBOSE_DETAILS_PD
					.getInfaMessage().getMessageWithCode()
					+ profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();

			log.debug(IdpMsg.NUMBER_OF_RECORDS_DELETE
					.getInfaMessage().getMessageWithCode()
					+ ":" + noOfRows);
			// Returns the helper's completion flag unchanged; the transaction commit below also
			// covers the helper's JDBC commit.
			completed = deleteHistoricVerboseDetailData(session, runKey,
					noOfRows);				

			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_VERBOSE_PD
					.getInfaMessage().getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");

		} catch (Exception e) {
			log.error(e);
			if (transaction != null) {
				transaction.rollback();
			}
			throw new DataAccessException(e,
					IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		}
		finally {
			if (session != null) {
				DbUtil.closeSession(session);
			}
		}
		return completed;
	}

	/**
     * Return true if the Latest profile is same as runkey
	 */
	@Override
	public boolean isLatestProfileRun(
			ProfileTaskIdentifier profileTaskIdentifier, Long profileRunKey) {		
		// Compares profileRunKey with the highest successful run key of the profile task. With
		// successful runs 3 and 8, key 8 gives true and key 3 gives false. With no successful run
		// the maximum is null and the answer is false.
		Session session = null;
		try{
		session = getSession();
		String hql = "select max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr, " +
				"ProfileDefinitionViewImpl profDef " +
				"where pr.status = 'Success' " +
				"and profDef.profileId = :profileId " +
				"and profDef.persistentIdentifier=pr.identifier.profileVersionKey";
		
		log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()+hql);
		
		Query query=session.createQuery(hql);
		query.setParameter("profileId", profileTaskIdentifier.getProfileTaskID());
		Object result = query.uniqueResult();		
		if(result == null )
				return false;
		Long resultArr = (Long)result;
		if(profileRunKey.longValue() == resultArr.longValue())
			return true;
		else
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Returns every run key of the profile id, read by JDBC on the caller's session, in database
	 * order. The session stays open for the caller; only the statement and result set are closed
	 * here.
	 */
	private List<Long> getProfileRunList(
			Session session, ProfileTaskIdentifier profileIdentifier)
			throws SQLException {
		PreparedStatement stmt = null;
		
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);	
		
		String query = "select RUN.PROFILE_RUN_KEY, RUN.PROFILE_VERSION_KEY"
				+ " from %1$sIDP_PROFILE_VERSION version, %1$sIDP_PROFILE_RUN RUN"
				+ " where version.profile_id = ?"
				+ " and version.profile_version_key = run.profile_version_key";
	
		String sqlQuery = String.format(query, schemaName);
	
		List<Long> runKeys = new ArrayList<Long>();
		ResultSet result = null;
		
		try {
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, profileIdentifier.getProfileTaskID());
			result = stmt.executeQuery();
			int index = 0;
			while (result.next()) {
				runKeys.add(result.getLong(1));
				index++;
			}
		} finally {
			DbUtil.closeResultSet(result);
			DbUtil.closeStatement(stmt);
		}
			
		return runKeys;
	}
	
	/**
	 * Appends to the parallel lists the version and run keys of runs that are below the highest
	 * successful run key and were created before cutOffDate. The newest successful run stays out
	 * even when it predates the cut-off, because the key test is strict.
	 */
	private void populateProfileVersionRunListForNDays
	     (Session session, ProfileTaskIdentifier profileIdentifier, 
	      List<Long> versionList, List<Long> runList,
	      Date cutOffDate) {
	     Query versionRunQuery = null; 
 	     versionRunQuery = session.createQuery("select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
									"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
									"where profDefView.profileId = :profileId " +
									"and results.identifier.profileRunKey < " +
									"(select max(results2.identifier.profileRunKey) " +
									"from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId " +
									"and results2.status = :status " +
									"and profDef.persistentIdentifier=results2.identifier.profileVersionKey) " +
									"and profDefView.persistentIdentifier=results.identifier.profileVersionKey " +
									"and results.timeCreated < :purgeDate");
	     
	     
	     versionRunQuery.setParameter("status", "Success") ;
	     versionRunQuery.setParameter("profileId", profileIdentifier.getProfileTaskID()) ;
	     versionRunQuery.setParameter("purgeDate", cutOffDate);
	     
	     List<?> results = versionRunQuery.list() ;
	          
	     Object keys[] ;
	     for (Object result : results) {
	         keys = (Object[]) result ;
	         versionList.add((Long)keys[0]);
	         runList.add((Long)keys[1]);
	     }
	}
	
	
	/**
	 * Appends to the parallel lists the pairs of runs below the highest run flagged latest,
	 * whatever that run's status. With pairs (1,5), (2,8) and (2,9) where run 9 is latest, it adds
	 * (1,5) and (2,8). When validateFunNames is non-empty, the latest run counted must belong to a
	 * version with some function whose name is not in the set. The lists are not cleared first.
	 */
	public void populateProfileVersionRunList(Session session, 
                                              ProfileTaskIdentifier profileIdentifier, 
                                              List<Long> versionList, List<Long> runList,
                                              Set<String> validateFunNames) {
	     String query = null;
    	 Query versionRunQuery = null;

	     if ((validateFunNames != null) && (! validateFunNames.isEmpty())) {
	    	 query = "select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
				"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
				"where profDefView.profileId = :profileId " +
				"and results.identifier.profileRunKey < " +
				"(select max(results2.identifier.profileRunKey) " +
				"from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef," +
				"FunctionDefinitionViewImpl funcDefView " +
				"where profDef.profileId = :profileId " +
				"and results2.isLatest=true " +
				"and profDef.persistentIdentifier=results2.identifier.profileVersionKey " +
				"and funcDefView.identifier.profileVersionKey=results2.identifier.profileVersionKey " +
				"and funcDefView.functionName not in (:functionNameList)) " +
				"and profDefView.persistentIdentifier=results.identifier.profileVersionKey";
	     }
	     else {
	    	 query = "select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
				"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
				"where profDefView.profileId = :profileId " +
				"and results.identifier.profileRunKey < " +
				"(select max(results2.identifier.profileRunKey) " +
				"from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId " +
				"and results2.isLatest=true " +
				"and profDef.persistentIdentifier=results2.identifier.profileVersionKey) " +
				"and profDefView.persistentIdentifier=results.identifier.profileVersionKey";
	     }
	    	 
	     versionRunQuery = session.createQuery(query);
	     
	     versionRunQuery.setParameter("profileId", profileIdentifier.getProfileTaskID()) ;
	     if ((validateFunNames != null) && (! validateFunNames.isEmpty())) {
	       versionRunQuery.setParameterList("functionNameList", validateFunNames);
	     }
	     
	     List<?> results = versionRunQuery.list() ;
	          
	     Object keys[] ;
	     for (Object result : results) {
	         keys = (Object[]) result ;
	         versionList.add((Long)keys[0]);
	         runList.add((Long)keys[1]);
	     }
	}

    /**
     * Appends every version/run pair of the profile id, latest runs included; the full purge paths
     * use it.
     */
    public void populateProfileVersionRunListFull(Session session, 
                                              ProfileTaskIdentifier profileIdentifier, 
                                              List<Long> versionList, List<Long> runList) {
	     Query versionRunQuery = null; 
	    String sql = "select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
			"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
			"where profDefView.profileId = :profileId " +
			"and profDefView.persistentIdentifier=results.identifier.profileVersionKey";
	     
	     versionRunQuery = session.createQuery(sql); 
	     versionRunQuery.setParameter("profileId", profileIdentifier.getProfileTaskID()) ;
	     
	     List<?> results = versionRunQuery.list() ;
	          
	     Object keys[] ;
	     for (Object result : results) {
	         keys = (Object[]) result ;
	         versionList.add((Long)keys[0]);
	         runList.add((Long)keys[1]);
	     }
	}

	/**
	 * Delete the verbose summary data. Verbose summary data stores all the summary info related to verbose data
	 * 
	 * @param session
	 * @param runKey
	 * @throws SQLException
	 */
	private void deleteHistoricVerboseSummaryData(Session session,
			Long runKey) throws SQLException {
		// Deletes the run's rows from the three verbose summary tables: value summary, field value
		// summary and join summary. The statements run on the session's connection and commit with
		// the caller's transaction, and each non-null statement is closed even when one fails.
		PreparedStatement verboseSmryDelPS = null;
		PreparedStatement fieldVerboseSmryDelPS = null;
		PreparedStatement joinVerboseDelPS = null;

		try {
			Connection conn = session.connection();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			String sql = "DELETE FROM %1$sIDP_VERBOSE_SMRY_DATA WHERE PROFILE_RUN_KEY = ?";
			verboseSmryDelPS = conn.prepareStatement(String.format(sql, schemaName));
			
			sql = "DELETE FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE PROFILE_RUN_KEY = ?";
			fieldVerboseSmryDelPS = conn.prepareStatement(String.format(sql, schemaName));	
			
			sql = "DELETE FROM %1$sIDP_JOIN_VERBOSE_SMRY_DATA WHERE PROFILE_RUN_KEY = ?";
			joinVerboseDelPS = conn.prepareStatement(String.format(sql, schemaName));	

			verboseSmryDelPS.setLong(1, runKey);
			fieldVerboseSmryDelPS.setLong(1, runKey);
			joinVerboseDelPS.setLong(1, runKey);
			

			verboseSmryDelPS.execute();
			fieldVerboseSmryDelPS.execute();
			joinVerboseDelPS.execute();
			
		} finally {
			if (verboseSmryDelPS != null) {
				DbUtil.closeStatement(verboseSmryDelPS);
			}	
			if (fieldVerboseSmryDelPS != null) {
				DbUtil.closeStatement(fieldVerboseSmryDelPS);
			}
			if (joinVerboseDelPS != null) {
				DbUtil.closeStatement(joinVerboseDelPS);
			}
		}
	}
	
	/**
	 * Deprecated drill-down purge for parallel version/run lists. It switches the connection to
	 * manual commit, deletes detail rows before source map rows for each pair, and commits on the
	 * connection. On an SQLException it rolls the connection back and rethrows.
	 */
	@Deprecated
	private void deleteHistoricVerboseDetailData(Session session,
			List<Long> versionList, List<Long> runList) throws SQLException {
		Connection conn = null;
		PreparedStatement fieldVerboseDelPS = null;
		PreparedStatement verboseSourceMapPS = null;

		try { 
			conn = session.connection();
			conn.setAutoCommit(false);
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);	
			// Detail rows are found through IDP_VERBOSE_SOURCE_MAP, so they must be deleted before
			// the map rows of the same pair.
			String sql = "DELETE FROM %1$sIDP_VERBOSE_FIELD_DTL_RES"
					+ " WHERE SOURCE_ID IN (SELECT DISTINCT SOURCE_ID"
					+ " FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE"
					+ " PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?)";	
			String verboseSourceMapSql = "DELETE FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE"
					+ " PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
			fieldVerboseDelPS = conn.prepareStatement(String.format(sql, schemaName));
			verboseSourceMapPS = conn.prepareStatement(String.format(verboseSourceMapSql, schemaName));			

			for (int i = 0; i < versionList.size(); i++) {
				fieldVerboseDelPS.setLong(1, versionList.get(i));
				fieldVerboseDelPS.setLong(2, runList.get(i));

				fieldVerboseDelPS.executeUpdate();

				verboseSourceMapPS.setLong(1, versionList.get(i));
				verboseSourceMapPS.setLong(2, runList.get(i));
				verboseSourceMapPS.executeUpdate();
			}
			// This commit ends the work on the connection, ahead of the caller's Hibernate commit.
			conn.commit();
		} catch (SQLException sqlEx) {
			if (conn != null) {
				conn.rollback();
			}
			throw sqlEx;
		} finally {
			if (fieldVerboseDelPS != null) {
				DbUtil.closeStatement(fieldVerboseDelPS);
			}
			if (verboseSourceMapPS != null) {
				DbUtil.closeStatement(verboseSourceMapPS);
			}			
		}
	}

	/**
	 * Deletes the drill-down rows of the run, limited to noOfRows where the database
	 * supports it. The source map rows are removed only once the detail rows are all gone.
	 *
	 * @return true if the deletion for the run is complete
	 */
	private boolean deleteHistoricVerboseDetailData(Session session,
			Long runKey, int noOfRows) throws SQLException {
		Connection conn = null;
		PreparedStatement fieldVerboseDelPS = null;
		PreparedStatement verboseSourceMapPS = null;
		
		try {
			boolean knownDb = true;
			conn = session.connection();
			conn.setAutoCommit(false);
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);	
			// getDeleteTopNDrillDownQuery returns a database-specific text that deletes at most
			// noOfRows detail rows of the run, or null when the database is not one it knows.
			String sql = DbUtil.getDeleteTopNDrillDownQuery(
					defaultTargetConnection, noOfRows);
			// Without a limited form, one statement removes the run's whole detail set, and
			// knownDb = false marks the call as complete.
			if (sql == null) {
				sql = "DELETE FROM %1$sIDP_VERBOSE_FIELD_DTL_RES"
						+ " WHERE SOURCE_ID IN (SELECT DISTINCT SOURCE_ID"
						+ " FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE PROFILE_RUN_KEY = ?)";
				knownDb = false;
			}
			fieldVerboseDelPS = conn.prepareStatement(String.format(sql, schemaName));
			fieldVerboseDelPS.setLong(1, runKey);

			int updatedRow = fieldVerboseDelPS.executeUpdate();
			log.debug(IdpMsg.NUMBER_OF_RECORDS_DELETE.getInfaMessage().getMessageWithCode()
					+ updatedRow + " deleted");
			// The call is complete when the database had no limited form, when noOfRows is -1, or
			// when fewer rows were deleted than the limit. With a limit of 1000, deleting 1000
			// rows leaves the run incomplete and its map rows in place; deleting 400 means the run
			// is finished and its map rows go too.
			boolean deleteStatus = (!knownDb || noOfRows == -1 || updatedRow < noOfRows) ? true : false;
			if (deleteStatus) {
				String verboseSourceMapSql = "DELETE FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE"
						+ " PROFILE_RUN_KEY = ?";
				verboseSourceMapPS = conn.prepareStatement(String.format(verboseSourceMapSql, schemaName));			
				verboseSourceMapPS.setLong(1, runKey);				 
				verboseSourceMapPS.executeUpdate();
			}			
			// Commits the detail delete, and the map delete when the run is complete, together on
			// the connection.
			conn.commit();
			return deleteStatus;
		} catch (SQLException sqlEx) {
			if (conn != null) {
				conn.rollback();
			}
			throw sqlEx;
		} finally {
			if (fieldVerboseDelPS != null) {
				DbUtil.closeStatement(fieldVerboseDelPS);
			}
			if (verboseSourceMapPS != null) {
				DbUtil.closeStatement(verboseSourceMapPS);
			}
		}
	}

    /**
     * Return true if the particular profileTask has been executed
    */
	@Override
	public boolean isExecuted(ProfileTaskIdentifier profileTaskIdentifier) 
	{		
		// True only when the newest finished run of the task (the highest run key not in Running
		// state) is Success. If runs 4 (Success) and 6 (Failed) exist, the answer is false even
		// though run 4 succeeded.
		Object result =null;
		Session session=null;
		try{			
		session = getSession();
		String hql = "select profileRun.status from ProfileRunResultImpl profileRun  where profileRun.status = :status and profileRun.identifier.profileRunKey = (select  max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr, ProfileDefinitionViewImpl profDef where pr.status != :running and profDef.profileId = :profileId and profDef.persistentIdentifier=pr.identifier.profileVersionKey)";
		log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()+hql);
		Query query=session.createQuery(hql);

		query.setParameter("profileId",  profileTaskIdentifier.getProfileTaskID());
		query.setParameter("status", "Success");
		query.setParameter("running", "Running");

		result = query.uniqueResult();
		if(result == null ){
			return false;
		}
			
		else{
			return true;
		}
		}finally{
			DbUtil.closeSession(session);
		}
		
	}
	
	/**
	 * Returns the DVC result summary for the profile.
	 * @param profileTaskIdentifier the identifier of the profile
	 * @param recordFieldMap 
	 * @return the DVC result summary
	 */
	@Override
	public List<VerboseRecordResult> getDVCResultSummary(
			ProfileTaskIdentifier profileTaskIdentifier,
			Map<String, List<String>> recordFieldMap, int count) {
		// getDVCResults matches PROFILE_NAME, which holds the task's name (the id is in PROFILE_ID):
		// the name of the task's latest version is passed on.
		String profName = null;
		// Reads the name of the task's newest version (the one with the highest key) and passes it
		// to getDVCResults, which opens its own session; this session is closed before the name is
		// used.
		Session session = getSession();
		try {
			Query query = session.createQuery("select profDef.profileName from ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId order by profDef.persistentIdentifier desc");
			query.setParameter("profileId", profileTaskIdentifier.getProfileTaskID());
			// setMaxResults(1) limits the descending list to the newest version, so uniqueResult
			// gets one row or none.
			query.setMaxResults(1);
			profName = (String) query.uniqueResult();
		} finally {
			DbUtil.closeSession(session);
		}
		return getDVCResults(profName, recordFieldMap, count);

	}
	/**
	 * Resolves a statistics key to a profile name and one record's field names, then reads the top
	 * count distinct values per field. A missing profile name, or no field rows, gives null rather
	 * than an empty list.
	 */
	@Override
	public List<VerboseRecordResult> getDVCResultSummary(String statKey,
			int count) {	
		Session session = null;
		PreparedStatement versionGetStatement = null;
		ResultSet versionGetRS = null;
		PreparedStatement fieldGetStatement = null;
		ResultSet fieldGetRS = null;
		try {
			session = getSession();
			Connection connection = session.connection();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			// Takes PROFILE_NAME of the version that owns the highest record key among the
			// unfiltered record views of the statistics key's data source. If several rows come
			// back, the loop keeps the last.
			versionGetStatement = connection
					.prepareStatement(
									String.format("select PROFILE_NAME from %1$sIDP_PROFILE_VERSION pver , %1$sIDP_RECORD_DEFN recdef where  pver.PROFILE_VERSION_KEY = recdef.PROFILE_VERSION_KEY and recdef.RECORD_KEY = (  select max(RECORD_KEY) from %1$sIDP_RECORD_VIEW recview, %1$sIDP_STAT_DSO statkey where  recview.DBD_NAME = statkey.DBD_NAME and recview.FILTER_USED=0 and statkey.STAT_KEY = ? ) " ,schemaName));
			versionGetStatement.setString(1, statKey);
			versionGetRS = versionGetStatement.executeQuery();
			String profName = null;
			while (versionGetRS.next()) {
				profName = versionGetRS.getString(1);
			}		
			if(profName == null){
				return null;
			}
			// Field names of that same record key. The record name is taken from the first row,
			// and every row's field name joins one list under it.
			fieldGetStatement = connection
					.prepareStatement(
									String.format("select RECORD_NAME,FIELD_NAME from %1$sIDP_FIELD_VIEW where FIELD_KEY IN (  select FIELD_KEY from %1$sIDP_FIELD_DEFN where RECORD_KEY = (select max(RECORD_KEY) from %1$sIDP_RECORD_VIEW recview, %1$sIDP_STAT_DSO statkey where  recview.DBD_NAME = statkey.DBD_NAME and recview.FILTER_USED=0 and statkey.STAT_KEY =?))",schemaName));
			fieldGetStatement.setString(1, statKey);
			fieldGetRS = fieldGetStatement.executeQuery();
			List<String> columns = new ArrayList<String>();
			if(!fieldGetRS.next()){
				return null;
			}
			String sourceName = fieldGetRS.getString(1);
			String field_name = fieldGetRS.getString(2);
			columns.add(field_name);
			while (fieldGetRS.next()) {
				field_name = fieldGetRS.getString(2);
				columns.add(field_name);
			}
			// A single map entry maps the record name to its columns, which getDVCResults turns
			// into one VerboseRecordResult.
			Map<String,List<String>> fieldMap = new HashMap<String,List<String>>();
			fieldMap.put(sourceName, columns);
			return getDVCResults(profName, fieldMap , count);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(versionGetRS);
			DbUtil.closeResultSet(fieldGetRS);
			DbUtil.closeStatement(versionGetStatement);
			DbUtil.closeStatement(fieldGetStatement);
			DbUtil.closeSession(session);
		}		
	}
	
	/**
	 * Builds one VerboseRecordResult per entry of recordFieldMap. Each holds one
	 * VerboseFieldResult per column, listing up to count distinct values with their frequencies,
	 * most frequent first, from the newest finished run of the named profile. If that run did not
	 * succeed or the name matches nothing, both keys stay -1 and every field list comes back
	 * empty.
	 */
	private List<VerboseRecordResult> getDVCResults(String profileName,Map<String,List<String>> recordFieldMap, int count ){
		Session session = null;
		PreparedStatement versionRunStatement = null;
		ResultSet versionRS = null;
		PreparedStatement dvcStatement = null;
		List<VerboseRecordResult> results = new ArrayList<VerboseRecordResult>();
		try {
			session = getSession();
			Connection connection = session.connection();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			// Picks the version key and run key of the highest finished run among versions with
			// this PROFILE_NAME, but only when that run's status is Success.
			versionRunStatement = connection
					.prepareStatement(
									String.format("select PROFILE_VERSION_KEY, PROFILE_RUN_KEY from %1$sIDP_PROFILE_RUN where RUN_STATUS='Success' and PROFILE_RUN_KEY = (select  max(PROFILE_RUN_KEY) from %1$sIDP_PROFILE_RUN prun,%1$sIDP_PROFILE_VERSION pdef where prun.RUN_STATUS <> 'Running' and pdef.PROFILE_NAME=? and prun.PROFILE_VERSION_KEY = pdef.PROFILE_VERSION_KEY)",schemaName));
			versionRunStatement.setString(1, profileName);
			versionRS = versionRunStatement.executeQuery();
			long profVersionKey = -1;
			long profRunKey = -1;
			while (versionRS.next()) {
				profVersionKey = versionRS.getLong(1);
				profRunKey = versionRS.getLong(2);
			}
			// One prepared statement serves every record and column. It finds the field key
			// through the record and field definition tables of the chosen version and keeps only
			// CFN_DISTINCT function rows.
			dvcStatement = connection.prepareStatement(String.format("select * from %1$sIDP_FIELD_VERBOSE_SMRY_DATA where PROFILE_RUN_KEY=? and field_key = (select a.field_key from %1$sidp_field_defn a,%1$sidp_field_view b, %1$sIDP_RECORD_DEFN c,%1$sIDP_RECORD_VIEW d  where c.PROFILE_VERSION_KEY=? and  d.RECORD_NAME=? and b.field_name = ? and c.RECORD_KEY=d.RECORD_KEY and a.FIELD_KEY=b.FIELD_KEY  and a.RECORD_KEY = c.RECORD_KEY) and FUNCTION_KEY in (select FUNCTION_KEY from %1$sIDP_FUNCTION_VIEW where FUNCTION_TYPE='CFN_DISTINCT' and PROFILE_VERSION_KEY =?) order by FREQUENCY_COUNT desc" , schemaName));
			// setMaxRows caps the rows fetched, and the loop's index < count test caps them again.
			// A count of 0, which setMaxRows treats as no limit, still yields empty lists.
			dvcStatement.setMaxRows(count);
			log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()+"select * from %1$sIDP_FIELD_VERBOSE_SMRY_DATA where PROFILE_RUN_KEY=? and field_key = (select a.field_key from %1$sidp_field_defn a,%1$sidp_field_view b, %1$sIDP_RECORD_DEFN c,%1$sIDP_RECORD_VIEW d  where c.PROFILE_VERSION_KEY=? and  d.RECORD_NAME=? and b.field_name = ? and c.RECORD_KEY=d.RECORD_KEY and a.FIELD_KEY=b.FIELD_KEY  and a.RECORD_KEY = c.RECORD_KEY) and FUNCTION_KEY in (select FUNCTION_KEY from %1$sIDP_FUNCTION_VIEW where FUNCTION_TYPE='CFN_DISTINCT' and PROFILE_VERSION_KEY =?) order by FREQUENCY_COUNT desc");
			Iterator<String> recordIte = recordFieldMap.keySet().iterator();
			while(recordIte.hasNext()){
				String sourceName = recordIte.next();
				List<String> columns = recordFieldMap.get(sourceName);
				VerboseRecordResult verboseRecordResult = VerboseRecordResult.ICLASS.create();
				verboseRecordResult.setRecordName(sourceName);
				for(String column: columns){
					VerboseFieldResult verboseFieldResult  =  VerboseFieldResult.ICLASS.create();
					verboseFieldResult.setFieldName(column);
					// Parameters are rebound for each column: run key, version key, record name,
					// column name, and the version key again for the function subquery.
					dvcStatement.setLong(1, profRunKey);
					dvcStatement.setLong(2, profVersionKey);
					dvcStatement.setString(3,sourceName);
					dvcStatement.setString(4,column);
					dvcStatement.setLong(5, profVersionKey);
					ResultSet dvcColumnRS = dvcStatement.executeQuery();
					int index=0;				
					while (index < count && dvcColumnRS.next() ) {
						FieldVerboseSummaryData data = (FieldVerboseSummaryData) FieldVerboseSummaryData.ICLASS.create();
						data.setFieldName(column);
						data.setFieldValue(ProfileCommonUtility.createIMFPrimitive(dvcColumnRS.getString("FIELD_VALUE")));
						data.setOccurenceCount(dvcColumnRS.getInt("FREQUENCY_COUNT"));
						verboseFieldResult.getFieldVerboseSummaryDataList().add(data);
						index++;
					}
					// Each per-column result set is closed before the next execution of the same
					// statement.
					dvcColumnRS.close();
					verboseRecordResult.getVerboseFieldResults().add(verboseFieldResult);
				}
				results.add(verboseRecordResult);
			}			
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(versionRS);
			DbUtil.closeStatement(versionRunStatement);
			DbUtil.closeStatement(dvcStatement);
			DbUtil.closeSession(session);
		}		
		return results;
	}

	/**
	 * Opens a new session from the factory set by setTargetConnection; the caller owns that
	 * session and must close it.
	 */
	private Session getSession() {
		return sessionFactory.openSession();
	}
    /**
     * Returns the field names of the profile version named in a staged drill-down filter, ordered
     * by field key; any other filter type gives an empty list. For a mapplet source the names are
     * also limited to the filter's record name, which is bound as a parameter, while the version
     * key is written into the SQL as a literal.
     */
    @Override
    public List<String> getFieldNames(AbstractResultsDrilldownFilter verboseFilter) {
      Session session = null;
      ResultSet rs = null;
      PreparedStatement stmt = null;
      String sql = null;
      String recordName = null;
      boolean filterByRecord = false;
      List<String> fieldNames = new ArrayList<>();
      try{
        if(verboseFilter instanceof StagedResultsDrilldownFilter) {
          session = getSession();
          String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
          if (verboseFilter.getProfileableRecord() != null && verboseFilter.getProfileableRecord().getSourceSpec() instanceof MappletSourceSpec) {
            recordName = verboseFilter.getProfileableRecord().getName();
            filterByRecord = true;
            sql = new StringBuilder().append("SELECT A.FIELD_NAME FROM %1$sIDP_FIELD_VIEW A, %1$sIDP_FIELD_DEFN B WHERE A.FIELD_KEY = B.FIELD_KEY AND B.PROFILE_VERSION_KEY = ").append(((StagedResultsDrilldownFilter) verboseFilter).getProfileResultsIdentifier().getProfileVersionKey()).append(" AND A.RECORD_NAME = ?").append(" ORDER BY A.FIELD_KEY").toString();
          } else {
            sql = "SELECT A.FIELD_NAME FROM %1$sIDP_FIELD_VIEW A, %1$sIDP_FIELD_DEFN B WHERE A.FIELD_KEY = B.FIELD_KEY AND B.PROFILE_VERSION_KEY = " + ((StagedResultsDrilldownFilter) verboseFilter).getProfileResultsIdentifier().getProfileVersionKey() + " ORDER BY A.FIELD_KEY";
          }
          stmt = session.connection().prepareStatement(String.format(sql, schemaName));
          if (filterByRecord) {
            stmt.setString(1, String.valueOf(recordName));
          }
          rs = stmt.executeQuery();
          while (rs.next()) {
            fieldNames.add(rs.getString(1));
          }
        }
      }catch(SQLException e){
        throw new DataAccessException(e,IdpMsg.CANNOT_FETCHPROFILE_RESULT);
      }finally{
        DbUtil.closeResultSet(rs);
        DbUtil.closeStatement(stmt);
        DbUtil.closeSession(session);
      }
      return fieldNames;
    }
    /**
     * Returns every successful run of one function type for one field across all versions of the
     * profile id, unordered and with no maximum taken, so the caller gets the field's full
     * history.
     */
    @Override
	public List loadHistoricalFieldAndFunctionRunResults(String profileId, String schemaName,
			String recordName, String fieldName,String functionType) {
		List<?> list = null;
		Session session = null;
		try {
			session = getSession();
			log.debug(IdpMsg.GETTING_HISTORICAL_RESULTS
					.getInfaMessage().getMessageWithCode() + fieldName);
			long t1 = System.currentTimeMillis();
			Query query = session
					.createQuery("select fieldRun from ProfileDefinitionViewImpl profDef,FieldRunFunctionResultImpl fieldRun, ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl fdv  where profDef.persistentIdentifier = fieldRun.identifier.profileVersionKey  and fieldRun.status = :status  and fieldRun.identifier.functionKey = fdv.identifier.functionKey and fdv.functionType = :function and fieldRun.identifier.columnKey = fieldView.persistentIdentifier  and profDef.profileId = :profileId and fieldView.dbdName = :schema and fieldView.recordName = :rec and fieldView.fieldName = :field ");
			query.setParameter("profileId", profileId);
			query.setParameter("schema", schemaName);
			query.setParameter("rec", recordName);
			query.setParameter("field", fieldName);
			query.setParameter("status", "Success");
			query.setParameter("function", functionType);
			list = query.list();
			log.debug(IdpMsg.TIME_FIELD_RESULTS
					.getInfaMessage().getMessageWithCode()
					+ fieldName
					+ " -  "
					+ (System.currentTimeMillis() - t1)
					+ " milliseconds");
		} catch (Exception e) {
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeSession(session);
		}

		return list;
	}
	
	/*
	 * Field names are queried in batches of 100. When all fields come from one data source,
	 * only distinct, aggregate and domain inference function results are returned.
	 */
	@Override
	public List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier,
			List<ProfileableField> fields) {
		// The data source identity of each field's profileable record decides the query: when all
		// fields come from one source the function-filtered query is used, and any second source
		// switches to the unfiltered one.
		List<FieldRunFunctionResult> results = new ArrayList<FieldRunFunctionResult>();
		Session session = null;
		String dbdName = null;
		boolean hasMultipleProfileableRecords = false;
		String lastPRIdentity = null;
		// The scan stops at the first field whose data source differs; in the single-source case
		// dbdName ends as that one source.
		if(fields !=null && !fields.isEmpty()){
			for(ProfileableField profileableField : fields){
				dbdName = ProfileCommonUtility.getDatasourceIdentity(profileableField.getProfileableRecord());
				if(lastPRIdentity == null){
					lastPRIdentity = dbdName;
				}else if (!lastPRIdentity.equals(dbdName)){
					hasMultipleProfileableRecords = true;
					break;
				}
				lastPRIdentity = dbdName;
			}
		}
		try {
			long t1 = System.currentTimeMillis();
			int startIndex = 0;
			int endIndex = 0;
			session = getSession();
			Query query = null;
			// Mixed sources: all function types of the latest runs, matched by field name only.
			if(hasMultipleProfileableRecords){
				query = session
						.createQuery("select fieldRun from FieldRunFunctionResultImpl fieldRun,ProfileRunResultImpl profileRun where fieldRun.identifier.profileVersionKey = profileRun.identifier.profileVersionKey and fieldRun.identifier.profileRunKey = profileRun.identifier.profileRunKey and profileRun.isLatest = 1 and fieldRun.identifier.columnKey in (select max(fieldRunInner.identifier.columnKey) from ProfileRunResultImpl profileRunInner,FieldRunFunctionResultImpl fieldRunInner,ProfileDefinitionViewImpl profileView,ProfileableFieldViewImpl fieldView where profileView.profileId = :profileId and profileRunInner.isLatest = 1 and (profileRunInner.status = :status or profileRunInner.status = :status1) and fieldRunInner.status = :status and fieldView.fieldName in (:fieldNames) and fieldRunInner.identifier.profileVersionKey = profileRunInner.identifier.profileVersionKey and fieldRunInner.identifier.profileRunKey = profileRunInner.identifier.profileRunKey and profileView.persistentIdentifier = fieldRunInner.identifier.profileVersionKey and fieldRunInner.identifier.columnKey = fieldView.persistentIdentifier group by fieldView.dbdName,fieldView.recordName,fieldView.fieldName)");
				query.setParameter("profileId", profileTaskIdentifier.getProfileTaskID());
				query.setParameter("status", "Success");
				query.setParameter("status1", "ResultSuccess");
			}else{
				// Single source: only distinct, aggregate and domain inference rows of fields
				// under dbdName.
				query = session
						.createQuery("select fieldRun from FieldRunFunctionResultImpl fieldRun,ProfileRunResultImpl profileRun, FunctionDefinitionViewImpl functionViewOut where fieldRun.identifier.profileVersionKey = profileRun.identifier.profileVersionKey and fieldRun.identifier.profileRunKey = profileRun.identifier.profileRunKey and profileRun.isLatest = 1 and fieldRun.identifier.columnKey in (select max(fieldRunInner.identifier.columnKey) from ProfileRunResultImpl profileRunInner,FieldRunFunctionResultImpl fieldRunInner,ProfileDefinitionViewImpl profileView,ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl functionView where profileView.profileId = :profileId and profileRunInner.isLatest = 1 and (profileRunInner.status = :status or profileRunInner.status = :status1) and fieldRunInner.status = :status and fieldView.fieldName in (:fieldNames) and fieldRunInner.identifier.profileVersionKey = profileRunInner.identifier.profileVersionKey and fieldRunInner.identifier.profileRunKey = profileRunInner.identifier.profileRunKey and profileView.persistentIdentifier = fieldRunInner.identifier.profileVersionKey and fieldRunInner.identifier.columnKey = fieldView.persistentIdentifier and fieldRunInner.identifier.profileVersionKey = functionView.identifier.profileVersionKey and fieldRunInner.identifier.functionKey = functionView.identifier.functionKey and functionView.functionType in (:functionNames) and fieldView.dbdName = :schema group by fieldView.dbdName,fieldView.recordName,fieldView.fieldName) and fieldRun.identifier.profileVersionKey = functionViewOut.identifier.profileVersionKey and fieldRun.identifier.functionKey = functionViewOut.identifier.functionKey and functionViewOut.functionType in (:functionNames) ");
				query.setParameter("profileId", profileTaskIdentifier.getProfileTaskID());
				query.setParameter("status", "Success");
				query.setParameter("status1", "ResultSuccess");
				query.setParameter("schema", dbdName);
				List<String> funcNames = new ArrayList<String>();
				funcNames.add("CFN_DISTINCT");
				funcNames.add("CFN_AGGREGATE");
				funcNames.add("CFN_DOMAIN_INFERENCE");
				query.setParameterList("functionNames", funcNames);
			}
			// Binds at most STEP_INDEX names per execution and appends each batch's rows, so
			// results from different batches are concatenated in batch order.
			do{
				endIndex = fields.size() < startIndex + STEP_INDEX ? fields.size() : startIndex + STEP_INDEX;
				query.setParameterList("fieldNames", getFieldNames(fields.subList(startIndex, endIndex)));
				results.addAll(query.list());
				startIndex = endIndex;
			}while(startIndex < fields.size());  
			log.debug(IdpMsg.TIME_FIELD_RESULTS
					.getInfaMessage().getMessageWithCode() + " profileTaskIdentifier " + profileTaskIdentifier + " and ProfileableFields " + fields	+ " -  "
					+ (System.currentTimeMillis() - t1)
					+ " milliseconds");
		} catch (Exception e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCH_FIELD_RESULTS);
		} finally {
			DbUtil.closeSession(session);
		}
		
		return results;
	}
	
	/**
	 * Collects the field names in list order for binding to :fieldNames; list binding supplies
	 * them as parameters rather than literals.
	 */
	private List<String> getFieldNames(List<ProfileableField> fields) {
		List<String> fieldNames = new ArrayList<String>(fields.size());
		for (ProfileableField profileableField : fields) {
			String fieldName = profileableField.getName();
			fieldName.replace("'", "''");
			fieldNames.add(fieldName);
		}
		return fieldNames;
	}

    /**
     * The data source and name of the first record, the function names and the
     * profileTaskIdentifier are used to get the field results of the latest
     * successful profile run
     * 
     * @throws RuntimeException
     *             if failure happens while running the hibernate query
     */
    @Override
    public List<FieldRunFunctionResult> getFieldResults(
            ProfileTaskIdentifier profileTaskIdentifier,
            List<ProfileableRecord> profileableRecords,
            List<String> functionNames) {

        // Uses only the first record of profileableRecords: its data source identity and name
        // select the fields, and its source filters set filterUsed. Rows come from the newest
        // successful run for each requested function name.
        Session session = null;
        List<FieldRunFunctionResult> results = null;
        String schemaName = ProfileCommonUtility
                .getDatasourceIdentity(profileableRecords.get(0));
        String recordName = ProfileCommonUtility
                .getSourceName(profileableRecords.get(0));

        try {
            session = this.getSession();
            log.debug("Query : "
                    + "select fieldRun from FieldRunFunctionResultImpl fieldRun "
                    + ", ProfileRunResultImpl profRun, "
                    + "ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl fdv1 "
                    + "where profRun.identifier.profileRunKey = fieldRun.identifier.profileRunKey "
                    + "and fieldRun.identifier.functionKey = fdv1.identifier.functionKey "
                    + "and fdv1.functionName in (:functionNames) "
                    + "and profRun.status = :status "
                    + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
                    + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                    + "and fieldRun.identifier.profileRunKey = (select max(pr.identifier.profileRunKey) "
                    + "from ProfileDefinitionViewImpl profDef, ProfileRunResultImpl pr "
                    + ", FieldRunFunctionResultImpl fr, "
                    + "ProfileableFieldViewImpl fieldView, ProfileableRecordViewImpl recordView, "
                    + "FunctionDefinitionViewImpl fdv "
                    + "where profDef.profileId = :profileid "
                    + "and profDef.persistentIdentifier = pr.identifier.profileVersionKey "
                    + "and pr.status = :status "
                    + "and pr.identifier.profileRunKey = fr.identifier.profileRunKey "
                    + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
                    + "and fr.identifier.functionKey = fdv.identifier.functionKey "
                    + "and fdv.functionName = fdv1.functionName "
                    + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                    + "and recordView.dbdName = :schema and recordView.filterUsed = :filterUsed)");

            long t1 = System.currentTimeMillis();

            Query query = session
                    .createQuery("select fieldRun from FieldRunFunctionResultImpl fieldRun "
                            + ", ProfileRunResultImpl profRun, "
                            + "ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl fdv1 "
                            + "where profRun.identifier.profileRunKey = fieldRun.identifier.profileRunKey "
                            + "and fieldRun.identifier.functionKey = fdv1.identifier.functionKey "
                            + "and fdv1.functionName in (:functionNames) "
                            + "and profRun.status = :status "
                            + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
                            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                            + "and fieldRun.identifier.profileRunKey = (select max(pr.identifier.profileRunKey) "
                            + "from ProfileDefinitionViewImpl profDef, ProfileRunResultImpl pr "
                            + ", FieldRunFunctionResultImpl fr, "
                            + "ProfileableFieldViewImpl fieldView, ProfileableRecordViewImpl recordView, "
                            + "FunctionDefinitionViewImpl fdv "
                            + "where profDef.profileId = :profileid "
                            + "and profDef.persistentIdentifier = pr.identifier.profileVersionKey "
                            + "and pr.status = :status "
                            + "and pr.identifier.profileRunKey = fr.identifier.profileRunKey "
                            + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
                            + "and fr.identifier.functionKey = fdv.identifier.functionKey "
                            + "and fdv.functionName = fdv1.functionName "
                            + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                            + "and recordView.dbdName = :schema and recordView.filterUsed = :filterUsed)");

            // filterUsed starts at 0 and becomes 1 as soon as one enabled source filter is found,
            // matching the record view flag of filtered profiles.
            Object isFilterUsed = new Long("0");

            ProfileableRecord record = profileableRecords.get(0);

            for (FilterCriteria filter : record.getSourceFilters()) {
                if (filter.isEnabled()) {
                    isFilterUsed = new Long("1");
                    break;
                }
            }

            query.setParameter("profileid",
                    profileTaskIdentifier.getProfileTaskID());
            query.setParameter("schema", schemaName);
            query.setParameter("rec", recordName);
            query.setParameter("status", "Success");
            query.setParameter("filterUsed", isFilterUsed);
            query.setParameterList("functionNames", functionNames);

            results = query.list();

            log.debug(
                    "Time taken to get record results for " + ProfileCommonUtility.getSourceName(profileableRecords.get(0)) + " and function names"
                            + functionNames + " -  " + (System.currentTimeMillis() - t1) + " milliseconds");

        } catch (Exception e) {
            log.error(e);

            // Any failure is logged and rethrown as a RuntimeException carrying the original
            // message.
            throw new RuntimeException(e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return results;
    }

    
    /**
     * Delegates to latestFieldResult with the data source identity, the record name and the filter
     * flag.
     */
    @Override
	public List<FieldRunFunctionResult> loadLatestFieldFunctionResult(String dataSourceIdentity,
			String dataSourceName, boolean filteredResult) {
		return latestFieldResult(dataSourceIdentity,dataSourceName,filteredResult);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FieldRunFunctionResult> loadLatestFieldFunctionResult(String statisticKey) {
        // Looks up the data source and record name of a statistics key, then returns the
        // unfiltered latest field results of that record; no matching row gives null. When the
        // data source has several records, only the first row is used.
        Session session = null;
        PreparedStatement dbdGetStatement = null;
        ResultSet DBDNameRS = null;
        try {
            session = this.getSession();
            Connection connection = session.connection();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String finalSql = String.format("select stat.DBD_NAME,rview.RECORD_NAME from %1$sIDP_STAT_DSO stat, %1$sIDP_RECORD_VIEW rview "
                    + " where stat.DBD_NAME = rview.DBD_NAME and stat.STAT_KEY=?", schemaName);
            dbdGetStatement = connection.prepareStatement(finalSql);
            dbdGetStatement.setString(1, statisticKey);
            DBDNameRS = dbdGetStatement.executeQuery();
            String dbdName = null, recName = null;
            if (DBDNameRS.next()) {
                dbdName = DBDNameRS.getString(1);
                recName = DBDNameRS.getString(2);
            }
            if(dbdName == null && recName == null) {
                return null;
            }

            return latestFieldResult(dbdName, recName, false);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        } finally {
            DbUtil.closeResultSet(DBDNameRS);
            DbUtil.closeStatement(dbdGetStatement);
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Field run rows of the newest successful run for one data source and record. filteredResult
     * picks the record view flag: 1 for filtered and 0 for unfiltered profiles. This method opens
     * and closes its own session, separate from any session of its caller.
     */
    private List<FieldRunFunctionResult> latestFieldResult(String schema, String recName, boolean filteredResult) {
        Session session = null;
        List<FieldRunFunctionResult> results = null;
        try {
            session = this.getSession();
            log.debug("Query : " + "select fieldRun from FieldRunFunctionResultImpl fieldRun "
                    + ", ProfileRunResultImpl profRun, "
                    + "ProfileableFieldViewImpl fieldView "
                    + "where profRun.identifier.profileRunKey = fieldRun.identifier.profileRunKey "
                    + "and profRun.status = :status "
                    + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
                    + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                    + "and fieldRun.identifier.profileRunKey = (select max(pr.identifier.profileRunKey) "
                    + "from ProfileDefinitionViewImpl profDef, ProfileRunResultImpl pr "
                    + ", FieldRunFunctionResultImpl fr, "
                    + "ProfileableFieldViewImpl fieldView, ProfileableRecordViewImpl recordView "
                    + "where profDef.persistentIdentifier = pr.identifier.profileVersionKey "
                    + "and pr.status = :status "
                    + "and pr.identifier.profileRunKey = fr.identifier.profileRunKey "
                    + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
                    + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                    + "and recordView.dbdName = :schema and recordView.filterUsed = :filterUsed)");

            long t1 = System.currentTimeMillis();
            
            Object isFilterUsed = (filteredResult ? new Long("1") : new Long("0"));
            
            Query query = session.createQuery("select fieldRun from FieldRunFunctionResultImpl fieldRun "
                    + ", ProfileRunResultImpl profRun, "
                    + "ProfileableFieldViewImpl fieldView "
                    + "where profRun.identifier.profileRunKey = fieldRun.identifier.profileRunKey "
                    + "and profRun.status = :status "
                    + "and fieldRun.identifier.columnKey = fieldView.persistentIdentifier "
                    + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                    + "and fieldRun.identifier.profileRunKey = (select max(pr.identifier.profileRunKey) "
                    + "from ProfileDefinitionViewImpl profDef, ProfileRunResultImpl pr "
                    + ", FieldRunFunctionResultImpl fr, "
                    + "ProfileableFieldViewImpl fieldView, ProfileableRecordViewImpl recordView "
                    + "where profDef.persistentIdentifier = pr.identifier.profileVersionKey "
                    + "and pr.status = :status "
                    + "and pr.identifier.profileRunKey = fr.identifier.profileRunKey "
                    + "and fr.identifier.columnKey = fieldView.persistentIdentifier "
                    + "and fieldView.dbdName = :schema and fieldView.recordName = :rec "
                    + "and recordView.dbdName = :schema and recordView.filterUsed = :filterUsed)");          

            query.setParameter("schema", schema);
            query.setParameter("rec", recName);
            query.setParameter("status", "Success");
            query.setParameter("filterUsed", isFilterUsed);
            
            results = query.list();

            log.debug("Time taken to get field results for " + recName + " -  "
                    + (System.currentTimeMillis() - t1) + " milliseconds");

        } catch (Exception e) {
            log.error(e);

            throw new RuntimeException(e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return results;
    }
    
    /**
     * @return the latest field function results corresponding to the dataSource
     * identity and the profile
     */
    @Override
    public List<FieldRunFunctionResult> getLatestFieldFunctionResult(
            String dataSourceIdentity, ProfileTaskIdentifier profileTaskIdentifier) {
        // Latest distinct, aggregate and domain inference rows for every field name found under
        // the data source identity. All names are bound in one IN list, whereas getFieldResults
        // binds them in batches.
        Session session = null;
        List<FieldRunFunctionResult> results = new ArrayList<FieldRunFunctionResult>();
        List<String> field = null;
        try {
            session = this.getSession();

            //get all field names
            field = getFieldNames(dataSourceIdentity, session);

            //Get the latest results for each 'function_type'(AGGREGATE, DISTINCT, INFERENCE) per field

            Query query = null;
            query =
                    session.createQuery("select fieldRun from FieldRunFunctionResultImpl fieldRun,ProfileRunResultImpl profileRun, FunctionDefinitionViewImpl functionViewOut "
                            + "where fieldRun.identifier.profileVersionKey = profileRun.identifier.profileVersionKey "
                            + "and fieldRun.identifier.profileRunKey = profileRun.identifier.profileRunKey "
                            + "and profileRun.isLatest = 1 and fieldRun.identifier.columnKey in (select max(fieldRunInner.identifier.columnKey) "
                            + "from ProfileRunResultImpl profileRunInner,FieldRunFunctionResultImpl fieldRunInner,"
                            + "ProfileDefinitionViewImpl profileView,ProfileableFieldViewImpl fieldView, FunctionDefinitionViewImpl functionView "
                            + "where profileView.profileId = :profileId and profileRunInner.isLatest = 1 "
                            + "and (profileRunInner.status = :status or profileRunInner.status = :status1) and fieldRunInner.status = :status "
                            + "and fieldView.fieldName in (:fieldNames) and fieldRunInner.identifier.profileVersionKey = profileRunInner.identifier.profileVersionKey "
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
                            + "and functionViewOut.functionType in (:functionNames) ");

            query.setParameter("profileId", profileTaskIdentifier.getProfileTaskID());
            query.setParameter("status", "Success");
            query.setParameter("status1", "ResultSuccess");
            query.setParameter("schema", dataSourceIdentity);
            List<String> funcNames = new ArrayList<String>();
            funcNames.add("CFN_DISTINCT");
            funcNames.add("CFN_AGGREGATE");
            funcNames.add("CFN_DOMAIN_INFERENCE");
            query.setParameterList("functionNames", funcNames);
            query.setParameterList("fieldNames", field);
            results.addAll(query.list());

        } catch (Exception e) {
            log.error(e);

            throw new RuntimeException(e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return results;
    }

    /**
     * Record rows of one function type from the task's newest finished run on this record. They
     * are returned only when that run's rows have status Success, so a failed newest run gives an
     * empty list.
     */
    @Override
    public List<RecordRunFunctionResult> loadLatestRecordAndFunctionRunResults(
            ProfileTaskIdentifier profileTaskIdentifier,
            ProfileableRecord profileableRecord, String functionType) {

        List<RecordRunFunctionResult> results = null;
        Session session = null;

        try {
            session = this.getSession();

            log.debug("Query : "
                    + "select recordRun from RecordRunFunctionResultImpl recordRun, ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv  "
                    + "where recordRun.status = :status "
                    + "and recordRun.identifier.tableKey = recordView.persistentIdentifier "
                    + "and recordView.recordName = :rec and recordView.dbdName = :schema "
                    + "and recordRun.identifier.functionKey = fdv.identifier.functionKey "
                    + "and fdv.functionType = :function "
                    + "and recordRun.identifier.profileRunKey = (select max(rr.identifier.profileRunKey) "
                    + "from ProfileDefinitionViewImpl profDef, RecordRunFunctionResultImpl rr "
                    + ", ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv "
                    + "where profDef.profileId = :profileid "
                    + "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
                    + "and rr.status != :running "
                    + "and rr.identifier.functionKey = fdv.identifier.functionKey "
                    + "and fdv.functionType = :function "
                    + "and rr.identifier.tableKey = recordView.persistentIdentifier "
                    + "and recordView.recordName = :rec and recordView.dbdName = :schema)");

            long t1 = System.currentTimeMillis();

            Query query = session.createQuery(
                    "select recordRun from RecordRunFunctionResultImpl recordRun, ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv  "
                            + "where recordRun.status = :status "
                            + "and recordRun.identifier.tableKey = recordView.persistentIdentifier "
                            + "and recordView.recordName = :rec and recordView.dbdName = :schema "
                            + "and recordRun.identifier.functionKey = fdv.identifier.functionKey "
                            + "and fdv.functionType = :function "
                            + "and recordRun.identifier.profileRunKey = (select max(rr.identifier.profileRunKey) "
                            + "from ProfileDefinitionViewImpl profDef, RecordRunFunctionResultImpl rr "
                            + ", ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv "
                            + "where profDef.profileId = :profileid "
                            + "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
                            + "and rr.status != :running "
                            + "and rr.identifier.functionKey = fdv.identifier.functionKey "
                            + "and fdv.functionType = :function "
                            + "and rr.identifier.tableKey = recordView.persistentIdentifier "
                            + "and recordView.recordName = :rec and recordView.dbdName = :schema)");

            query.setParameter("profileid",
                    profileTaskIdentifier.getProfileTaskID());
            query.setParameter("schema",
                    ProfileCommonUtility.getDatasourceIdentity(profileableRecord));
            query.setParameter("rec",
                    ProfileCommonUtility.getSourceName(profileableRecord));
            query.setParameter("function", functionType);
            query.setParameter("status", "Success");
            query.setParameter("running", "Running");

            results = query.list();

            log.debug(
                    "Time taken to get record results for " + ProfileCommonUtility.getSourceName(profileableRecord) + " and function type"
                            + functionType + " -  " + (System.currentTimeMillis() - t1) + " milliseconds");

        } catch (Exception e) {
            log.error(e);

            throw new RuntimeException(e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return results;
    }

    /**
     * For each requested function name, takes the task's newest finished run that holds that
     * function, and within that run the smallest table key, returning its rows with status
     * Success. profileableRecords is read only for the log message.
     */
    @Override
    public List<RecordRunFunctionResult> loadLatestRecordAndFunctionRunResults(
            ProfileTaskIdentifier profileTaskIdentifier,
            List<ProfileableRecord> profileableRecords,
            List<String> functionNames) {

        List<RecordRunFunctionResult> results = null;
        Session session = null;

        try {
            session = this.getSession();

            log.debug("Query : "
                    + "select recordRun from RecordRunFunctionResultImpl recordRun, FunctionDefinitionViewImpl fdv1  "
                    + "where recordRun.status = :status "
                    + "and recordRun.identifier.functionKey = fdv1.identifier.functionKey "
                    + "and fdv1.functionName in (:functionNames)"
                    + "and recordRun.identifier.profileRunKey = (select max(rr.identifier.profileRunKey) "
                    + "from ProfileDefinitionViewImpl profDef, RecordRunFunctionResultImpl rr "
                    + ", ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv "
                    + "where profDef.profileId = :profileid "
                    + "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
                    + "and rr.status != :running "
                    + "and rr.identifier.functionKey = fdv.identifier.functionKey "
                    + "and fdv.functionName = fdv1.functionName "
                    + "and rr.identifier.tableKey = recordView.persistentIdentifier) "
                    + "and recordRun.identifier.tableKey = (select min(rr.identifier.tableKey) "
                    + "from ProfileDefinitionViewImpl profDef, RecordRunFunctionResultImpl rr "
                    + ", ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv "
                    + "where profDef.profileId = :profileid "
                    + "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
                    + "and rr.identifier.profileRunKey = recordRun.identifier.profileRunKey "
                    + "and rr.status != :running "
                    + "and rr.identifier.functionKey = fdv.identifier.functionKey "
                    + "and fdv.functionName = fdv1.functionName "
                    + "and rr.identifier.tableKey = recordView.persistentIdentifier)");

            long t1 = System.currentTimeMillis();

            Query query = session.createQuery(
                    "select recordRun from RecordRunFunctionResultImpl recordRun, FunctionDefinitionViewImpl fdv1  "
                            + "where recordRun.status = :status "
                            + "and recordRun.identifier.functionKey = fdv1.identifier.functionKey "
                            + "and fdv1.functionName in (:functionNames)"
                            + "and recordRun.identifier.profileRunKey = (select max(rr.identifier.profileRunKey) "
                            + "from ProfileDefinitionViewImpl profDef, RecordRunFunctionResultImpl rr "
                            + ", ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv "
                            + "where profDef.profileId = :profileid "
                            + "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
                            + "and rr.status != :running "
                            + "and rr.identifier.functionKey = fdv.identifier.functionKey "
                            + "and fdv.functionName = fdv1.functionName "
                            + "and rr.identifier.tableKey = recordView.persistentIdentifier) "
                            + "and recordRun.identifier.tableKey = (select min(rr.identifier.tableKey) "
                            + "from ProfileDefinitionViewImpl profDef, RecordRunFunctionResultImpl rr "
                            + ", ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv "
                            + "where profDef.profileId = :profileid "
                            + "and profDef.persistentIdentifier = rr.identifier.profileVersionKey "
                            + "and rr.identifier.profileRunKey = recordRun.identifier.profileRunKey "
                            + "and rr.status != :running "
                            + "and rr.identifier.functionKey = fdv.identifier.functionKey "
                            + "and fdv.functionName = fdv1.functionName "
                            + "and rr.identifier.tableKey = recordView.persistentIdentifier)");

            query.setParameter("profileid",
                    profileTaskIdentifier.getProfileTaskID());
            query.setParameterList("functionNames", functionNames);
            query.setParameter("status", "Success");
            query.setParameter("running", "Running");

            results = query.list();

            log.debug(
                    "Time taken to get record results for " + ProfileCommonUtility.getSourceName(profileableRecords.get(0)) + " and function names"
                            + functionNames + " -  " + (System.currentTimeMillis() - t1) + " milliseconds");

        } catch (Exception e) {
            log.error(e);

            throw new RuntimeException(e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return results;
    }
		
	/**
	 * Latest successful record rows of one function type for many sources under one parent
	 * profile. A null or empty profile id, a null or empty source list, or a null function type
	 * identifier returns an empty list without opening a session.
	 */
	@Override
	public List<RecordRunFunctionResult> loadLatestRecordsResult(ProfileIdentifier profileIdentifier, List<SourceIdentifier> sourceIdentifiers, RecordFunctionTypeIdentifier recordFnTypeId) {
			
		final List<RecordRunFunctionResult> results = new ArrayList<RecordRunFunctionResult>();
		if(null == profileIdentifier || profileIdentifier.getProfileID().isEmpty() || null == sourceIdentifiers || sourceIdentifiers.isEmpty() ||  null == recordFnTypeId)
			return results;
		
		Session session = null;
		try {
			//convert recordFnTypeId to functionType string
			final String functionType = ProfileCommonUtility.getFunctionNameFromType(recordFnTypeId);
			session = getSession();
	
			// The subquery groups by dbdName, so each source resolves to its own highest
			// successful run among the parent's tasks.
			final String recordResultHql = "select recordRun from RecordRunFunctionResultImpl recordRun, " +
					"ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv  where recordRun.status = :status and " +
					"recordRun.identifier.tableKey = recordView.persistentIdentifier " +
					"and recordView.dbdName in (:sourceIDs) " + 
					"and recordRun.identifier.functionKey = fdv.identifier.functionKey " +
					"and fdv.functionType = :function and " +
					"recordRun.identifier.profileRunKey in " +

					"(select max(rr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, " +
					"RecordRunFunctionResultImpl rr , ProfileableRecordViewImpl recordView, " +
					"FunctionDefinitionViewImpl fdv where " +
					"profDef.parentId = :parentId " +
					"and profDef.persistentIdentifier = rr.identifier.profileVersionKey " +
					"and rr.status = :status " +
					"and rr.identifier.functionKey = fdv.identifier.functionKey " +
					"and fdv.functionType = :function " +
					"and rr.identifier.tableKey = recordView.persistentIdentifier " +
					"and recordView.dbdName in (:sourceIDs) group by recordView.dbdName)";

			log.debug("Query : " + recordResultHql);
			
			Query query = session.createQuery(recordResultHql);
			query.setParameter("parentId", profileIdentifier.getProfileID());
			query.setParameter("function", functionType);
			query.setParameter("status", "Success");
		
			int startIndex = 0;
			int endIndex = 0;
			int nSourceIDCount = sourceIdentifiers.size();
			// Sources are bound 100 at a time; 250 sources give three queries over 0-100, 100-200
			// and 200-250.
			int maxInOperator = 100;
			
			//bind the source IDs in batches of maxInOperator
			do {
				endIndex = (nSourceIDCount < startIndex + maxInOperator) ? nSourceIDCount  :  (startIndex + maxInOperator);
				
				query.setParameterList("sourceIDs", this.getSourceIDs(sourceIdentifiers.subList(startIndex, endIndex)));
											
				results.addAll((List<RecordRunFunctionResult>)query.list());
				
				startIndex = endIndex;
				
			} while (startIndex < nSourceIDCount);
						
		} catch(Exception e) {
			log.error(e);
			throw new RuntimeException(e.getMessage());
		} finally {
			if (session != null)
				session.close();
		}
		return results;
	}
	
	/**
	 * Extracts the source IDs in order for the :sourceIDs parameter.
	 */
	private List<String> getSourceIDs(List<SourceIdentifier> sourceIdentifiers) {
		final List<String> sourceIDs = new ArrayList<String>(sourceIdentifiers.size());
		for(SourceIdentifier sourceIdentifier : sourceIdentifiers)
			sourceIDs.add(sourceIdentifier.getSourceID());
		return sourceIDs;
	}
	/**
	 * Reads purge requests filtered by profile, by request id, by both or by neither, then
	 * attaches the runs of each request. Each request's runs are read in a session of its own,
	 * after the first session closes.
	 */
	@Override
	public List<PurgeRequest> getResultPurgeRequests(String requestId, ProfileIdentifier profileIdentifier) {
		
		String sqlQuery = "select REQUEST_ID, PROFILE_ID, PURGE_TYPE, CURR_RUN_KEY from %4$sIDP_RESULT_PURGE_REQUEST rpr %1$s %2$s %3$s";
		
        boolean includeWhere = false;
		String profileIdPart = null;
		String requestIdPart = null;
		if(null != profileIdentifier){
			includeWhere = true;
			profileIdPart = "rpr.PROFILE_ID=? ";
		}
		
		if(null != requestId) {
			final StringBuilder sb = new StringBuilder();
			// " and " is needed only when the profile clause already follows the where.
			if(includeWhere)
				sb.append(" and ");
			includeWhere = true;
			requestIdPart = sb.append("rpr.REQUEST_ID=? ").toString();
		}

		//get all request id and profileId, profile type for given request id/profile id
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		final List<PurgeRequest> requests = new ArrayList<PurgeRequest>();
		try {
			session = getSession();
			
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			
			//execute sql query and populate resultset
			sqlQuery =  String.format(sqlQuery, includeWhere ? "where " : "", profileIdPart != null ?  profileIdPart :"", requestIdPart != null ? requestIdPart : "",schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			// Placeholders are bound in clause order, so the profile id comes first when both are
			// present.
			int paramIndex = 1;
			if(profileIdPart != null)
				stmt.setString(paramIndex++, profileIdentifier.getProfileID());
			if(requestIdPart != null)
				stmt.setString(paramIndex, requestId);
    		rs = stmt.executeQuery();
		
			while (rs.next()) {
	    		final PurgeRequest request = new  PurgeRequestImpl(rs.getString("PROFILE_ID"), rs.getString("PURGE_TYPE"), rs.getString("REQUEST_ID"), rs.getLong("CURR_RUN_KEY"));
				requests.add(request);
	        }
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// A request with no stored run rows keeps an empty run list.
		for(PurgeRequest purgeRequest : requests){
			//get all run key
			List<PurgeJobPerProfileRun> s = getResultRunKeyPurgeRequests(purgeRequest.getRequestId());
			
			for(PurgeJobPerProfileRun purgeJobForRunKey : s){
				purgeRequest.addRunKey(purgeJobForRunKey);
			}
		}
		return requests;
	}

	/**
	* Updates the IDP_RESULT_PURGE_REQUEST table with the CURR_RUN_KEY column value.
	* The update command executes in a transaction.
	* @param requestId  the request Id of the request to be updated in the database.
	* @param currentRunKey the run key of the purge result request
	* @throws DataAccessException if there is an retrieval error
	*/
	@Override
	public void updateResultPurgeRequest(String requestId, Long currentRunKey){

		// Returns early only when both the request id and the run key are missing. A null run key
		// is stored as 0, which deleteResultRunKeyPurgeRequest treats as no run.
		if((null == requestId || requestId.isEmpty()) && null == currentRunKey)
			return;
		PreparedStatement stmt = null;
		
		Session session = null;
		ResultSet rs = null;
		try {
			session = getSession();
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			//prepare update query to set the current run key of the request
			final String query = "update %1$sIDP_RESULT_PURGE_REQUEST SET CURR_RUN_KEY=? WHERE REQUEST_ID=?";
			final String sqlQuery =  String.format(query.toString(), schemaName); //format the query 
			
    		stmt = session.connection().prepareStatement(sqlQuery);
    		stmt.setLong(1, currentRunKey == null ? 0L : currentRunKey);
    		stmt.setString(2, requestId);
    		stmt.executeUpdate();
			
    		trans.commit();
			
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}
	
	
	/**
	* Inserts a row into the IDP_RESULT_PURGE_REQUEST table with the REQUEST_ID, PROFILE_ID, PURGE_TYPE and CURR_RUN_KEY columns
	* and into IDP_RESULT_RUN_PURGEREQ table with REQUEST_ID, RUN_KEY and CURR_PURGE_STEP_TY
	* The insert command executes in a transaction.
	* @throws DataAccessException if there is an retrieval error
	*/	
	@Override
	public PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest) {
		
		// Creates a purge request row and one row per run to purge, in one transaction, and
		// returns the request with its new id and runs. "FullPurge" takes every run of the
		// profile; other types take only the runs below the latest one. No runs, or a missing
		// request or profile id, returns null and writes nothing.
		if(null == purgeRequest || null == purgeRequest.getProfileId())
			return null;
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PreparedStatement runKeyStatement = null;
		try {
			session = getSession();			
			List<Long> runKeys = new ArrayList<Long>();
			ProfileTaskIdentifier pi = ProfileTaskIdentifier.ICLASS.create();
			pi.setProfileTaskID(purgeRequest.getProfileId());
			if("FullPurge".equals(purgeRequest.getProfileType())){
				runKeys = this.getProfileRunList(session, pi);
			}
			else{
				// Only the run keys are needed; the version list is discarded.
				this.populateProfileVersionRunList(session, pi, new ArrayList<Long>(), runKeys, null);
			}
			
			// The run keys are read before the transaction begins, so an empty list ends the call
			// with nothing written.
			if(runKeys.size() <= 0)
				return null;
			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			// A random UUID becomes the request id, so repeated requests for one profile stay
			// distinct.
			final String requestId = UUID.randomUUID().toString();
			
			//prepare insert query to insert request and profileId
			final String query = "insert into %1$sIDP_RESULT_PURGE_REQUEST(REQUEST_ID, PROFILE_ID, PURGE_TYPE, CURR_RUN_KEY) values( ?, ?, ?, ?)";
			final String sqlQuery =  String.format(query, schemaName); //format the query
			
    		stmt = session.connection().prepareStatement(sqlQuery);
    		
    		stmt.setString(1, requestId);
    		stmt.setString(2, purgeRequest.getProfileId());
    		stmt.setString(3, purgeRequest.getProfileType());
    		// store 0 when there is no current run key
    		stmt.setLong(4, purgeRequest.getCurrentProfileJobForRunKey() == null ? 0L : purgeRequest.getCurrentProfileJobForRunKey());
    		stmt.executeUpdate();
			purgeRequest.setRequestId(requestId);
			
			//insert all the run keys into table
			final String serQuery = "insert into %1$sIDP_RESULT_RUN_PURGEREQ(REQUEST_ID, RUN_KEY, CURR_PURGE_STEP_TY) values( ?, ?, ?)";
    		runKeyStatement = session.connection().prepareStatement(String.format(serQuery, schemaName)); //format the query
			
    		for (Iterator<Long> iterator = runKeys.iterator(); iterator.hasNext();) {
				Long runKey = iterator.next();
				
				runKeyStatement.setString(1, requestId);
				runKeyStatement.setLong(2, runKey);
				PurgeJobStepTypeEnum startStepType = PurgeJobStepTypeEnum.V_SUMMARY_PURGE; // default start step type
				if("ScorecardProfile".equals(purgeRequest.getProfileType())){
					//if profile type is Scorecard, then it shouldn't go to V summary purge step
					startStepType = PurgeJobStepTypeEnum.DRILL_DOWN_PURGE;
				}
				runKeyStatement.setString(3, startStepType.name());
				runKeyStatement.executeUpdate();
				// The in-memory request gets the same runs and start step as the rows written, so
				// the caller can start the purge without re-reading them.
				PurgeJobPerProfileRun runPurgeJob = new PurgeJobPerProfileRunImpl(runKey, requestId, startStepType);
				purgeRequest.addRunKey(runPurgeJob);
			}
			
			trans.commit();
			return purgeRequest;
			
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeStatement(runKeyStatement);
			DbUtil.closeSession(session);
		}
	}
	
	/**
	* Removes a row from the IDP_RESULT_PURGE_REQUEST table corresponding to requestId
	* and all the corresponding rows from IDP_RESULT_RUN_PURGEREQ table
	* The delete commands execute in a transaction.
	* @param  requestId the request Id of the  request to be deleted from the database
	* @throws DataAccessException if there is an retrieval error
	*/	
	@Override
	public void deleteResultPurgeRequest(String requestId) {
		// Deletes the request row and then its run rows in one transaction; a null or empty id
		// does nothing.
		if(null == requestId || requestId.isEmpty())
			return;
		Session session = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		try {
			session = getSession();			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			
			//prepare delete query for the request
			final String query = "DELETE FROM %1$sIDP_RESULT_PURGE_REQUEST WHERE REQUEST_ID=?";
			final String sqlQuery =  String.format(query, schemaName) ; //format the query
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, requestId);
			stmt.executeUpdate();
		
			//prepare delete query for the run keys of the request
			final String deleteRunKeyQuery = "DELETE FROM %1$sIDP_RESULT_RUN_PURGEREQ WHERE REQUEST_ID=?";
			final String sqlRunKeyQuery =  String.format(deleteRunKeyQuery, schemaName) ; //format the query
			stmt2 = session.connection().prepareStatement(sqlRunKeyQuery);
			stmt2.setString(1, requestId);
			stmt2.executeUpdate();
			
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeStatement(stmt2);
			DbUtil.closeSession(session);
		}	
	}
	
	/**
	* Removes profile run queue from below tables
	* 1. IDP_PQ_PT_CONTEXT
	* 2. IDP_PQ_PT_RUN_INFO
	* 3. IDP_PQ_SERIALIZED_PR
	* 4. IDP_PQ_SERIALIZED_PT
	* @param  parentObjectIdentifier string parent object Identifier
	*/
	@Override
	public void deleteProfileQueue(String parentObjectIdentifier) {
		// Removes a parent's profile queue in one transaction. The two serialized-row deletes find
		// their task ids through IDP_PQ_PT_RUN_INFO, so they run before the run info rows are
		// removed, and the context rows go last. A null parent id returns before a session is
		// opened.
		Session session = null;
		PreparedStatement delSerPTStmt = null;
		PreparedStatement delSerPRStmt = null;
		PreparedStatement delPTRunStmt = null;
		PreparedStatement delPTCntxStmt = null;
		try {
			if(parentObjectIdentifier == null)
				return;
			
			session = getSession();			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			// build queries for deletion
			if(parentObjectIdentifier != null) {
				// sub query to be used
				String subQry = "SELECT pqrun.PT_ID FROM %1$sIDP_PQ_PT_RUN_INFO "+
				" pqrun where pqrun.PARENT_ID = ?";
				// delete from IDP_PQ_SERIALIZED_PT
				delSerPTStmt  = session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_SERIALIZED_PT where PT_ID in (" + subQry +")", schemaName));
				delSerPTStmt.setString(1, parentObjectIdentifier);
				delSerPTStmt.executeUpdate();
				// delete from IDP_PQ_SERIALIZED_PR
				delSerPRStmt  = session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_SERIALIZED_PR where PT_ID in (" + subQry +")", schemaName));
				delSerPRStmt.setString(1, parentObjectIdentifier);
				delSerPRStmt.executeUpdate();
				// delete from IDP_PQ_PT_RUN_INFO
				delPTRunStmt =  session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_PT_RUN_INFO where PARENT_ID =?", schemaName));
				delPTRunStmt.setString(1, parentObjectIdentifier);
				delPTRunStmt.executeUpdate();
				// delete from IDP_PQ_PT_CONTEXT
				delPTCntxStmt = session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_PT_CONTEXT where PARENT_ID = ?", schemaName));
				delPTCntxStmt.setString(1, parentObjectIdentifier);
				delPTCntxStmt.executeUpdate();
			}
			
			trans.commit();
			
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_DELETE_PQ);
		} finally {
			DbUtil.closeStatement(delSerPTStmt);
			DbUtil.closeStatement(delSerPRStmt);
			DbUtil.closeStatement(delPTRunStmt);
			DbUtil.closeStatement(delPTCntxStmt);
			DbUtil.closeSession(session);
		}	
	}	
	
	/**
	* Get all the row from IDP_RESULT_RUN_PURGEREQ table corresponding to requestId
	* @param requestId request Id for which you want to get the run key which are already created
	* @return List of PurgeJobPerProfileRun, or null if requestId is null
	*/
	private List<PurgeJobPerProfileRun> getResultRunKeyPurgeRequests(String requestId) {
		
		// Reads the runs of one purge request with the step each has reached. A null or empty step
		// falls back to V_SUMMARY_PURGE, the first step. A null request id gives null, not an
		// empty list.
		if(requestId == null)
			return null;
		
		String sqlQuery = "select REQUEST_ID, RUN_KEY, CURR_PURGE_STEP_TY from %1$sIDP_RESULT_RUN_PURGEREQ rpr WHERE REQUEST_ID=?";
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		final List<PurgeJobPerProfileRun> requests = new ArrayList<PurgeJobPerProfileRun>();
		try {
			session = getSession();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			
			//execute sql query and populate resultset
			sqlQuery =  String.format(sqlQuery, schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
    		stmt.setString(1, requestId);
    		rs = stmt.executeQuery();
		
			while (rs.next()) {
				final String currentStepType = rs.getString("CURR_PURGE_STEP_TY");
				final PurgeJobStepTypeEnum st = (null == currentStepType || currentStepType.isEmpty()) ? 
						PurgeJobStepTypeEnum.V_SUMMARY_PURGE : PurgeJobStepTypeEnum.getPurgeJobStepTypeByName(currentStepType);
	    		final PurgeJobPerProfileRun runkey = new PurgeJobPerProfileRunImpl(rs.getLong("RUN_KEY"), rs.getString("REQUEST_ID"), st);
				requests.add(runkey);
	        }
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		return requests;
	}	
	/**
	* Updates the CURR_PURGE_STEP_TY column of IDP_RESULT_RUN_PURGEREQ corresponding to RUN_KEY
	* @param requestId requestId requested
	* @param runKey for which current step is to be updated
	* @param currentStepType current job step type 
	*/
	@Override
	public void updateResultRunKeyPurgeRequests(String requestId, Long runKey, PurgeJobStepTypeEnum currentStepType) {

		// Stores the step reached by one run, in its own transaction. The update matches RUN_KEY
		// alone, so every purge request row for that run key takes the new step; a null run key
		// does nothing.
		if(null == runKey)
			return;
		PreparedStatement stmt = null;
		
		Session session = null;

		try {
			session = getSession();
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			//prepare update query to set the current step type of the run key
			final String query = "update %1$sIDP_RESULT_RUN_PURGEREQ set CURR_PURGE_STEP_TY=? where RUN_KEY=?";
			final String sqlQuery =  String.format(query, schemaName); //format the query 
			
    		stmt = session.connection().prepareStatement(sqlQuery);
    		stmt.setString(1,currentStepType.name());
    		stmt.setLong(2, runKey);
    		stmt.executeUpdate();
			
			trans.commit();
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}
	
	/**
	* delete the row form IDP_RESULT_RUN_PURGEREQ for given RUN_KEY
	*@param runKey run key whose row is deleted
	*/
	@Override
	public void deleteResultRunKeyPurgeRequest(Long runKey) {
		// Removes the purge row of one run. Null and 0 are skipped, 0 being the value stored when
		// a request has no current run.
		if(null == runKey || runKey == 0)
			return;
		Session session = null;
		PreparedStatement stmt = null;
		try {
			session = getSession();			
			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			//prepare delete query for the run key
			final String query = "DELETE FROM %1$sIDP_RESULT_RUN_PURGEREQ where RUN_KEY=?";
			
			final String sqlQuery =  String.format(query, schemaName) ; //format the query
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setLong(1, runKey);
			stmt.executeUpdate();
		
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}	
	}		

	/**
	 * Copies the latest distinct-value results of the requested columns from profile task source
	 * into the scorecard's first task. It reads the source rows, reserves new keys from
	 * IDP_SEQ_KEYS, and inserts copies of versions, views and each run's tables in one
	 * transaction. It then re-reads the source to detect changes, commits, and copies the
	 * scorecard results. It returns false when there is nothing to copy or on any failure, after
	 * rolling back.
	 */
	@Override
	public boolean duplicateLatestResultsForScorecard(ProfileTaskIdentifier source, Scorecard scorecard, List<String> columns) {
		Session session = null;
		Transaction tx = null;

		// The target task is the first profile task of the scorecard, resolved through its IMF
		// identity.
		ProfileTaskIdentifier target = ProfileUtil.getProfileTaskIdentifier(IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(scorecard.getProfileTasks().get(0)).getIdentity()));
		ScorecardIdentifier sid = ProfileUtil.getScorecardIdentifier(IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(scorecard).getIdentity()));
		
		
		// The task's last saved time becomes TIME_CREATED of every copied version.
		Date timeLastSaved = ((ProfileTask) scorecard.getProfileTasks().get(0)).getTimeLastSaved();
		
		try {
			session = getSession();
			tx = session.beginTransaction();

			// Same query as SELECT_PROFILE_VERSION_KEY_PROFILE_RUN_KEY. The rows are ordered by
			// run key, so the last row belongs to the newest run.
			String queryString = "select " + "pv.PROFILE_VERSION_KEY, " + "pr.PROFILE_RUN_KEY, "
					+ "fv.FIELD_NAME, " + "fr.FIELD_KEY, " + "fr.FUNCTION_KEY, " + "fr.RECORD_KEY "
					+ "from %1$sIDP_PROFILE_VERSION pv, " + "%1$sIDP_PROFILE_RUN pr, " + "%1$sIDP_FIELD_RUN fr, "
					+ "%1$sIDP_FIELD_VIEW fv, " + "%1$sIDP_FUNCTION_VIEW fnv " + "where "
					+ "pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and "
					+ "pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and " + "fr.FIELD_KEY = fv.FIELD_KEY and "
					+ "fr.FUNCTION_KEY = fnv.FUNCTION_KEY and " + "fnv.FUNCTION_TYPE = 'CFN_DISTINCT' and "
					+ "fr.FIELD_KEY  in " + "(select max(fv.FIELD_KEY) "
					+ "from " + "%1$sIDP_PROFILE_VERSION pv, " + "%1$sIDP_PROFILE_RUN pr, "
					+ "%1$sIDP_FIELD_RUN fr, " + "%1$sIDP_FIELD_VIEW fv " + "where "
					+ "pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and "
					+ "pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and " + "fr.FIELD_KEY = fv.FIELD_KEY and "
					+ "pv.PROFILE_ID = :sourceProfileId and "
					+ "(fr.FIELD_RUN_STATUS = :status or fr.FIELD_RUN_STATUS = :status1) "
					+ "group by fv.DBD_NAME, fv.RECORD_NAME, fv.FIELD_NAME" + " ) " + "order by pr.PROFILE_RUN_KEY";
			log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode() + queryString);
			
			SQLQuery sqlQuery = session.createSQLQuery(addSchema(queryString));
			sqlQuery.setParameter("status", "Success");
			sqlQuery.setParameter("status1", "ResultSuccess");
			
			sqlQuery.setParameter("sourceProfileId", source.getProfileTaskID());
			
			Object currentSessionKey = null;
			
			Object newVersionKey = null;
			// Row columns: 0 profile version key, 1 profile run key, 2 field name,
			// 3 field key, 4 function key, 5 record key

			Map<Object, Object> fieldKeyMap = new HashMap<Object, Object>();
			Map<Object, Object> functionKeyMap = new HashMap<Object, Object>();
			Map<Object, Object> recordKeyMap = new HashMap<Object, Object>();

			Map<Object, Object> fieldKeyRunKeyMap = new HashMap<Object, Object>();
			Map<Object, Object> functionKeyRunKeyMap = new HashMap<Object, Object>();
			Map<Object, Object> recordKeyRunKeyMap = new HashMap<Object, Object>();
			
			List<?> recs = sqlQuery.list();

			List<Object> currentSessionKeyList = new ArrayList<Object>();
			
			List<Object> originalProfKeys = new ArrayList<Object>();
			Map<Object, Object> originalProfToSessionMap = new HashMap<Object, Object>();
			// No source rows means nothing to copy; finally rolls back the still-open transaction.
			if (recs.size() < 1)
				return false;

			// Only rows of requested columns register field, function, version and run keys, while
			// every row registers its record key with its run. Each RunKey map keeps the last run
			// seen for a key, which is the newest run because the rows arrive ordered by run key.
			for (int i = 0; i < recs.size(); i++) {
				Object[] rec = (Object[]) recs.get(i);
				// After the loop, currentSessionKey holds the newest run key, which the re-read
				// below compares against.
				currentSessionKey = rec[1];
				if(columns.contains(rec[2])){
					fieldKeyMap.put(rec[3], null);
					fieldKeyRunKeyMap.put(rec[3],rec[1]);
					originalProfToSessionMap.put(rec[1], rec[0]);
					if(!originalProfKeys.contains(rec[0])){
						originalProfKeys.add(rec[0]);
					}
					if(!currentSessionKeyList.contains(rec[1])){
						currentSessionKeyList.add(rec[1]);
					}
					
					functionKeyMap.put(rec[4], null);
					functionKeyRunKeyMap.put(rec[4],rec[1]);
				}
					
				
					recordKeyMap.put(rec[5],null);
					
					recordKeyRunKeyMap.put(rec[5],rec[1]);
			}
			// Only the latest run of each requested field is duplicated: an earlier run of the same
			// keys would be left with no keys to copy.
			currentSessionKeyList.retainAll(fieldKeyRunKeyMap.values());

			// Ends the read transaction before keys are reserved, because getKey begins and
			// commits transactions of its own.
			tx.commit();
			
			// Drops the record keys whose newest run is not among the runs to copy.
			Iterator<?> it = recordKeyMap.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Object value = recordKeyRunKeyMap.get(key);
				if(!currentSessionKeyList.contains(value)){
					it.remove();
				}
			}

			// getKey reserves a block and returns its first key. If KEY_VALUE is 500 and three
			// versions are copied, the table moves to 503 and keys 501, 502 and 503 are used.
			Object profileVersionKey1 = getKey(session, "PROFILE_VERSION_KEY", originalProfKeys.size());

			Object profileRunKey1 = getKey(session, "PROFILE_RUN_KEY", currentSessionKeyList.size());
			
			// The SQL type used to bind record keys follows the Java type the database returned
			// for keys: BigInteger or BigDecimal.
			Object keyType = new org.hibernate.type.BigDecimalType();
			if (profileVersionKey1 instanceof BigInteger) {
				keyType = new org.hibernate.type.BigIntegerType();
			}
			
			Object nextFunctionKey = getKey(session, "FUNCTION_KEY", functionKeyMap.size());
			Object nextRecordKey = getKey(session, "RECORD_KEY", recordKeyMap.size());
			Object nextFieldKey = getKey(session, "FIELD_KEY", fieldKeyMap.size());
			
			
			// Each source key is mapped to the next key of its reserved block, in HashMap
			// iteration order.
			for (Object key: functionKeyMap.keySet()) {
				functionKeyMap.put(key, nextFunctionKey);
				nextFunctionKey = incrementKey(nextFunctionKey);
			}
			for (Object key: recordKeyMap.keySet()) {
				recordKeyMap.put(key, nextRecordKey);
				nextRecordKey = incrementKey(nextRecordKey);
			}
			for (Object key: fieldKeyMap.keySet()) {
				fieldKeyMap.put(key, nextFieldKey);
				nextFieldKey = incrementKey(nextFieldKey);
			}
			
			// A single transaction covers every insert, so the re-read check below can roll all of
			// them back.
			tx = session.beginTransaction();

			Map<Object, Object> newVersionKeyBySourceVersionKey = new HashMap<Object, Object>();
			String versionCopySelect = "select " + ":profileVersionKey," + ":targetProfileId, " + ":targetParentId," + ":scoreCardName,"
					+ "PROFILE_DESC,:timeCreated,"
					+ "IS_CUSTOM_PROFILE,META_DATA_UPDATE_COUNT,"
					+ "META_DATA_UPDATE_STATUS,:repoName from %1$sIDP_PROFILE_VERSION profDef"
					+ " where profDef.PROFILE_VERSION_KEY = :sourceVersionKey";

			sqlQuery = session.createSQLQuery(addSchema("insert into %1$sIDP_PROFILE_VERSION "
					+ "(PROFILE_VERSION_KEY, PROFILE_ID, PARENT_ID, PROFILE_NAME, PROFILE_DESC, TIME_CREATED, IS_CUSTOM_PROFILE,"
					+ " META_DATA_UPDATE_COUNT, META_DATA_UPDATE_STATUS, REPO_NAME) "
					+ versionCopySelect));

			// Each source version gets the next reserved version key, and the mapping is recorded
			// for the per-run copies.
			Object pvKey=profileVersionKey1;
			for (Object sourceVersionKey : originalProfKeys) {
				sqlQuery.setParameter("profileVersionKey", pvKey);
				sqlQuery.setParameter("repoName", target.getProfileTaskID());
				sqlQuery.setParameter("targetProfileId", target.getProfileTaskID());
				sqlQuery.setParameter("targetParentId", sid.getScorecardId());
				sqlQuery.setParameter("scoreCardName", scorecard.getName());
				sqlQuery.setParameter("sourceVersionKey", sourceVersionKey);
				sqlQuery.setParameter("timeCreated", timeLastSaved);
				sqlQuery.executeUpdate();

				newVersionKeyBySourceVersionKey.put(sourceVersionKey, pvKey);

				pvKey = incrementKey(pvKey);
			}

			// Field view rows are copied once per field key, before any run table that refers to
			// them.
			sqlQuery = session.createSQLQuery(addSchema("insert into %1$sIDP_FIELD_VIEW"
					+ "(FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME, FIELD_TYPE) "
					+ "select :fieldKey, DBD_NAME, RECORD_NAME, FIELD_NAME, FIELD_TYPE " + "from " + "%1$sIDP_FIELD_VIEW "
							+ "t where t.FIELD_KEY = :FIELD_KEY"));

			Iterator<?> it2 = fieldKeyMap.keySet().iterator();
			while (it2.hasNext()) {
				Object sKey = it2.next();
				Object nKey = fieldKeyMap.get(sKey);
				sqlQuery.setParameter("fieldKey", nKey);
				sqlQuery.setParameter("FIELD_KEY", sKey);
				sqlQuery.executeUpdate();
			}

			// Record view rows are copied the same way, for the record keys still kept after
			// pruning.
			sqlQuery = session.createSQLQuery(addSchema("insert into %1$sIDP_RECORD_VIEW"
					+ "(RECORD_KEY, RECORD_NAME, DBD_NAME, GROUP_NAME) "
					+ "select :recordKey, RECORD_NAME, DBD_NAME, GROUP_NAME " + "from " + "%1$sIDP_RECORD_VIEW "
							+ "t where t.RECORD_KEY = :RECORD_KEY"));

			Iterator<?> it3 = recordKeyMap.keySet().iterator();
			while (it3.hasNext()) {
				Object sKey = it3.next();
				Object nKey = recordKeyMap.get(sKey);
				sqlQuery.setParameter("recordKey", nKey);
				sqlQuery.setParameter("RECORD_KEY", sKey);
				sqlQuery.executeUpdate();

			}

			// For each kept run, narrows the three key maps to the keys whose newest run is this
			// one. It then copies the run under the next reserved run key and the new version key
			// of its source version.
			for (Object curSessKey : currentSessionKeyList) {
				
			Map<Object, Object> fieldKeyMap1 = new HashMap<Object, Object>();
			Map<Object, Object> functionKeyMap1 = new HashMap<Object, Object>();
			Map<Object, Object> recordKeyMap1 = new HashMap<Object, Object>();
				Iterator<Map.Entry<Object,Object>>itEntry = fieldKeyRunKeyMap.entrySet().iterator();
				while(itEntry.hasNext()){
					Map.Entry<Object,Object> entry = itEntry.next();
					if(entry.getValue().equals(curSessKey)){
						fieldKeyMap1.put(entry.getKey(),fieldKeyMap.get(entry.getKey()));
					}
				}
				itEntry = functionKeyRunKeyMap.entrySet().iterator();
				while(itEntry.hasNext()){
					Map.Entry<Object,Object> entry = itEntry.next();
					if(entry.getValue().equals(curSessKey)){
						functionKeyMap1.put(entry.getKey(),functionKeyMap.get(entry.getKey()));
					}
				}
				itEntry = recordKeyRunKeyMap.entrySet().iterator();
				while(itEntry.hasNext()){
					Map.Entry<Object,Object> entry = itEntry.next();
					if(entry.getValue().equals(curSessKey)){
						recordKeyMap1.put(entry.getKey(),recordKeyMap.get(entry.getKey()));
					}
				}
				newVersionKey = newVersionKeyBySourceVersionKey.get(originalProfToSessionMap.get(curSessKey));
				duplicateProfileRun(session, newVersionKey, profileRunKey1, (NullableType) keyType, originalProfToSessionMap.get(curSessKey), curSessKey, functionKeyMap1,
					recordKeyMap1, fieldKeyMap1);

			profileRunKey1 = incrementKey(profileRunKey1);
			}

			// Re-read the source profile to detect concurrent removal or modification
			queryString = "select " + "pv.PROFILE_VERSION_KEY, " + "pr.PROFILE_RUN_KEY, " + "fv.FIELD_NAME, "
					+ "fr.FIELD_KEY, " + "fr.FUNCTION_KEY, " + "fr.RECORD_KEY "
					+ "from %1$sIDP_PROFILE_VERSION pv, " + "%1$sIDP_PROFILE_RUN pr, " + "%1$sIDP_FIELD_RUN fr, "
					+ "%1$sIDP_FIELD_VIEW fv, " + "%1$sIDP_FUNCTION_VIEW fnv " + "where "
					+ "pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and "
					+ "pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and " + "fr.FIELD_KEY = fv.FIELD_KEY and "
					+ "fr.FUNCTION_KEY = fnv.FUNCTION_KEY and " + "fnv.FUNCTION_TYPE = 'CFN_DISTINCT' and "
					+ "fr.FIELD_KEY  in " + "(select max(fv.FIELD_KEY) "
					+ "from " + "%1$sIDP_PROFILE_VERSION pv, " + "%1$sIDP_PROFILE_RUN pr, "
					+ "%1$sIDP_FIELD_RUN fr, " + "%1$sIDP_FIELD_VIEW fv " + "where "
					+ "pv.PROFILE_VERSION_KEY = pr.PROFILE_VERSION_KEY and "
					+ "pr.PROFILE_RUN_KEY = fr.PROFILE_RUN_KEY and " + "fr.FIELD_KEY = fv.FIELD_KEY and "
					+ "pv.PROFILE_ID = :sourceProfileId and "
					+ "(fr.FIELD_RUN_STATUS = :status or fr.FIELD_RUN_STATUS = :status1) "
					+ "group by fv.DBD_NAME, fv.RECORD_NAME, fv.FIELD_NAME" + " ) " + "order by pr.PROFILE_RUN_KEY";
			
			sqlQuery = session.createSQLQuery(addSchema(queryString));
			sqlQuery.setParameter("status", "Success");
			sqlQuery.setParameter("status1", "ResultSuccess");
			sqlQuery.setParameter("sourceProfileId", source.getProfileTaskID());
			recs=sqlQuery.list();
			// An empty re-read means the source profile's rows vanished during the copy, so
			// everything inserted is rolled back.
			if (recs.size() < 1) {
				tx.rollback();
				log.error("Profile removed while copying it");
				return false;
			}
			Object[] lastVersion=null;
			for (int i = 0; i < recs.size(); i++) {
				Object[] rec = (Object[]) recs.get(i);
				lastVersion=rec;
			}
			// If the newest run key now differs from the one read at the start, a new run finished
			// in the meantime, and the copy is rolled back.
			if(!currentSessionKey.equals(lastVersion[1])){
				log.error("Profile modified while copying it");
				tx.rollback();
				return false;
			}
			tx.commit();
			
			
			// Scorecard results are copied after the commit, outside the transaction of the
			// profile copy.
			ScorecardResultManagerDAO srmDAO = getScorecardManager().getScorecardResultManagerDAO(); 
			srmDAO.duplicateScorecardResults(scorecard);
			
			return true;
		} catch (Exception e) {
			// Any exception, including one from the scorecard copy, yields false; an active
			// transaction is rolled back first.
			log.error("Failed to copy profile", e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}

			return false;
		} finally {
			// A transaction still active here, as after the early return for no rows, is rolled
			// back; a failing rollback is only logged.
			if (tx != null && tx.isActive()) {
				try {
					tx.rollback();
				} catch (HibernateException he) {
					log.error("Error during rollback", he);
				}
			}
			DbUtil.closeSession(session);
		}
	}

	/**
	 * Copies one source run under profileRunKey and the new version key. It then copies every mapped
	 * table that has PROFILE_VERSION_KEY or PROFILE_RUN_KEY, remapping function, record and field
	 * keys through the three maps.
	 */
	private void duplicateProfileRun(Session session, Object profileVersionKey, Object profileRunKey, NullableType keyType, Object sourceVersionKey,
			Object sourceProfileKey, Map<Object, Object> functionKeysMap, Map<Object, Object> recordKeysMap, Map<Object, Object> fieldKeysMap) {
		// The run row is inserted first under the new version key and run key; every other mapped
		// table is copied afterwards.
		String query = "insert into %1$sIDP_PROFILE_RUN "
				+ "select :profileVersionKey,:profileRunKey,RUN_STATUS,TIME_CREATED,IS_LATEST,PROFILE_NAME,NUM_SESSIONS from %1$sIDP_PROFILE_RUN profDef"
				+ " where profDef.PROFILE_RUN_KEY = :sourceProfileKey";

		SQLQuery sqlQuery = session.createSQLQuery(addSchema(query));
		sqlQuery.setParameter("profileVersionKey", profileVersionKey);
		sqlQuery.setParameter("profileRunKey", profileRunKey);
		sqlQuery.setParameter("sourceProfileKey", sourceProfileKey);

		sqlQuery.executeUpdate();

		// Table names come from the Hibernate configuration's class mappings, so any mapped table
		// with a version or run key column is included in the copy.
		Configuration cf = sessionBuilder.getConfig();

		Iterator<?> classMappings = cf.getClassMappings();
		// tables already copied or not to be copied per run
		Map<String, Boolean> skippedTables = new HashMap<String, Boolean>();
		// Marks tables already copied by the caller or above, plus the drill-down results, which
		// are not copied per run.
		skippedTables.put("IDP_PROFILE_VERSION", Boolean.TRUE);
		skippedTables.put("IDP_PROFILE_RUN", Boolean.TRUE);
		skippedTables.put("IDP_VERBOSE_FIELD_DTL_RES", Boolean.TRUE);
		
		skippedTables.put("IDP_FIELD_VIEW", Boolean.TRUE);

		while (classMappings.hasNext()) {
			PersistentClass pc = (PersistentClass) classMappings.next();
			String key = pc.getTable().getQuotedName();
			if (skippedTables.containsKey(key)) {
				continue;
			}

			// Marking the table as seen means two entities mapped to one table copy it only once.
			skippedTables.put(key, Boolean.TRUE);
			Iterator<?> columns = pc.getTable().getColumnIterator();
			boolean profColumn = false;
			
			boolean profColumnR = false;
			List<String> modCol = new ArrayList<String>();
			while (columns.hasNext()) {
				Column col = (Column) columns.next();
				String qn = col.getQuotedName();
				// Only columns whose names contain KEY matter. Function, record and field keys are
				// collected in column order for remapping, and the version and run key columns
				// decide whether the table belongs to a run.
				if (qn.indexOf("KEY") == -1) {
					continue;
				}
				if (qn.equals("FUNCTION_KEY") || qn.equals("RECORD_KEY") || qn.equals("FIELD_KEY")) {
					modCol.add(qn);
					continue;
				}

				if (qn.equals("PROFILE_VERSION_KEY")) {
					profColumn = true;
					continue;
				}
				if (qn.equals("PROFILE_RUN_KEY")) {
					profColumnR = true;
				}
			}
			log.debug("Starting to copy table "+key);
			// Tables without a version or run key hold no per-run data and are skipped.
			if (!profColumn && !profColumnR) {
				continue;
			}
			// These four tables are copied row by row with every column bound, so a row whose
			// function or field key has no mapping is skipped. Other tables use one insert-select
			// per key tuple.
			if (key.equals("IDP_FUNCTION_RES_SMRY") || 
				key.equals("IDP_DOM_INF_RES_SMRY") ||
				key.equals("IDP_AGG_RES_SMRY_DTL") ||
				key.equals("IDP_FUNCTION_VIEW")) {
				
				copyTableVerbose(session, profileVersionKey, profileRunKey, sourceVersionKey, sourceProfileKey, functionKeysMap, recordKeysMap, fieldKeysMap, pc, key, profColumn, profColumnR, modCol, keyType);
			}
			else {
				copyTableLimit(session, profileVersionKey, profileRunKey, sourceVersionKey, sourceProfileKey, functionKeysMap, recordKeysMap, fieldKeysMap, pc, key, profColumn, profColumnR, modCol, keyType);
			}
		}
	}

	/**
	 * Copies one table for one run with insert-select statements. It first reads the combinations
	 * of function, record and field keys present in the source run. For each combination it then
	 * inserts the matching rows, with the version, run and key columns replaced by their new
	 * values. HASH_FIELD_VALUE is left out of both column lists.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void copyTableLimit(Session session, Object profileVersionKey,
			Object profileRunKey, Object sourceVersionKey,
			Object sourceProfileKey, Map<Object, Object> functionKeysMap,
			Map<Object, Object> recordKeysMap, Map<Object, Object> fieldKeysMaps,
			PersistentClass table, String tableName,
			boolean hasProfileVersionKey, boolean hasProfileRunKey,
			List<String> keyCols, NullableType keyType) {
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		// DISTINCT is added to the key read only for IDP_FIELD_VERBOSE_SMRY_DATA.
		boolean distinct = tableName.equals( "IDP_FIELD_VERBOSE_SMRY_DATA");		
		StringBuilder sb = null;
		for (String keyCol : keyCols) {
			if (sb == null) {
				sb = new StringBuilder("select ");
				if ( distinct ) {
					sb.append( "distinct ");
				}
				sb.append(keyCol);
			} else {
				sb.append(", ");
				sb.append(keyCol);
			}
		}
		// sb stays null when the table has no function, record or field key column, and then
		// nothing is copied.
		if (sb != null) {
			//read the table to get existing keys to be used for insert
			sb.append(" from ");
			sb.append(schemaName);
			sb.append(tableName);
			sb.append(" t where ");
			if (hasProfileRunKey) {
				sb.append("t.PROFILE_RUN_KEY = :sourceProfileKey ");
			}
			if (hasProfileVersionKey) {
				if (hasProfileRunKey) {
					sb.append(" and ");					
				}
				sb.append("t.PROFILE_VERSION_KEY = :sourceVersionKey");
			}
			// Function and field keys are limited to the source keys in the maps, which are
			// written into the SQL as literals.
			if ( keyCols.contains("FUNCTION_KEY")) {
				sb.append(" and t.FUNCTION_KEY in (");
				boolean first = true;
				for ( Object fKey : functionKeysMap.keySet()) {
					if ( first ) {
						sb.append(fKey);
						first = false;
					}
					else {
						sb.append(", ");
						sb.append(fKey);
					}
				}
				sb.append(")");
			}
			if ( keyCols.contains("FIELD_KEY")) {
				sb.append(" and t.FIELD_KEY in (");
				boolean first = true;
				for ( Object fKey : fieldKeysMaps.keySet()) {
					if ( first ) {
						sb.append(fKey);
						first = false;
					}
					else {
						sb.append(", ");
						sb.append(fKey);
					}
				}
				sb.append(")");
			}
			log.debug(sb.toString());
			SQLQuery query = session.createSQLQuery(sb.toString() );
			if (hasProfileVersionKey) {
				query.setParameter("sourceVersionKey", sourceVersionKey);
			}
			if (hasProfileRunKey) {
				query.setParameter("sourceProfileKey", sourceProfileKey);
			}
			// Each entry is an Object[] when there are several key columns and a single value when
			// there is one.
			List keyList = query.list();
			//now build the insert statement
			sb = new StringBuilder("insert into ");
			sb.append(schemaName);
			sb.append(table.getTable().getQuotedName());		
			Iterator colIterator = table.getTable().getColumnIterator();
			boolean first = true;
			sb.append( " ( ");
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				sb.append( col.getQuotedName());
			}
			sb.append( " )");			
			sb.append(" select ");
			//now replace dynamic keys
			first = true;
			colIterator = table.getTable().getColumnIterator();
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				String colName = col.getQuotedName();
				// Version, run, function, record and field key columns take named parameters;
				// every other column is copied from the source row.
				if (colName.equals("PROFILE_VERSION_KEY")) {
					sb.append(":profileVersionKey");
				} else if (colName.equals("PROFILE_RUN_KEY")) {
					sb.append(":profileRunKey");					
				} else if (colName.equals("FUNCTION_KEY")) {
					sb.append(":functionKey");
				} else if (colName.equals("RECORD_KEY")) {
					sb.append(":recordKey");
				} else if (colName.equals("FIELD_KEY")) {
					sb.append(":fieldKey");
				} else if (! col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					sb.append(col.getQuotedName());
				}
			}
			sb.append(" from ");
			sb.append(schemaName);
			sb.append(tableName);
			sb.append(" t where ");
			if (hasProfileRunKey) {
				sb.append("t.PROFILE_RUN_KEY = :sourceProfileKey ");
			}
			if (hasProfileVersionKey) {
				if (hasProfileRunKey) {
					sb.append(" and ");					
				}
				sb.append("t.PROFILE_VERSION_KEY = :sourceVersionKey");
			}
			// Each key column of the source row must equal the combination being copied.
			for (String keyCol : keyCols) {
				sb.append(" and t.");
				sb.append(keyCol);
				sb.append(" = :");
				sb.append(keyCol);
			}
			log.debug( sb.toString());
			query = session.createSQLQuery( sb.toString());
			// For each combination the new keys come from the maps by source key, position by
			// position in keyCols order.
			for (Object key : keyList) {
				Object[] keys ;
				if (key instanceof Object[]) {
					keys = ((Object[]) key);
				} else {
					keys = new Object[1];
					keys[0] = key;
				}
				int index = 0;
				for (String keyCol : keyCols) {
					if (keyCol.equals("FUNCTION_KEY")) {
						Object value =functionKeysMap.get(keys[index]);
						query.setParameter("functionKey", value);
						query.setParameter("FUNCTION_KEY", keys[index]);
					} 
					if (keyCol.equals("RECORD_KEY")) {
						Object value = recordKeysMap.get(keys[index]);
						// Record keys are bound with keyType, so a null mapped value still has an
						// SQL type.
						query.setParameter("recordKey", value, keyType);
						query.setParameter("RECORD_KEY", keys[index], keyType);
					}
					if ( keyCol.equals("FIELD_KEY")) {
						Object value = fieldKeysMaps.get(keys[index]);
						query.setParameter("fieldKey", value);
						query.setParameter("FIELD_KEY", keys[index]);
					}
					index++;
				}
				if (hasProfileVersionKey) {
					query.setParameter("profileVersionKey", profileVersionKey);
					query.setParameter("sourceVersionKey", sourceVersionKey);
				}
				if (hasProfileRunKey) {
					query.setParameter("profileRunKey", profileRunKey);
					query.setParameter("sourceProfileKey", sourceProfileKey);
				}
				query.executeUpdate();
			}
		}
	}
	
	/**
	 * Distinct field names of one data source, read on the caller's session, which stays open;
	 * failures become a RuntimeException with the original message.
	 */
	private List<String> getFieldNames(String recordId, Session session ) {
		List<String> fieldNames = new ArrayList<String>();
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			String sqlQuery = String.format("SELECT FIELD_NAME FROM %1$sIDP_FIELD_VIEW WHERE DBD_NAME=? GROUP BY FIELD_NAME",schemaName);
			preparedStatement = session.connection().prepareStatement(sqlQuery);
			preparedStatement.setString(1, recordId);
			
			resultSet = preparedStatement.executeQuery();
			while(resultSet.next()) {
				fieldNames.add(resultSet.getString("FIELD_NAME"));
			}
		}catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e.getMessage());
		} finally {
			DbUtil.closeResultSet(resultSet);
			DbUtil.closeStatement(preparedStatement);
		}
		return fieldNames;
	}
	/**
	 * Copies one table row by row. It reads every column except HASH_FIELD_VALUE from the source
	 * run, then inserts each row through a select of named parameters, replacing the version and
	 * run keys and remapping function, record and field keys. A row whose non-null function or
	 * field key has no mapping is skipped, which keeps only the columns chosen for the scorecard.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void copyTableVerbose(Session session, Object profileVersionKey,
			Object profileRunKey, Object sourceVersionKey,
			Object sourceProfileKey, Map<Object, Object> functionKeysMap,
			Map<Object, Object> recordKeysMap, Map<Object, Object> fieldKeysMaps,
			PersistentClass table, String tableName,
			boolean hasProfileVersionKey, boolean hasProfileRunKey,
			List<String> keyCols, NullableType keyType) {
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);		
		StringBuilder sb = null;
		Iterator colIterator = table.getTable().getColumnIterator();
		boolean first = true;
		boolean distinct = tableName.equals("IDP_FIELD_VERBOSE_SMRY_DATA");
		while (colIterator.hasNext()) {
			Column col = (Column) colIterator.next();
			if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
				continue;
			}
			if ( sb == null) {
				sb = new StringBuilder("select ");
				if (distinct) {
					sb.append("distinct ");
				}	
				sb.append(col.getQuotedName());			
			} else {
				sb.append(", ");
				sb.append(col.getQuotedName());
			}
		}
		if (sb != null) {
			//read the table to get existing rows to be used for insert
			sb.append(" from ");
			sb.append(schemaName);
			sb.append(tableName);
			sb.append( " t where ");
			if (hasProfileRunKey) {
				sb.append("t.PROFILE_RUN_KEY = :sourceProfileKey ");
			}
			if (hasProfileVersionKey) {
				if (hasProfileRunKey) {
					sb.append(" and ");					
				}
				sb.append("t.PROFILE_VERSION_KEY = :sourceVersionKey");
			}					
			log.debug(sb.toString());
			SQLQuery query = session.createSQLQuery( sb.toString());
			if (hasProfileVersionKey) {
				query.setParameter("sourceVersionKey", sourceVersionKey);				
			}
			if (hasProfileRunKey) {
				query.setParameter("sourceProfileKey", sourceProfileKey);
			}
			List keyList = query.list();
			//now build the insert statement
			sb = new StringBuilder("insert into ");
			sb.append(schemaName);
			sb.append(table.getTable().getQuotedName());		
			colIterator = table.getTable().getColumnIterator();
			first = true;
			sb.append( " ( ");
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				sb.append( col.getQuotedName());
			}
			sb.append( " )");			
			sb.append(" select ");
			//one named parameter per column
			first = true; 
			colIterator = table.getTable().getColumnIterator();
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				sb.append( ":");
				sb.append(col.getQuotedName());
			}	
			// Oracle needs FROM dual and DB2 needs FROM sysibm.sysdummy1 for a select of bare
			// values; for other connections no FROM is added.
			if ( isOracle() ) {
				sb.append(" from dual");
			} 
			if ( isDB2() ) {
				sb.append(" from sysibm.sysdummy1");
			}
			log.debug( sb.toString());
			query = session.createSQLQuery( sb.toString());
			for (Object key : keyList) {
				Object[] keys ;
				if (key instanceof Object[]) {
					keys = ((Object[]) key);
				} else {
					keys = new Object[1];
					keys[0] = key;
				}
				// Columns are walked in the same order as the select, and HASH_FIELD_VALUE is
				// skipped without advancing index, so keys[index] is the value of col.
				colIterator = table.getTable().getColumnIterator();
				boolean executeUpdate = true;
				int index = 0;
				while (colIterator.hasNext()) {
					Column col = (Column) colIterator.next();
					String colName = col.getQuotedName();
					if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
						continue;
					} else if (colName.equals("PROFILE_VERSION_KEY")) {
						query.setParameter("PROFILE_VERSION_KEY", profileVersionKey);
					} else if (colName.equals("PROFILE_RUN_KEY")) {
						query.setParameter("PROFILE_RUN_KEY", profileRunKey);					
					} else if (colName.equals("FUNCTION_KEY")) {
						Object value =functionKeysMap.get(keys[index]);
						if (value == null && keys[index] != null) {
							executeUpdate = false;
						}
						query.setParameter("FUNCTION_KEY", value);
					} else if (colName.equals("RECORD_KEY")) {
						Object value = recordKeysMap.get(keys[index]);
						query.setParameter("RECORD_KEY", value, keyType);					
					} else if (colName.equals("FIELD_KEY")) {
						Object value = fieldKeysMaps.get(keys[index]);
						query.setParameter("FIELD_KEY", value);
						if ( value == null && keys[index] != null) {
							executeUpdate = false;
						}
					} else if (keys[index] == null) {
						//we need to pass the typing information
						query.setParameter( col.getQuotedName(), null, getType( table, col.getQuotedName()));						
					} else {
						query.setParameter( col.getQuotedName(), keys[index]);
					}
					index++;
				}	
				if ( executeUpdate ) {
					query.executeUpdate();
				}
			}
		}
	}

	/**
	 * Finds the Hibernate type of the property whose first column has this name; names with no
	 * match fall back to BigDecimalType.
	 */
	@SuppressWarnings("rawtypes")
	private Type getType(PersistentClass table, String colName) {
		Iterator it = table.getPropertyIterator();
		while (it.hasNext()) {
			Property p = (Property) it.next();
			if (p.getColumnIterator().hasNext()) {
				Column col = (Column) p.getColumnIterator().next();
				if (col.getQuotedName().equals(colName)) {
					return p.getType();
				}
			}
		}
		return new BigDecimalType();
	}
	 
	/**
	 * Fills every %1$s in sql with the schema prefix of defaultTargetConnection.
	 */
	private String addSchema(String sql) {
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		return String.format(sql, schemaName);		
	}
	/**
	 * Tells whether the default target connection is Oracle, which decides the FROM dual in
	 * copyTableVerbose.
	 */
	private boolean isOracle() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return connectInfo instanceof OracleNativeConnectInfo;
	}
	/**
	 * DB2 check; it decides both the dummy table in copyTableVerbose and the table lock in getKey.
	 */
	private boolean isDB2() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return connectInfo instanceof DB2NativeConnectInfo;
	}
	/**
	 * Sybase check, used only for the table lock in getKey.
	 */
	private boolean isSybase() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return connectInfo instanceof SybaseNativeConnectInfo;
	}
	/**
	 * Reserves increment keys of keyName in a transaction of its own and returns the first one. It
	 * reads KEY_VALUE, adds increment in the table, and returns the old value plus one. With
	 * KEY_VALUE 40 and increment 5, the table holds 45 and 41 is returned, leaving keys 41 to 45
	 * to the caller. On DB2 and Sybase the read and update happen under an exclusive table lock.
	 */
	private Object  getKey(Session session, String keyName, int increment) {
		Transaction tx = session.beginTransaction();
		if (isDB2() || isSybase() ) {
			SQLQuery query  = session.createSQLQuery("LOCK TABLE IDP_SEQ_KEYS IN EXCLUSIVE MODE");
			query.executeUpdate();
		}			
		SQLQuery query = session.createSQLQuery( addSchema("SELECT KEY_VALUE FROM %1$sIDP_SEQ_KEYS WHERE KEY_NAME =?"));
		query.setParameter(0, keyName);
		Object versionKey = query.uniqueResult();		
		query = session.createSQLQuery( addSchema("UPDATE %1$sIDP_SEQ_KEYS SET KEY_VALUE = KEY_VALUE + ? WHERE KEY_NAME = ?"));
		query.setParameter(0, increment);
		query.setParameter(1, keyName);
		query.executeUpdate();
		tx.commit();
		versionKey = incrementKey(versionKey);
		return versionKey;
	}

	/**
	 * Adds one to a BigDecimal or BigInteger key; any other type is logged and returned unchanged.
	 */
	private Object incrementKey(Object key) {
		
		if ( key instanceof BigDecimal) {
			return ((BigDecimal)key).add(BigDecimal.ONE);
		}
		if ( key instanceof BigInteger) {
			return ((BigInteger)key).add(BigInteger.ONE);
		}
		log.error("Failed to increment key");
		return key;
	}
	/**
	 * Returns the fields of the record that have signature rows under its data source with the
	 * tuning's case sensitivity and trim rule. One placeholder per field name is appended, and the
	 * trailing comma is removed. Each returned name is mapped back to its ProfileableField.
	 */
	@Override
	public List<ProfileableField> fetchSignatureGeneratedFields(
			ProfileableRecord profileableRecord,
			InterSourceStructuralInferenceTuning tuning) {
		Session session = null;
		PreparedStatement stmt = null;
		List<ProfileableField> fields = new ArrayList<ProfileableField>();
		try {
			session = getSession();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			StringBuilder query =  new StringBuilder();
			query.append("SELECT DISTINCT FIELD_NAME FROM %1$sIDP_SOURCE_INFO ");
			query.append(" WHERE SOURCE_ID = ? AND CASE_SENSITIVE = ? AND TRIM_RULE = ? AND FIELD_NAME IN ");
			query.append(" ( ");
			Map<String,ProfileableField> fieldNameMap =  new HashMap<String, ProfileableField>();
			List<String> fieldNames = new ArrayList<String>();
			for (ProfileableField field : profileableRecord.getProfileableFields()) {
				fieldNameMap.put( field.getName(), field);
				fieldNames.add(field.getName());
			    query.append("?");
				query.append(",");
			}
			query.deleteCharAt(query.length()-1);
			query.append(" ) ");
			// The trim rule is stored as the ordinal of the trim value written as text, and case
			// sensitivity as "1" or "0".
			int rule = tuning.getTrimValue().ordinal();
			String ruleString= String.valueOf(rule);
			String caseSensitiveString = tuning.isComparisonCaseSensitive() ? "1" : "0";
			String sqlQuery = String.format(query.toString(),schemaName);
			log.debug("SQL query issued is " + sqlQuery);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1,ProfileCommonUtility.getDatasourceIdentity(profileableRecord));
			stmt.setString(2,caseSensitiveString);
			stmt.setString(3, ruleString);
			// field names are bound after the three fixed parameters
			int paramIndex = 4;
			for (String fieldName : fieldNames) {
				stmt.setString(paramIndex++, fieldName);
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				fields.add(fieldNameMap.get(rs.getString(1)));
			} 
		} catch (SQLException e) {
			throw new DataAccessException(e,IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		return fields ;
	}

	@Override
	public List<FieldVerboseSummaryData> getResultsSummaryDetail(
			ResultsSummaryDetailFilter summaryDetailFilter, int pageSize) {
		return verboseSummaryDAO.getFieldSummaryDetailResults(
				summaryDetailFilter, pageSize);
	}

	@Override
	public List<VerboseDetailData> getResultsDrilldownDetails(
			StagedResultsDrilldownFilter stagedDrilldownFilter,
			VerboseInternalFilter internalFilter) {
		return verboseDetailDAO.getResultsDrilldownDetails(stagedDrilldownFilter,
				internalFilter);
	}

	/**
	 * Largest number of items put in one SQL IN list by the signature deletes.
	 */
	private static final int DB_IN_CLAUSE_LIMIT = 990;
	
	
	/**
	 * Deletes the signatures of many sources in batches of DB_IN_CLAUSE_LIMIT. 2000 ids give
	 * ranges 0-990, 990-1980 and 1980-2000, each handled by deleteSignatures with its own sessions
	 * and commits. A failure stops the loop, and the batches already processed stay deleted.
	 */
	@Override
	public void deleteAllSignatures(List<String> sourceIDs) {
		int i = 0;
		int start = 0;
		int end = 0;
		log.debug("For delete Signatures total number of Sources:"+sourceIDs.size());
		while(i < sourceIDs.size()) {
			start = i;
			end = ((start+DB_IN_CLAUSE_LIMIT) < sourceIDs.size()) ? (start+DB_IN_CLAUSE_LIMIT) : sourceIDs.size();
			log.debug("Deleting Signatures starting with sourceId:"+start);
			log.debug("Deleting Signatures ending before sourceId:"+end);
			try {
				if (start < end) {
					deleteSignatures(sourceIDs, start, end);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Stepping by DB_IN_CLAUSE_LIMIT, the batch size, makes each batch start where the
			// previous one ended.
			i = i+DB_IN_CLAUSE_LIMIT;
		}
	}

	/**
	 * Works in three sessions. It reads the signature keys of the sources, then deletes the source
	 * info rows and finally the signature rows by those keys, each delete phase in one transaction
	 * and in batches of DB_IN_CLAUSE_LIMIT keys. Source ids are bound as parameters, while
	 * signature keys are written into the SQL as literals. No keys means nothing is deleted.
	 */
	private void deleteSignatures(final List<String> sourceIDs, final int start, final int end) {
		Session session = null;
		PreparedStatement stmt = null;
		List<String> sigKeys = new ArrayList<String>();
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		try {
			session = getSession();
			StringBuilder query = new StringBuilder();
			query
					.append("SELECT DISTINCT SIG_KEY FROM %1$sIDP_SOURCE_INFO ");
			query.append(" WHERE SOURCE_ID IN ");
			query.append("(");
			for (int i = start; i < end; i++) {
				query.append("?");
				if (i != (end - 1)) {
					query.append(",");
				}
			}
			query.append(")");
			String sqlQuery = String.format(query.toString(), schemaName);
			log.debug("SQL query issued is " + sqlQuery);
			stmt = session.connection().prepareStatement(sqlQuery);
			// bind the source ids to the IN clause placeholders
			for (int i = start; i < end; i++) {
				// Placeholder positions start at 1 for index start, so source i binds at i - start
				// + 1.
				stmt.setString(i - start + 1, sourceIDs.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				sigKeys.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCH_SIG_KEY);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		if (sigKeys.size() < 1) {
			return;
		}

		try {
			session = getSession();
			Transaction trans = session.beginTransaction();
			int startSigKey = 0;
			int endSigKey = 0;
			int iter = 0;
			while (iter < sigKeys.size()) {
				StringBuilder query = new StringBuilder();
				query
						.append("DELETE FROM %1$sIDP_SOURCE_INFO WHERE SIG_KEY IN ");
				query.append("(");
				startSigKey = iter;
				endSigKey = (iter + DB_IN_CLAUSE_LIMIT) < sigKeys.size() ? (iter + DB_IN_CLAUSE_LIMIT)
						: sigKeys.size();
				if (startSigKey < endSigKey) {
					for (int i = startSigKey; i < endSigKey; i++) {
						query.append(sigKeys.get(i));
						if (i != (endSigKey - 1)) {
							query.append(",");
						}
					}
				} else {
					break;
				}
				query.append(")");
				String sqlQuery = String.format(query.toString(), schemaName);
				log.debug("SQL query issued is " + sqlQuery);
				// The previous batch's statement is closed before the next one is prepared on the
				// same connection.
				DbUtil.closeStatement(stmt);
				stmt = session.connection()
						.prepareStatement(sqlQuery);
				stmt.executeUpdate();
				iter = iter + DB_IN_CLAUSE_LIMIT;
			}
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e,
					IdpMsg.CANNOT_DELETE_IDP_SOURCE_INFO);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Signatures are deleted after source info, in a new session and transaction.
		try {
			int startSigKey = 0;
			int endSigKey = 0;
			int iter = 0;
			session = getSession();
			Transaction trans = session.beginTransaction();
			while (iter < sigKeys.size()) {
				StringBuilder query = new StringBuilder();
				query
						.append("DELETE FROM %1$sIDP_SIGNATURE WHERE SIG_KEY IN ");
				query.append("(");
				startSigKey = iter;
				endSigKey = (iter + DB_IN_CLAUSE_LIMIT) < sigKeys.size() ? (iter + DB_IN_CLAUSE_LIMIT)
						: sigKeys.size();
				if (startSigKey < endSigKey) {
					for (int i = startSigKey; i < endSigKey; i++) {
						query.append(sigKeys.get(i));
						if (i != (endSigKey - 1)) {
							query.append(",");
						}
					}
				} else {
					break;
				}
				query.append(")");
				String sqlQuery = String.format(query.toString(), schemaName);
				log.debug("SQL query issued is " + sqlQuery);
				DbUtil.closeStatement(stmt);
				stmt = session.connection()
						.prepareStatement(sqlQuery);
				stmt.executeUpdate();
				iter = iter + DB_IN_CLAUSE_LIMIT;
			}
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_DELETE_IDP_SIGNATURE);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

	}

	/**
	 * Delegates result group reads to the result group DAO.
	 */
	@Override
	public List<ProfileResultGroup> getLatestResultGroups(
			ProfileIdentifier profileID, String resultGroupType) {
		return resultGroupDAO.getLatestResultGroups(profileID, resultGroupType);
	}

	/**
	 * Same delegate, limited to the given profile tasks.
	 */
	@Override
	public List<ProfileResultGroup> getLatestResultGroups(
			ProfileIdentifier profileID, String resultGroupType,
			List<ProfileTaskIdentifier> profileTaskIDs) {
		return resultGroupDAO.getLatestResultGroups(profileID, resultGroupType, profileTaskIDs);
	}

	/**
	 * Delegates record group details to the result group DAO; mergeVerificationResults is passed
	 * through unchanged.
	 */
	@Override
	public ProfileRecordGroupDetails getLatestRecordGroupDetails(
			ProfileRecordGroupIdentifier recordGroupID,
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {
		return resultGroupDAO.getLatestRecordGroupDetails(recordGroupID,
				profileRecordIDs, mergeVerificationResults);
	}

	/**
	 * Delegates entity results to the result group DAO.
	 */
	@Override
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier) {
		return resultGroupDAO.getEntityResults(profileIdentifier);
	}

	/**
	 * Same delegate, limited to the given profile tasks.
	 */
	@Override
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIDs) {
		return resultGroupDAO.getEntityResults(profileIdentifier,profileTaskIDs);
	}
	
	/**
	 * Delegates entity details for the given records to the result group DAO.
	 */
	@Override
	public EntityResultDetail getEntityResultDetails(
			EntityIdentifier entityIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs) {
		return resultGroupDAO.getEntityResultDetails(entityIdentifier,
				profileRecordIDs);
	}

	/**
	 * Delegates data domain inference results to the result group DAO.
	 */
	@Override
	public DataDomainInferenceResult getDataDomainResults(
			ProfileIdentifier profileIdentifier) {
		return resultGroupDAO.getDataDomainResults(profileIdentifier);
	}

	/**
	 * Delegates data domain details for the given records to the result group DAO.
	 */
	@Override
	public DataDomainResultDetail getDataDomainResultDetails(
			DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs) {
		return resultGroupDAO.getDataDomainResultDetails(dataDomainIdentifier,
				profileRecordIDs);
	}
	
	/**
	 * Same delegate with the merge flag passed through.
	 */
	@Override
	public DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {
		return resultGroupDAO.getDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs,mergeVerificationResults);
	}
	
	/**
	 * Finds the profile task under the profile whose version has a record view with this
	 * profileable record id. If several tasks match, the last row read wins; no match gives null.
	 */
	@Override
	public ProfileTaskIdentifier getProfileTaskIdentifier(
			ProfileIdentifier profileIdentifier,
			ProfileableRecordIdentifier profileableRecordIdentifier) {
		Session session = null;
		PreparedStatement stmt = null;
		try {
			session = getSession();

			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);
			String sqlQuery = String
					.format(
							"select profVer.PROFILE_ID from %1$sIDP_PROFILE_VERSION profVer, %1$sIDP_RECORD_VIEW recView, %1$sIDP_RECORD_DEFN recDef where profVer.PARENT_ID=? and profVer.PROFILE_VERSION_KEY = recDef.PROFILE_VERSION_KEY and recDef.RECORD_KEY = recView.RECORD_KEY and recView.PR_ID=? group by profVer.PROFILE_ID",
							schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, profileIdentifier.getProfileID());
			stmt.setString(2, profileableRecordIdentifier
					.getProfileableRecordID());

			ResultSet resultSet = stmt.executeQuery();

			String profileTaskId = null;
			while (resultSet.next()) {
				profileTaskId = resultSet.getString(1);
			}
			
			ProfileTaskIdentifier profileTaskIdentifier = null;
			if (profileTaskId != null) {
				profileTaskIdentifier = ProfileUtil.getProfileTaskIdentifier(profileTaskId);
			}
			return profileTaskIdentifier;
		} catch (Exception e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}
		
	/**
	 * Lists one detail per record of each task under the profile, taken from the task's newest
	 * successful run; tasks without a successful run are left out.
	 */
	@Override
	public List<ProfiledSourceDetail> getProfiledSourcesDetail(ProfileIdentifier profileIdentifier) {
		Session session = null;
		PreparedStatement stmt = null;
		try {
			session = getSession();

			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);
			String sqlQuery = String
					.format(
							"select profVer.PROFILE_ID, profVer.PROFILE_NAME, recView.PR_ID, recView.PR_NAME, recView.DBD_NAME, recView.RECORD_NAME, recView.SOURCE_TYPE, recView.CONNECTION_NAME from %1$sIDP_PROFILE_VERSION profVer, %1$sIDP_PROFILE_RUN profRun, %1$sIDP_RECORD_VIEW recView, %1$sIDP_RECORD_DEFN recDef where profVer.PARENT_ID=? and profVer.PROFILE_VERSION_KEY = recDef.PROFILE_VERSION_KEY and recDef.RECORD_KEY = recView.RECORD_KEY and profRun.PROFILE_VERSION_KEY = profVer.PROFILE_VERSION_KEY and profRun.RUN_STATUS ='Success' and profRun.PROFILE_RUN_KEY = (select max(prun.PROFILE_RUN_KEY) from %1$sIDP_PROFILE_RUN prun,%1$sIDP_PROFILE_VERSION pver where prun.PROFILE_VERSION_KEY = pver.PROFILE_VERSION_KEY and pver.PROFILE_ID = profVer.PROFILE_ID and prun.RUN_STATUS ='Success')",
							schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, profileIdentifier.getProfileID());

			ResultSet resultSet = stmt.executeQuery();

			            
			String profileableRecordId = null;
			String profileableRecordName = null;
			String dataSourceId = null;
			String dataSourceName = null;
			String dataSourceType = null;
			String profileTaskName = null;
			String profileTaskId = null;
			String connectionName = null;
			List<ProfiledSourceDetail> profiledSourceDetailList = new ArrayList<ProfiledSourceDetail>();
             while (resultSet.next()) {
                 profileTaskId = resultSet.getString(1);
				 profileTaskName = resultSet.getString(2);
				 profileableRecordId = resultSet.getString(3);
				 profileableRecordName = resultSet.getString(4);
				 dataSourceId = resultSet.getString(5);
				 dataSourceName = resultSet.getString(6);
				 dataSourceType = resultSet.getString(7);
				 connectionName = resultSet.getString(8);
				 ProfiledSourceDetail profiledSourceDetail = ProfiledSourceDetail.ICLASS.create();
				 profiledSourceDetail.setProfileTaskId(profileTaskId);
				 profiledSourceDetail.setProfileTaskName(profileTaskName);
				 profiledSourceDetail.setDataSourceIdentifier(dataSourceId);
				 profiledSourceDetail.setDataSourceName(dataSourceName);
				 profiledSourceDetail.setDataSourceType(dataSourceType);
				 ProfileableRecordIdentifier profileableRecordIdentifier = ProfileableRecordIdentifier.ICLASS.create();
				 profileableRecordIdentifier.setProfileableRecordID(profileableRecordId);
				 profiledSourceDetail.setProfileableRecordIdentifier(profileableRecordIdentifier);
				 profiledSourceDetail.setProfileableRecordName(profileableRecordName);
				 profiledSourceDetail.setConnectionName(connectionName);
				 profiledSourceDetailList.add(profiledSourceDetail);
             }
             
           return profiledSourceDetailList;
		} catch (Exception e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}

	
	/**
	* Deletes the source result group rows of the given profile run.
	* @param profileTaskIdentifier
	* @param runKey the profile run key whose source results are deleted
	* @return always true
	**/
	@Override
	public  boolean deleteSourceResultGroup(ProfileTaskIdentifier profileTaskIdentifier ,final Long runKey){
	
		// JDBC work that deletes the run's source group details and summary with its own commit on
		// the session's connection, rolling back if any of the three deletes fails.
		class PurgeWork implements Work {
			/** The profile run key for which the source result must be deleted. **/
			private long runKey;
			
			class QueryGenerator {
				/** Schema name. **/
				private  final String schemaName;

				private QueryGenerator(String schemaName) {
					this.schemaName = schemaName;
				}

				/**
				 * Get the query for the specified source result table.
				 * @param query type query.
				 * @return the query for the profile run key.
				 **/
				String getQuery(String query) {
					// The run key is appended to the query text as a number, and then the schema
					// prefix is filled in.
					return String.format(query + runKey, schemaName);
				}
			}

			PurgeWork(long runKey) {
				this.runKey = runKey;
			}
			
			public void execute(Connection connection) throws SQLException{
				final String DELETE_SOURCE_GROUP_DETAILS_DD = "DELETE FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD WHERE PROFILE_RUN_KEY = ";
				final String DELETE_SOURCE_GROUP_DETAILS_PKFK = "DELETE FROM %1$sIDP_SOURCE_GROUP_DETAILS_PKFK WHERE PROFILE_RUN_KEY = ";
				final String DELETE_SOURCE_GROUP_SMRY = "DELETE FROM %1$sIDP_SOURCE_GROUP_SMRY WHERE PROFILE_RUN_KEY = ";
				
				String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
				QueryGenerator queryGenerator = new QueryGenerator(schemaName);

				Statement statementScoreGroupDetailsDD =  connection.createStatement();
				Statement statementScoreGroupDetailsPKFK =  connection.createStatement();
				Statement statementScoreGroupSummary =  connection.createStatement();
				try {
					// Manual commit makes the three deletes one unit on this connection.
					connection.setAutoCommit(false);
					statementScoreGroupDetailsDD.execute(queryGenerator.getQuery(DELETE_SOURCE_GROUP_DETAILS_DD));
					statementScoreGroupDetailsPKFK.execute(queryGenerator.getQuery(DELETE_SOURCE_GROUP_DETAILS_PKFK));
					statementScoreGroupSummary.execute(queryGenerator.getQuery(DELETE_SOURCE_GROUP_SMRY));
					connection.commit();
				} catch (SQLException e) {
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} finally {
					try {
	                      if (statementScoreGroupDetailsDD != null)
	                              DbUtil.closeStatement(statementScoreGroupDetailsDD);
	                      if (statementScoreGroupDetailsPKFK != null)
	                              DbUtil.closeStatement(statementScoreGroupDetailsPKFK);
	                      if (statementScoreGroupSummary != null)
	                              DbUtil.closeStatement(statementScoreGroupSummary);
					} catch (Exception exec) {
						log.error(exec.getLocalizedMessage());
						throw new SQLException(exec.getMessage());
					}
				}
			}
		}
		// runKey is unboxed here. The method returns true once the work finishes; failures
		// propagate as exceptions from doWork.
		PurgeWork purgeWork =  new PurgeWork(runKey); 
		Session session = getSession();
		try {
			session.doWork(purgeWork);
		} finally {
			DbUtil.closeSession(session);
		}
	
		return true;
	}

	/**
	 * Returns the distinct profile task ids stored under a parent profile id, each turned into a
	 * ProfileTaskIdentifier; null ids are skipped.
	 */
	public List<ProfileTaskIdentifier> getProfileTaskIdentifierList(final ProfileIdentifier profileIdentifier) {
		// Fills the schema prefix into a query
		class QueryGenerator {
			private final String schemaName;

			private QueryGenerator(String schemaName) {
				this.schemaName = schemaName;
			}

			String getQuery(String query) {
				return String.format(query, schemaName);
			}
		}

		class FetchWork implements org.hibernate.jdbc.Work {
			List<ProfileTaskIdentifier> profileTaskIdentifierStringList;

			@Override
			public void execute(Connection connection) throws SQLException {

			    String parentId = profileIdentifier.getProfileID();

			    final String DISTINCT_PROFILE_TASKID_FOR_PROFILEID =
                        "SELECT DISTINCT PROFILE_ID FROM %1$sIDP_PROFILE_VERSION WHERE PARENT_ID = ?";

			    String schemaName =
					    DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			    QueryGenerator queryGenerator =
					    new QueryGenerator(schemaName);

				PreparedStatement statementTaskIds = connection.prepareStatement(
						queryGenerator.getQuery(DISTINCT_PROFILE_TASKID_FOR_PROFILEID));

				try {
					statementTaskIds.setString(1, parentId);
					statementTaskIds.execute();
					ResultSet resultSet = statementTaskIds.getResultSet();
                    profileTaskIdentifierStringList = new ArrayList<ProfileTaskIdentifier>();

                    while (resultSet.next()) {
                        String info = resultSet.getString("PROFILE_ID");
                        ProfileTaskIdentifier profileTaskIdentifier = null;
                        if (info != null) {
                            profileTaskIdentifier = ProfileUtil.getProfileTaskIdentifier(info);
                            profileTaskIdentifierStringList.add(profileTaskIdentifier);
                        }
                    }

				} catch (SQLException e) {
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				}finally{
					try {
						if (statementTaskIds != null) {
							DbUtil.closeStatement(statementTaskIds);
						}
						connection.close();

					} catch (Exception exp) {
						log.error(exp.getLocalizedMessage());
						throw new SQLException(exp.getMessage());
					}

				}

			}
			public List<ProfileTaskIdentifier> getProfileTaskIdentifierStringList() {
					return this.profileTaskIdentifierStringList;
			}
		}

		FetchWork fetchWork = new FetchWork();
		Session session = getSession();
		try {
			session.doWork(fetchWork);
		} finally {
			DbUtil.closeSession(session);
		}
		return fetchWork.getProfileTaskIdentifierStringList();
	}

	/**
	 * This method deletes the source result groups of a profile.
	 * @param profileID - profile identifier for which the result groups are to be deleted
	 */
	public void deleteSourceResultGroup(final String profileID){
		// JDBC work that deletes every source group row of the parent profile with one commit on
		// the session's connection, rolling back on failure.
		class PurgeWork implements org.hibernate.jdbc.Work {

			// Fills the schema prefix into a query
			class QueryGenerator {
				private final String schemaName;

				private QueryGenerator(String schemaName) {
					this.schemaName = schemaName;
				}

				String getQuery(String query) {
					return String.format(query, schemaName);
				}
			}

			@Override
            public void execute(Connection connection) throws SQLException {

			    final String DELETE_IDP_SOURCE_GROUP =
                        "DELETE FROM %1$sIDP_SOURCE_GROUP WHERE PARENT_ID = ?";

                String schemaName =
                        DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
                QueryGenerator queryGenerator =
                        new QueryGenerator(schemaName);

				PreparedStatement statementDeleteSourceGroup = connection.prepareStatement(
						queryGenerator.getQuery(DELETE_IDP_SOURCE_GROUP));

				try {
					connection.setAutoCommit(false);
					statementDeleteSourceGroup.setString(1, profileID);
					statementDeleteSourceGroup.execute();

					connection.commit();

				} catch (SQLException e) {
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				}finally{
					try {
						if (statementDeleteSourceGroup != null) {
							DbUtil.closeStatement(statementDeleteSourceGroup);
						}
						connection.close();

					} catch (Exception exp) {
						log.error(exp.getLocalizedMessage());
						throw new SQLException(exp.getMessage());
					}

				}

			}
		}

		PurgeWork purgeWork = new PurgeWork();
		Session session = getSession();
		try {
			session.doWork(purgeWork);
		} finally {
			DbUtil.closeSession(session);
		}
	}
	
	/**
	 * Delegates the aggregate over value frequencies to the verbose summary DAO.
	 */
	@Override
	public Long getValueFrequencyAggregatedStatistics(ResultsSummaryDetailFilter summaryDetailFilter,
			String aggregateExpression, String aggregatePredicate) {
		return verboseSummaryDAO.getValueFrequencyAggregatedStatistics(summaryDetailFilter, aggregateExpression, aggregatePredicate);
	}
	/**
	 * Delegates the paged value frequency detail to the verbose summary DAO.
	 */
	@Override
	public List<FieldVerboseSummaryData> getValueFrequencyResultsDetail(ResultsSummaryDetailFilter summaryDetailFilter,
			String frequencyFilter, int pageSize) {
		return verboseSummaryDAO.getValueFrequencyResultsDetail(summaryDetailFilter, frequencyFilter, pageSize);
	}

}

package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.util.ProfilingLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * DAO implementation with methods to get the results of a profile
 * 
 *
 */
public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl
        implements ProfileResultManagerDAO, ProfileBaseDAO {

    private final ProfilingLogger log = ProfilingLogger
            .getLogger(ProfileResultManagerDAOImpl.class);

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

        Session session = null;
        List<FieldRunFunctionResult> results = null;
        // Only the first record supplies the schema and record name, and any further records are
        // ignored. An empty list fails here, before the try block, so it is neither logged nor
        // wrapped.
        String schemaName = ProfileCommonUtility
                .getDatasourceIdentity(profileableRecords.get(0));
        String recordName = ProfileCommonUtility
                .getSourceName(profileableRecords.get(0));

        try {
            session = this.getSession();
            // This string must match the query below word for word, or the debug log will show a
            // query that did not run.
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

            // Timing starts before createQuery, so the logged time includes query preparation as
            // well as execution.
            long t1 = System.currentTimeMillis();

            // The subquery is correlated on fdv1.functionName. The newest successful run is
            // therefore chosen separately for each function name, and the returned rows may come
            // from different runs. Keep this text identical to the debug string above so the log
            // shows what actually ran.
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

            // The filterUsed parameter is passed as a Long, 1 when any source filter of the first
            // record is enabled and 0 otherwise. This selects the filtered or unfiltered result
            // set of the record view. For example, filters {disabled, enabled} give 1, and no
            // filters give 0.
            Object isFilterUsed = new Long("0");

            ProfileableRecord record = profileableRecords.get(0);

            for (FilterCriteria filter : record.getSourceFilters()) {
                if (filter.isEnabled()) {
                    // One enabled filter is enough to mark the record as filtered.
                    isFilterUsed = new Long("1");
                    break;
                }
            }

            query.setParameter("profileid",
                    profileTaskIdentifier.getProfileTaskID());
            query.setParameter("schema", schemaName);
            query.setParameter("rec", recordName);
            // The same "Success" value binds both the outer run status and the subquery run
            // status.
            query.setParameter("status", "Success");
            // filterUsed binds only in the subquery, so it decides which run is latest but does
            // not filter the returned rows directly.
            query.setParameter("filterUsed", isFilterUsed);
            // The function names feed the IN clause. The correlated subquery is evaluated once for
            // each name that matches.
            query.setParameterList("functionNames", functionNames);

            results = query.list();

            log.debug(
                    "Time taken to get record results for " + ProfileCommonUtility.getSourceName(profileableRecords.get(0)) + " and function names"
                            + functionNames + " -  " + (System.currentTimeMillis() - t1) + " milliseconds");

        } catch (Exception e) {
            // Only the message travels with the rethrown exception, so the original is logged
            // first to keep its stack trace.
            log.error(e);

            throw new RuntimeException(e.getMessage());
        } finally {
            // The session is closed even on failure, and the returned entities are used after this
            // close.
            if (session != null) {
                session.close();
            }
        }

        return results;
    }

    
    @Override
	public List<FieldRunFunctionResult> loadLatestFieldFunctionResult(String dataSourceIdentity,
			String dataSourceName, boolean filteredResult) {
		// Delegates directly; the flag chooses between filtered and unfiltered results.
		return latestFieldResult(dataSourceIdentity,dataSourceName,filteredResult);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FieldRunFunctionResult> loadLatestFieldFunctionResult(String statisticKey) {
        Session session = null;
        PreparedStatement dbdGetStatement = null;
        ResultSet DBDNameRS = null;
        try {
            session = this.getSession();
            Connection connection = session.connection();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            // The %1$s placeholder is used twice, so both tables get the same schema prefix. For
            // example, a prefix "S." yields "S.IDP_STAT_DSO" and "S.IDP_RECORD_VIEW". The
            // statistic key is bound as a parameter rather than formatted into the text.
            String finalSql = String.format("select stat.DBD_NAME,rview.RECORD_NAME from %1$sIDP_STAT_DSO stat, %1$sIDP_RECORD_VIEW rview "
                    + " where stat.DBD_NAME = rview.DBD_NAME and stat.STAT_KEY=?", schemaName);
            dbdGetStatement = connection.prepareStatement(finalSql);
            dbdGetStatement.setString(1, statisticKey);
            DBDNameRS = dbdGetStatement.executeQuery();
            String dbdName = null, recName = null;
            // Only the first matching row is used, and any further rows are ignored.
            if (DBDNameRS.next()) {
                dbdName = DBDNameRS.getString(1);
                recName = DBDNameRS.getString(2);
            }
            // This returns null, not an empty list, when no row matches or both columns are null.
            // If only one column is null, the lookup still proceeds with that null.
            if(dbdName == null && recName == null) {
                return null;
            }

            // latestFieldResult opens and closes its own session while this one is still open.
            // Unfiltered results are always requested here.
            return latestFieldResult(dbdName, recName, false);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        } finally {
            // The result set and statement are closed before the session that owns their
            // connection.
            DbUtil.closeResultSet(DBDNameRS);
            DbUtil.closeStatement(dbdGetStatement);
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Loads the field results of the newest successful run for the schema and record. Only runs
     * whose record view matches the requested filterUsed value count. It returns an empty list or
     * the query result, and wraps any failure in a RuntimeException.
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
            
            // The flag maps to the same Long 1/0 encoding that getFieldResults uses for
            // recordView.filterUsed.
            Object isFilterUsed = (filteredResult ? new Long("1") : new Long("0"));
            
            // Unlike getFieldResults, there is no profile id filter. The newest successful run of
            // any profile that covered this schema and record wins. Keep this text identical to
            // the debug string above.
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
        Session session = null;
        // Starting from an empty list means that no matches yield an empty list, never null.
        List<FieldRunFunctionResult> results = new ArrayList<FieldRunFunctionResult>();
        List<String> field = null;
        try {
            session = this.getSession();

            //get all field names
            field = getFieldNames(dataSourceIdentity, session);

            //Get the latest results for each 'function_type'(AGGREGATE, DISTINCT, INFERENCE) per field

            Query query = null;
            // The subquery keeps only the highest column key per (dbdName, recordName, fieldName).
            // A field name that maps to several columns therefore contributes one column. The run
            // must be the latest one and either "Success" or "ResultSuccess", while the field
            // result itself must be "Success". The outer query applies isLatest and the function
            // types but no profile id.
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
            // Only these three function types are considered, both inside the per-field subquery
            // and in the outer filter.
            List<String> funcNames = new ArrayList<String>();
            funcNames.add("CFN_DISTINCT");
            funcNames.add("CFN_AGGREGATE");
            funcNames.add("CFN_DOMAIN_INFERENCE");
            query.setParameterList("functionNames", funcNames);
            // The field names come from getFieldNames for the same data source identity.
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

            // The subquery takes the newest run whose status is anything but "Running", including
            // failed runs. The outer filter then demands "Success". If the newest finished run did
            // not succeed, the result is empty rather than an older successful run.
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

            // Both the outer query and the subquery match on the same schema, record and function
            // type. Every parameter named in the query text must be bound before list() is called.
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

            // No record filter is applied: profileableRecords does not reach the query. For each
            // requested function name, the first subquery picks the highest run key among
            // non-running runs of the profile. The second subquery then keeps only the smallest
            // table key within that run, so each function name yields rows for a single record.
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

            // Only the profile id, function names and statuses are bound; no record or schema
            // parameter exists in this query.
            query.setParameter("profileid",
                    profileTaskIdentifier.getProfileTaskID());
            query.setParameterList("functionNames", functionNames);
            query.setParameter("status", "Success");
            query.setParameter("running", "Running");

            results = query.list();

            // The record list is read only here, for the log text, and this runs after the query.
            // An empty list therefore fails at this point even though the query succeeded, and the
            // failure surfaces as the RuntimeException below. The message is built before
            // log.debug is called, so this happens at every log level.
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

}

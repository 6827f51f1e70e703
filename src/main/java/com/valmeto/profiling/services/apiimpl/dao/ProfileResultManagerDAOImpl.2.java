package com.valmeto.profiling.services.apiimpl.dao;

public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl implements
		ProfileResultManagerDAO, ProfileBaseDAO {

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
	 * Selects each matching run together with its status, so every result row holds two values
	 * rather than a single entity. The latest run is found through the isLatest flag instead of
	 * the highest run key, and the profile is matched by name rather than by id. As a result, each
	 * profile version with that name that has a latest run in the given status contributes its own
	 * row.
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
	 * Returns every version row of the profile, not just one. The other queries join
	 * persistentIdentifier to profileVersionKey and pick several versions for the same profileId,
	 * so one id can match many rows here. There is no order by, so the order of those rows is up
	 * to the database.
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
	 * Returns only the version keys of the profile, one per version and in no set order; these are
	 * the values that profileVersionKey joins against in the run and function tables. The native
	 * GET_PROFILE_RUN that follows binds the profile id to its single ? and returns the run key
	 * before the version key. That is the reverse of the version-then-run order used by the
	 * *_VERSION_RUN_KEYS queries, so rows from the two must not be read by the same column
	 * positions.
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
}

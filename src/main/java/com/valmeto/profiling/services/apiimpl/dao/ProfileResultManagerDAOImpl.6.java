package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.VerboseFieldResult;
import com.valmeto.profiling.services.model.VerboseRecordResult;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Each public method opens its own Hibernate session and closes it in its finally block, so no
 * session or JDBC resource outlives a call. Table names get the schema prefix of
 * defaultTargetConnection.
 */
public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl implements ProfileResultManagerDAO, ProfileBaseDAO {
	private final ProfilingLogger log = ProfilingLogger.getLogger(ProfileResultManagerDAOImpl.class);	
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
			versionGetStatement = connection
					.prepareStatement(
									String.format("select PROFILE_NAME from %1$sIDP_PROFILE_VERSION pver , %1$sIDP_RECORD_DEFN recdef where  pver.PROFILE_VERSION_KEY = recdef.PROFILE_VERSION_KEY and recdef.RECORD_KEY = (  select max(RECORD_KEY) from %1$sIDP_RECORD_VIEW recview, %1$sIDP_STAT_DSO statkey where  recview.DBD_NAME = statkey.DBD_NAME and recview.FILTER_USED=0 and statkey.STAT_KEY = ? ) " ,schemaName));
			versionGetStatement.setString(1, statKey);
			versionGetRS = versionGetStatement.executeQuery();
			String profName = null;
			// If several rows come back, the last one wins.
			while (versionGetRS.next()) {
				profName = versionGetRS.getString(1);
			}		
			// Returns null when no profile matches the stat key, and the same happens when there
			// are no fields.
			if(profName == null){
				return null;
			}
			fieldGetStatement = connection
					.prepareStatement(
									String.format("select RECORD_NAME,FIELD_NAME from %1$sIDP_FIELD_VIEW where FIELD_KEY IN (  select FIELD_KEY from %1$sIDP_FIELD_DEFN where RECORD_KEY = (select max(RECORD_KEY) from %1$sIDP_RECORD_VIEW recview, %1$sIDP_STAT_DSO statkey where  recview.DBD_NAME = statkey.DBD_NAME and recview.FILTER_USED=0 and statkey.STAT_KEY =?))",schemaName));
			fieldGetStatement.setString(1, statKey);
			fieldGetRS = fieldGetStatement.executeQuery();
			List<String> columns = new ArrayList<String>();
			// The record name is read from the first row only, and every field is put under that
			// one name.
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
			// The map always holds exactly one record.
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
	 * For each record and column, returns up to count values of the distinct-value function,
	 * highest FREQUENCY_COUNT first, from the chosen run.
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
			// The run with the highest key that is not 'Running' is taken, and it yields a row
			// only if its status is 'Success'. A newer failed run therefore hides older successful
			// ones.
			versionRunStatement = connection
					.prepareStatement(
									String.format("select PROFILE_VERSION_KEY, PROFILE_RUN_KEY from %1$sIDP_PROFILE_RUN where RUN_STATUS='Success' and PROFILE_RUN_KEY = (select  max(PROFILE_RUN_KEY) from %1$sIDP_PROFILE_RUN prun,%1$sIDP_PROFILE_VERSION pdef where prun.RUN_STATUS <> 'Running' and pdef.PROFILE_NAME=? and prun.PROFILE_VERSION_KEY = pdef.PROFILE_VERSION_KEY)",schemaName));
			versionRunStatement.setString(1, profileName);
			versionRS = versionRunStatement.executeQuery();
			// The keys stay -1 when no row comes back, and they are bound as they are in the
			// queries below.
			long profVersionKey = -1;
			long profRunKey = -1;
			while (versionRS.next()) {
				profVersionKey = versionRS.getLong(1);
				profRunKey = versionRS.getLong(2);
			}
			dvcStatement = connection.prepareStatement(String.format("select * from %1$sIDP_FIELD_VERBOSE_SMRY_DATA where PROFILE_RUN_KEY=? and field_key = (select a.field_key from %1$sidp_field_defn a,%1$sidp_field_view b, %1$sIDP_RECORD_DEFN c,%1$sIDP_RECORD_VIEW d  where c.PROFILE_VERSION_KEY=? and  d.RECORD_NAME=? and b.field_name = ? and c.RECORD_KEY=d.RECORD_KEY and a.FIELD_KEY=b.FIELD_KEY  and a.RECORD_KEY = c.RECORD_KEY) and FUNCTION_KEY in (select FUNCTION_KEY from %1$sIDP_FUNCTION_VIEW where FUNCTION_TYPE='CFN_DISTINCT' and PROFILE_VERSION_KEY =?) order by FREQUENCY_COUNT desc" , schemaName));
			// In JDBC, 0 means no row limit and a negative value throws SQLException, which ends
			// up as DataAccessException. The index < count check below also caps the rows read.
			dvcStatement.setMaxRows(count);
			log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()+"select * from %1$sIDP_FIELD_VERBOSE_SMRY_DATA where PROFILE_RUN_KEY=? and field_key = (select a.field_key from %1$sidp_field_defn a,%1$sidp_field_view b, %1$sIDP_RECORD_DEFN c,%1$sIDP_RECORD_VIEW d  where c.PROFILE_VERSION_KEY=? and  d.RECORD_NAME=? and b.field_name = ? and c.RECORD_KEY=d.RECORD_KEY and a.FIELD_KEY=b.FIELD_KEY  and a.RECORD_KEY = c.RECORD_KEY) and FUNCTION_KEY in (select FUNCTION_KEY from %1$sIDP_FUNCTION_VIEW where FUNCTION_TYPE='CFN_DISTINCT' and PROFILE_VERSION_KEY =?) order by FREQUENCY_COUNT desc");
			Iterator<String> recordIte = recordFieldMap.keySet().iterator();
			while(recordIte.hasNext()){
				String sourceName = recordIte.next();
				List<String> columns = recordFieldMap.get(sourceName);
				VerboseRecordResult verboseRecordResult = (VerboseRecordResult) VerboseRecordResult.ICLASS.create();
				verboseRecordResult.setRecordName(sourceName);
				for(String column: columns){
					VerboseFieldResult verboseFieldResult  =  (VerboseFieldResult) VerboseFieldResult.ICLASS.create();
					verboseFieldResult.setFieldName(column);
					// The one prepared statement is rebound for every column. The profile version
					// key fills both position 2 and position 5.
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
					// Each column's result set is closed before the statement runs again for the
					// next column.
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
	 * Each call opens a new session, and the caller owns it and must close it.
	 */
	private Session getSession() {
		return sessionFactory.openSession();
	}
    /**
     * Only StagedResultsDrilldownFilter yields names, ordered by field key; any other filter gives
     * an empty list. Names are narrowed to one record only when its source spec is a mapplet.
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
            // String.valueOf turns a null record name into the text "null".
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
		List<FieldRunFunctionResult> results = new ArrayList<FieldRunFunctionResult>();
		Session session = null;
		String dbdName = null;
		boolean hasMultipleProfileableRecords = false;
		String lastPRIdentity = null;
		// Only consecutive datasource identities are compared, and the loop stops at the first
		// mismatch. In the single-source case dbdName ends as that shared identity, which is bound
		// to :schema below.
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
			if(hasMultipleProfileableRecords){
				query = session
						.createQuery("select fieldRun from FieldRunFunctionResultImpl fieldRun,ProfileRunResultImpl profileRun where fieldRun.identifier.profileVersionKey = profileRun.identifier.profileVersionKey and fieldRun.identifier.profileRunKey = profileRun.identifier.profileRunKey and profileRun.isLatest = 1 and fieldRun.identifier.columnKey in (select max(fieldRunInner.identifier.columnKey) from ProfileRunResultImpl profileRunInner,FieldRunFunctionResultImpl fieldRunInner,ProfileDefinitionViewImpl profileView,ProfileableFieldViewImpl fieldView where profileView.profileId = :profileId and profileRunInner.isLatest = 1 and (profileRunInner.status = :status or profileRunInner.status = :status1) and fieldRunInner.status = :status and fieldView.fieldName in (:fieldNames) and fieldRunInner.identifier.profileVersionKey = profileRunInner.identifier.profileVersionKey and fieldRunInner.identifier.profileRunKey = profileRunInner.identifier.profileRunKey and profileView.persistentIdentifier = fieldRunInner.identifier.profileVersionKey and fieldRunInner.identifier.columnKey = fieldView.persistentIdentifier group by fieldView.dbdName,fieldView.recordName,fieldView.fieldName)");
				query.setParameter("profileId", profileTaskIdentifier.getProfileTaskID());
				query.setParameter("status", "Success");
				query.setParameter("status1", "ResultSuccess");
			}else{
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
			// Field names go in batches of 100, each batch a separate query whose rows are
			// appended in order. For example, 250 fields give the ranges 0-100, 100-200 and
			// 200-250. The do-while runs at least once.
			do{
				endIndex = fields.size() < startIndex + 100 ? fields.size() : startIndex + 100;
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
	 * Returns the field names in the same order as the fields given.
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
}

package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.type.NullableType;

/**
 * Dao Layer class that persists/retrieves results for the profile tasks.
 */
public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl implements ProfileResultManagerDAO, ProfileBaseDAO {

	private final ProfilingLogger log = ProfilingLogger.getLogger(ProfileResultManagerDAOImpl.class);

	@Override
	public boolean duplicateLatestResultsForScorecard(ProfileTaskIdentifier source, Scorecard scorecard, List<String> columns) {
		Session session = null;
		Transaction tx = null;

		// The scorecard must have at least one profile task. The first one becomes the target
		// profile, and its identity supplies PROFILE_ID and REPO_NAME for the copied versions.
		ProfileTaskIdentifier target = ProfileUtil.getProfileTaskIdentifier(IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(scorecard.getProfileTasks().get(0)).getIdentity()));
		ScorecardIdentifier sid = ProfileUtil.getScorecardIdentifier(IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(scorecard).getIdentity()));
		
		
		// The copied versions get the target task's last-saved time as TIME_CREATED, not the
		// current time.
		Date timeLastSaved = ((ProfileTask) scorecard.getProfileTasks().get(0)).getTimeLastSaved();
		
		try {
			session = getSession();
			tx = session.beginTransaction();

			// For each DBD/record/field name, this keeps the highest field key among successful
			// runs of the source profile, and only its CFN_DISTINCT rows. Ordering by run key
			// makes the last row the latest run, which the re-check below relies on.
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
			
			Object st = null;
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
			// Nothing has been written yet. The open transaction is rolled back in the finally
			// block.
			if (recs.size() < 1)
				return false;

			for (int i = 0; i < recs.size(); i++) {
				Object[] rec = (Object[]) recs.get(i);
				// After the loop this holds the run key of the last row, which is the highest run
				// key. It is compared against the re-read query to detect concurrent changes.
				currentSessionKey = rec[1];
				// Only requested columns contribute field, function, version and run keys. Record
				// keys are gathered for every row and trimmed below.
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

			// This first transaction only reads. All inserts happen in the second one, so a
			// failure there leaves the source untouched.
			tx.commit();
			
			// Drops record keys whose run has no requested column, so no record rows are copied
			// for runs that are not duplicated.
			Iterator<?> it = recordKeyMap.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Object value = recordKeyRunKeyMap.get(key);
				if(!currentSessionKeyList.contains(value)){
					it.remove();
				}
			}

			// Each count must equal the number of keys the loops below take. The returned key goes
			// to the first item and incrementKey yields each next one.
			Object profileVersionKey1 = getKey(session, "PROFILE_VERSION_KEY", originalProfKeys.size());

			Object profileRunKey1 = getKey(session, "PROFILE_RUN_KEY", currentSessionKeyList.size());
			
			// The Hibernate type follows the runtime class of the version key and is passed on as
			// the key column type.
			Object st1 = new org.hibernate.type.BigDecimalType();
			if (profileVersionKey1 instanceof BigInteger) {
				st1 = new org.hibernate.type.BigIntegerType();
			}
			
			Object cfk = getKey(session, "FUNCTION_KEY", functionKeyMap.size());
			Object crk = getKey(session, "RECORD_KEY", recordKeyMap.size());
			Object fkm = getKey(session, "FIELD_KEY", fieldKeyMap.size());
			
			
			// Old keys map to consecutive new keys in HashMap iteration order, which is not the
			// order of the old keys.
			for (Object key: functionKeyMap.keySet()) {
				functionKeyMap.put(key, cfk);
				cfk = incrementKey(cfk);
			}
			for (Object key: recordKeyMap.keySet()) {
				recordKeyMap.put(key, crk);
				crk = incrementKey(crk);
			}
			for (Object key: fieldKeyMap.keySet()) {
				fieldKeyMap.put(key, fkm);
				fkm = incrementKey(fkm);
			}
			
			tx = session.beginTransaction();

			Map<Object, Object> map1 = new HashMap<Object, Object>();
			// Copies the description and metadata columns from the source version. The key,
			// profile and parent ids, name (the scorecard name) and creation time are replaced.
			String aarForRes = "select " + ":profileVersionKey," + ":targetProfileId, " + ":targetParentId," + ":scoreCardName,"
					+ "PROFILE_DESC,:timeCreated,"
					+ "IS_CUSTOM_PROFILE,META_DATA_UPDATE_COUNT,"
					+ "META_DATA_UPDATE_STATUS,:repoName from %1$sIDP_PROFILE_VERSION profDef"
					+ " where profDef.PROFILE_VERSION_KEY = :sourceVersionKey";

			sqlQuery = session.createSQLQuery(addSchema("insert into %1$sIDP_PROFILE_VERSION "
					+ "(PROFILE_VERSION_KEY, PROFILE_ID, PARENT_ID, PROFILE_NAME, PROFILE_DESC, TIME_CREATED, IS_CUSTOM_PROFILE,"
					+ " META_DATA_UPDATE_COUNT, META_DATA_UPDATE_STATUS, REPO_NAME) "
					+ aarForRes));

			Object pvKey=profileVersionKey1;
			for (Object sapK : originalProfKeys) {
				sqlQuery.setParameter("profileVersionKey", pvKey);
				sqlQuery.setParameter("repoName", target.getProfileTaskID());
				sqlQuery.setParameter("targetProfileId", target.getProfileTaskID());
				sqlQuery.setParameter("targetParentId", sid.getScorecardId());
				sqlQuery.setParameter("scoreCardName", scorecard.getName());
				sqlQuery.setParameter("sourceVersionKey", sapK);
				sqlQuery.setParameter("timeCreated", timeLastSaved);
				sqlQuery.executeUpdate();

				// Maps the old version key to the new one, so each copied run can find its new
				// parent version.
				map1.put(sapK, pvKey);

				pvKey = incrementKey(pvKey);
			}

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

			// New run keys are handed out in the order of currentSessionKeyList, which follows the
			// query's ascending run-key order.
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
				// New version key of the version this source run belonged to.
				st = map1.get(originalProfToSessionMap.get(curSessKey));
				// The maps are passed as function, record, field. The callee names them fkm, crk,
				// idm.
				duplicateProfileRun(session, st, profileRunKey1, (NullableType) st1, originalProfToSessionMap.get(curSessKey), curSessKey, functionKeyMap1,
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
			// A different latest run key means a run was added or removed after the first read.
			if(!currentSessionKey.equals(lastVersion[1])){
				log.error("Profile modified while copying it");
				tx.rollback();
				return false;
			}
			tx.commit();
			
			
			// The profile copy is already committed here. An exception from this call returns
			// false without undoing it.
			ScorecardResultManagerDAO srmDAO = getScorecardManager().getScorecardResultManagerDAO(); 
			srmDAO.duplicateScorecardResults(scorecard);
			
			return true;
		} catch (Exception e) {
			log.error("Failed to copy profile", e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}

			return false;
		} finally {
			// Also covers early returns that leave the second transaction open, such as the
			// modification checks.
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
	 * Copies one source run under crkKey and the new version key. It then copies every mapped
	 * table that has PROFILE_VERSION_KEY or PROFILE_RUN_KEY, remapping function, record and field
	 * keys through the three maps.
	 */
	private void duplicateProfileRun(Session session, Object cpvKeyT, Object crkKey, NullableType st1, Object session1,
			Object sKey, Map<Object, Object> fkm, Map<Object, Object> crk, Map<Object, Object> idm) {
		// There is no column list, so the select order must match IDP_PROFILE_RUN's column order,
		// with the version key and run key first.
		String query = "insert into %1$sIDP_PROFILE_RUN "
				+ "select :profileVersionKey,:profileRunKey,RUN_STATUS,TIME_CREATED,IS_LATEST,PROFILE_NAME,NUM_SESSIONS from %1$sIDP_PROFILE_RUN profDef"
				+ " where profDef.PROFILE_RUN_KEY = :sourceProfileKey";

		SQLQuery sqlQuery = session.createSQLQuery(addSchema(query));
		sqlQuery.setParameter("profileVersionKey", cpvKeyT);
		sqlQuery.setParameter("profileRunKey", crkKey);
		sqlQuery.setParameter("sourceProfileKey", sKey);

		sqlQuery.executeUpdate();

		Configuration cf = sessionBuilder.getConfig();

		Iterator<?> it11 = cf.getClassMappings();
		// tables already copied or not to be copied per run
		Map<String, Boolean> m11 = new HashMap<String, Boolean>();
		// Version, run and field view rows are inserted elsewhere. IDP_VERBOSE_FIELD_DTL_RES is
		// never copied per run.
		m11.put("IDP_PROFILE_VERSION", Boolean.TRUE);
		m11.put("IDP_PROFILE_RUN", Boolean.TRUE);
		m11.put("IDP_VERBOSE_FIELD_DTL_RES", Boolean.TRUE);
		
		m11.put("IDP_FIELD_VIEW", Boolean.TRUE);

		while (it11.hasNext()) {
			PersistentClass pc = (PersistentClass) it11.next();
			String key = pc.getTable().getQuotedName();
			if (m11.containsKey(key)) {
				continue;
			}

			// Marks the table so that a second class mapped to it is not copied again.
			m11.put(key, Boolean.TRUE);
			Iterator<?> it22 = pc.getTable().getColumnIterator();
			boolean profColumn = false;
			
			boolean profColumnR = false;
			List<String> modCol = new ArrayList<String>();
			while (it22.hasNext()) {
				Column col = (Column) it22.next();
				String qn = col.getQuotedName();
				// Only key columns affect copying. Function, record and field keys are collected
				// for remapping.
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
			// Tables with neither version nor run key are not tied to a run and are skipped.
			if (!profColumn && !profColumnR) {
				continue;
			}
			if (key.equals("IDP_FUNCTION_RES_SMRY") || 
				key.equals("IDP_DOM_INF_RES_SMRY") ||
				key.equals("IDP_AGG_RES_SMRY_DTL") ||
				key.equals("IDP_FUNCTION_VIEW")) {
				
				copyTableVerbose(session, cpvKeyT, crkKey, session1, sKey, fkm, crk, idm, pc, key, profColumn, profColumnR, modCol, st1);
			}
			else {
				copyTableLimit(session, cpvKeyT, crkKey, session1, sKey, fkm, crk, idm, pc, key, profColumn, profColumnR, modCol, st1);
			}
		}
	}

}

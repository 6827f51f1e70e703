/*
 * Merges the overlapping PKFK source groups ("clusters") of one profile task's latest running run
 * so that each profiled record ends up in a single group, then writes the result back to the
 * database. mergeClusters drives a fixed sequence. readClusters loads the links between groups and
 * records into clusterMap and profileableRecordMap. finalizeClusters picks each record's final
 * cluster using the precedence rules of ClusterType and ClusterInfo. updateClusters then deletes
 * losing groups and surplus summary rows and rewrites group IDs in one transaction, and
 * updateTaskStatus marks the run Success or Failure. The two maps and profileRunKey are filled by
 * the read step and used by every later step, and nothing clears them, so a second merge on the
 * same instance would start from the first one's state.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAOImpl;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

public class FKClusterMerger {
    private String profileModelIdentifier;
    private String profileTaskIdentifier;
    /**
     * Run whose rows are merged. It stays -1 until readClusters sees its first row, and remains -1
     * if the query returns nothing, in which case later statements filter on -1.
     */
    private long profileRunKey = -1;
    private SessionFactory sessionFactory;
    private TargetConnectInfo targetConnection;
    /**
     * Keyed by SOURCE_GROUP_ID. After modifyTable_IDP_SOURCE_GROUP removes every kept cluster, it
     * holds only the clusters that were deleted, which the logger relies on.
     */
    private Map<Long, ClusterInfo> clusterMap;
    /**
     * Keyed by PR_ID, with one entry per profiled record, linked both ways with its clusters.
     */
    private Map<String, ProfileableRecordInfo> profileableRecordMap;
    /**
     * Cluster count taken right after reading, before any cluster is dropped.
     */
    private int initialClusterCount = 0;

    /**
     * Maximum number of IDs or records bound per generated statement; the batching loops below
     * split their work into chunks of this size.
     */
    private static final int STEP_INDEX = 100;
    private static final String TBL_IDP_SOURCE_GROUP_SMRY="IDP_SOURCE_GROUP_SMRY"; // NO I18N
    private static final String TBL_IDP_SOURCE_GROUP_DETAILS_PKFK="IDP_SOURCE_GROUP_DETAILS_PKFK"; // NO I18N

    /**
     * Parameters are 1 the model identifier as PARENT_ID, 2 the source group type, 3 and 4 the
     * task identifier, and 5 the run status. The subquery keeps only the highest PROFILE_RUN_KEY
     * of this task with that status, so every returned row belongs to one run. All four %s slots
     * take the same schema prefix.
     */
    private static final String GET_LATEST_PKFK_CLUSTERS=
        "SELECT " +
            "c1.SOURCE_GROUP_ID, c1.TYPE, s1.PROFILE_RUN_KEY, s1.PR_ID " +
        "FROM " +
            "%1$sIDP_SOURCE_GROUP c1, " +
            "%2$sIDP_SOURCE_GROUP_SMRY s1 " +
        "WHERE " +
            "c1.PARENT_ID=? AND " +
            "c1.SOURCE_GROUP_TYPE=? AND " +
            "c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND " +
            "s1.PT_ID=? AND " +
            "s1.PROFILE_RUN_KEY=(" +
                "SELECT " +
                    "max(s2.PROFILE_RUN_KEY) " +
                "FROM " +
                    "%3$sIDP_SOURCE_GROUP_SMRY s2, " +
                    "%4$sIDP_PROFILE_RUN rn " +
                "WHERE " +
                    "s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND " +
                    "s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND " +
                    "s2.PT_ID=? AND " +
                    "rn.RUN_STATUS=?" +
            ") " +
        "ORDER BY " +
            "c1.SOURCE_GROUP_ID ASC";

    private static final String DELETE_FROM_IDP_SOURCE_GROUP=
        "DELETE FROM %1$sIDP_SOURCE_GROUP WHERE SOURCE_GROUP_ID IN (%2$s)";

    /**
     * Fragments combined by modifyTable_IDP_SOURCE_GROUP_SMRY: the second is repeated once per
     * record, joined by the third, and placed into the first.
     */
    private static final String DELETE_FROM_IDP_SOURCE_GROUP_SMRY_1=
        "DELETE FROM %1$sIDP_SOURCE_GROUP_SMRY WHERE PROFILE_RUN_KEY=? AND (%2$s)";
    private static final String DELETE_FROM_IDP_SOURCE_GROUP_SMRY_2=
        "(PR_ID = ? AND SOURCE_GROUP_ID <> ?) ";
    private static final String DELETE_FROM_IDP_SOURCE_GROUP_SMRY_3=
        "OR ";

    /**
     * The second fragment is repeated once per record inside the CASE, so each PR_ID gets its own
     * target group ID in one statement. The table name is a format argument, so the same text
     * serves both the summary table and the details table.
     */
    private static final String UPDATE_IDP_SOURCE_GROUP_SMRY_N_DETAILS_1=
        "UPDATE %1$s%2$s SET SOURCE_GROUP_ID = CASE %3$s ELSE SOURCE_GROUP_ID END WHERE PROFILE_RUN_KEY=? AND PR_ID IN (%4$s)";
    private static final String UPDATE_IDP_SOURCE_GROUP_SMRY_N_DETAILS_2=
        "WHEN PR_ID=? THEN ? ";

    private static final String UPDATE_PROFILE_RUN_STATUS=
        "UPDATE %1$sIDP_PROFILE_RUN SET RUN_STATUS=? WHERE PROFILE_RUN_KEY=?";

    /**
     * Fetches the session factory and target connection from the result manager's DAO. Any
     * failure, including a failed cast, is rethrown unchecked, so construction either yields both
     * handles or fails.
     */
    public FKClusterMerger(String profileModelIdentifier, String profileTaskIdentifier) {
        this.profileModelIdentifier=profileModelIdentifier;
        this.profileTaskIdentifier=profileTaskIdentifier;
        clusterMap=new HashMap<Long, ClusterInfo>();
        profileableRecordMap=new HashMap<String, ProfileableRecordInfo>();

        try {
            ProfileResultManagerDAOImpl resDAO=
                (ProfileResultManagerDAOImpl)((ProfileResultManagerImpl)ServiceFactory.getInstance()
                        .getProfileResultManager())
                            .getProfileResultManagerDAO();
            sessionFactory=resDAO.getSessionFactory();
            targetConnection=resDAO.getTargetConnection();
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * The logger is created first so that its start time covers the whole merge, and it logs only
     * on success. Any exception from a step marks the run as Failure and is rethrown wrapped.
     */
    public void mergeClusters() {
        try {
            ClusterInfoLogger cil=new ClusterInfoLogger();
            // Reads only the latest run still in Running state; that same run's status is set at
            // the end.
            readClusters(ProfileTaskStatus.eRunning);
            finalizeClusters();
            updateClusters();
            updateTaskStatus(ProfileTaskStatus.eSuccess);
            cil.log();
        } catch(Exception e) {
            updateTaskStatus(ProfileTaskStatus.eFailure);
            throw new RuntimeException(e);
        }
    }

    /**
     * Records its construction time. log() reports the record count, the initial and remaining
     * cluster counts, and the elapsed seconds.
     */
    private class ClusterInfoLogger {
        long initTime=System.currentTimeMillis();
        private ProfilingLogger logger=ProfilingLogger.getLogger(ClusterInfoLogger.class);

        public ClusterInfoLogger() {
        }

        public void log() {
            long t2=System.currentTimeMillis();
            logger.debug("EDDFKInference:- Total number of records which participated in entity discovery is: " // NO I18N
                    +profileableRecordMap.size());
            logger.debug("EDDFKInference:- Initial number of entities discovered across multiple mappings is: " // NO I18N
                    +initialClusterCount);
            // By now clusterMap holds only the dropped clusters, so subtracting gives the
            // survivors; for example, 40 read and 15 dropped logs 25.
            logger.debug("EDDFKInference:- Number of entities after merging is: " // NO I18N
                    +(initialClusterCount-clusterMap.size()));
            logger.debug("EDDFKInference:- Total time taken for merging entities is: " // NO I18N
                    +(t2-initTime)/1000.0 + "(s)"); // NO I18N
        }
    }

    /**
     * Precedence runs eCluster above eSelfReference above eStandAlone, and a record drawn to
     * several clusters settles on the highest.
     */
    private enum ClusterType {
        eCluster,
        eStandAlone,
        eSelfReference;

        /**
         * Returns true when this type may replace type2: eCluster beats everything, equal types
         * tie, any type beats null, and eSelfReference beats eStandAlone. For example, eStandAlone
         * against eSelfReference returns false.
         */
        public boolean isPrecedenceGreaterOrEqual(ClusterType type2) {
            return eCluster == this ||
                    this == type2 ||
                    null == type2 ||
                        eSelfReference == this && eStandAlone == type2;
        }

        /**
         * Maps the TYPE column; any value other than 0, 1 or 2 yields null.
         */
        public static ClusterType getType(int type) {
            switch(type) {
                case 0:
                    return eCluster;

                case 1:
                    return eStandAlone;

                case 2:
                    return eSelfReference;

                default:
                    return null;
            }
        }
    }

    /**
     * toString yields the text bound as RUN_STATUS, both in the read query and in the status
     * update.
     */
    private enum ProfileTaskStatus {
        eFailure("Failure"), // NO I18N
        eRunning("Running"), // NO I18N
        eSuccess("Success"), // NO I18N
        eResultSuccess("ResultSuccess"); // NO I18N

        private String status;

        ProfileTaskStatus(String status) {
            this.status=status;
        }

        public String toString() {
            return status;
        }
    }

    /**
     * Per-record view of the cluster graph. It holds the clusters its rows belong to directly, the
     * best same-type cluster reached through other records, and the cluster chosen at the end.
     */
    private class ProfileableRecordInfo {
        private String profileableRecordID;
        /**
         * Holds the first direct cluster. The set below is created only when a second cluster
         * arrives, and it then also contains this first one.
         */
        private ClusterInfo directlyAssociatedCluster;
        private Set<ClusterInfo> directlyAssociatedClusters;
        private ClusterInfo indirectlyAssociatedCluster;
        private ClusterInfo finalCluster;

        public ProfileableRecordInfo(String profileableRecordID) {
            this.profileableRecordID=profileableRecordID;
        }

        /**
         * On a second or later cluster, the new cluster is first pushed as the indirect cluster to
         * every record reachable through the earlier same-type clusters, and only then added to
         * the set, so the walk covers only the clusters the record already had. The indirect
         * cluster is cleared if it has just become a direct one.
         */
        public void addDirectlyAssociatedCluster(ClusterInfo directlyAssociatedCluster) {
            if( null != this.directlyAssociatedCluster ) {
                if( null == directlyAssociatedClusters ) {
                    directlyAssociatedClusters=new HashSet<ClusterInfo>();
                    directlyAssociatedClusters.add(this.directlyAssociatedCluster);
                }
                Collection<ClusterInfo> skipClusters=new HashSet<ClusterInfo>();
                // The record itself is pre-marked as visited, so the walk never changes its own
                // indirect cluster.
                Collection<ProfileableRecordInfo> skipRecords=new HashSet<ProfileableRecordInfo>(Arrays.asList(new ProfileableRecordInfo[]{this}));
                setIndirectClusters(directlyAssociatedClusters, directlyAssociatedCluster, skipClusters, skipRecords);
                directlyAssociatedClusters.add(directlyAssociatedCluster);
            } else {
                this.directlyAssociatedCluster=directlyAssociatedCluster;
            }
            if( indirectlyAssociatedCluster == directlyAssociatedCluster ) {
                indirectlyAssociatedCluster=null;
            }
        }

        /**
         * Depth-first walk over records and clusters, limited to clusters of indirectCluster's
         * type. skipClusters and skipRecords are shared across the recursion, so each cluster and
         * record is visited at most once and cycles end.
         */
        private void setIndirectClusters(Collection<ClusterInfo> directClusters, ClusterInfo indirectCluster,
                    Collection<ClusterInfo> skipClusters, Collection<ProfileableRecordInfo> skipRecords) {
            for( ClusterInfo clusterInfo : directClusters ) {
                if( clusterInfo.getClusterType() != indirectCluster.getClusterType() || skipClusters.contains(clusterInfo) ) {
                    continue;
                }
                skipClusters.add(clusterInfo);
                for( ProfileableRecordInfo recordInfo : clusterInfo.getProfileableRecordInfos() ) {
                    if( skipRecords.contains(recordInfo) ) {
                        continue;
                    }
                    skipRecords.add(recordInfo);
                    recordInfo.setIndirectCluster(indirectCluster, skipClusters, skipRecords);
                }
            }
        }

        /**
         * Adopts the cluster only if it is not already a direct cluster, differs from the current
         * indirect cluster and wins on precedence. The walk continues through this record's direct
         * clusters whether or not the cluster was adopted.
         */
        private void setIndirectCluster(ClusterInfo indirectlyAssociatedCluster,
                        Collection<ClusterInfo> skipClusters, Collection<ProfileableRecordInfo> skipRecords) {
            Collection<ClusterInfo> directClusters=getDirectClusters();
            if( false == directClusters.contains(indirectlyAssociatedCluster) && this.indirectlyAssociatedCluster != indirectlyAssociatedCluster &&
                    indirectlyAssociatedCluster.isPrecedenceGreaterOrEqual(this.indirectlyAssociatedCluster) ) {
                this.indirectlyAssociatedCluster=indirectlyAssociatedCluster;
            }
            setIndirectClusters(directClusters, indirectlyAssociatedCluster, skipClusters, skipRecords);
        }

        public String getProfileableRecordID() {
            return profileableRecordID;
        }

        public ClusterInfo getIndirectCluster() {
            return indirectlyAssociatedCluster;
        }

        /**
         * Returns the set once there are two or more clusters, otherwise a one-element list
         * holding the single cluster.
         */
        public Collection<ClusterInfo> getDirectClusters() {
            return null!=directlyAssociatedClusters?directlyAssociatedClusters:
                    Arrays.asList(new ClusterInfo[]{directlyAssociatedCluster});
        }

        /**
         * Starts from the indirect cluster and lets each direct cluster of greater or equal
         * precedence replace it. For example, direct eCluster 5 and 9 with indirect eCluster 12
         * give 12, while direct 5 and 14 give 14.
         */
        public ClusterInfo finalizeCluster() {
            finalCluster=indirectlyAssociatedCluster;
            for( ClusterInfo clusterInfo : getDirectClusters() ) {
                if( clusterInfo.isPrecedenceGreaterOrEqual(finalCluster) ) {
                    finalCluster=clusterInfo;
                }
            }
            return finalCluster;
        }

        /**
         * When the final cluster is overridden, the indirect cluster is set to the same value.
         * That makes the record count as "final equals indirect" in the summary-delete and update
         * steps.
         */
        public void setFinalCluster(ClusterInfo finalCluster) {
            if( this.finalCluster != finalCluster ) {
                this.finalCluster=finalCluster;
                indirectlyAssociatedCluster=finalCluster;
            }
        }

        public ClusterInfo getFinalCluster() {
            return finalCluster;
        }
    }

    /**
     * A source group read from the database, together with the records that belong to it directly.
     */
    private class ClusterInfo {
        private long clusterID;
        private ClusterType clusterType;
        private Set<ProfileableRecordInfo> profileableRecordInfos;

        public ClusterInfo(long clusterID, int clusterType) {
            this.clusterID=clusterID;
            this.clusterType=ClusterType.getType(clusterType);
            profileableRecordInfos=new HashSet<ProfileableRecordInfo>();
        }

        public void addDirectlyAssociatedProfileableRecord(ProfileableRecordInfo recordInfo) {
            profileableRecordInfos.add(recordInfo);
        }

        public long getClusterID() {
            return clusterID;
        }

        public ClusterType getClusterType() {
            return clusterType;
        }

        public Collection<ProfileableRecordInfo> getProfileableRecordInfos() {
            return profileableRecordInfos;
        }

        /**
         * A null argument always loses. With equal types, the higher cluster ID wins and equal IDs
         * count as a win; with different types, ClusterType decides. For example, eSelfReference 3
         * against eStandAlone 8 is true, and the reverse is false.
         */
        public boolean isPrecedenceGreaterOrEqual(ClusterInfo clusterInfo2) {
            if( null == clusterInfo2 ) {
                return true;
            }
            boolean isPrecedenceGreaterOrEqual=false;
            if( clusterType.isPrecedenceGreaterOrEqual(clusterInfo2.clusterType) ) {
                if( clusterType == clusterInfo2.clusterType ) {
                    isPrecedenceGreaterOrEqual=clusterID >= clusterInfo2.clusterID;
                } else {
                    isPrecedenceGreaterOrEqual=true;
                }
            }
            return isPrecedenceGreaterOrEqual;
        }
    }

    /**
     * Builds the in-memory graph from one query. Each row links one cluster to one record,
     * creating either side on first sight, so repeated IDs across rows collapse onto one object.
     */
    private void readClusters(ProfileTaskStatus taskStatus) throws SQLException {
        Session session=null;
        ResultSet rs=null;
        PreparedStatement stmt=null;
        try {
            session=sessionFactory.openSession();
            String schemaName=DbUtil.getPrefixWithSchemaName(targetConnection);
            String sqlQuery=String.format(GET_LATEST_PKFK_CLUSTERS,
                    schemaName,schemaName,schemaName,schemaName);
            stmt=session.connection().prepareStatement(sqlQuery);
            stmt.setString(1,profileModelIdentifier);
            stmt.setString(2,"PKFK"); // NO I18N
            stmt.setString(3,profileTaskIdentifier);
            stmt.setString(4,profileTaskIdentifier);
            stmt.setString(5,taskStatus.toString());
            rs=stmt.executeQuery();
            while( rs.next() ) {
                // The subquery yields a single run key, so the first row's key holds for every
                // row.
                if( -1==profileRunKey ) {
                    profileRunKey=rs.getLong("PROFILE_RUN_KEY"); // NO I18N
                }

                long clusterID=rs.getLong("SOURCE_GROUP_ID"); // NO I18N
                ClusterInfo clusterInfo=clusterMap.get(clusterID);
                if( null == clusterInfo ) {
                    clusterInfo=new ClusterInfo(clusterID,rs.getInt("TYPE")); // NO I18N
                    clusterMap.put(clusterID,clusterInfo);
                }

                String profileRecordID=rs.getString("PR_ID"); // NO I18N
                ProfileableRecordInfo profileableRecordInfo=profileableRecordMap.get(profileRecordID);
                if( null == profileableRecordInfo ) {
                    profileableRecordInfo=new ProfileableRecordInfo(profileRecordID);
                    profileableRecordMap.put(profileRecordID,profileableRecordInfo);
                }

                clusterInfo.addDirectlyAssociatedProfileableRecord(profileableRecordInfo);
                // Linking here triggers indirect propagation, so indirect clusters build up as the
                // rows arrive.
                profileableRecordInfo.addDirectlyAssociatedCluster(clusterInfo);
            }
        } finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
        // Taken before any deletion, for the log.
        initialClusterCount=clusterMap.size();
    }

    /**
     * Resolves each record's final cluster, then merges across the whole run. Every record whose
     * final cluster is eSelfReference moves to the single highest-ID eSelfReference cluster among
     * them, and likewise for eStandAlone; eCluster results stay per record.
     */
    private void finalizeClusters() {
        ClusterInfo selfRefCluster=null;
        List<ProfileableRecordInfo> selfRefRecords=new ArrayList<ProfileableRecordInfo>();
        ClusterInfo standaloneCluster=null;
        List<ProfileableRecordInfo> standAloneRecords=new ArrayList<ProfileableRecordInfo>();

        for( ProfileableRecordInfo recordInfo : profileableRecordMap.values() ) {
            ClusterInfo finalCluster=recordInfo.finalizeCluster();
            if( finalCluster.getClusterType() == ClusterType.eSelfReference ) {
                selfRefRecords.add(recordInfo);
                if( finalCluster.isPrecedenceGreaterOrEqual(selfRefCluster) ) {
                    selfRefCluster=finalCluster;
                }
            } else if( finalCluster.getClusterType() == ClusterType.eStandAlone ) {
                standAloneRecords.add(recordInfo);
                if( finalCluster.isPrecedenceGreaterOrEqual(standaloneCluster) ) {
                    standaloneCluster=finalCluster;
                }
            }
        }

        for( ProfileableRecordInfo selfRefRecord : selfRefRecords ) {
            selfRefRecord.setFinalCluster(selfRefCluster);
        }

        for( ProfileableRecordInfo standAloneRecord : standAloneRecords ) {
            standAloneRecord.setFinalCluster(standaloneCluster);
        }
    }

    /**
     * Runs the three table changes on one JDBC connection inside a Hibernate transaction, with
     * auto-commit off and the prior mode restored afterwards. On HibernateException it rolls back,
     * so none of the deletes or updates persist.
     */
    private void updateClusters() throws HibernateException {
        Session session=null;
        Transaction tx=null;
        try {
            session=sessionFactory.openSession();
            tx=session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    boolean prevCommitMode=connection.getAutoCommit();
                    try {
                        connection.setAutoCommit(false);
                        modifyTable_IDP_SOURCE_GROUP(connection);
                        modifyTable_IDP_SOURCE_GROUP_SMRY(connection);
                        modifyTable_IDP_SOURCE_GROUP_DETAILS_PKFK(connection);
                    } finally {
                        connection.setAutoCommit(prevCommitMode);
                    }
                }
            });
            tx.commit();
        } catch(HibernateException e) {
            if( null != tx ) {
                tx.rollback();
            }
            throw e;
        } finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Removes from clusterMap every cluster that is some record's final cluster; whatever remains
     * is no longer used and is deleted in chunks. This permanently changes clusterMap.
     */
    private void modifyTable_IDP_SOURCE_GROUP(Connection connection) throws SQLException {
        for( ProfileableRecordInfo recordInfo : profileableRecordMap.values() ) {
            clusterMap.remove(recordInfo.getFinalCluster().getClusterID());
        }

        if( clusterMap.isEmpty() ) {
            return;
        }

        int clusterCountToDrop=clusterMap.size();
        PreparedStatement stmt=null;
        try {
            int startIndex=0, endIndex=0;
            List<Long> clustersToDrop=new ArrayList<Long>(clusterMap.keySet());
            String schemaName=DbUtil.getPrefixWithSchemaName(targetConnection);
            do {
                // endIndex is the chunk end capped at the total; for example, 250 clusters give
                // chunks 0-100, 100-200 and 200-250.
                endIndex=clusterCountToDrop<startIndex+STEP_INDEX?clusterCountToDrop:startIndex+STEP_INDEX;
                int subListCount=endIndex-startIndex;
                // A statement is prepared for the first chunk and reused while chunks stay full. A
                // shorter last chunk needs fewer placeholders, so the statement is rebuilt for it.
                if( null == stmt || subListCount != STEP_INDEX ) {
                    String strClusterIDsParameter="?"; // NO I18N
                    for( int i=1; i < subListCount; i++ ) {
                        strClusterIDsParameter+=",?"; // NO I18N
                    }
                    String sqlQuery=String.format(DELETE_FROM_IDP_SOURCE_GROUP,
                        schemaName,strClusterIDsParameter);
                    DbUtil.closeStatement(stmt);
                    stmt=connection.prepareStatement(sqlQuery);
                }
                for( int j=0; j < subListCount; j++ ) {
                    stmt.setLong(1+j,clustersToDrop.get(startIndex+j));
                }
                stmt.executeUpdate();
                startIndex=endIndex;
            } while( startIndex < clusterCountToDrop );
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Records with several direct clusters have one summary row per cluster in this run, and all
     * but one of those rows are deleted. Summary rows of the affected records then get their group
     * ID rewritten.
     */
    private void modifyTable_IDP_SOURCE_GROUP_SMRY(Connection connection) throws SQLException {
        List<ProfileableRecordInfo> recordsToDrop=new ArrayList<ProfileableRecordInfo>();
        for( ProfileableRecordInfo recordInfo : profileableRecordMap.values() ) {
            if( 1 < recordInfo.getDirectClusters().size() ) {
                recordsToDrop.add(recordInfo);
            }
        }

        if( !recordsToDrop.isEmpty() ) {
            int recordCountToDrop=recordsToDrop.size();
            PreparedStatement stmt=null;
            try {
                int startIndex=0, endIndex=0;
                String schemaName=DbUtil.getPrefixWithSchemaName(targetConnection);
                do {
                    endIndex=recordCountToDrop<startIndex+STEP_INDEX?recordCountToDrop:startIndex+STEP_INDEX;
                    int subListCount=endIndex-startIndex;
                    if( null == stmt || subListCount != STEP_INDEX ) {
                        String strDropConditions=DELETE_FROM_IDP_SOURCE_GROUP_SMRY_2;
                        for( int i=1; i < subListCount; i++ ) {
                            strDropConditions+=(DELETE_FROM_IDP_SOURCE_GROUP_SMRY_3+DELETE_FROM_IDP_SOURCE_GROUP_SMRY_2);
                        }
                        String sqlQuery=String.format(DELETE_FROM_IDP_SOURCE_GROUP_SMRY_1,
                            schemaName,strDropConditions);
                        DbUtil.closeStatement(stmt);
                        stmt=connection.prepareStatement(sqlQuery);
                    }
                    // Parameter 1 is the run key. Each record then binds its PR_ID and the cluster
                    // ID to keep at 2i+2 and 2i+3, so three records use indexes 1 to 7.
                    stmt.setLong(1,profileRunKey);
                    for( int i=0, j=2; i < subListCount; i++ ) {
                        ProfileableRecordInfo recordInfo=recordsToDrop.get(startIndex+i);
                        stmt.setString(j++,recordInfo.getProfileableRecordID());
                        long clusterIDToKeep=recordInfo.getFinalCluster().getClusterID();
                        // When the final cluster equals the indirect one, the row of the first
                        // direct cluster in set iteration order is kept instead. Such records are
                        // exactly the ones updateClusterIDs rewrites, so that row then receives
                        // the final group ID.
                        if( recordInfo.getFinalCluster() == recordInfo.getIndirectCluster() ) {
                            clusterIDToKeep=recordInfo.getDirectClusters().iterator().next().getClusterID();
                        }
                        stmt.setLong(j++,clusterIDToKeep);
                    }
                    stmt.executeUpdate();
                    startIndex=endIndex;
                } while( startIndex < recordCountToDrop );
            } finally {
                DbUtil.closeStatement(stmt);
            }
        }

        // Runs even when nothing was deleted, because records with a single direct cluster can
        // still need a new group ID.
        updateClusterIDs(connection,TBL_IDP_SOURCE_GROUP_SMRY);
    }

    /**
     * Details rows are never deleted, only re-pointed; getProfileableRecordsToUpdate adds records
     * with several clusters for this table.
     */
    private void modifyTable_IDP_SOURCE_GROUP_DETAILS_PKFK(Connection connection) throws SQLException {
        updateClusterIDs(connection,TBL_IDP_SOURCE_GROUP_DETAILS_PKFK);
    }

    /**
     * Rewrites SOURCE_GROUP_ID for the selected records in chunks. Each chunk uses one statement
     * whose CASE maps each PR_ID to its final cluster ID, limited to this run and those PR_IDs.
     * For n records, the CASE pairs take indexes 1 to 2n, the run key 2n+1, and the IN list 2n+2
     * to 3n+1; n=2 gives 1-4, 5 and 6-7.
     */
    private void updateClusterIDs(Connection connection, String strTableName)
            throws SQLException {
        List<ProfileableRecordInfo> recordsToUpdate=getProfileableRecordsToUpdate(strTableName);
        if( recordsToUpdate.isEmpty() ) {
            return;
        }

        int recordCount=recordsToUpdate.size();
        PreparedStatement stmt=null;
        try {
            int startIndex=0, endIndex=0;
            String schemaName=DbUtil.getPrefixWithSchemaName(targetConnection);
            do {
                endIndex=recordCount<startIndex+STEP_INDEX?recordCount:startIndex+STEP_INDEX;
                int subListCount=endIndex-startIndex;
                if( null == stmt || subListCount != STEP_INDEX ) {
                    String strUpdateConditions=UPDATE_IDP_SOURCE_GROUP_SMRY_N_DETAILS_2;
                    String strPRIDsParameter="?"; // NO I18N
                    for( int i=1; i < subListCount; i++ ) {
                        strUpdateConditions+=UPDATE_IDP_SOURCE_GROUP_SMRY_N_DETAILS_2;
                        strPRIDsParameter+=",?"; // NO I18N
                    }
                    String sqlQuery=String.format(
                        UPDATE_IDP_SOURCE_GROUP_SMRY_N_DETAILS_1,schemaName,strTableName,strUpdateConditions,strPRIDsParameter);
                    DbUtil.closeStatement(stmt);
                    stmt=connection.prepareStatement(sqlQuery);
                }
                int j=1;
                // PR_ID IN (...) parameters follow the CASE pairs and the PROFILE_RUN_KEY parameter
                for( int i=0, k=2*(subListCount+1); i < subListCount; i++ ) {
                    ProfileableRecordInfo recordInfo=recordsToUpdate.get(startIndex+i);
                    stmt.setString(j++,recordInfo.getProfileableRecordID());
                    stmt.setLong(j++,recordInfo.getFinalCluster().getClusterID());
                    stmt.setString(k+i,recordInfo.getProfileableRecordID());
                }
                // After the loop, j equals 2n+1, the slot between the CASE pairs and the IN list.
                stmt.setLong(j,profileRunKey);
                stmt.executeUpdate();
                startIndex=endIndex;
            } while( startIndex < recordCount );
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Selects records whose final cluster equals their indirect one. For the details table it also
     * adds records with several direct clusters, because their rows there were not reduced to one
     * and may sit under groups other than the final one.
     */
    private List<ProfileableRecordInfo> getProfileableRecordsToUpdate(String strTableName) {
        List<ProfileableRecordInfo> recordsToUpdate=new ArrayList<ProfileableRecordInfo>();
        for( ProfileableRecordInfo recordInfo : profileableRecordMap.values() ) {
            if( recordInfo.getFinalCluster() == recordInfo.getIndirectCluster() ||
                    1 < recordInfo.getDirectClusters().size() &&
                        TBL_IDP_SOURCE_GROUP_DETAILS_PKFK.equalsIgnoreCase(strTableName) ) {
                recordsToUpdate.add(recordInfo);
            }
        }
        return recordsToUpdate;
    }

    /**
     * Sets RUN_STATUS for profileRunKey's run in its own transaction, and does nothing for a null
     * status. If no rows were read, the key used is still -1.
     */
    private void updateTaskStatus(ProfileTaskStatus taskStatus) {
        if( null == taskStatus ) {
            return;
        }
        Session session=null;
        Transaction tx=null;
        try {
            session=sessionFactory.openSession();
            tx=session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    boolean prevCommitMode=connection.getAutoCommit();
                    PreparedStatement stmt=null;
                    try {
                        connection.setAutoCommit(false);
                        String schemaName=DbUtil.getPrefixWithSchemaName(targetConnection);
                        String sqlQuery=String.format(UPDATE_PROFILE_RUN_STATUS,schemaName);
                        stmt=connection.prepareStatement(sqlQuery);
                        stmt.setString(1,taskStatus.toString());
                        stmt.setLong(2,profileRunKey);
                        stmt.executeUpdate();
                    } finally {
                        connection.setAutoCommit(prevCommitMode);
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
        } catch(HibernateException e) {
            if( null != tx ) {
                tx.rollback();
            }
            throw e;
        } finally {
            DbUtil.closeSession(session);
        }
    }
}

/*
 * Persists a profiling task queue in four database tables: per-task run state, one context row per
 * profile, serialized tasks and serialized profile-able records. Producers enqueue tasks and
 * records. Executors pick queued tasks in priority and enqueue-time order, claim each with a
 * conditional update, report status changes and delete finished rows. Cancellation and crash
 * recovery rewrite statuses in bulk and clear serialized objects that are no longer needed. Every
 * operation opens its own Hibernate session with READ COMMITTED isolation and auto-commit off, and
 * each write runs in a transaction that is rolled back and rethrown as RuntimeException on
 * failure. All SQL is built from String.format templates whose %1$s slots receive the schema
 * prefix, and status enums are stored as text through two maps built in the constructor.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.core.exception.IllegalArgumentException;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.io.IMFBinaryInputStream;
import com.valmeto.imf.io.IMFBinaryOutputStream;
import com.valmeto.imf.io.IOException;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.ExecuteImplCmn;
import com.valmeto.profiling.services.apiimpl.MonitoringStatsTaskInfo;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskStatus;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

/**
 * <b> Implementation of {@link PersistentQueueManagerDAO}</b>
 */
public class PersistentQueueManagerDAOImpl extends ProfileBaseDAOImpl implements PersistentQueueManagerDAO,
        ProfileBaseDAO {

    /**
     * Read once per pickProfileTasks call into a local. When false, the pick query gains the
     * DISABLE_PSEUDO_GRID filter, so an executor only picks tasks whose DRIVER_DIS equals its own
     * name. Being volatile, a setter call made on another thread is seen by later picks.
     */
    private volatile boolean pseudoGridEnabled = false;

    /**
     * Forward map from Status to the text stored in the STATUS column. Only the seven members put
     * by the constructor are keys; convertToString maps every other member to the RUNNING or
     * QUEUED text.
     */
    private Map<Status, String> mapEnum2String;
    /**
     * Reverse of mapEnum2String, filled from it in the constructor, so both maps stay consistent
     * as long as members are added only to the forward map.
     */
    private Map<String, Status> mapString2Enum;

    /**
     * Feeds the RETRIES_DONE rule in updateAndCommitStatus as nMaxRetryCount - 1. With the default
     * 1, a task whose priority is not 1 may start twice before RETRIES_DONE becomes 1.
     * setMaxRetryCount changes this for later status updates.
     */
    private int nMaxRetryCount = 1;

    private static ProfilingLogger log = ProfilingLogger.getLogger(PersistentQueueManagerDAOImpl.class);

    /**
     * Maximum number of characters in the error message
     */
    private static final int MAX_ERR_MSG_LENGTH = 511;

    /**
     * Default value for RETRY_COUNT column when a profiling task is first enqueued
     */
    private static final int INITIAL_RETRY_COUNT = -1;

    /**
     * Number of IDs bound in a single IN (...) clause. Longer ID lists
     * are processed in chunks of this size.
     */
    private static final int STEP_INDEX = 200;

    //
    // Table Names
    //
    static private final String TBL_RUN_INFO = "IDP_PQ_PT_RUN_INFO";

    /**
     * The tables are linked only by ids. Run-info and both serialized tables share PT_ID, and
     * run-info PARENT_ID matches the single context row whose PARENT_ID is the profile id. Every
     * query puts a format slot in front of each table name, and that slot receives the schema
     * prefix from DbUtil.
     */
    static private final String TBL_CONTEXT = "IDP_PQ_PT_CONTEXT";

    static private final String TBL_SERIALIZED_PT = "IDP_PQ_SERIALIZED_PT";

    static private final String TBL_SERIALIZED_PR = "IDP_PQ_SERIALIZED_PR";

    //
    // Column Names
    //
    static private final String COL_PT_ID = "PT_ID";

    static private final String COL_PT_NAME = "PT_NAME";

    static private final String COL_PR_ID = "PR_ID";

    /**
     * Holds the profile id taken from the context's ProfileIdentifier; cancellation and deletion
     * by profile select on it.
     */
    static private final String COL_PARENT_ID = "PARENT_ID";

    static private final String COL_PRIORITY = "PRIORITY";

    /**
     * Holds 1 or 2 as computed by getTaskOrder. pickProfileTasks holds back order 2 rows until
     * allSTSPTaskFinished reports that the profile's order 1 rows are done.
     */
    static private final String COL_TASK_ORDER = "TASK_ORDER";

    /**
     * Name of the service that claimed the task, NULL while the task waits to be picked. Queued
     * rows with NULL here are reported as QUEUED_PQ, and crash recovery selects the crashed
     * service's claimed rows by this column.
     */
    static private final String COL_EXECUTOR_DIS = "EXECUTOR_DIS";

    /**
     * Name passed to enqueueProfileTasks. Partial-enqueue recovery and monitoring stats select on
     * it, and with pseudo grid disabled only an executor of the same name picks the task.
     */
    static private final String COL_DRIVER_DIS = "DRIVER_DIS";

    static private final String COL_STATUS = "STATUS";

    /**
     * Starts at INITIAL_RETRY_COUNT and goes up by one each time the status is set to RUNNING, so
     * -1 means the task never started; deleteFromTableForFailedModelExec relies on that.
     */
    static private final String COL_RETRY_COUNT = "RETRY_COUNT";

    /**
     * 0 while a retry is still possible and 1 once none is. Picking, zombie requeue and the order
     * 1 gate all require 0, while blob clearing treats FAILURE as final only with 1.
     */
    static private final String COL_RETRIES_DONE = "RETRIES_DONE";

    static private final String COL_ERROR_MSG = "ERROR_MSG";

    static private final String COL_PT_ENQUE_TIME = "PT_ENQUE_TIME";

    static private final String COL_SERIALIZED_PT = "SERIALIZED_PT";

    static private final String COL_SERIALIZED_PR = "SERIALIZED_PR";

    static private final String COL_PARENT_TYPE = "PARENT_TYPE";

    static private final String COL_PROFILE_NAME = "PROFILE_NAME";

    static private final String COL_PROJECT_PATH = "PROJECT_PATH";

    /**
     * 0 while a profile's chunks are still being enqueued and 1 after the last chunk. The pick
     * query joins on PT_ENQUE_DONE = 1, so no task of a half-enqueued profile is picked.
     */
    static private final String COL_PT_ENQUE_DONE = "PT_ENQUE_DONE";

    static private final String COL_HIVE_ENABLED = "HIVE_ENABLED";

    static private final String COL_MODEL_PROFILE = "MODEL_PROFILE";

    static private final String COL_SOURCE_ID = "SOURCE_ID";

    static private final String COL_USER_NAME = "USER_NAME";

    static private final String COL_SECURITY_DOM = "SECURITY_DOM";

    //
    // Query Strings
    //
    static private final String GET_STATUS = "SELECT " + COL_STATUS + "," + COL_EXECUTOR_DIS + " FROM " + "%1$s"
            + TBL_RUN_INFO + " WHERE " + COL_PT_ID + "=?";

    /**
     * Returns every run-info row of one profile, selected by PARENT_ID; getDetailedProfileStatus
     * builds one ProfileTaskStatus per row.
     */
    static private final String GET_PROFILE_STATUS = "SELECT " + COL_PT_ID + "," + COL_PT_NAME + ","
            + COL_PRIORITY + "," + COL_EXECUTOR_DIS + "," + COL_STATUS + "," + COL_ERROR_MSG + ","
            + COL_PT_ENQUE_TIME + " FROM " + "%1$s" + TBL_RUN_INFO + " WHERE " + COL_PARENT_ID + "=?";

    /**
     * Same column list as GET_PROFILE_STATUS, filtered by PT_ID instead, for getProfileTaskStatus.
     */
    static private final String GET_TASK_STATUS = "SELECT " + COL_PT_ID + "," + COL_PT_NAME + ","
            + COL_PRIORITY + "," + COL_EXECUTOR_DIS + "," + COL_STATUS + "," + COL_ERROR_MSG + ","
            + COL_PT_ENQUE_TIME + " FROM " + "%1$s" + TBL_RUN_INFO + " WHERE " + COL_PT_ID + "=?";

    /**
     * Crash recovery for one service in a single statement with 19 parameters. For STATUS,
     * CANCELLING becomes TERMINATED, and RUNNING or RESULT_SUCCESS becomes QUEUED when
     * RETRIES_DONE is 0 and FAILURE when it is 1. EXECUTOR_DIS is cleared for the requeued rows
     * and for rows already QUEUED, so they can be picked again, while TERMINATED and FAILURE rows
     * keep the crashed name. The WHERE limits the update to rows claimed by the crashed service in
     * one of the four active states.
     */
    static private final String UPDATE_ZOMBIES = "UPDATE " + "%1$s" + TBL_RUN_INFO + " SET " +

    COL_STATUS + "= CASE WHEN (" + COL_STATUS + "=?) THEN ? " + "WHEN (((" + COL_STATUS + "=?) OR ("
            + COL_STATUS + "=?)) AND (" + COL_RETRIES_DONE + "=?)) THEN ? " + "WHEN (((" + COL_STATUS + "=?) OR ("
            + COL_STATUS + "=?)) AND (" + COL_RETRIES_DONE + "=?)) THEN ? ELSE " + COL_STATUS + " END, " +

    COL_EXECUTOR_DIS + "= CASE " + "WHEN ((((" + COL_STATUS + "=?) OR (" + COL_STATUS + "=?)) AND ("
            + COL_RETRIES_DONE + "=?)) OR (" + COL_STATUS + "=?)) THEN NULL ELSE " + COL_EXECUTOR_DIS
            + " END WHERE " +

    COL_EXECUTOR_DIS + "=? AND " + COL_STATUS + " IN (?, ?, ?, ?)";

    /**
     * Clears the serialized task of the crashed service's rows that are now final: SUCCESS,
     * TERMINATED, or FAILURE with RETRIES_DONE = 1. The join to the serialized table skips rows
     * already NULL. It reads statuses written by UPDATE_ZOMBIES, so that update must commit first.
     * Slots %1$s to %3$s all take the schema prefix.
     */
    static private final String UPDATE_ZOMBIES_NULLIFY_PT = "UPDATE " + "%1$s" + TBL_SERIALIZED_PT
            + " SET SERIALIZED_PT=NULL" + " WHERE PT_ID IN (" + "SELECT " + "runinfo." + COL_PT_ID + " FROM "
            + "%2$s" + TBL_RUN_INFO + " runinfo, " + "%3$s" + TBL_SERIALIZED_PT + " serial "

            + "WHERE (runinfo." + COL_STATUS + "=? OR runinfo." + COL_STATUS + "=? " + "OR (runinfo." + COL_STATUS
            + "=? AND runinfo." + COL_RETRIES_DONE + "=?)) AND runinfo." + COL_EXECUTOR_DIS + "=? "

            + "AND runinfo." + COL_PT_ID + "=serial.PT_ID AND serial." + COL_SERIALIZED_PT + " IS NOT NULL)";

    /**
     * Record counterpart of UPDATE_ZOMBIES_NULLIFY_PT with the same five parameters, but without
     * the IS NOT NULL check, so rows already cleared are updated again.
     */
    static private final String UPDATE_ZOMBIES_NULLIFY_PR = "UPDATE " + "%1$s" + TBL_SERIALIZED_PR + " SET "
            + COL_SERIALIZED_PR + "=NULL WHERE " + COL_PT_ID + " IN (" + "SELECT " + COL_PT_ID + " FROM "
            + "%2$s" + TBL_RUN_INFO + " WHERE (" + COL_STATUS + "=? OR " + COL_STATUS + "=? OR (" + COL_STATUS
            + "=? AND " + COL_RETRIES_DONE + "=?)) AND " + COL_EXECUTOR_DIS + "=?)";

    /**
     * %2$s is a column name placed into the SQL text, not bound, so callers pass a column
     * constant; only the value and PT_ID are bound.
     */
    static private final String UPDATE_STRING_FIELD = "UPDATE " + "%1$s" + TBL_RUN_INFO + " SET %2$s=? WHERE "
            + COL_PT_ID + "=?";

    /**
     * Tasks an executor must stop: status CANCELLING and EXECUTOR_DIS equal to that executor's
     * name.
     */
    static private final String PICK_CANCELLABLE = "SELECT " + COL_PT_ID + " FROM " + "%1$s" + TBL_RUN_INFO
            + " WHERE " + COL_STATUS + "=? AND " + COL_EXECUTOR_DIS + "=?";

    /**
     * Conditional insert: a SELECT of seven bound values, with %2$s as the database's single-row
     * FROM clause, guarded by NOT EXISTS on the same PARENT_ID bound as parameter 8. It inserts 0
     * rows when the profile already has a context row, and insertIntoTaskContextTable then updates
     * that row instead.
     */
    static private final String INSERT_INTO_CONTEXT_TBL = "INSERT INTO " + "%1$s" + TBL_CONTEXT
            + " SELECT ?, ?, ?, ?, ?, ?, ? " + "%2$s WHERE NOT EXISTS " + "(SELECT * FROM " + "%3$s"
            + TBL_CONTEXT + " WHERE " + COL_PARENT_ID + "=?)";

    /**
     * Plain insert, used only for the DB2 type after UPDATE_CONTEXT_TBL matched no row; it has no
     * existence guard of its own.
     */
    static private final String INSERT_INTO_CONTEXT_TBL_DB2 = "INSERT INTO " + "%1$s" + TBL_CONTEXT + " ("
            + COL_PARENT_ID + "," + COL_PARENT_TYPE + "," + COL_PROFILE_NAME + "," + COL_PROJECT_PATH + ","
            + COL_PT_ENQUE_DONE + "," + COL_HIVE_ENABLED + "," + COL_MODEL_PROFILE + ")" + " VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Overwrites every context column except PARENT_ID and returns the updated row count, which is
     * 0 when the profile has no context row yet.
     */
    static private final String UPDATE_CONTEXT_TBL = "UPDATE " + "%1$s" + TBL_CONTEXT + " SET " + COL_PARENT_TYPE
            + "=?," + COL_PROFILE_NAME + "=?," + COL_PROJECT_PATH + "=?," + COL_PT_ENQUE_DONE + "=?,"
            + COL_HIVE_ENABLED + "=?," + COL_MODEL_PROFILE + "=?" + " WHERE " + COL_PARENT_ID + "=?";

    /**
     * Sets only PT_ENQUE_DONE. It is used on the last chunk and after removing failed tasks of a
     * partial model run.
     */
    static private final String UPDATE_CONTEXT_TBL_ENQ_DONE = "UPDATE " + "%1$s" + TBL_CONTEXT + " SET "
            + COL_PT_ENQUE_DONE + "=? WHERE " + COL_PARENT_ID + "=?";

    /**
     * Eleven bound values plus %2$s, which receives the database's current-timestamp expression,
     * so PT_ENQUE_TIME comes from the database clock. EXECUTOR_DIS and ERROR_MSG are not listed,
     * so they get the column defaults.
     */
    static private final String INSERT_INTO_RUN_INFO_TBL = "INSERT INTO " + "%1$s" + TBL_RUN_INFO + " ("
            + COL_PT_ID + "," + COL_PT_NAME + "," + COL_PARENT_ID + "," + COL_PRIORITY + "," + COL_TASK_ORDER + ","
            + COL_DRIVER_DIS + "," + COL_STATUS + "," + COL_RETRY_COUNT + "," + COL_RETRIES_DONE + ","

            + COL_PT_ENQUE_TIME + "," + COL_USER_NAME + "," + COL_SECURITY_DOM + ")" + " VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, %2$s, ?, ?)";

    /**
     * Positional insert of PT_ID and the serialized bytes, so it depends on the table's column
     * order.
     */
    static private final String INSERT_INTO_SERIALIZED_PT_TBL = "INSERT INTO " + "%1$s" + TBL_SERIALIZED_PT
            + " VALUES (?, ?)";

    /**
     * Positional insert bound by enqueueProfileableRecords as PT_ID, PR_ID, SOURCE_ID and
     * serialized bytes; it depends on the table's column order.
     */
    static private final String INSERT_INTO_SERIALIZED_PR_TBL = "INSERT INTO " + "%1$s" + TBL_SERIALIZED_PR
            + " VALUES (?, ?, ?, ?)";

    /**
     * Generic single-column delete: %2$s is the table name and %3$s the column, both placed in the
     * SQL text, and only the value is bound.
     */
    static private final String DELETE_RECORD_FROM_TBL = "DELETE FROM " + "%1$s" + "%2$s WHERE %3$s=?";

    /**
     * Deletes the task's run-info row only when its status is SUCCESS, FAILURE or TERMINATED, so
     * queued and active tasks survive.
     */
    static private final String DELETE_OLD_PT_RUN_INFO = "DELETE FROM " + "%1$s" + TBL_RUN_INFO + " WHERE "
            + COL_PT_ID + "=? AND " + COL_STATUS + " IN (?, ?, ?)";

    /**
     * %2$s is either empty, which deletes every record of the task, or DELETE_OLD_PRs1
     * pre-formatted with the schema, which adds a finished-status condition.
     */
    static private final String DELETE_OLD_PRs = "DELETE FROM" + " " + "%1$s" + TBL_SERIALIZED_PR + " WHERE "
            + COL_PT_ID + "=?" + " %2$s";

    /**
     * Formatted on its own before it is put into DELETE_OLD_PRs, so its %1$s is filled first. It
     * needs the task's run-info row to exist with a finished status.
     */
    static private final String DELETE_OLD_PRs1 = "AND EXISTS (" + "SELECT " + COL_PARENT_ID + " FROM "
            + "%1$s" + TBL_RUN_INFO + " WHERE " + COL_PT_ID + "=? AND " + COL_STATUS + " IN (?, ?, ?))";

    /**
     * Deletes rows of the serialized table named by %2$s for every task of one profile. The
     * subquery reads run-info, so the run-info rows must still exist when this runs.
     */
    static private final String DELETE_FROM_SERIALIZED_TBL1 = "DELETE FROM " + "%1$s" + "%2$s" + " WHERE "
            + COL_PT_ID + " IN (SELECT " + COL_PT_ID + " FROM " + "%3$s" + TBL_RUN_INFO + " WHERE "
            + COL_PARENT_ID + "=?)";

    /**
     * Limits deletion to listed tasks that never started: status still QUEUED, RETRY_COUNT at its
     * initial value and no executor. %4$s is the placeholder list for one chunk of ids.
     */
    static private final String DELETE_FROM_SERIALIZED_TBL2 = "DELETE FROM " + "%1$s" + "%2$s" + " WHERE "
            + COL_PT_ID + " IN (SELECT " + COL_PT_ID + " FROM " + "%3$s" + TBL_RUN_INFO + " WHERE " + COL_STATUS
            + "=? AND " + COL_RETRY_COUNT + "=? AND " + COL_PT_ID + " IN (%4$s) AND " + COL_EXECUTOR_DIS + " IS NULL)";

    /**
     * Run-info counterpart of DELETE_FROM_SERIALIZED_TBL2 with the same never-started conditions.
     * Parameters 1 and 2 are the status and retry count, and the rest are ids.
     */
    static private final String DELETE_FROM_RUNINFO_TBL = "DELETE FROM " + "%1$s" + TBL_RUN_INFO + " WHERE "
            + COL_STATUS + "=? AND " + COL_RETRY_COUNT + "=? AND " + COL_PT_ID + " IN (%2$s) AND "
            + COL_EXECUTOR_DIS + " IS NULL";

    /**
     * Candidates for picking are queued rows without an executor, or FAILURE rows, with
     * RETRIES_DONE = 0 and a context whose enqueue is done. %3$s is either empty or
     * DISABLE_PSEUDO_GRID. Rows come lowest PRIORITY first, and for equal priority oldest
     * PT_ENQUE_TIME first.
     */
    static private final String SELECT_TASK_FROM_RUN_INFO_TBL = "SELECT runinfo." + COL_PT_ID + ", runinfo."
            + COL_PARENT_ID + ", runinfo." + COL_PRIORITY + ", runinfo." + COL_TASK_ORDER + " FROM " + "%1$s"
            + TBL_RUN_INFO + " runinfo, " + "%2$s" + TBL_CONTEXT + " context " + "WHERE ((runinfo." + COL_STATUS
            + "=? AND runinfo." + COL_EXECUTOR_DIS + " IS NULL) OR runinfo." + COL_STATUS + "=?) "
            + "AND runinfo." + COL_RETRIES_DONE + "=? " + "AND runinfo." + COL_PARENT_ID + "=context."
            + COL_PARENT_ID + " AND context." + COL_PT_ENQUE_DONE + "=? %3$s ORDER BY runinfo."

            + COL_PRIORITY + ", runinfo." + COL_PT_ENQUE_TIME;

    /**
     * Adds a fifth parameter, the executor's own name, which restricts picks to tasks this service
     * enqueued as driver.
     */
    static private final String DISABLE_PSEUDO_GRID = "AND runinfo." + COL_DRIVER_DIS + "=?";

    /**
     * Finds the order 1 tasks of a profile that block order 2 tasks: those queued, running,
     * result-successful, cancelling, or failed with a retry still pending. Any row returned means
     * order 2 tasks must wait.
     */
    static private final String SELECT_TASK_FROM_RUN_INFO_TBL_1 = "SELECT " + COL_PT_ID + " FROM " + "%1$s"
            + TBL_RUN_INFO + " WHERE " + COL_PARENT_ID + "=? AND " + COL_TASK_ORDER + "=? AND " + "("
            + COL_STATUS + " IN (?, ?, ?, ?) OR (" + COL_STATUS + "=? AND " + COL_RETRIES_DONE + "=?))";

    /**
     * Tasks of the profile whose status is SUCCESS or RESULT_SUCCESS.
     */
    static private final String SELECT_SUCCESSFULLY_RAN_PT_IDS = "SELECT " + COL_PT_ID + " FROM " + "%1$s"
            + TBL_RUN_INFO + " WHERE " + COL_PARENT_ID + "=? AND " + COL_STATUS + " IN(?, ?)";

    /**
     * Claims a task by setting the executor name. The status is set to QUEUED even for a FAILURE
     * row being retried, and ERROR_MSG is cleared. The WHERE repeats the pick conditions, so a row
     * that another executor has already claimed and committed no longer matches and the update
     * count is 0.
     */
    static private final String UPDATE_TASK_WHEN_PICKING_FROM_RUN_INFO_TBL = "UPDATE " + "%1$s" + TBL_RUN_INFO
            + " SET " + COL_STATUS + "=?," + COL_EXECUTOR_DIS + "=?," + COL_ERROR_MSG + "=NULL WHERE "
            + COL_PT_ID + "=? AND " + "((" + COL_STATUS + "=? AND " + COL_EXECUTOR_DIS + " IS NULL) OR " + COL_STATUS
            + "=?) AND " + COL_RETRIES_DONE + "=?";

    /**
     * Returns a task to the queue by setting status QUEUED and clearing the executor, whatever the
     * current status; retry counters are untouched.
     */
    static private final String UNPICK_PROFILE_TASK = "UPDATE " + "%1$s" + TBL_RUN_INFO + " SET " + COL_STATUS
            + "=?," + COL_EXECUTOR_DIS + "=NULL WHERE " + COL_PT_ID + "=?";

    /**
     * Reads one task's serialized object; the column may be NULL once it has been cleared.
     */
    static private final String SELECT_SERIALIZED_PT = "SELECT " + COL_SERIALIZED_PT + " FROM " + "%1$s"
            + TBL_SERIALIZED_PT + " WHERE " + COL_PT_ID + "=?";

    /**
     * %2$s is a placeholder list of up to STEP_INDEX record ids, and parameter 1 is the task id.
     */
    static private final String SELECT_SERIALIZED_PR = "SELECT " + COL_SERIALIZED_PR + " FROM " + "%1$s"
            + TBL_SERIALIZED_PR + " WHERE " + COL_PT_ID + "=? AND " + COL_PR_ID + " IN (%2$s)";

    /**
     * SOURCE_ID of every stored record of the task, one per row.
     */
    static private final String SELECT_VPT_SOURCE_IDS = "SELECT " + COL_SOURCE_ID + " FROM " + "%1$s"
            + TBL_SERIALIZED_PR + " WHERE " + COL_PT_ID + "=?";

    /**
     * Fields needed to rebuild a ProfileContext for a picked task; the parent type is not read.
     */
    static private final String SELECT_TASK_CONTEXT = "SELECT " + COL_PROFILE_NAME + "," + COL_PROJECT_PATH
            + ", " + COL_HIVE_ENABLED + ", " + COL_MODEL_PROFILE + " FROM " + "%1$s" + TBL_CONTEXT +
            " WHERE " + COL_PARENT_ID + "=?";

    /**
     * Cancels by a lookup column, %2$s, which is PT_ID or PARENT_ID. A QUEUED row with no executor
     * is TERMINATED at once. A QUEUED, RUNNING or RESULT_SUCCESS row held by an executor becomes
     * CANCELLING, so that executor stops it. The WHERE leaves rows in other states untouched.
     */
    static private final String MARK_FOR_CANCELLATION = "UPDATE " + "%1$s" + TBL_RUN_INFO
            + " SET " + COL_STATUS + "= CASE WHEN (" + COL_STATUS + "=? AND " + COL_EXECUTOR_DIS + " IS NULL) THEN ? "
            + "WHEN (" + COL_STATUS + " IN (?, ?, ?) AND " + COL_EXECUTOR_DIS + " IS NOT NULL) THEN ? "
            + "ELSE " + COL_STATUS + " END " + "WHERE %2$s=? AND " + COL_STATUS + " IN (?, ?, ?)";

    /**
     * Returns every TERMINATED row matching the lookup, including rows terminated before this
     * call.
     */
    static private final String GET_CANCELLED_TASK_IDS = "SELECT " + COL_PT_ID + " FROM " + "%1$s"
            + TBL_RUN_INFO + " WHERE " + COL_STATUS + "=? AND %2$s=?";

    /**
     * MARK_FOR_CANCELLATION restricted to one profile and one chunk of task ids. %2$s is the
     * placeholder list, bound from parameter 11 on.
     */
    static private final String MARK_PROFILE_TASKS_FOR_CANCELLATION = "UPDATE " + "%1$s" + TBL_RUN_INFO
            + " SET " + COL_STATUS + "= CASE WHEN (" + COL_STATUS + "=? AND " + COL_EXECUTOR_DIS + " IS NULL) THEN ? "
            + "WHEN (" + COL_STATUS + " IN (?, ?, ?) AND " + COL_EXECUTOR_DIS + " IS NOT NULL) THEN ? "
            + "ELSE " + COL_STATUS + " END " + "WHERE " + COL_PARENT_ID + "=? AND " + COL_STATUS + " IN (?, ?, ?) AND "
            + COL_PT_ID + " IN (%2$s)";

    /**
     * TERMINATED rows of the profile within one chunk of task ids, bound from parameter 3 on.
     */
    static private final String GET_CANCELLED_PROFILE_TASK_IDS = "SELECT " + COL_PT_ID + " FROM " + "%1$s"
            + TBL_RUN_INFO + " WHERE " + COL_STATUS + "=? AND " + COL_PARENT_ID + "=? AND " + COL_PT_ID
            + " IN (%2$s)";

    /**
     * %2$s is either empty or UPDATE_TASK_STATUS_RUNNING, and the task id is always the last
     * parameter.
     */
    static private final String UPDATE_TASK_STATUS = "UPDATE " + "%1$s" + TBL_RUN_INFO + " SET " + COL_STATUS
            + "=?%2$s WHERE " + COL_PT_ID + "=?";

    /**
     * Appended only for RUNNING. RETRY_COUNT goes up by one. RETRIES_DONE becomes 1 when PRIORITY
     * equals the first bound value, or when PRIORITY differs and RETRY_COUNT is at least the bound
     * threshold; otherwise it keeps its value.
     */
    static private final String UPDATE_TASK_STATUS_RUNNING = "," + COL_RETRY_COUNT + "=" + COL_RETRY_COUNT + " + 1,"
            + COL_RETRIES_DONE + "= CASE WHEN (" + COL_PRIORITY + "=?) THEN ? WHEN (" + COL_PRIORITY +
            "<>? AND " + COL_RETRY_COUNT + ">=?) THEN ? ELSE " + COL_RETRIES_DONE + " END";

    /**
     * Fails every task this driver enqueued for a profile whose context still has PT_ENQUE_DONE =
     * 0, whatever the task's current status.
     */
    static private final String MARK_PARTIALLY_ENQUEUED_PTS_AS_FAILED =
            "UPDATE " + "%1$s" + TBL_RUN_INFO + " " +
                    "SET " + COL_STATUS + "=? " +
                    "WHERE " + COL_DRIVER_DIS + "=? " +
                    "AND " + COL_PARENT_ID +
                    " IN (SELECT " + COL_PARENT_ID + " FROM " + "%2$s" + TBL_CONTEXT +
                    " WHERE " + COL_PT_ENQUE_DONE + "=?)";

    /**
     * Clears the serialized tasks of the same rows that MARK_PARTIALLY_ENQUEUED_PTS_AS_FAILED
     * selects. It looks only at the driver and the enqueue flag, not at the status.
     */
    static private final String NULLIFY_PARTIALLY_ENQUEUED_PTS = "UPDATE " + "%1$s"
            + TBL_SERIALIZED_PT + " SET SERIALIZED_PT=NULL " +

            "WHERE PT_ID IN (SELECT " + COL_PT_ID + " FROM " + "%2$s"
            + TBL_RUN_INFO + " WHERE "

            + COL_DRIVER_DIS + "=? AND " + COL_PARENT_ID + " IN " + "(SELECT " + COL_PARENT_ID
            + " FROM " + "%3$s" + TBL_CONTEXT
            + " WHERE " + COL_PT_ENQUE_DONE + "=?)" +

            ")";

    /**
     * Record counterpart of NULLIFY_PARTIALLY_ENQUEUED_PTS with the same two parameters.
     */
    static private final String NULLIFY_PARTIALLY_ENQUEUED_PRS = "UPDATE " + "%1$s"
            + TBL_SERIALIZED_PR + " SET " + COL_SERIALIZED_PR + "=NULL " +

            "WHERE " + COL_PT_ID + " IN (SELECT " + COL_PT_ID + " FROM " + "%2$s"
            + TBL_RUN_INFO + " WHERE "

            + COL_DRIVER_DIS + "=? AND " + COL_PARENT_ID + " IN " + "(SELECT " + COL_PARENT_ID
            + " FROM " + "%3$s" + TBL_CONTEXT
            + " WHERE " + COL_PT_ENQUE_DONE + "=?)" +

            ")";

    /**
     * Clears one task's serialized object only if its run-info row shows a final state: SUCCESS or
     * TERMINATED, or FAILURE with RETRIES_DONE = 1. A FAILURE with a retry pending keeps the
     * object, since the retry deserializes it again.
     */
    static private final String NULLIFY_SERIALIZED_PT = "UPDATE " + "%1$s" + TBL_SERIALIZED_PT
            + " SET SERIALIZED_PT=NULL WHERE " + COL_PT_ID + "=? AND EXISTS (" + "SELECT " + COL_PT_NAME
            + " FROM " + "%2$s" + TBL_RUN_INFO + " WHERE " + COL_PT_ID + "=? AND (" + COL_STATUS + " IN (?, ?) OR ("
            + COL_STATUS + "=? AND " + COL_RETRIES_DONE + "=?)))";

    /**
     * Record counterpart of NULLIFY_SERIALIZED_PT with the same six parameters.
     */
    static private final String NULLIFY_SERIALIZED_PR = "UPDATE " + "%1$s" + TBL_SERIALIZED_PR + " SET "
            + COL_SERIALIZED_PR + "=NULL WHERE " + COL_PT_ID + "=? AND EXISTS (" + "SELECT " + COL_PT_NAME
            + " FROM " + "%2$s" + TBL_RUN_INFO + " WHERE " + COL_PT_ID + "=? AND (" + COL_STATUS + " IN (?, ?) OR ("
            + COL_STATUS + "=? AND " + COL_RETRIES_DONE + "=?)))";

    /**
     * Clears the serialized tasks of TERMINATED rows matched by the lookup column in %4$s; the
     * join skips rows that are already NULL.
     */
    static private final String NULLIFY_SERIALIZED_ABORTED_PTS = "UPDATE " + "%1$s" + TBL_SERIALIZED_PT
            + " SET SERIALIZED_PT=NULL " + "WHERE PT_ID IN (SELECT runinfo.PT_ID " +
            "FROM " + "%2$s" + TBL_RUN_INFO + " runinfo, " +
            "%3$s" + TBL_SERIALIZED_PT + " serial " +
            "WHERE runinfo.%4$s=? AND runinfo.STATUS=? " +
            "AND runinfo.PT_ID=serial.PT_ID AND serial.SERIALIZED_PT IS NOT NULL)";

    /**
     * Record counterpart of NULLIFY_SERIALIZED_ABORTED_PTS; here the lookup column is %3$s.
     */
    static private final String NULLIFY_SERIALIZED_ABORTED_PRS = "UPDATE " + "%1$s" + TBL_SERIALIZED_PR
            + " SET " + COL_SERIALIZED_PR + "=NULL WHERE " + COL_PT_ID + " IN (" +
            "SELECT " + COL_PT_ID + " FROM " + "%2$s" + TBL_RUN_INFO +
            " WHERE %3$s=? AND " + COL_STATUS + "=?" +
            ")";

    /**
     * WHERE 1=0 returns no rows, so running it only proves that the table and column can be
     * queried; a missing table makes the execution throw.
     */
    static private final String CHECK_EXISTS_RUN_INFO_TABLE = "SELECT " + COL_PT_ID + " FROM " + "%1$s" + TBL_RUN_INFO
            + " WHERE 1=0";

    static private final String CHECK_EXISTS_CONTEXT_TABLE = "SELECT " + COL_PARENT_ID + " FROM " + "%1$s"
            + TBL_CONTEXT + " WHERE 1=0";

    static private final String CHECK_EXISTS_SERIALIZED_PT_TABLE = "SELECT " + COL_PT_ID + " FROM " + "%1$s"
            + TBL_SERIALIZED_PT + " WHERE 1=0";

    static private final String CHECK_EXISTS_SERIALIZED_PR_TABLE = "SELECT " + COL_PR_ID + " FROM " + "%1$s"
            + TBL_SERIALIZED_PR + " WHERE 1=0";

    /**
     * Queued tasks of one driver, whether or not an executor has claimed them, joined with their
     * context and ordered like the pick query.
     */
    static private final String GET_TASK_INFO_TO_CREATE_MONITORING_STATS = "SELECT runinfo."
            + COL_PT_ID + ", runinfo." + COL_PT_NAME + ", runinfo." + COL_PARENT_ID + ", runinfo."
            + COL_PRIORITY + ", runinfo."
            + COL_PT_ENQUE_TIME + ", context." + COL_PARENT_TYPE + ", context." + COL_PROFILE_NAME + ", context."
            + COL_MODEL_PROFILE + ", runinfo." + COL_USER_NAME + ", runinfo." + COL_SECURITY_DOM + " FROM " + "%1$s"
            + TBL_RUN_INFO + " runinfo, " + "%2$s" + TBL_CONTEXT + " context WHERE runinfo." + COL_STATUS + "=? AND runinfo."
            + COL_DRIVER_DIS + "=? AND runinfo." + COL_PARENT_ID + "=context." + COL_PARENT_ID + " ORDER BY runinfo."

            + COL_PRIORITY + ", runinfo." + COL_PT_ENQUE_TIME;

    /**
     * Checks whether all the persistent queue tables can be queried.
     */
    public boolean pqTablesExist() {
        boolean bPQTablesExist = true;

        // The checks run in order, each in its own session. The first one that throws skips the
        // rest, and any exception, SQL or otherwise, gives false.
        try {
            runTableExistsQuery(CHECK_EXISTS_RUN_INFO_TABLE);
            runTableExistsQuery(CHECK_EXISTS_CONTEXT_TABLE);
            runTableExistsQuery(CHECK_EXISTS_SERIALIZED_PT_TABLE);
            runTableExistsQuery(CHECK_EXISTS_SERIALIZED_PR_TABLE);

        }
        catch (Exception e) {
            bPQTablesExist = false;
        }

        return bPQTablesExist;
    }

    /**
     * Takes effect at the next pickProfileTasks call; a pick already running keeps the value it
     * read.
     */
    public void setPseudoGridEnabled(boolean isEnabled) {
        pseudoGridEnabled = isEnabled;
    }

    /**
     * The result set is never read; only whether preparing and executing the query throws matters.
     * A fresh session is opened and closed for each check.
     */
    private void runTableExistsQuery(String sQuery) throws SQLException {
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sQuery, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            rs = stmt.executeQuery();
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
    }

    /**
     * Returns SQL text that is put into INSERT_INTO_RUN_INFO_TBL, chosen from the database type of
     * the target connection. Types other than Oracle and DB2 get CURRENT_TIMESTAMP.
     */
    private String getCurrDBDateTimeFuncName() {
        String sDBType = ProfileCommonUtility.getDbType(getTargetConnection().getConnectInfo());
        return sDBType.equals("Oracle") ? "SYSTIMESTAMP" :
                sDBType.equals("DB2") ? "CURRENT TIMESTAMP" : "CURRENT_TIMESTAMP";
    }

    /**
     * Supplies the FROM clause that INSERT_INTO_CONTEXT_TBL needs for its SELECT of constants: a
     * one-row dummy table on Oracle or DB2, and nothing on other types, which accept SELECT
     * without FROM.
     */
    private String getDBTempTableFromClause() {
        String sDBType = ProfileCommonUtility.getDbType(getTargetConnection().getConnectInfo());
        return sDBType.equals("Oracle") ? "FROM DUAL" :
                sDBType.equals("DB2") ? "FROM SYSIBM.SYSDUMMY1" : "";
    }

    /**
     * Read on each RUNNING status update, so the new limit applies to later updates, including
     * updates of tasks already queued.
     */
    public void setMaxRetryCount(int nMaxRetryCount) {
        this.nMaxRetryCount = nMaxRetryCount;
    }

    /**
     * Create a new session with the transaction isolation level
     * READ COMMITTED and auto commit disabled.
     * 
     * @return the session
     * @throws SQLException 
     */
    private Session getSession() throws SQLException {
        // Each call opens a new session that the caller must close through DbUtil.closeSession.
        // Isolation and auto-commit are set on its JDBC connection before any statement runs.
        Session session = sessionFactory.openSession();
        session.connection().setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        session.connection().setAutoCommit(false);
        return session;
    }

    /**
     * Constructor - Initializes the maps used for implementing the mapping
     * between Status Enum and Internal Status string.
     */
    public PersistentQueueManagerDAOImpl() {
        // Only seven members are mapped. Members such as INITIALIZING, QUEUED_PQ and NOT_RUNNING
        // get no entry, so they are never written under their own name.
        mapEnum2String = new HashMap<Status, String>();
        mapString2Enum = new HashMap<String, Status>();

        // Map the Status enum members to their corresponding string
        // representations
        mapEnum2String.put(Status.SUCCESS, "SUCCESS");
        mapEnum2String.put(Status.RESULT_SUCCESS, "RESULT_SUCCESS");
        mapEnum2String.put(Status.RUNNING, "RUNNING");
        mapEnum2String.put(Status.FAILURE, "FAILURE");
        mapEnum2String.put(Status.TERMINATED, "TERMINATED");
        mapEnum2String.put(Status.QUEUED, "QUEUED");
        mapEnum2String.put(Status.CANCELLING, "CANCELLING");

        // Map the string representations to corresponding enums
        Iterator<Status> itrStatus = mapEnum2String.keySet().iterator();
        // The reverse map is built by inverting the forward map rather than by a second list of
        // puts, so each stored string maps back to the member that produced it.
        while (itrStatus.hasNext()) {
            Status status = itrStatus.next();
            mapString2Enum.put(mapEnum2String.get(status), status);
        }
    }

    /** 
     * Get the string representation for the Status enum member.
     * Unmapped members are stored as "RUNNING" for Status.INITIALIZING
     * and as "QUEUED" otherwise.
     * @param status
     * @return the stored string
     */
    public String convertToString(Status status) {
        // Worked cases: RUNNING gives "RUNNING"; INITIALIZING has no entry and falls back to
        // "RUNNING"; QUEUED_PQ has none and falls back to "QUEUED". A null status also finds no
        // entry, since HashMap accepts a null key, and yields "QUEUED".
        String str = mapEnum2String.get(status);
        if (null == str) {
            if (Status.INITIALIZING == status) {
                str = mapEnum2String.get(Status.RUNNING);
            }
            else {
                str = mapEnum2String.get(Status.QUEUED);
            }
        }

        return str;
    }

    /**
     * Get the Enum representation for the status string.
     * 
     * @param status
     * @return the Status enum member
     */
    public Status convertToEnum(String status) {
        // Unknown text, the empty string used when no row was read, and null all give NOT_RUNNING.
        Status stat = mapString2Enum.get(status);
        if (null == stat) {
            stat = Status.NOT_RUNNING;
        }

        return stat;
    }

    /**
     * One Serialized Profile task object and corresponding row in RUN_INFO table
     * is created here for each profile task.
     * 
     * @see com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO#enqueueProfileTasks(java.util.List,
     *      com.valmeto.profiling.services.model.ProfileContext, java.lang.String)
     */
    @Override
    public void enqueueProfileTasks(final List<ProfileTask> profileTasks,
            final ProfileContext context,
            final String sDriverDIS) {
        // Everything runs in one transaction. The serialized tasks, the run-info rows and the
        // context update either all commit, or on any exception all roll back and surface as a
        // RuntimeException.
        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement ptStmt = null;
                    PreparedStatement runInfoStmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String serPTSqlQuery = String.format(INSERT_INTO_SERIALIZED_PT_TBL, schemaName);
                        // Both insert statements are prepared once and then filled per task as
                        // JDBC batches.
                        ptStmt = connection.prepareStatement(serPTSqlQuery);

                        String runInfSqlQuery = String.format(INSERT_INTO_RUN_INFO_TBL, schemaName,
                                getCurrDBDateTimeFuncName());
                        runInfoStmt = connection.prepareStatement(runInfSqlQuery);

                        // Priority, user, security domain and parent type are read from the
                        // context once and shared by every task of this call.
                        int nPriority =
                                ProfileCommonUtility.getContextTaskPriority(context);

                        String sUserName = ProfileCommonUtility.getContextUserName(context);
                        String sSecurityDomain = ProfileCommonUtility.getContextSecurityDomain(context);
                        String parentType = ProfileCommonUtility.getContextTaskParentType(context);

                        for (ProfileTask profileTask : profileTasks) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            IMFBinaryOutputStream outputStream = new IMFBinaryOutputStream(baos);
                            // If this run is for a scorecard then we write the enclosing
                            // scorecard object into the profile-tasks serialized column.
                            // Otherwise the profile task object is written
                            // into the serialized column.
                            if (parentType.equals("Scorecard")) {
                                // For a scorecard run, the same parent scorecard is serialized
                                // once per task, and each copy is stored under that task's id.
                                Scorecard scorecard =
                                        (Scorecard) IMFRuntime.getInstance().getIObjectInfo(profileTask).getParent();
                                outputStream.writeObject(scorecard);
                            }
                            else {
                                outputStream.writeObject(profileTask);
                            }

                            byte[] bytes = baos.toByteArray();

                            // The task id comes from ExecuteImplCmn for this context, and the same
                            // id keys both the serialized row and the run-info row.
                            ptStmt.setString(1, ExecuteImplCmn.getTaskIdentifier(profileTask, context)
                                    .getProfileTaskID());
                            ptStmt.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
                            ptStmt.addBatch();

                            runInfoStmt.setString(1, ExecuteImplCmn.getTaskIdentifier(profileTask, context)
                                    .getProfileTaskID());
                            runInfoStmt.setString(2, profileTask.getName());
                            runInfoStmt.setString(3, context.getProfileIdentifier().getProfileID());
                            runInfoStmt.setInt(4, nPriority);
                            runInfoStmt.setInt(5, getTaskOrder(profileTask));
                            runInfoStmt.setString(6, sDriverDIS);
                            // New rows start QUEUED with no executor, RETRY_COUNT -1 and
                            // RETRIES_DONE 0, which is the state that the pick query and the
                            // never-started deletes look for.
                            runInfoStmt.setString(7, convertToString(Status.QUEUED));
                            runInfoStmt.setInt(8, INITIAL_RETRY_COUNT);
                            runInfoStmt.setInt(9, 0);
                            runInfoStmt.setString(10, sUserName);
                            runInfoStmt.setString(11, sSecurityDomain);
                            runInfoStmt.addBatch();
                        }

                        // The serialized batch runs before the run-info batch, and the context row
                        // is written last, all in the same transaction, so pickers see none of it
                        // until commit.
                        ptStmt.executeBatch();
                        runInfoStmt.executeBatch();

                        insertIntoTaskContextTable(context, connection);
                    }
                    catch (Exception e) {
                        // Wrapping in RuntimeException lets serialization errors leave execute,
                        // whose signature allows only SQLException; the outer catch then rolls
                        // back.
                        throw new RuntimeException(e);
                    }
                    finally {
                        DbUtil.closeStatement(ptStmt);
                        DbUtil.closeStatement(runInfoStmt);
                    }
                }

            });
            tx.commit();
        }
        catch (Exception e) {
            // tx is null only if opening the session or beginning the transaction failed, in which
            // case there is nothing to roll back.
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * For the first chunk of a profile run, inserts (or updates) the row in the
     * PQ context table. For the last chunk, marks the enqueue of the profile as finished.
     * 
     * @param context The supplied context information.
     * @throws SQLException
     */
    private void insertIntoTaskContextTable(ProfileContext context, Connection connection) throws SQLException {
        // Simple validation of the context object
        if (null == context) {
            throw IllegalArgumentException.createNullArgumentException("context");
        }

        if (null == context.getProfileIdentifier()) {
            throw IllegalArgumentException.createNullArgumentException("profile identifier");
        }

        if (null == context.getProfileIdentifier().getProfileID()) {
            throw IllegalArgumentException.createNullArgumentException("ProfileID");
        }

        // The chunk status decides what is written. "First" inserts or updates the context with
        // PT_ENQUE_DONE 0. "FirstAndLast" inserts or updates it with 1. "Last" only sets
        // PT_ENQUE_DONE to 1 on the existing row. Any other value, such as a middle chunk, writes
        // nothing to the context table.
        int nTaskEnqueueFinished = 0;
        String taskChunkStatus = ProfileCommonUtility.getContextTaskChunkStatus(context);

        if ("First".equals(taskChunkStatus)) {
            // Enqueue is marked finished only with the last chunk.
            nTaskEnqueueFinished = 0;
        }
        else if ("Last".equals(taskChunkStatus) ||
                "FirstAndLast".equals(taskChunkStatus)) {
            nTaskEnqueueFinished = 1;
        }
        if ("First".equals(taskChunkStatus) || "FirstAndLast".equals(taskChunkStatus)) {
            String sDBType = ProfileCommonUtility.getDbType(getTargetConnection().getConnectInfo());
            // On DB2 the update is tried first, and the plain insert runs only when no row
            // matched. Other databases try the guarded insert first and fall back to the update.
            // Either way the profile ends with one context row carrying the new values.
            if ("DB2".equals(sDBType)) {
                if (updateContext(context, nTaskEnqueueFinished, connection) == 0) {
                    insertContextForDB2(context, nTaskEnqueueFinished, connection);
                }
            } else {

                // First task of a profile.
                // Insert into PQ context table.
                if (0 == insertContext(context, nTaskEnqueueFinished, connection)) {
                    // The PARENT_ID is already present in the context table,
                    // so update the existing context instead.
                    updateContext(context, nTaskEnqueueFinished, connection);
                }

            }
        }
        if ("Last".equals(taskChunkStatus)) {
            // Last task of a profile.
            // Mark this in the PQ context table.
            markEnqueOfAllPTsFinished(context.getProfileIdentifier().getProfileID(), connection);
        }
    }

    /**
     * Inserts a row into the table IDP_PQ_PT_CONTEXT unless a row with the same PARENT_ID exists.
     * 
     * @param context The profile context.
     * @param nTaskEnqueueFinished The value for the PT_ENQUE_DONE field of the row.
     * @param connection The database connection to be used for the insert operation.
     * @return The number of inserted rows.
     * @throws SQLException
     */
    private int insertContext(ProfileContext context, int nTaskEnqueueFinished, Connection connection)
            throws SQLException {
        int nRetVal = 0;
        String sParentType = ProfileCommonUtility.getContextTaskParentType(context);
        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            // The schema prefix fills both the insert target and the NOT EXISTS subquery, and the
            // middle slot takes the database-specific FROM clause.
            String sqlQuery = String.format(INSERT_INTO_CONTEXT_TBL, schemaName,
                    getDBTempTableFromClause(), schemaName);
            stmt = connection.prepareStatement(sqlQuery);
            stmt.setString(1, context.getProfileIdentifier().getProfileID());
            stmt.setString(2, sParentType);
            stmt.setString(3, context.getProfileName());
            stmt.setString(4, context.getProjectPath());
            stmt.setInt(5, nTaskEnqueueFinished);
            stmt.setInt(6, context.isHiveEnabled() ? 1 : 0);
            stmt.setInt(7, context.isModelProfile() ? 1 : 0);
            // Parameter 8 repeats the profile id for the NOT EXISTS check.
            stmt.setString(8, context.getProfileIdentifier().getProfileID());
            // The count is 1 when a row was added and 0 when the guard found the profile already
            // present.
            nRetVal = stmt.executeUpdate();
        }
        finally {
            DbUtil.closeStatement(stmt);
        }

        return nRetVal;
    }

    /**
     * Inserts a row into the table IDP_PQ_PT_CONTEXT (DB2 form).
     *
     * @param context The profile context.
     * @param nTaskEnqueueFinished The value for the PT_ENQUE_DONE field of the row.
     * @param connection The database connection to be used for the insert operation.
     * @return The number of inserted rows.
     * @throws SQLException
     */
    private int insertContextForDB2(ProfileContext context, int nTaskEnqueueFinished, Connection connection)
            throws SQLException {
        int nRetVal = 0;
        String sParentType = ProfileCommonUtility.getContextTaskParentType(context);
        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(INSERT_INTO_CONTEXT_TBL_DB2, schemaName);
            stmt = connection.prepareStatement(sqlQuery);
            stmt.setString(1, context.getProfileIdentifier().getProfileID());
            stmt.setString(2, sParentType);
            stmt.setString(3, context.getProfileName());
            stmt.setString(4, context.getProjectPath());
            stmt.setInt(5, nTaskEnqueueFinished);
            stmt.setInt(6, context.isHiveEnabled() ? 1 : 0);
            stmt.setInt(7, context.isModelProfile() ? 1 : 0);
            nRetVal = stmt.executeUpdate();
        }
        finally {
            DbUtil.closeStatement(stmt);
        }

        return nRetVal;
    }


    /**
     * Updates the row of the profile in the table IDP_PQ_PT_CONTEXT.
     * 
     * @param context The profile context.
     * @param nTaskEnqueueFinished The value for the PT_ENQUE_DONE field of the row.
     * @param connection The database connection.
     * @return The number of updated rows.
     * @throws SQLException
     */
    private int updateContext(ProfileContext context, int nTaskEnqueueFinished, Connection connection)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(UPDATE_CONTEXT_TBL, schemaName);
            stmt = connection.prepareStatement(sqlQuery);
            stmt.setString(1, ProfileCommonUtility.getContextTaskParentType(context));
            stmt.setString(2, context.getProfileName());
            stmt.setString(3, context.getProjectPath());
            stmt.setInt(4, nTaskEnqueueFinished);
            stmt.setInt(5, context.isHiveEnabled() ? 1 : 0);
            stmt.setInt(6, context.isModelProfile() ? 1 : 0);
            stmt.setString(7, context.getProfileIdentifier().getProfileID());
            // Callers use a count of 0 to detect that no context row exists yet.
            return stmt.executeUpdate();
        }
        finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * After the last profile task for a profile has been enqueued, this method is called to set
     * the PT_ENQUE_DONE field of the profile's context row to 1.
     *
     * @param sPforileID The parent id. The profile task ids are the child ids.
     * @param connection The database connection.
     * @throws SQLException
     */
    private void markEnqueOfAllPTsFinished(String sPforileID, Connection connection)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(UPDATE_CONTEXT_TBL_ENQ_DONE, schemaName);
            stmt = connection.prepareStatement(sqlQuery);
            // PT_ENQUE_DONE = 1 makes the profile's tasks meet the pick query's join condition.
            stmt.setInt(1, 1);
            stmt.setString(2, sPforileID);
            stmt.executeUpdate();
        }
        finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Picks up to nMaxTaskCountToPick queued tasks, ordered by priority and enqueue time.
     * A task is returned only if its serialized object and context could be read and
     * its run-info row could be claimed for the executor.
     * 
     * @see com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO#pickProfileTasks(int,
     *      java.lang.String)
     */
    @Override
    public Map<Object, ProfileContext> pickProfileTasks(int nMaxTaskCountToPick, String sExecutorDIS) {
        if (null == sExecutorDIS) {
            throw IllegalArgumentException.createNullArgumentException("sExecutorDIS");
        }

        if (sExecutorDIS.isEmpty()) {
            throw IllegalArgumentException.createNullArgumentException("sExecutorDIS");
        }

        // LinkedHashMap keeps the picked tasks in query order, so callers see them by priority and
        // then enqueue time. The keys are the deserialized task or scorecard objects.
        Map<Object, ProfileContext> tasks = new LinkedHashMap<Object, ProfileContext>();

        // A limit below 1 returns the empty map without touching the database.
        if (nMaxTaskCountToPick < 1) {
            return tasks;
        }

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        String sProfileTaskID = "";
        String sProfileID = "";

        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            //
            // If there are multiple profile tasks with the same priority, then
            // prefer to pick the parent profile task which has smaller PT_ENQUE_TIME.
            //
            final boolean bPseudoGridEnabled = pseudoGridEnabled;
            // The flag is copied to a local, so the query text and the parameter binding below
            // agree even if setPseudoGridEnabled runs concurrently.
            String sqlQuery = String.format(SELECT_TASK_FROM_RUN_INFO_TBL,
                    schemaName, schemaName,
                    bPseudoGridEnabled ? "" : DISABLE_PSEUDO_GRID);

            stmt = session.connection().prepareStatement(sqlQuery);
            // The parameters are QUEUED and FAILURE for the two status branches, RETRIES_DONE 0,
            // PT_ENQUE_DONE 1 and, only when the grid filter is in the text, the executor name as
            // DRIVER_DIS.
            stmt.setString(1, convertToString(Status.QUEUED));
            stmt.setString(2, convertToString(Status.FAILURE));
            stmt.setInt(3, 0); // RETRIES_DONE = 0
            stmt.setInt(4, 1);
            if (false == bPseudoGridEnabled) {
                stmt.setString(5, sExecutorDIS);
            }

            rs = stmt.executeQuery();

            int nTaskCount = 0;
            int nPriority = 0;
            // Candidates are handled one at a time. Reading the object, reading the context and
            // claiming the row each use their own session, while this query's result set stays
            // open.
            while (rs.next()) {

                sProfileTaskID = rs.getString(COL_PT_ID);
                sProfileID = rs.getString(COL_PARENT_ID);
                int nTaskOrder = rs.getInt(COL_TASK_ORDER);
                nPriority = rs.getInt(COL_PRIORITY);

                // A task with task order 2 is picked up only after all the
                // task order 1 tasks of the same profile have finished.
                if (2 == nTaskOrder &&
                        false == allSTSPTaskFinished(sProfileID)) {
                    continue;
                }

                //
                // Picked up until the supplied limit is reached, and if the update count is one
                //
                Object object = getProfileTask(sProfileTaskID);
                ProfileContext profileContext = getProfileContext(sProfileID);
                // The && chain short-circuits, so updatePickedTask claims the row only after both
                // reads succeed, and a row whose object or context cannot be read is left
                // unclaimed in the queue. A claim count of 0 means another executor took the row
                // first, and the candidate is skipped.
                if (null != object
                        && null != profileContext &&
                        1 == updatePickedTask(sProfileTaskID, sExecutorDIS)) {
                    // The priority comes from the run-info row, because getProfileContext does not
                    // restore it.
                    ProfileCommonUtility.setContextTaskPriority(profileContext, nPriority);
                    tasks.put(object, profileContext);

                    nTaskCount++;
                    if (nTaskCount >= nMaxTaskCountToPick) {
                        // Returning inside try still runs finally, which closes the result set,
                        // statement and session.
                        return tasks;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
        return tasks;
    }

    /**
     * Deserialize and return the profile task (or scorecard) object from the serialized table
     * using the specified profile task id. The value of SERIALIZED_PT column is
     * NULL for records whose serialized object has been cleared.
     * If such record is encountered then simply ignore it by returning null.
     * 
     * @param sProfileTaskID The profile task Id.
     * @return A ProfileTask or Scorecard instance, or null.
     */
    private Object getProfileTask(String sProfileTaskID) {
        Object object = null;
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(SELECT_SERIALIZED_PT, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, sProfileTaskID);
            rs = stmt.executeQuery();
            // Only the first row is read. A missing row, a NULL column or an object of another
            // type all give null.
            if (rs.next()) {
                byte[] bytes = rs.getBytes(COL_SERIALIZED_PT);
                if (null != bytes) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    IMFBinaryInputStream inputStream = new IMFBinaryInputStream(bais);
                    Object obj = inputStream.readObject();
                    if (obj instanceof ProfileTask ||
                            obj instanceof Scorecard) {
                        object = obj;
                    }
                }
            }
        }
        catch (Exception e) {
            // Every failure, including SQL and deserialization errors, is logged and yields null,
            // which pickProfileTasks treats as a candidate to skip.
            log.error(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
        return object;
    }

    /**
     * Builds a new ProfileContext from the profile's context row. It returns null when the row is
     * missing or an error was logged. Parent type, priority and user data are not set here.
     */
    private ProfileContext getProfileContext(String sProfileID) {
        ProfileContext profileContext = null;
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(SELECT_TASK_CONTEXT, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, sProfileID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                profileContext = ProfileContext.ICLASS.create();
                profileContext.setProfileIdentifier(ProfileUtil.getProfileIdentifier(sProfileID));
                profileContext.setProfileName(rs.getString(COL_PROFILE_NAME));
                profileContext.setHiveEnabled(0 != rs.getInt(COL_HIVE_ENABLED));
                profileContext.setModelProfile(0 != rs.getInt(COL_MODEL_PROFILE));
                String sProjectPath = rs.getString(COL_PROJECT_PATH);
                // A NULL project path is stored as an empty string, so callers never receive null.
                if (null == sProjectPath) {
                    sProjectPath = "";
                }
                profileContext.setProjectPath(sProjectPath);
            }
        }
        catch (Exception e) {
            log.error(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
        return profileContext;
    }

    /**
     * Undoes a claim in its own committed transaction. Unlike picking, it does not check the
     * current status, so calling it on a running or finished task also resets that task to QUEUED
     * with no executor.
     */
    @Override
    public void unpickProfileTask(final ProfileTaskIdentifier profileTaskID) {
        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();

            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;

                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        // Set the status back to QUEUED
                        String sqlCommand = String.format(UNPICK_PROFILE_TASK, schemaName);

                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, convertToString(Status.QUEUED));
                        stmt.setString(2, profileTaskID.getProfileTaskID());
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });
            tx.commit();
        }
        catch (Exception e) {
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);

        }
    }

    /**
     * Stores each record of one task as a serialized row keyed by the task id and the record's
     * identity, all in one transaction; a failure rolls back every record of the call.
     */
    @Override
    public void enqueueProfileableRecords(final ProfileTaskIdentifier profileTaskID,
            final List<ProfileableRecord> profileableRecords) {

        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        if (null == profileableRecords) {
            throw IllegalArgumentException.createNullArgumentException("profileableRecords");
        }

        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();

            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    IMFRuntime imfRuntime = IMFRuntime.getInstance();

                    String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                    String sqlCommand = String.format(INSERT_INTO_SERIALIZED_PR_TBL, schemaName);

                    PreparedStatement stmt = null;
                    stmt = connection.prepareStatement(sqlCommand);
                    try {
                        for (ProfileableRecord record : profileableRecords) {
                            // Retrieve the record ID
                            // Convert to IObjectIdentity to String
                            String recordID = imfRuntime.identityToString(imfRuntime.getIObjectInfo(record)
                                    .getIdentity());

                            // Get the output stream
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            IMFBinaryOutputStream outputStream = new IMFBinaryOutputStream(baos);
                            outputStream.writeObject(record);
                            byte[] bytes = baos.toByteArray();
                            ByteArrayInputStream recordStream = new ByteArrayInputStream(bytes);

                            stmt.setString(1, profileTaskID.getProfileTaskID());
                            stmt.setString(2, recordID);
                            // SOURCE_ID holds the record's data source identity, which
                            // pickSourceIDs later reads back.
                            stmt.setString(3, ProfileCommonUtility.getDatasourceIdentity(record));
                            stmt.setBinaryStream(4, recordStream, bytes.length);
                            stmt.addBatch();
                        }

                        // Execute the batch only if the list is not empty
                        if (profileableRecords.size() > 0) {
                            stmt.executeBatch();
                        }
                    }
                    catch (IOException e) {
                        // This is the imported IOException that writeObject throws. It is wrapped
                        // so that execute can leave with only SQLException.
                        throw new RuntimeException(e);
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });
            tx.commit();
        }
        catch (Exception e) {
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Keeps the first occurrence of each id in the original order; for example [a, b, a, c]
     * becomes [a, b, c]. A null list or one shorter than two is returned as the same instance;
     * otherwise a new list is built and the input is left untouched.
     */
    private List<String> dedupeProfileableRecordIDs(List<String> profileableRecordIDs) {

        if (null == profileableRecordIDs ||
                profileableRecordIDs.size() < 2) {
            return profileableRecordIDs;
        }

        List<String> uniqueueProfileableRecordIDs = new ArrayList<String>();
        for (String recordID : profileableRecordIDs) {
            if (false == uniqueueProfileableRecordIDs.contains(recordID)) {
                uniqueueProfileableRecordIDs.add(recordID);
            }
        }

        return uniqueueProfileableRecordIDs;
    }

    /**
     * Fetches and deserializes the profile-able records of the given profile task
     * whose IDs are in the supplied list. The IDs are queried in chunks of STEP_INDEX.
     */
    @Override
    public List<ProfileableRecord> pickProfileableRecords(String profileTaskID,
            List<String> profileableRecordIDs) {

        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        if (null == profileableRecordIDs) {
            throw IllegalArgumentException.createNullArgumentException("profileableRecordIDs");
        }

        // Capacity is sized from the input list before de-duplication. Records whose ids have no
        // row or a NULL blob are simply absent from the result.
        List<ProfileableRecord> records = new ArrayList<ProfileableRecord>(profileableRecordIDs.size());

        //
        // Prepare a unique set of ProfileableRecordIDs.
        //
        List<String> uniqueueProfileableRecordIDs = dedupeProfileableRecordIDs(profileableRecordIDs);
        int nRecordCount = uniqueueProfileableRecordIDs.size();
        // No ids means no query at all.
        if (0 == nRecordCount) {
            return records;
        }

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            int endIndex = 0;
            int startIndex = 0;

            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            // Worked example with 450 unique ids: the chunks cover indexes 0-199, 200-399 and
            // 400-449, binding 200, 200 and 50 ids after the task id at parameter 1.
            do {
                endIndex = startIndex + STEP_INDEX;
                if (nRecordCount < endIndex) {
                    endIndex = nRecordCount;
                }

                int nSubPRCount = endIndex - startIndex;
                String recordIDsParam = "?";
                // Builds one "?" per id in the chunk; for example, 3 ids give "?,?,?".
                for (int i = 1; i < nSubPRCount; i++) {
                    recordIDsParam += ",?";
                }

                // Release the resources of the previous chunk before opening new ones.
                DbUtil.closeResultSet(rs);
                DbUtil.closeStatement(stmt);
                DbUtil.closeSession(session);
                // Clearing the variable before reopening means that, if getSession throws, the
                // finally block will not try to close the already closed session again.
                session = null;

                session = getSession();

                String sqlQuery = String.format(SELECT_SERIALIZED_PR, schemaName, recordIDsParam);
                stmt = session.connection().prepareStatement(sqlQuery);
                stmt.setString(1, profileTaskID);
                for (int j = 0; j < nSubPRCount; j++) {
                    // Ids are bound at 2 + j, since parameter 1 is the task id.
                    stmt.setString(2 + j, uniqueueProfileableRecordIDs.get(startIndex + j));
                }

                rs = stmt.executeQuery();

                //
                // A select query might return multiple rows.
                //
                while (rs.next()) {
                    byte[] bytes = rs.getBytes(COL_SERIALIZED_PR);
                    if (null != bytes) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        IMFBinaryInputStream inputStream = new IMFBinaryInputStream(bais);
                        Object obj = inputStream.readObject();
                        // Rows come back in database order, not in the order of the requested ids,
                        // and objects that are not records are dropped.
                        if (obj instanceof ProfileableRecord) {
                            records.add((ProfileableRecord) obj);
                        }
                    }
                }

                //
                // Go for fetching the next set of records.
                //
                startIndex = endIndex;
            } while (startIndex < nRecordCount);

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        return records;
    }

    /**
     * Returns one entry per stored record of the task, so duplicates and nulls in SOURCE_ID are
     * passed through as they are.
     */
    @Override
    public List<String> pickSourceIDs(ProfileTaskIdentifier profileTaskID) {
        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        List<String> sourceIDs = new ArrayList<String>();
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(SELECT_VPT_SOURCE_IDS, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, profileTaskID.getProfileTaskID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                sourceIDs.add(rs.getString(COL_SOURCE_ID));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        return sourceIDs;
    }

    /**
     * Claims one task in its own committed transaction and returns the update count: 1 when this
     * executor got the task, 0 when the row no longer met the pick conditions. WorkEx is used
     * because plain Work cannot return the count.
     */
    private int updatePickedTask(final String sProfileTaskID, final String sExecutorDIS) {
        int nRowsUpdated = 0;
        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            WorkEx workex = new WorkEx() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        // Mark the task as picked up
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand =
                                String.format(UPDATE_TASK_WHEN_PICKING_FROM_RUN_INFO_TBL, schemaName);
                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, convertToString(Status.QUEUED));
                        stmt.setString(2, sExecutorDIS);
                        stmt.setString(3, sProfileTaskID);
                        stmt.setString(4, convertToString(Status.QUEUED));
                        stmt.setString(5, convertToString(Status.FAILURE));
                        stmt.setInt(6, 0); // RETRIES_DONE = 0

                        int nRowsUpdated = stmt.executeUpdate();
                        // The inner count shadows the method's variable; it reaches the method
                        // only through output, which is read after doWork returns.
                        output = new Integer(nRowsUpdated);
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            };
            session.doWork(workex);
            nRowsUpdated = (Integer) (workex.getOutput());
            tx.commit();
        }
        catch (Exception e) {
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }

        return nRowsUpdated;
    }

    /**
     * Checks that no task with task order 1 of the profile is still queued, running,
     * result-successful, cancelling, or failed with its retry still pending.
     * 
     * @param sProfileID The profile ID of the task to be picked up.
     * @return true if no such task exists, false otherwise
     */
    private boolean allSTSPTaskFinished(String sProfileID) {
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        boolean bAllSTSPTasksFinished = false;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(SELECT_TASK_FROM_RUN_INFO_TBL_1, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, sProfileID);
            // Task order 1 is bound here, so only order 1 tasks of the profile can block. For
            // example, if one order 1 task is FAILURE with RETRIES_DONE 0, it may still be
            // retried, so a row comes back and the method returns false.
            stmt.setInt(2, 1);
            stmt.setString(3, convertToString(Status.QUEUED));
            stmt.setString(4, convertToString(Status.RUNNING));
            stmt.setString(5, convertToString(Status.RESULT_SUCCESS));
            stmt.setString(6, convertToString(Status.CANCELLING));
            stmt.setString(7, convertToString(Status.FAILURE));
            stmt.setInt(8, 0); // RETRIES_DONE = 0
            rs = stmt.executeQuery();
            // Finished means no blocking row exists; tasks in SUCCESS, TERMINATED, or FAILURE with
            // RETRIES_DONE 1 do not block.
            bAllSTSPTasksFinished = !rs.next();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
        return bAllSTSPTasksFinished;
    }

    /**
     * Determine the order in which the task will be executed.
     * An FK task without any enabled validate function (an inference task)
     * gets task order 2; all other tasks get task order 1. Tasks with order 2
     * are picked only after the order 1 tasks of the profile have finished.
     */
    private int getTaskOrder(ProfileTask profileTask) {
        // Example: an FK task whose only validate function is disabled has no enabled one, so it
        // stays an inference task and gets order 2; enabling that function gives order 1. An FK
        // task with no function definitions at all also gets order 2.
        int nTaskOrder = 1;

        if (ProfileCommonUtility.isFKTask(profileTask)) {
            boolean isInference = true;

            // Virtual tasks keep their definitions in a separate list, so both lists are scanned
            // with the same test.
            if (profileTask instanceof VirtualProfileTask) {
                VirtualProfileTask vpt = (VirtualProfileTask) profileTask;
                for (VirtualFunctionDefinition vfd : vpt.getVirtualFunctionDefinitions()) {
                    if (vfd.isValidateFunction() && vfd.isEnabled()) {
                        isInference = false;
                        break;
                    }
                }
            }
            else {
                for (FunctionDefinition fd : profileTask.getFunctionDefinitions()) {
                    if (fd.isValidateFunction() && fd.isEnabled()) {
                        isInference = false;
                        break;
                    }
                }
            }

            if (isInference) {
                nTaskOrder = 2;
            }
        }

        return nTaskOrder;
    }

    /**
     * Returns true only when a finished run-info row was deleted. Stored records are not touched
     * here; deleteProfilableRecords handles them.
     */
    @Override
    public boolean deleteOldProfileTask(final ProfileTaskIdentifier profileTaskID) {
        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        if (null == profileTaskID.getProfileTaskID()) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        boolean bDeleteSucceeded = true;

        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            //
            // The run-info row is deleted first; the serialized profile task
            // is deleted only if a finished run-info row was removed.
            //
            WorkEx workex = new WorkEx() {

                public void execute(Connection connection) throws SQLException {
                    // Output starts as FALSE, so a task that is missing or still active reports no
                    // deletion and keeps its serialized object.
                    output = Boolean.FALSE;

                    if (deleteFromTaskRunInfoTable(profileTaskID, connection) > 0) {
                        output = Boolean.TRUE;

                        deleteRecords(TBL_SERIALIZED_PT,
                                COL_PT_ID,
                                profileTaskID.getProfileTaskID(),
                                connection);
                    }

                }

            };
            session.doWork(workex);
            bDeleteSucceeded = (Boolean) (workex.getOutput());
            tx.commit();
        }
        catch (Exception e) {
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
        return bDeleteSucceeded;
    }

    /**
     * With oldRun true, records are deleted only if the task's run-info row still exists with
     * status SUCCESS, FAILURE or TERMINATED. This must therefore run before deleteOldProfileTask
     * removes that row, since afterwards nothing matches. With oldRun false, every record of the
     * task is deleted. Returns true when at least one row was removed.
     */
    @Override
    public boolean deleteProfilableRecords(final ProfileTaskIdentifier profileTaskID, final boolean oldRun) {
        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        if (null == profileTaskID.getProfileTaskID()) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        int nRowsDeleted = 0;
        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            WorkEx workex = new WorkEx() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        int nRowsUpdated = 0;
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        if (oldRun) {
                            String sqlCommand =
                                    String.format(DELETE_OLD_PRs, schemaName,
                                            String.format(DELETE_OLD_PRs1, schemaName));

                            stmt = connection.prepareStatement(sqlCommand);
                            // Parameters 1 and 2 are the same task id, once for the records table
                            // and once inside the EXISTS subquery.
                            stmt.setString(1, profileTaskID.getProfileTaskID());
                            stmt.setString(2, profileTaskID.getProfileTaskID());
                            stmt.setString(3, convertToString(Status.SUCCESS));
                            stmt.setString(4, convertToString(Status.FAILURE));
                            stmt.setString(5, convertToString(Status.TERMINATED));
                        }
                        else {
                            String sqlCommand =
                                    String.format(DELETE_OLD_PRs, schemaName, "");

                            stmt = connection.prepareStatement(sqlCommand);
                            stmt.setString(1, profileTaskID.getProfileTaskID());
                        }
                        nRowsUpdated = stmt.executeUpdate();
                        output = new Integer(nRowsUpdated);
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            };
            session.doWork(workex);
            nRowsDeleted = (Integer) (workex.getOutput());
            tx.commit();
        }
        catch (Exception e) {
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }

        return 0 < nRowsDeleted;
    }

    /**
     * Removes the row of the given profile task from the IDP_PQ_PT_RUN_INFO table
     * if the task has finished with status SUCCESS, FAILURE or TERMINATED.
     *
     * @param profileTaskID The profileTaskID of the task to be deleted
     * @return the number of rows deleted
     */
    private int deleteFromTaskRunInfoTable(ProfileTaskIdentifier profileTaskID, Connection connection)
            throws SQLException {
        int nRowsUpdated = 0;
        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        if (null == profileTaskID.getProfileTaskID()) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlCommand =
                    String.format(DELETE_OLD_PT_RUN_INFO, schemaName);
            stmt = connection.prepareStatement(sqlCommand);
            stmt.setString(1, profileTaskID.getProfileTaskID());
            stmt.setString(2, convertToString(Status.SUCCESS));
            stmt.setString(3, convertToString(Status.FAILURE));
            stmt.setString(4, convertToString(Status.TERMINATED));
            // The count is 0 when the row is missing or the task is still active.
            nRowsUpdated = stmt.executeUpdate();
        }
        finally {
            DbUtil.closeStatement(stmt);
        }
        return nRowsUpdated;
    }

    /**
     * The table and column go into the SQL text, so callers pass only table and column constants;
     * the value is bound.
     */
    private void deleteRecords(String sTableName,
            String sConditionalFieldName,
            String sFieldValue,
            Connection connection)
            throws SQLException {

        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlCommand = String.format(DELETE_RECORD_FROM_TBL,
                    schemaName, sTableName,
                    sConditionalFieldName);
            stmt = connection.prepareStatement(sqlCommand);
            stmt.setString(1, sFieldValue);
            stmt.executeUpdate();
        }
        finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * First step of crash recovery. It commits on its own, so the nullify steps that follow read
     * the new statuses.
     */
    private void updateZombieTasksRunInfo(final String sCrashedDISName) {
        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        // For the tasks of the crashed service: CANCELLING becomes TERMINATED,
                        // RUNNING/RESULT_SUCCESS becomes QUEUED when no retry has been done
                        // and FAILURE otherwise. Requeued tasks get their executor cleared.
                        String sqlCommand = String.format(UPDATE_ZOMBIES, schemaName);
                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, convertToString(Status.CANCELLING));
                        stmt.setString(2, convertToString(Status.TERMINATED));
                        stmt.setString(3, convertToString(Status.RUNNING));
                        stmt.setString(4, convertToString(Status.RESULT_SUCCESS));
                        stmt.setInt(5, 0);
                        stmt.setString(6, convertToString(Status.QUEUED));
                        stmt.setString(7, convertToString(Status.RUNNING));
                        stmt.setString(8, convertToString(Status.RESULT_SUCCESS));
                        stmt.setInt(9, 1);
                        stmt.setString(10, convertToString(Status.FAILURE));
                        stmt.setString(11, convertToString(Status.RUNNING));
                        stmt.setString(12, convertToString(Status.RESULT_SUCCESS));
                        stmt.setInt(13, 0);
                        stmt.setString(14, convertToString(Status.QUEUED));
                        stmt.setString(15, sCrashedDISName);
                        stmt.setString(16, convertToString(Status.QUEUED));
                        stmt.setString(17, convertToString(Status.RUNNING));
                        stmt.setString(18, convertToString(Status.RESULT_SUCCESS));
                        stmt.setString(19, convertToString(Status.CANCELLING));
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * If the final status of the profile task is Status.SUCCESS or Status.TERMINATED,
     * or Status.FAILURE with the retry done, then the SERIALIZED_PT column
     * of the IDP_PQ_SERIALIZED_PT table is set to NULL. Always execute this
     * method after the call to updateZombieTasksRunInfo() is done.
     */
    private void nullifyZombieTasksInTargetStates(final String sCrashedDISName) {
        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(UPDATE_ZOMBIES_NULLIFY_PT,
                                schemaName, schemaName, schemaName);
                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, convertToString(Status.SUCCESS));
                        stmt.setString(2, convertToString(Status.TERMINATED));
                        stmt.setString(3, convertToString(Status.FAILURE));
                        // RETRIES_DONE is bound to 1, so a FAILURE row counts as final only when
                        // no retry remains; requeued rows, now QUEUED, are left alone.
                        stmt.setInt(4, 1);
                        stmt.setString(5, sCrashedDISName);
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Same selection as nullifyZombieTasksInTargetStates, applied to the stored records of those
     * tasks, in its own transaction.
     */
    private void nullifyZombieTasksRecordsInTargetStates(final String sCrashedDISName) {
        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(UPDATE_ZOMBIES_NULLIFY_PR,
                                schemaName, schemaName);

                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, convertToString(Status.SUCCESS));
                        stmt.setString(2, convertToString(Status.TERMINATED));
                        stmt.setString(3, convertToString(Status.FAILURE));
                        stmt.setInt(4, 1);
                        stmt.setString(5, sCrashedDISName);
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });

            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Targets tasks this service enqueued as driver for profiles whose enqueue never finished.
     * Those rows can never be picked, since picking needs PT_ENQUE_DONE = 1, and marking them
     * FAILURE makes status queries report them as failed instead of queued.
     */
    private void markFailedPartiallyEnqueuedTasksInRunInfoTable(final String sCrashedDISName) {

        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {

                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(MARK_PARTIALLY_ENQUEUED_PTS_AS_FAILED,
                                schemaName, schemaName);

                        stmt = connection.prepareStatement(sqlCommand);

                        stmt.setString(1, convertToString(Status.FAILURE));
                        stmt.setString(2, sCrashedDISName);
                        // 0 is the PT_ENQUE_DONE value of a profile whose last chunk never
                        // arrived.
                        stmt.setInt(3, 0);
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });

            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Clears the serialized tasks of the same partially enqueued set. It selects by driver and
     * enqueue flag, not by status, so it does not depend on the FAILURE update before it.
     */
    private void nullifyPartiallyEnqueuedTasksInSerialTable(final String sCrashedDISName) {

        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {

                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(NULLIFY_PARTIALLY_ENQUEUED_PTS,
                                schemaName, schemaName, schemaName);

                        stmt = connection.prepareStatement(sqlCommand);

                        stmt.setString(1, sCrashedDISName);
                        stmt.setInt(2, 0);
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });

            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Record counterpart of the previous step, with the same two parameters.
     */
    private void nullifyPartiallyEnqueuedTasksRecordsInSerialTable(final String sCrashedDISName) {
        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {

                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(NULLIFY_PARTIALLY_ENQUEUED_PRS,
                                schemaName, schemaName, schemaName);

                        stmt = connection.prepareStatement(sqlCommand);

                        stmt.setString(1, sCrashedDISName);
                        stmt.setInt(2, 0);
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });

            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * @see com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO#updateZombieTasks(String)
     */
    @Override
    public void updateZombieTasks(String sCrashedDISName) {
        if (null == sCrashedDISName) {
            throw IllegalArgumentException.createNullArgumentException("CrashedDIS");
        }

        if (sCrashedDISName.isEmpty()) {
            throw IllegalArgumentException.createNullArgumentException("CrashedDIS");
        }

        // Six steps, each in its own transaction, so if a later one throws, the earlier ones stay
        // committed. The run-info update comes first because the next two steps select by the
        // statuses it writes; for example, a CANCELLING row becomes TERMINATED and only then has
        // its blobs cleared.
        updateZombieTasksRunInfo(sCrashedDISName);
        nullifyZombieTasksInTargetStates(sCrashedDISName);
        nullifyZombieTasksRecordsInTargetStates(sCrashedDISName);

        // These steps select by DRIVER_DIS, the service that enqueued the tasks, while the three
        // steps above select by EXECUTOR_DIS, the service that claimed them.
        markFailedPartiallyEnqueuedTasksInRunInfoTable(sCrashedDISName);
        nullifyPartiallyEnqueuedTasksInSerialTable(sCrashedDISName);
        nullifyPartiallyEnqueuedTasksRecordsInSerialTable(sCrashedDISName);
    }

    @Override
    public void updateErrorMsg(ProfileTaskIdentifier profileTaskID, String sErrorMsg) {

        // A null message leaves the column unchanged. Longer text is cut to MAX_ERR_MSG_LENGTH
        // characters; for example, a 600-character message keeps its first 511.
        String sError = sErrorMsg;
        if (null == sError) {
            return;
        }

        if (sError.length() > MAX_ERR_MSG_LENGTH) {
            sError = sErrorMsg.substring(0, MAX_ERR_MSG_LENGTH);
        }

        updateStringField(profileTaskID,
                COL_ERROR_MSG, sError);
    }

    /**
     * Clears the serialized tasks of TERMINATED rows matched by the lookup column and value.
     * CANCELLING rows keep theirs until a later updateStatus to a final state clears them.
     */
    private void nullifySerializedAbortedPTs(String sLookUpFieldName,
            String sLookUpFieldValue) {

        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(NULLIFY_SERIALIZED_ABORTED_PTS,
                                schemaName, schemaName, schemaName, sLookUpFieldName);

                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, sLookUpFieldValue);
                        stmt.setString(2, convertToString(Status.TERMINATED));
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Record counterpart of nullifySerializedAbortedPTs. The lookup column name is placed into the
     * SQL text, so only the PT_ID or PARENT_ID constants are passed.
     */
    private void nullifySerializedAbortedPRs(String sLookUpFieldName,
            String sLookUpFieldValue) {

        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(NULLIFY_SERIALIZED_ABORTED_PRS,
                                schemaName,
                                schemaName,
                                sLookUpFieldName);

                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, sLookUpFieldValue);
                        stmt.setString(2, convertToString(Status.TERMINATED));
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }

            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Works in two phases on one session: the status change is committed in its own transaction,
     * then the TERMINATED ids matching the lookup are read back. Worked case for one profile: a
     * QUEUED task with no executor becomes TERMINATED and is returned, while a RUNNING task
     * claimed by a service becomes CANCELLING, is not returned, and is found later by that service
     * through pickCancellableProfileTasks.
     */
    private List<String> markForCancellation(final String sLookUpFieldName, final String sLookUpFieldValue) {
        Session session = null;
        Transaction tx = null;
        List<String> profileTaskIds = new LinkedList<String>();
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(MARK_FOR_CANCELLATION,
                                schemaName, sLookUpFieldName);

                        stmt = connection.prepareStatement(sqlCommand);

                        // Parameters 1-6 feed the CASE: QUEUED with no executor goes to
                        // TERMINATED, and QUEUED, RUNNING or RESULT_SUCCESS with an executor goes
                        // to CANCELLING. Parameter 7 is the lookup value and 8-10 are the WHERE
                        // status list.
                        stmt.setString(1, convertToString(Status.QUEUED));
                        stmt.setString(2, convertToString(Status.TERMINATED));
                        stmt.setString(3, convertToString(Status.QUEUED));
                        stmt.setString(4, convertToString(Status.RUNNING));
                        stmt.setString(5, convertToString(Status.RESULT_SUCCESS));
                        stmt.setString(6, convertToString(Status.CANCELLING));
                        stmt.setString(7, sLookUpFieldValue);
                        stmt.setString(8, convertToString(Status.QUEUED));
                        stmt.setString(9, convertToString(Status.RUNNING));
                        stmt.setString(10, convertToString(Status.RESULT_SUCCESS));
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
            // Clearing tx after the commit keeps the catch from rolling back a transaction that
            // has already committed if the read phase fails.
            tx = null;

            WorkEx workEx = new WorkEx() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    // A fresh list on each run, so the output holds only this read's ids.
                    output = new LinkedList<String>();
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(GET_CANCELLED_TASK_IDS,
                                schemaName,
                                sLookUpFieldName);

                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, convertToString(Status.TERMINATED));
                        stmt.setString(2, sLookUpFieldValue);
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                            ((LinkedList<String>) output).add(rs.getString(COL_PT_ID));
                        }
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                        DbUtil.closeResultSet(rs);
                    }
                }

            };
            session.doWork(workEx);
            // The read phase runs after the commit, so it sees the rows just terminated as well as
            // rows terminated earlier.
            profileTaskIds.addAll((LinkedList<String>) (workEx.getOutput()));
        }
        catch (Exception e) {
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }

        return profileTaskIds;
    }

    /**
     * @see com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO#markProfileTaskForCancellation(ProfileTaskIdentifier)
     */
    @Override
    public List<String> markProfileTaskForCancellation(ProfileTaskIdentifier profileTaskID) {

        // Three separate transactions: mark, then clear the serialized task and records of the
        // TERMINATED rows. A task that only moved to CANCELLING keeps its blobs.
        List<String> profileTaskIds =
                markForCancellation(COL_PT_ID, profileTaskID.getProfileTaskID());

        nullifySerializedAbortedPTs(COL_PT_ID, profileTaskID.getProfileTaskID());

        nullifySerializedAbortedPRs(COL_PT_ID, profileTaskID.getProfileTaskID());

        return profileTaskIds;
    }

    @Override
    public List<String> markProfileForCancellation(ProfileIdentifier profileID) {
        // Same sequence as markProfileTaskForCancellation, with PARENT_ID as the lookup so every
        // task of the profile is affected.
        List<String> profileTaskIds = markForCancellation(COL_PARENT_ID, profileID.getProfileID());

        nullifySerializedAbortedPTs(COL_PARENT_ID, profileID.getProfileID());
        nullifySerializedAbortedPRs(COL_PARENT_ID, profileID.getProfileID());

        return profileTaskIds;
    }

    /**
     * Like markForCancellation, but limited to listed tasks of one profile and chunked by
     * STEP_INDEX. Unlike the single-lookup variants, it does not clear serialized blobs. A null or
     * empty list returns an empty list without touching the database.
     */
    @Override
    public List<String> markProfileTasksForCancellation(final ProfileIdentifier profileID,
            final List<ProfileTaskIdentifier> profileTaskIDs) {
        Session session = null;
        Transaction tx = null;
        List<String> profileTaskIds = new LinkedList<String>();

        if (null == profileTaskIDs) {
            return profileTaskIds;
        }

        if (profileTaskIDs.isEmpty()) {
            return profileTaskIds;
        }

        final int nTaskCount = profileTaskIDs.size();
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        int startIndex = 0;
                        int endIndex = 0;

                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
                        do {
                            // Example with 450 ids: chunks of 200, 200 and 50. The first chunk
                            // prepares a 200-placeholder statement, the second reuses it, and the
                            // third rebuilds it with 50 placeholders.
                            endIndex = (nTaskCount < (startIndex + STEP_INDEX)) ? nTaskCount
                                    : startIndex + STEP_INDEX;
                            int subListCount = endIndex - startIndex;
                            // The statement is reused for full-size sublists; a shorter
                            // sublist needs a statement with fewer placeholders.

                            if (null == stmt ||
                                    subListCount != STEP_INDEX) {
                                String strPTIDsParameter = "?";
                                for (int i = 1; i < subListCount; i++) {
                                    strPTIDsParameter += ",?";
                                }

                                String sqlCommand = String.format(MARK_PROFILE_TASKS_FOR_CANCELLATION,
                                        schemaName, strPTIDsParameter);
                                // Closing the previous statement before preparing a new one keeps
                                // at most one open on the connection.
                                DbUtil.closeStatement(stmt);
                                stmt = connection.prepareStatement(sqlCommand);
                            }

                            stmt.setString(1, convertToString(Status.QUEUED));
                            stmt.setString(2, convertToString(Status.TERMINATED));
                            stmt.setString(3, convertToString(Status.QUEUED));
                            stmt.setString(4, convertToString(Status.RUNNING));
                            stmt.setString(5, convertToString(Status.RESULT_SUCCESS));
                            stmt.setString(6, convertToString(Status.CANCELLING));
                            stmt.setString(7, profileID.getProfileID());
                            stmt.setString(8, convertToString(Status.QUEUED));
                            stmt.setString(9, convertToString(Status.RUNNING));
                            stmt.setString(10, convertToString(Status.RESULT_SUCCESS));
                            for (int j = 0; j < subListCount; j++) {
                                // Task ids start at parameter 11, after the ten CASE and WHERE
                                // values.
                                stmt.setString(11 + j,
                                        profileTaskIDs.get(startIndex + j).getProfileTaskID());
                            }
                            stmt.executeUpdate();
                            startIndex = endIndex;

                        } while (startIndex < nTaskCount);
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
            tx = null;

            WorkEx workEx = new WorkEx() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    output = new LinkedList<String>();
                    try {
                        int startIndex = 0;
                        int endIndex = 0;

                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        do {
                            endIndex = (nTaskCount < (startIndex + STEP_INDEX)) ? nTaskCount
                                    : (startIndex + STEP_INDEX);
                            int subListCount = endIndex - startIndex;
                            // The statement is reused for full-size sublists; a shorter
                            // sublist needs a statement with fewer placeholders.

                            if (null == stmt ||
                                    subListCount != STEP_INDEX) {
                                String strPTIDsParameter = "?";
                                for (int i = 1; i < subListCount; i++) {
                                    strPTIDsParameter += ",?";
                                }

                                String sqlCommand = String.format(GET_CANCELLED_PROFILE_TASK_IDS,
                                        schemaName, strPTIDsParameter);
                                DbUtil.closeStatement(stmt);
                                stmt = connection.prepareStatement(sqlCommand);
                            }

                            stmt.setString(1, convertToString(Status.TERMINATED));
                            stmt.setString(2, profileID.getProfileID());
                            for (int j = 0; j < subListCount; j++) {
                                // Here ids start at parameter 3, after the TERMINATED status and
                                // the profile id, and the rows of all chunks are appended to one
                                // list.
                                stmt.setString(3 + j,
                                        profileTaskIDs.get(startIndex + j).getProfileTaskID());
                            }
                            rs = stmt.executeQuery();
                            while (rs.next()) {
                                ((LinkedList<String>) output).add(rs.getString(COL_PT_ID));
                            }
                            startIndex = endIndex;

                        } while (startIndex < nTaskCount);
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                        DbUtil.closeResultSet(rs);
                    }
                }

            };
            session.doWork(workEx);
            profileTaskIds.addAll((LinkedList<String>) (workEx.getOutput()));
        }
        catch (Exception e) {
            if (null != tx) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }

        return profileTaskIds;
    }

    /**
     * Removes listed tasks that never started, from run-info or from a serialized table, in chunks
     * of STEP_INDEX ids. A serialized-table delete finds its rows through run-info, so it must run
     * before the run-info delete for the same ids, as deleteProfiles does. Tasks that started or
     * were claimed stay.
     */
    private void deleteFromTableForFailedModelExec(String sTableName, List<ProfileTaskIdentifier> profileTaskIDs,
            Connection connection) throws SQLException {

        PreparedStatement stmt = null;
        try {
            int nTaskIdCount = profileTaskIDs.size();
            // An empty list returns before any SQL, so a statement with zero placeholders is never
            // built.
            if (0 == nTaskIdCount) {
                return;
            }

            int startIndex = 0;
            int endIndex = 0;

            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            // The table name picks the template: run-info has the never-started conditions on its
            // own columns, while other tables delete through a run-info subquery.
            boolean isRunInfoTable = sTableName.equals(TBL_RUN_INFO);
            do {
                endIndex = startIndex + STEP_INDEX;
                if (nTaskIdCount < endIndex) {
                    endIndex = nTaskIdCount;
                }

                int nSubPTCount = endIndex - startIndex;
                String taskIDsParam = "?";
                for (int i = 1; i < nSubPTCount; i++) {
                    taskIDsParam += ",?";
                }

                String sqlQuery = "";
                if (isRunInfoTable) {
                    sqlQuery =
                            String.format(DELETE_FROM_RUNINFO_TBL, schemaName,
                                    taskIDsParam);

                }
                else {
                    sqlQuery =
                            String.format(DELETE_FROM_SERIALIZED_TBL2, schemaName,
                                    sTableName, schemaName, taskIDsParam);
                }

                DbUtil.closeStatement(stmt);
                stmt = connection.prepareStatement(sqlQuery);
                // Parameters 1 and 2 are QUEUED and INITIAL_RETRY_COUNT, the state of a
                // never-started task; the ids follow from parameter 3.
                stmt.setString(1, convertToString(Status.QUEUED));
                stmt.setInt(2, INITIAL_RETRY_COUNT);
                for (int j = 0; j < nSubPTCount; j++) {
                    stmt.setString(3 + j, profileTaskIDs.get(startIndex + j).getProfileTaskID());
                }

                stmt.executeUpdate();
                startIndex = endIndex;
            } while (startIndex < nTaskIdCount);
        }
        finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Deletes serialized rows for every task of the profile, whatever their status. It needs the
     * run-info rows, so it runs before those are deleted.
     */
    private void deleteFromSerializedTable(String sTableName, ProfileIdentifier profileID,
            Connection connection) throws SQLException {
        PreparedStatement stmt = null;

        try {

            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery =
                    String.format(DELETE_FROM_SERIALIZED_TBL1, schemaName,
                            sTableName, schemaName);

            stmt = connection.prepareStatement(sqlQuery);
            stmt.setString(1, profileID.getProfileID());
            stmt.executeUpdate();
        }
        finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Overload for a task list; the shared chunked helper deletes only the never-started tasks.
     */
    private void deleteFromSerializedTable(String sTableName, List<ProfileTaskIdentifier> profileTaskIDs,
            Connection connection) throws SQLException {
        deleteFromTableForFailedModelExec(sTableName, profileTaskIDs, connection);
    }

    /**
     * Run-info counterpart for a task list, with the same never-started rule.
     */
    private void deleteFromTaskRunInfoTable(List<ProfileTaskIdentifier> profileTaskIDs, Connection connection)
            throws SQLException {
        deleteFromTableForFailedModelExec(TBL_RUN_INFO, profileTaskIDs, connection);
    }

    /**
     * Both branches run in one transaction. With bEntireModelExec, every row of the profile in all
     * four tables is removed, and the serialized tables are cleared first because their deletes
     * look up task ids in run-info. Otherwise only the listed never-started tasks are removed and
     * PT_ENQUE_DONE is set to 1, so the profile's remaining tasks become pickable. An empty list
     * in that branch deletes nothing but still sets the flag.
     */
    @Override
    public void deleteProfiles(final ProfileIdentifier profileID,
            final List<ProfileTaskIdentifier> profileTaskIDs, final boolean bEntireModelExec) {

        if (null == profileID) {
            throw IllegalArgumentException.createNullArgumentException("profileID");
        }

        if (null == profileID.getProfileID()) {
            throw IllegalArgumentException.createNullArgumentException("profileID");
        }

        if (null == profileTaskIDs) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIDs");
        }

        Session session = null;
        Transaction tx = null;

        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    try {
                        if (bEntireModelExec) {
                            deleteFromSerializedTable(TBL_SERIALIZED_PT,
                                    profileID,
                                    connection);

                            deleteFromSerializedTable(TBL_SERIALIZED_PR,
                                    profileID,
                                    connection);

                            deleteRecords(TBL_RUN_INFO,
                                    COL_PARENT_ID,
                                    profileID.getProfileID(),
                                    connection);

                            deleteRecords(TBL_CONTEXT,
                                    COL_PARENT_ID,
                                    profileID.getProfileID(),
                                    connection);
                        }
                        else {
                            deleteFromSerializedTable(TBL_SERIALIZED_PT,
                                    profileTaskIDs,
                                    connection);

                            deleteFromSerializedTable(TBL_SERIALIZED_PR,
                                    profileTaskIDs,
                                    connection);

                            deleteFromTaskRunInfoTable(profileTaskIDs, connection);

                            markEnqueOfAllPTsFinished(profileID.getProfileID(), connection);
                        }
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * @see com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO#pickCancellableProfileTasks(java.lang.String)
     */
    @Override
    public List<ProfileTaskIdentifier> pickCancellableProfileTasks(String sThisDIS) {

        if (null == sThisDIS) {
            throw IllegalArgumentException.createNullArgumentException("sThisDIS");
        }

        if (sThisDIS.isEmpty()) {
            throw IllegalArgumentException.createNullArgumentException("sThisDIS");
        }

        // Collects the ids of tasks this service holds in CANCELLING, that is, tasks marked for
        // cancellation while it ran them. Only SQLException is wrapped here.
        List<ProfileTaskIdentifier> profileTaskIDs =
                new LinkedList<ProfileTaskIdentifier>();

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(PICK_CANCELLABLE, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, convertToString(Status.CANCELLING));
            stmt.setString(2, sThisDIS);
            rs = stmt.executeQuery();

            while (rs.next()) {
                profileTaskIDs.add(ProfileUtil.getProfileTaskIdentifier(rs.getString(COL_PT_ID)));
            }
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        return profileTaskIDs;
    }

    /**
     * Updates the specified text column of the task's run-info row to the specified value.
     * 
     * @param profileTaskID
     * @param sFieldName
     * @param sValue
     */
    private void updateStringField(final ProfileTaskIdentifier profileTaskID,
            final String sFieldName, final String sValue) {

        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (null == profileTaskID.getProfileTaskID()) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        // Runs in its own committed transaction. The update matches by PT_ID, so a missing task
        // changes nothing and raises no error.
        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(UPDATE_STRING_FIELD,
                                schemaName, sFieldName);
                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, sValue);
                        stmt.setString(2, profileTaskID.getProfileTaskID());
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Updates the status of the task. Setting the status to RUNNING also
     * increments RETRY_COUNT and updates RETRIES_DONE.
     * 
     * @param profileTaskID
     * @param status
     */
    private void updateAndCommitStatus(final ProfileTaskIdentifier profileTaskID, final Status status) {
        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = "";
                        // Worked example with nMaxRetryCount 1 and priority 5, assuming the CASE
                        // reads the row's values from before the update, as standard SQL does. On
                        // the first RUNNING, RETRY_COUNT goes from -1 to 0, and -1 >= 0 fails, so
                        // RETRIES_DONE stays 0. On the second RUNNING, RETRY_COUNT goes from 0 to
                        // 1, and 0 >= 0 holds, so RETRIES_DONE becomes 1. A priority 1 task gets
                        // RETRIES_DONE 1 on its first start.
                        if (Status.RUNNING == status) {
                            sqlCommand = String.format(UPDATE_TASK_STATUS,
                                    schemaName,
                                    UPDATE_TASK_STATUS_RUNNING);
                            stmt = connection.prepareStatement(sqlCommand);
                            stmt.setString(1, convertToString(status));
                            // Parameters 2-6 are priority 1 and its result 1, priority 1 again for
                            // the <> test, the retry threshold nMaxRetryCount - 1, and its result
                            // 1.
                            stmt.setInt(2, 1);
                            stmt.setInt(3, 1);
                            stmt.setInt(4, 1);
                            stmt.setInt(5, nMaxRetryCount - 1);
                            stmt.setInt(6, 1);
                            stmt.setString(7, profileTaskID.getProfileTaskID());
                        }
                        else {
                            sqlCommand = String.format(UPDATE_TASK_STATUS,
                                    schemaName, "");
                            stmt = connection.prepareStatement(sqlCommand);
                            stmt.setString(1, convertToString(status));
                            stmt.setString(2, profileTaskID.getProfileTaskID());
                        }
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Runs after the status has been committed in a separate transaction, so its EXISTS check sees
     * the new status.
     */
    private void nullifySerializedPT(final ProfileTaskIdentifier profileTaskID) {

        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        if (null == profileTaskID.getProfileTaskID()) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(NULLIFY_SERIALIZED_PT, schemaName, schemaName);
                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, profileTaskID.getProfileTaskID());
                        stmt.setString(2, profileTaskID.getProfileTaskID());
                        stmt.setString(3, convertToString(Status.SUCCESS));
                        stmt.setString(4, convertToString(Status.TERMINATED));
                        stmt.setString(5, convertToString(Status.FAILURE));
                        // 1 is the RETRIES_DONE value that makes FAILURE final.
                        stmt.setInt(6, 1);
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Record counterpart of nullifySerializedPT, with the same parameters and conditions.
     */
    private void nullifySerializedPR(final ProfileTaskIdentifier profileTaskID) {

        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        if (null == profileTaskID.getProfileTaskID()) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        Session session = null;
        Transaction tx = null;
        try {
            session = getSession();
            tx = session.beginTransaction();
            session.doWork(new Work() {

                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

                        String sqlCommand = String.format(NULLIFY_SERIALIZED_PR, schemaName, schemaName);
                        stmt = connection.prepareStatement(sqlCommand);
                        stmt.setString(1, profileTaskID.getProfileTaskID());
                        stmt.setString(2, profileTaskID.getProfileTaskID());
                        stmt.setString(3, convertToString(Status.SUCCESS));
                        stmt.setString(4, convertToString(Status.TERMINATED));
                        stmt.setString(5, convertToString(Status.FAILURE));
                        stmt.setInt(6, 1);
                        stmt.executeUpdate();
                    }
                    finally {
                        DbUtil.closeStatement(stmt);
                    }
                }
            });
            tx.commit();
        }
        catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeSession(session);
        }
    }

    @Override
    public void updateStatus(ProfileTaskIdentifier profileTaskID, Status status) {

        if (null == profileTaskID) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (null == profileTaskID.getProfileTaskID()) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        // The status is committed first. Only for SUCCESS, FAILURE or TERMINATED are the blobs
        // then cleared, and for FAILURE only when RETRIES_DONE is already 1, so a task with a
        // retry left can still be deserialized when it is picked again. This makes three
        // transactions in all.
        updateAndCommitStatus(profileTaskID, status);
        if (Status.SUCCESS == status ||
                Status.FAILURE == status ||
                Status.TERMINATED == status) {

            nullifySerializedPT(profileTaskID);
            nullifySerializedPR(profileTaskID);
        }
    }

    /**
     * Hides internal states from callers: QUEUED_PQ is reported as QUEUED and CANCELLING as
     * RUNNING.
     */
    @Override
    public Status getStatus(ProfileTaskIdentifier profileTaskID) {
        Status status = getDetailedStatus(profileTaskID);

        if (Status.QUEUED_PQ == status) {
            status = Status.QUEUED;
        } else if (Status.CANCELLING == status) {
            status = Status.RUNNING;
        }

        return status;
    }

    /**
     * An SQL error is logged, not thrown, and with no row read, the empty status text converts to
     * NOT_RUNNING. Example: a QUEUED row with a NULL or empty executor gives QUEUED_PQ, while a
     * QUEUED row with an executor name stays QUEUED.
     */
    private Status getDetailedStatus(ProfileTaskIdentifier profileTaskID) {
        if (profileTaskID == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (profileTaskID.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String currentStatus = "";
        String executorDIS = "";

        Status status = Status.NOT_RUNNING;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(GET_STATUS, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, profileTaskID.getProfileTaskID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                currentStatus = rs.getString(COL_STATUS);
                executorDIS = rs.getString(COL_EXECUTOR_DIS);
            }
        }
        catch (SQLException e) {
            log.error(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        status = convertToEnum(currentStatus);
        if (Status.QUEUED == status &&
                (null == executorDIS || executorDIS.isEmpty())) {
            status = Status.QUEUED_PQ;
        }

        return status;

    }

    @Override
    public List<ProfileTaskStatus> getProfileStatus(ProfileIdentifier profileId) {

        // The entries of the detailed list are changed in place, using the same mapping as
        // getStatus.
        List<ProfileTaskStatus> ptStatusList = getDetailedProfileStatus(profileId);
        for (ProfileTaskStatus ptStatus:ptStatusList) {
            Status status = ptStatus.getTaskStatus();
            if (Status.QUEUED_PQ == status) {
                ptStatus.setTaskStatus(Status.QUEUED);
            } else if (Status.CANCELLING == status) {
                ptStatus.setTaskStatus(Status.RUNNING);
            }
        }

        return ptStatusList;
    }

    /**
     * Builds one ProfileTaskStatus per run-info row, with a NULL executor and NULL error text
     * given as empty strings. An SQL error is logged and whatever was built so far is returned; a
     * profile with no rows gives an empty list.
     */
    private List<ProfileTaskStatus> getDetailedProfileStatus(ProfileIdentifier profileIdentifier) {
        if (profileIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileIdentifier");
        }

        if (profileIdentifier.getProfileID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profileID");
        }

        List<ProfileTaskStatus> profileTaskStatusList = new ArrayList<ProfileTaskStatus>();
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        String taskId = "";
        String taskName = "";
        int priority = 0;
        String executorDIS = "";
        String currentStatus = "";
        String errorMsg = "";
        Date enqueueTime = null;

        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(GET_PROFILE_STATUS, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, profileIdentifier.getProfileID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                taskId = rs.getString(COL_PT_ID);
                taskName = rs.getString(COL_PT_NAME);
                priority = rs.getInt(COL_PRIORITY);
                executorDIS = rs.getString(COL_EXECUTOR_DIS);
                currentStatus = rs.getString(COL_STATUS);
                errorMsg = rs.getString(COL_ERROR_MSG);
                enqueueTime = rs.getTimestamp(COL_PT_ENQUE_TIME);

                if (null == executorDIS) {
                    executorDIS = ""; // If null map to empty string
                }

                if (null == errorMsg) {
                    errorMsg = ""; // If null map to empty string
                }

                Status status = convertToEnum(currentStatus);
                // Same QUEUED_PQ rule as getDetailedStatus, applied after a NULL executor has
                // become an empty string.
                if (Status.QUEUED == status && executorDIS.isEmpty()) {
                    status = Status.QUEUED_PQ;
                }

                ProfileTaskStatus taskStatus = ProfileTaskStatus.ICLASS.create();
                taskStatus.setProfileTaskIdentifier(ProfileUtil.getProfileTaskIdentifier(taskId));
                taskStatus.setProfileTaskName(taskName);
                taskStatus.setTaskPriority(priority);
                taskStatus.setExecutorDISName(executorDIS);
                taskStatus.setTaskStatus(status);
                taskStatus.setErrorMessage(errorMsg);
                taskStatus.setTaskEnqueueTimestamp(enqueueTime);
                profileTaskStatusList.add(taskStatus);
            }
        }
        catch (SQLException e) {
            log.error(e);
            return profileTaskStatusList;
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        return profileTaskStatusList;
    }

    @Override
    public List<ProfileTaskIdentifier> getSuccessfullyExecutedPTIDs(ProfileIdentifier profileIdentifier) {
        if (null == profileIdentifier) {
            throw IllegalArgumentException.createNullArgumentException("profileIdentifier");
        }

        if (null == profileIdentifier.getProfileID()) {
            throw IllegalArgumentException.createNullArgumentException("profileID");
        }

        // Both SUCCESS and RESULT_SUCCESS count as successful. Unlike the status readers, this
        // method throws errors as RuntimeException.
        List<ProfileTaskIdentifier> profileTaskIDs = new ArrayList<ProfileTaskIdentifier>();
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(SELECT_SUCCESSFULLY_RAN_PT_IDS, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, profileIdentifier.getProfileID());
            stmt.setString(2, convertToString(Status.SUCCESS));
            stmt.setString(3, convertToString(Status.RESULT_SUCCESS));
            rs = stmt.executeQuery();

            while (rs.next()) {
                profileTaskIDs.add(ProfileUtil.getProfileTaskIdentifier(rs.getString(COL_PT_ID)));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        return profileTaskIDs;
    }

    /**
     * Returns null when the task has no row, or when an SQL error occurs before a row is read; the
     * error is logged, not thrown. If several rows matched, the loop would keep the last one.
     */
    @Override
    public ProfileTaskStatus getProfileTaskStatus(ProfileTaskIdentifier profileTaskID) {
        if (profileTaskID == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }

        if (profileTaskID.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskID");
        }

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ProfileTaskStatus taskStatus = null;
        String taskId = "";
        String taskName = "";
        int priority = 0;
        String executorDIS = "";
        String currentStatus = "";
        String errorMsg = "";
        Date enqueueTime = null;

        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(GET_TASK_STATUS, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, profileTaskID.getProfileTaskID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                taskId = rs.getString(COL_PT_ID);
                taskName = rs.getString(COL_PT_NAME);
                priority = rs.getInt(COL_PRIORITY);
                executorDIS = rs.getString(COL_EXECUTOR_DIS);
                currentStatus = rs.getString(COL_STATUS);
                errorMsg = rs.getString(COL_ERROR_MSG);
                enqueueTime = rs.getTimestamp(COL_PT_ENQUE_TIME);

                if (null == executorDIS) {
                    executorDIS = ""; // If null map to empty string
                }

                if (null == errorMsg) {
                    errorMsg = ""; // If null map to empty string
                }

                Status status = convertToEnum(currentStatus);
                if (Status.QUEUED == status && executorDIS.isEmpty()) {
                    status = Status.QUEUED_PQ;
                }

                taskStatus = ProfileTaskStatus.ICLASS.create();
                taskStatus.setProfileTaskIdentifier(ProfileUtil.getProfileTaskIdentifier(taskId));
                taskStatus.setProfileTaskName(taskName);
                taskStatus.setTaskPriority(priority);
                taskStatus.setExecutorDISName(executorDIS);
                taskStatus.setTaskStatus(status);
                taskStatus.setErrorMessage(errorMsg);
                taskStatus.setTaskEnqueueTimestamp(enqueueTime);
            }
        }
        catch (SQLException e) {
            log.error(e);
            return taskStatus;
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        return taskStatus;

    }

    @Override
    public List<MonitoringStatsTaskInfo> getMonitoringStatsTaskInfo(String driverDISName) {
        if (null == driverDISName) {
            throw IllegalArgumentException.createNullArgumentException("driverDISName");
        }

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        List<MonitoringStatsTaskInfo> monitoringStatsTaskInfo = new LinkedList<MonitoringStatsTaskInfo>();

        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(GET_TASK_INFO_TO_CREATE_MONITORING_STATS,
                    schemaName, schemaName);

            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, convertToString(Status.QUEUED));
            stmt.setString(2, driverDISName);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // PT_NAME fills the profile name field and the context's PROFILE_NAME fills the
                // parent name. Priority and enqueue time are selected and used for ordering but
                // are not copied.
                MonitoringStatsTaskInfo msti = new MonitoringStatsTaskInfo();
                msti.setProfileTaskID(rs.getString(COL_PT_ID));
                msti.setProfileName(rs.getString(COL_PT_NAME));
                msti.setParentID(rs.getString(COL_PARENT_ID));
                msti.setParentType(rs.getString(COL_PARENT_TYPE));
                msti.setParentName(rs.getString(COL_PROFILE_NAME));
                msti.setModelProfile(rs.getBoolean(COL_MODEL_PROFILE));
                msti.setUserName(rs.getString(COL_USER_NAME));
                msti.setSecurityDomain(rs.getString(COL_SECURITY_DOM));
                monitoringStatsTaskInfo.add(msti);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }

        return monitoringStatsTaskInfo;
    }

    /**
     * Work variant that can hand a value back: execute stores the value in output, and the caller
     * reads getOutput after session.doWork returns. As an inner class, its anonymous subclasses
     * also reach the DAO's fields and methods, such as convertToString.
     */
    abstract class WorkEx implements Work {
        protected Object input = null;
        protected Object output = null;

        public void setInput(Object input) {
            this.input = input;
        }

        public Object getOutput() {
            return output;
        }

    }

}

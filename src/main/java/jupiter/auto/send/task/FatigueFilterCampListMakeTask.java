/*
 * Decides whether a campaign list may be built, based on a per-task fatigue filter flag.
 * isPossibleProcessing writes an initial state, then reads the flag on the task's own pooled
 * connection. If the flag is set, it writes the FATIGUE_FILTER_RESERVE state and refuses.
 * Otherwise it runs the sent-count update and then leaves the decision to the parent.
 * execute_initiate must run first so the connection exists, and release_Resource returns it. Both
 * queries come from the FILTER_INFO SQL set; their ${...} placeholders are filled from
 * TASK_PROPERTY into the inherited TMP_STRING_BUFFER.
 */
package jupiter.auto.send.task;

import com.humuson.tms.common.util.FatigueListTableNameUtil;
import com.humuson.tms.constrants.StatusType;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;

/**
 *
 * 적합도 필터링을 위해서 CampListMakeTask를 상속하는 Task
 *
 * Fatigue_list 테이블의 데이터들 상태 값에 따른 Flag변경
 *
 */
public class FatigueFilterCampListMakeTask extends CampListMakeTask {
    private final static Logger log = LoggerFactory.getLogger(FatigueFilterCampListMakeTask.class);

    /**
     * These are loaded once in the static block below; if loading throws, only the message is
     * logged and the fields stay null.
     */
    protected static String QUERY_SELECT_FILTER_USEYN = null;
    protected static String QUERY_CHECK_SEND_CNT_UPDATE_AVAILABLE = null;
    protected static String QUERY_SEND_CNT_UPDATE = null;

    /**
     * This is the task's own connection for the fatigue queries, taken in execute_initiate and
     * recycled in release_Resource. Both query methods fail while it is still null.
     */
    protected eMsConnection EMS_CONNECTION = null;

    private static String ORACLE = "ORACLE";
    /**
     * This literal marker inside QUERY_SEND_CNT_UPDATE is swapped for a name derived from
     * LIST_TABLE, but only when DB_TYPE equals ORACLE ignoring case.
     */
    private static String ORACLE_REPLACE_HINT = "##ORACLE_REPLACE_HINT##";

    static {

        try {
            QUERY_SELECT_FILTER_USEYN = SqlManager.getQuery("FILTER_INFO", "QUERY_SELECT_FILTER_USEYN");
            QUERY_CHECK_SEND_CNT_UPDATE_AVAILABLE = SqlManager.getQuery("FILTER_INFO", "QUERY_CHECK_SEND_CNT_UPDATE_AVAILABLE");
            QUERY_SEND_CNT_UPDATE = SqlManager.getQuery("FILTER_INFO", "QUERY_SEND_CNT_UPDATE");
        } catch (Exception ignore) {
            log.error(ignore.getMessage());
        }
    }

    public FatigueFilterCampListMakeTask() throws Exception {};

    @Override
    public void execute_initiate() throws Exception {
        super.execute_initiate();

        // The connection is taken after the parent's setup; if the parent throws, the field stays
        // null and release_Resource skips the recycle.
        EMS_CONNECTION = ConnectionPool.getConnection();

    };

    @Override
    public void release_Resource() {
        super.release_Resource();
        if (EMS_CONNECTION != null) {
            EMS_CONNECTION.recycle();
        }
    }


    @Override
    protected boolean isPossibleProcessing() {
        // This state is written before the filter check, so it is recorded even when the task is
        // then refused or fails.
        updateTaskState("41", "10");

        try {
            //filter check
            if (isUseFatigueFilter(TASK_PROPERTY)) {
                updateTaskState("41", StatusType.FATIGUE_FILTER_RESERVE.getCode());
                // Refusing here means the parent's isPossibleProcessing is never consulted.
                return false;
            } else {
                // The row count is not used; a failure surfaces as an exception, and that method
                // has already written the ERROR state.
                updateFatigueListSentCnt(TASK_PROPERTY);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return false;
        }

        // The parent decides only after the filter is off and the sent-count update has succeeded.
        return super.isPossibleProcessing();
    }

    @Override
    protected void execute_Startup() throws Exception {
    }

    /**
     * Only the first row is read, and no row means false. The flag is true only for exactly "Y",
     * so "y" or "N" give false, and a null column makes equals throw, which is rethrown.
     */
    protected boolean isUseFatigueFilter(Properties TARGET_PROPERTIES) throws Exception {
        boolean useFilter = false;
        eMsStatement __SELECT_STATEMENT__ = null;
        eMsResultSet rs = null;
        Exception ex = null;

        try {
            __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();

            // The buffer is shared by the instance, so it is cleared first; otherwise earlier
            // query text would be prefixed to this one.
            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SELECT_FILTER_USEYN, TARGET_PROPERTIES, "${", "}", true, false);

            rs = __SELECT_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());

            if (rs.next()) {
                useFilter = rs.getString("FATIGUE_USE_YN").equals("Y");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            ex = e;
        } finally {
            try {
                // rs is still null if createStatement or executeQuery failed; the empty catch
                // absorbs that close failure so the statement is still recycled.
                rs.close();
            } catch (Exception e) {}
            EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);

            if (ex != null) {
                // The first failure is rethrown only after cleanup, so the caller sees the
                // original exception.
                throw ex;
            }
        }


        return useFilter;
    }

    /**
     * Runs the send-count update with auto-commit off and returns the number of affected rows.
     */
    protected int updateFatigueListSentCnt(Properties TARGET_PROPERTIES) throws Exception {
        int successCnt = 0;

        eMsStatement __UPDATE_STATEMENT__ = null;
        Exception ex = null;
        boolean isFail = false;

        try {
            __UPDATE_STATEMENT__ = EMS_CONNECTION.createStatement();

            // This writes into the caller's Properties, so FATIGUE_TABLE stays in TASK_PROPERTY
            // after the call.
            TARGET_PROPERTIES.setProperty("FATIGUE_TABLE", FatigueListTableNameUtil.getFatigueListTableName(CHANNEL_TYPE));

            TMP_STRING_BUFFER.setLength(0);

            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SEND_CNT_UPDATE, TARGET_PROPERTIES, "${", "}", true, false);


            String query = TMP_STRING_BUFFER.toString();

            if (ORACLE.equalsIgnoreCase(eMsLocale.DB_TYPE)) {
                // For example, LIST_TABLE "TMS_LIST_01" gives "PK_LIST_01". Every occurrence of
                // "TMS" is replaced, and a missing LIST_TABLE throws and takes the failure path.
                String pkHint = TARGET_PROPERTIES.getProperty("LIST_TABLE").replace("TMS", "PK");
                query = query.replace(ORACLE_REPLACE_HINT, pkHint);
            }

            EMS_CONNECTION.setAutoCommit(false);
            successCnt = __UPDATE_STATEMENT__.executeUpdate(query);
        } catch (Exception e) {
            isFail = true;
            e.printStackTrace();
            EMS_CONNECTION.rollback();
            log.error(e.toString());
            ex = e;
        } finally {
            // Whether the update succeeds or fails, this commits and restores auto-commit, so the
            // pooled connection goes back in auto-commit mode.
            EMS_CONNECTION.commit();
            EMS_CONNECTION.setAutoCommit(true);
            if (isFail) {
                // The ERROR state is written only on failure, after auto-commit is back on.
                updateTaskState("41", StatusType.ERROR.getCode());
            }
            EMS_CONNECTION.recycleStatement(__UPDATE_STATEMENT__);

            if (ex != null) {
                throw ex;
            }
        }

        return successCnt;
    }

}

/*
 * Checks an SMS task's fatigue filter flag before SMS campaign list making may proceed. After a
 * starting state write, isPossibleProcessing reads the flag over a connection held only by this
 * task. A "Y" flag leads to the FATIGUE_FILTER_RESERVE state and a refusal. Otherwise the
 * sent-count update runs and the parent SmsCampListMakeTask gives the final answer.
 * execute_initiate supplies the connection and release_Resource recycles it, so the checks only
 * work between those calls.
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
 * sms 적합도 필터링을 위해서 SmsCampListMakeTask를 상속하는 Task
 *
 * Fatigue_list 테이블의 데이터들 상태 값에 따른 Flag변경
 *
 */
public class FatigueFilterSmsCampListMakeTask extends SmsCampListMakeTask {
    private final static Logger log = LoggerFactory.getLogger(FatigueFilterSmsCampListMakeTask.class);

    /**
     * Read once from the FILTER_INFO SQL set at class load; an error is logged and the fields
     * remain null.
     */
    protected static String QUERY_SELECT_FILTER_USEYN = null;
    protected static String QUERY_CHECK_SEND_CNT_UPDATE_AVAILABLE = null;
    protected static String QUERY_SEND_CNT_UPDATE = null;

    /**
     * This connection is set in execute_initiate and recycled in release_Resource. The query
     * methods need it and fail if it is still null.
     */
    protected eMsConnection EMS_CONNECTION = null;

    private static String ORACLE = "ORACLE";
    /**
     * This marker is replaced only for Oracle: DB_TYPE is matched case-insensitively against
     * ORACLE.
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

    public FatigueFilterSmsCampListMakeTask() throws Exception {};

    @Override
    public void execute_initiate() throws Exception {
        super.execute_initiate();

        // The parent initializes first; this connection serves only the two fatigue queries below.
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
        // This state is set up front, so it stays recorded even if the task is then refused.
        updateTaskState("41", "10");

        try {
            //filter check
            if (isUseFatigueFilter(TASK_PROPERTY)) {
                // The filter being on blocks processing outright; the parent check is skipped.
                updateTaskState("41", StatusType.FATIGUE_FILTER_RESERVE.getCode());
                return false;
            } else {
                updateFatigueListSentCnt(TASK_PROPERTY);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return false;
        }

        // The parent is asked only after the filter is off and the count update ran.
        return super.isPossibleProcessing();
    }

    @Override
    protected void execute_Startup() throws Exception {
    }

    /**
     * Reads at most one row. A missing row or any value other than exactly "Y" yields false, and a
     * null FATIGUE_USE_YN throws, which is rethrown after cleanup.
     */
    protected boolean isUseFatigueFilter(Properties TARGET_PROPERTIES) throws Exception {
        boolean useFilter = false;
        eMsStatement __SELECT_STATEMENT__ = null;
        eMsResultSet rs = null;
        Exception ex = null;

        try {
            __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();

            // The instance buffer is cleared so text from an earlier query cannot leak into this
            // one.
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
                // rs stays null when the query never ran; the empty catch keeps that from blocking
                // statement recycling.
                rs.close();
            } catch (Exception e) {}
            EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);

            if (ex != null) {
                throw ex;
            }
        }


        return useFilter;
    }

    protected int updateFatigueListSentCnt(Properties TARGET_PROPERTIES) throws Exception {
        int successCnt = 0;

        eMsStatement __UPDATE_STATEMENT__ = null;
        Exception ex = null;
        boolean isFail = false;

        try {
            __UPDATE_STATEMENT__ = EMS_CONNECTION.createStatement();

            // FATIGUE_TABLE is chosen from CHANNEL_TYPE and stored in the caller's Properties,
            // where it remains afterwards.
            TARGET_PROPERTIES.setProperty("FATIGUE_TABLE", FatigueListTableNameUtil.getFatigueListTableName(CHANNEL_TYPE));

            TMP_STRING_BUFFER.setLength(0);

            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SEND_CNT_UPDATE, TARGET_PROPERTIES, "${", "}", true, false);

            EMS_CONNECTION.setAutoCommit(false);

            String query = TMP_STRING_BUFFER.toString();

            if (ORACLE.equalsIgnoreCase(eMsLocale.DB_TYPE)) {
                // For example, LIST_TABLE "TMS_SMS_LIST" yields "PK_SMS_LIST"; a missing
                // LIST_TABLE throws here and goes to the catch.
                String pkHint = TARGET_PROPERTIES.getProperty("LIST_TABLE").replace("TMS", "PK");
                query = query.replace(ORACLE_REPLACE_HINT, pkHint);
            }

            // The returned count is the number of rows the update touched, and it is what the
            // method returns.
            successCnt = __UPDATE_STATEMENT__.executeUpdate(query);
        } catch (Exception e) {
            isFail = true;
            e.printStackTrace();
            EMS_CONNECTION.rollback();
            log.error(e.toString());
            ex = e;
        } finally {
            // Commit and restored auto-commit run on success and failure alike, leaving the
            // connection in its default mode.
            EMS_CONNECTION.commit();
            EMS_CONNECTION.setAutoCommit(true);
            if (isFail) {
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

/*
 * Gates push campaign list making behind a fatigue filter flag stored per task.
 * isPossibleProcessing records a starting state and queries the flag through a connection this
 * task owns. A "Y" flag records the FATIGUE_FILTER_RESERVE state and refuses. Any other result
 * runs the sent-count update and then asks the parent PushCampListMakeTask. The connection exists
 * only between execute_initiate and release_Resource, so both query methods depend on that call
 * order. SQL comes from the FILTER_INFO set and is filled with ${...} values from TASK_PROPERTY.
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
 * Push 적합도 필터링을 위해서 PushCampListMakeTask를 상속하는 Task
 *
 *
 */
public class FatigueFilterPushCampListMakeTask extends PushCampListMakeTask {
    private final static Logger log = LoggerFactory.getLogger(FatigueFilterPushCampListMakeTask.class);

    /**
     * These are filled once when the class loads; a load error is only logged, leaving null query
     * text.
     */
    protected static String QUERY_SELECT_FILTER_USEYN = null;
    protected static String QUERY_CHECK_SEND_CNT_UPDATE_AVAILABLE = null;
    protected static String QUERY_SEND_CNT_UPDATE = null;

    /**
     * This connection is taken in execute_initiate after the parent's setup and recycled in
     * release_Resource. Both query methods fail while it is still null.
     */
    protected eMsConnection EMS_CONNECTION = null;

    private static String ORACLE = "ORACLE";
    /**
     * QUERY_SEND_CNT_UPDATE carries this marker, which Oracle databases get replaced with a
     * PK-prefixed table name.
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

    public FatigueFilterPushCampListMakeTask() throws Exception {}

    @Override
    public void execute_initiate() throws Exception {
        super.execute_initiate();
        EMS_CONNECTION = ConnectionPool.getConnection();
    }

    @Override
    public void release_Resource() {
        super.release_Resource();
        if (EMS_CONNECTION != null) {
            // The null check covers runs where execute_initiate never reached the pool call.
            EMS_CONNECTION.recycle();
        }
    }


    @Override
    protected boolean isPossibleProcessing() {
        // Written before any filter logic, so refused and failed runs also carry this state.
        updateTaskState("41", "10");

        try {
            //filter check
            if (isUseFatigueFilter(TASK_PROPERTY)) {
                updateTaskState("41", StatusType.FATIGUE_FILTER_RESERVE.getCode());
                // False stops processing at once, without calling the parent's check.
                return false;
            } else {
                updateFatigueListSentCnt(TASK_PROPERTY);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return false;
        }

        // This is reached only when the filter is off and the count update has finished without
        // error.
        return super.isPossibleProcessing();
    }

    @Override
    protected void execute_Startup() throws Exception {
    }

    /**
     * QUERY_SELECT_FILTER_USEYN 수행
     */

    protected boolean isUseFatigueFilter(Properties TARGET_PROPERTIES) throws Exception {
        // The result is false unless a first row exists whose FATIGUE_USE_YN is exactly "Y"; a
        // null value there throws NullPointerException, which is rethrown after cleanup.
        boolean useFilter = false;
        eMsStatement __SELECT_STATEMENT__ = null;
        eMsResultSet rs = null;
        Exception ex = null;

        try {
            __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();

            // TMP_STRING_BUFFER is inherited and reused, so it must be emptied before each
            // conversion.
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
                // A failed createStatement or executeQuery leaves rs null; the swallowed close
                // error lets statement recycling still run.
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

            // The FATIGUE_TABLE key is set on the passed Properties, so it stays in TASK_PROPERTY
            // for later steps.
            TARGET_PROPERTIES.setProperty("FATIGUE_TABLE", FatigueListTableNameUtil.getFatigueListTableName(CHANNEL_TYPE));

            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SEND_CNT_UPDATE, TARGET_PROPERTIES, "${", "}", true, false);

            // Auto-commit is turned off before the Oracle hint step, so a missing LIST_TABLE fails
            // with auto-commit already off; the finally block turns it back on.
            EMS_CONNECTION.setAutoCommit(false);

            String query = TMP_STRING_BUFFER.toString();

            if (ORACLE.equalsIgnoreCase(eMsLocale.DB_TYPE)) {
                // For example, "TMS_PUSH_LIST" becomes "PK_PUSH_LIST". The replace acts on every
                // "TMS" in the name.
                String pkHint = TARGET_PROPERTIES.getProperty("LIST_TABLE").replace("TMS", "PK");
                query = query.replace(ORACLE_REPLACE_HINT, pkHint);
            }
            // The complete query text, after substitution and hint replacement, is logged at info
            // level.
            log.info("updateFatigueListSentCnt[PUSH] query : {} ", query );
            successCnt = __UPDATE_STATEMENT__.executeUpdate(query);

        } catch (Exception e) {
            isFail = true;
            e.printStackTrace();
            EMS_CONNECTION.rollback();
            log.error(e.toString());
            ex = e;
        } finally {
            // Both paths commit and switch auto-commit back on before the statement is recycled,
            // so the shared connection is reused in auto-commit mode.
            EMS_CONNECTION.commit();
            EMS_CONNECTION.setAutoCommit(true);

            if (isFail) {
                // The ERROR state is only recorded when the update path failed.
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

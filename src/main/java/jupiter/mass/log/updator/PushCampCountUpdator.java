/*
 * Periodically recomputes campaign send counts: each run takes a pooled connection, reads the push
 * send-queue log table names and calls update_process for every non-empty name. update_process
 * lists post IDs and runs a summary query for each post, with ${...} placeholders filled from that
 * post's row. It writes the first summary row into the schedule summary through an update query.
 * Each update_process call takes its own pooled connection and recycles its statements in finally,
 * and it catches exceptions per post and per table, so a failing table does not stop the others.
 */
package jupiter.mass.log.updator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * ScheduleInfo 캠페인 발송 건수 집계 업데이트 클래스
 *
 */
public class PushCampCountUpdator extends Task {
    private static final Logger log = LoggerFactory.getLogger(PushCampCountUpdator.class);

    private static ConnectInfo TARGET_CONNECT_INFO = null;
    /**
     * Statement fields; update_process creates the last three on its own connection and recycles
     * them in finally, and lastUpdate runs its update on TMS_PUSH_UPDATE_STMT, so that statement
     * must already exist when it is called.
     */
    private eMsStatement TMS_PUSH_SELECT_STMT = null;
    private eMsStatement TMS_PUSH_SELECT_STMT2 = null;
    private eMsStatement TMS_PUSH_UPDATE_STMT = null;
    private eMsStatement TMS_PUSH_FLAG_STMT = null;

    /**
     * SQL texts loaded once by the constructor; at run time the statements fill their ${NAME}
     * placeholders from a Properties map.
     */
    private String SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = null;
    private String QUERY_TARGET_PUSH_POST_ID_QUERY = null;
    private String UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
    private String UPDATE_PUSH_CHECK_FLAG_QUERY = null;
    private String UPDATE_PUSH_CHECK_FLAG_FINAL = null;
    private String SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = null;
    private String QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY = null;
    private String UPDATE_TMS_PUSH_LIST = null;
    private String UPDATE_TMS_CAMP_SEND_OPEN = null;
    private String UPDATE_TMS_CAMP_SEND_CLICK = null;


    static {
        // Connection settings built once at class load from the push.db.* system properties and
        // shared by every instance.
        TARGET_CONNECT_INFO = new ConnectInfo();
        TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("push.db.driver"));
        TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("push.db.url"));
        TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("push.db.id"));
        TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("push.db.pass"));
        TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("push.db.init"));
        TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("push.db.base.charset"));
        TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("push.db.out.charset"));
        TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("push.db.in.charset"));
    }

    public PushCampCountUpdator() {
        // Registers as an interval task with interval value 2; execute_initiate later replaces
        // this name with one carrying Cal.getSerialDate().
        super(TYPE_INTERVAL, 2L);
        this.setName("PushCampCountUpdator");
        this.setTaskID("PushCampCountUpdator");

        SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = SqlManager.getQuery("MASS_UPDATE", "SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE");
        QUERY_TARGET_PUSH_POST_ID_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_POST_ID_QUERY");
        // The schedule summary update text comes from the AUTO_UPDATE section, the others from
        // MASS_UPDATE.
        UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
        UPDATE_PUSH_CHECK_FLAG_QUERY = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_QUERY");
        SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY");
        QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY");
        UPDATE_PUSH_CHECK_FLAG_FINAL = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_FINAL");
        UPDATE_TMS_PUSH_LIST = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_PUSH_LIST");
        UPDATE_TMS_CAMP_SEND_OPEN = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN");
        UPDATE_TMS_CAMP_SEND_CLICK = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK");
    }

    @Override
    public void execute() {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampCountUpdator===> execute()");

        // Catching Throwable keeps any failure, Errors included, inside this run, and
        // releaseResource runs in every case.
        try {

            execute_init();
            execute_main();

        } catch (Throwable thw) {
            log.error("PushCampCountUpdator {}", "CALL execute() ERROR", thw);
            thw.printStackTrace();
        } finally {
            releaseResource();
        }
    }

    /**
     * Only logs; connections are taken inside execute_main and update_process instead.
     */
    protected void execute_init() throws Throwable {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampCountUpdator===> execute_init()");

    }

    /**
     * Only logs, because execute_main and update_process each recycle the connection they took in
     * their own finally.
     */
    protected void releaseResource() {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampCountUpdator===> releaseResource()");
    }

    // 스케쥴 update
    protected void execute_main() throws Throwable {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampCountUpdator===> execute_main()");

        eMsResultSet pushListTableResult = null;
        // Collects table names: a Properties map, so a later row overwrites an earlier row's value
        // under the same key and only distinct keys survive.
        Properties tValue = new Properties();

        eMsConnection SOURCE_CONNECTION = null;

        try {

            SOURCE_CONNECTION = ConnectionPool.getConnection();

            TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();

            pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE); // 테이블 명 조회

            // LIST_TABLE1과 LIST_TABLE2가 같으면 하나만 사용
            while (pushListTableResult.next()) {
                // When both columns name the same table it is stored once under LIST_TABLE, so
                // update_process runs on it once; otherwise putToMap copies the row's columns in
                // under their column names, e.g. T_A/T_A gives one entry and T_A/T_B two.
                if (pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))) {

                    tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());

                } else {
                    pushListTableResult.putToMap(tValue, false);
                }
            }

            if (pushListTableResult != null) {
                pushListTableResult.close();
            }

            // Properties does not define the order of its values, so tables are processed in no
            // fixed order.
            Iterator iter = tValue.values().iterator();

            while (iter.hasNext()) {

                String pushListTable = iter.next().toString();

                // Empty names are logged at debug level and skipped.
                if (!(pushListTable.equals("")) && !(pushListTable.equals(null))) {

                    update_process(pushListTable);
                } else {
                    log.debug("TARGET TABLE null {}", SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
                }
            }

        } catch (Exception e) {
            log.error("PushCampCountUpdator {}", "execute_main", e);
        } finally {
            // Only the table-name statement is recycled here; update_process recycles the
            // statements it created.
            if (SOURCE_CONNECTION != null) {
                SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
                SOURCE_CONNECTION.recycle();
            }
            if (pushListTableResult != null) {
                pushListTableResult.close();
                pushListTableResult = null;
            }
        }
    }

    /**
     * Turns each remaining row into a Properties map seeded with PUSH_LIST_TABLE = tableName, with
     * the row's columns copied in by putToMap; an empty result gives an empty list, and the result
     * set is read to its end but not closed here.
     */
    public List fromResultSetToList(eMsResultSet rs, String tableName) throws Exception {// 조회데이터를 LIST형태로 리턴받기
        List<Properties> pushResult = new ArrayList<Properties>();

        while (rs.next()) {
            Properties pushSendResultValue = new Properties();
            pushSendResultValue.setProperty("PUSH_LIST_TABLE", tableName); // property 이름 : 조회결과 값
            rs.putToMap(pushSendResultValue, false);

            pushResult.add(pushSendResultValue);// 한 레코드씩 LIST값으로 넣음
        }

        return pushResult;
    }

    public void update_process(String list_table) throws Exception {
        log.error("PushCampCountUpdator {} {}", "update_process", "=========================== CAMP UPDATE COUNT START ==============================");

        eMsResultSet PushPostIdResult = null;
        eMsResultSet eMsRs = null;
        eMsResultSet rs = null;

        Properties prePushSendResultValue = new Properties();
        eMsConnection SOURCE_CONNECTION = null;
        // This local statement shadows the field of the same name, so the statement execute_main
        // is still reading with is left alone; the connection is a fresh pooled one, separate from
        // execute_main's.
        eMsStatement TMS_PUSH_SELECT_STMT = null;

        try {

            SOURCE_CONNECTION = ConnectionPool.getConnection();
            TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
            TMS_PUSH_SELECT_STMT2 = SOURCE_CONNECTION.createStatement();
            TMS_PUSH_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
            TMS_PUSH_FLAG_STMT = SOURCE_CONNECTION.createStatement();

            // 푸시 스케쥴상태 리스트 찾기
            prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
            // The post ID query runs without placeholder substitution; each returned row becomes
            // one map to summarise.
            eMsRs = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY);

            List pushSendResult = fromResultSetToList(eMsRs, list_table);
            Iterator it = pushSendResult.iterator();

            while (it.hasNext()) {

                Properties pushPostIdValue = (Properties) it.next();
                // Each post ID is handled in its own try, so an error on one is logged and the
                // loop moves on to the next.
                try {
                    log.error("CAMP POST_ID : " + pushPostIdValue.getProperty("POST_ID"));
                    // Placeholders in the summary query are filled from this post's row values,
                    // including PUSH_LIST_TABLE.
                    rs = TMS_PUSH_SELECT_STMT2.executeQuery(SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY, pushPostIdValue, "${", "}");

                    Properties pushSendResultValue = new Properties();

                    // Only the first summary row is used; when the query returns no row, the
                    // schedule summary is left untouched for this post.
                    if (rs.next()) {

                        rs.putToMap(pushSendResultValue, false);
                        // The update's placeholders are filled from the summary row alone, not
                        // from the post ID row.
                        TMS_PUSH_UPDATE_STMT.executeUpdate(UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, pushSendResultValue, "${", "}");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("PushCampCountUpdator {}", "update_process", e);
                }
            }

            log.error("PushCampCountUpdator {} {}", "update_process", "=========================== CAMP UPDATE COUNT END ==============================");

        } catch (Exception e) {
            e.printStackTrace();
            log.error("PushCampCountUpdator {}", "update_process", e);
        } finally {

            // The statements and the connection go back to the pool before the result sets are
            // closed.
            if (SOURCE_CONNECTION != null) {
                SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
                SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT2);
                SOURCE_CONNECTION.recycleStatement(TMS_PUSH_UPDATE_STMT);
                SOURCE_CONNECTION.recycleStatement(TMS_PUSH_FLAG_STMT);
                SOURCE_CONNECTION.recycle();
            }
            if (PushPostIdResult != null) {
                PushPostIdResult.close();
                PushPostIdResult = null;
            }
            if (eMsRs != null) {
                eMsRs.close();
                eMsRs = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }

        }
    }

    /**
     * Renders sql into buff by replacing ${...} placeholders with values from the bean's MASS
     * element, then runs it; an update touching no row is logged at info as a summary failure,
     * other errors are logged and swallowed, and buff is cleared in every case so the caller can
     * reuse it.
     */
    private void lastUpdate(ScheduleTblBean stBean, StringBuffer buff, String sql) throws SQLException {
        try {

            StringConvertUtil.ConvertString(buff, sql, stBean.getElement("MASS"), "${", "}", true, false);
            if (TMS_PUSH_UPDATE_STMT.executeUpdate(buff.toString()) < 1) {
                log.info("[SCHEDULE SUMMARY FAIL]:" + stBean.getName() + "_sql : " + sql);

            }
        } catch (Exception e) {
            log.error("last update error", e);
        } finally {
            buff.setLength(0);
        }

    }

    /**
     * Empty; this class releases its resources through releaseResource at the end of execute.
     */
    @Override
    public void release_Resource() {
    }

    @Override
    public void execute_initiate() throws Exception {
        // Renames the task at start with Cal.getSerialDate() appended.
        this.setName("PushCampCountUpdator_at_".concat(Cal.getSerialDate()));
    }

    @Override
    public void execute_initiateError(Throwable thw) {
        log.error("PushCampCountUpdator {}", "init error", thw);
    }
}

/*
 * Periodically copies push send-queue log results into campaign send lists, open counts and check
 * flags. execute_init opens one pooled connection into the SOURCE_CONNECTION field, execute_main
 * reads the log table names and calls update_process for each, and releaseResource returns the
 * connection. execute_init must come first, because the other methods use that field without a
 * null check. update_process turns autocommit off, lists post IDs and runs up to three prepared
 * updates per log row of each post, committing every 5000 updated list rows and at the end of each
 * post.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringUtil;

/**
 * 캠페인 발송 리스트, 오픈 및 체크플래그 업데이트 클래스
 *
 */
public class PushCampSendListUpdator extends Task {
    private static final Logger log = LoggerFactory.getLogger(PushCampSendListUpdator.class);

    /**
     * Prepared anew for each post ID in update_process and closed there in finally; the loop
     * closes the previous post's statements before preparing new ones.
     */
    private eMsPreparedStatement PSTMT = null;
    private eMsPreparedStatement OPEN_PSTMT = null;
    private eMsPreparedStatement CHECK_PSTMT = null;

    /**
     * Shared by every method of a run: opened in execute_init, recycled in releaseResource.
     */
    protected eMsConnection SOURCE_CONNECTION = null;
    private eMsStatement TMS_PUSH_SELECT_STMT = null;

    /**
     * SQL texts loaded once in the constructor; SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY is read
     * from the key UPDATE_TARGET_PUSH_COUNT_SUMMARY_QUERY.
     */
    private String SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = null;
    private String QUERY_TARGET_PUSH_POST_ID_QUERY = null;
    private String UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
    private String UPDATE_PUSH_CHECK_FLAG_QUERY = null;
    private String SELECT_PUSH_SEND_QUE_LOG = null;
    private String UPDATE_PUSH_CHECK_FLAG_FINAL = null;
    private String SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = null;
    private String UPDATE_TMS_PUSH_LIST = null;
    private String UPDATE_TMS_CAMP_SEND_OPEN = null;
    private String UPDATE_TMS_CAMP_SEND_CLICK = null;

    public PushCampSendListUpdator() {
        // Registers as an interval task with interval value 2; execute_initiate later renames it
        // with a serial date.
        super(TYPE_INTERVAL, 2L);
        this.setName("PushCampSendListUpdator");
        this.setTaskID("PushCampSendListUpdator");

        SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = SqlManager.getQuery("MASS_UPDATE", "SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE");
        QUERY_TARGET_PUSH_POST_ID_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_POST_ID_QUERY");
        UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
        UPDATE_PUSH_CHECK_FLAG_QUERY = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_QUERY");
        SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TARGET_PUSH_COUNT_SUMMARY_QUERY");
        UPDATE_PUSH_CHECK_FLAG_FINAL = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_FINAL");
        UPDATE_TMS_PUSH_LIST = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_PUSH_LIST");
        UPDATE_TMS_CAMP_SEND_OPEN = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN");
        UPDATE_TMS_CAMP_SEND_CLICK = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK");
        SELECT_PUSH_SEND_QUE_LOG = SqlManager.getQuery("MASS_UPDATE", "SELECT_PUSH_SEND_QUE_LOG");

    }

    @Override
    public void execute() {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampSendListUpdator===> execute()");

        // If execute_init throws, execute_main is skipped and releaseResource still runs; every
        // Throwable is logged, not rethrown.
        try {

            execute_init();
            execute_main();

        } catch (Throwable thw) {
            log.error("PushCampSendListUpdator {}", "CALL execute() ERROR", thw);
        } finally {
            releaseResource();
        }
    }

    protected void execute_init() throws Throwable {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampSendListUpdator===> execute_init()");

        // The connection stays open across execute_main and every update_process call of this run.
        SOURCE_CONNECTION = ConnectionPool.getConnection(); // 소스 DB 커넥션
        TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();

    }

    protected void releaseResource() {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampSendListUpdator===> releaseResource()");

        // The null check covers a failed execute_init; the statement recycled is whichever one
        // execute_main last created.
        if (SOURCE_CONNECTION != null) {
            SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
            SOURCE_CONNECTION.recycle();
        }
    }

    // 스케쥴 update
    protected void execute_main() throws Throwable {
        if (log.isDebugEnabled())
            log.debug("CALL PushCampSendListUpdator===> execute_main()");

        eMsResultSet pushListTableResult = null;
        Properties tValue = new Properties();

        try {
            // The statement made in execute_init is recycled and replaced with a fresh one before
            // the table-name query.
            SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
            TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
            pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE); // 테이블 명 조회

            // LIST_TABLE1과 LIST_TABLE2가 같으면 하나만 사용
            while (pushListTableResult.next()) {
                // Matching names are stored once under LIST_TABLE so the table is processed once;
                // otherwise every column of the row is copied in, e.g. T_A/T_B yields two tables,
                // and a later row overwrites an earlier one under the same key.
                if (pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))) {
                    tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());
                } else {
                    pushListTableResult.putToMap(tValue, false); // table name들 properties에 넣음
                }
            }

            if (pushListTableResult != null) {
                pushListTableResult.close();
            }

            // Properties gives no fixed order, so tables are processed in no set sequence.
            Iterator iter = tValue.values().iterator();

            while (iter.hasNext()) { // 테이블 명 수만큼 작업 로직 반복
                String pushListTable = iter.next().toString();
                if (!(pushListTable.equals("")) && !(pushListTable.equals(null))) {
                    update_process(pushListTable); // 작업로직
                } else {
                    log.debug("TARGET TABLE null {}", SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE); // 푸시 테이블명이 비어있을 경우 로그
                }
            }

        } catch (Exception e) {
            log.error("PushCampSendListUpdator {}", "execute_main", e);
        } finally {
            if (pushListTableResult != null) {
                pushListTableResult.close();
                pushListTableResult = null;
            }
        }
    }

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
        log.debug("PushCampSendListUpdator {} {}", "update_process", "=========================== MASS SEND LIST UPDATE START ==============================");

        eMsResultSet PushPostIdResult = null;
        eMsResultSet eMsRs = null;
        Properties prePushSendResultValue = new Properties();
        ScheduleTblBean stBean = null;
        int result = 0;
        boolean updateFlag = false;
        StringBuffer buff = new StringBuffer(512);

        try {

            // 푸시 스케쥴상태 리스트 찾기
            prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
            // With autocommit off, the per-row updates below become visible only at chunk and post
            // commits.
            SOURCE_CONNECTION.setAutoCommit(false);
            // The list table name is substituted into the post ID query through the
            // PUSH_LIST_TABLE key.
            PushPostIdResult = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_POST_ID_QUERY, prePushSendResultValue, "${", "}");

            // All post IDs are read into a list first, because the same statement runs each post's
            // log query below.
            List pushPostIdList = fromResultSetToList(PushPostIdResult, list_table);

            if (pushPostIdList.isEmpty()) {

                // Returns before anything has been written; finally puts autocommit back.
                return;
            }

            // listCnt and openCnt restart for each post; cnt adds up check-flag updates across
            // every post of this table and is only logged.
            int listCnt = 0;
            int openCnt = 0;
            int cnt = 0;

            SOURCE_CONNECTION.setAutoCommit(false);

            Iterator it = pushPostIdList.iterator();
            while (it.hasNext()) {
                String push_table = "";
                Properties pushPostIdValue = (Properties) it.next();
                String post_id = pushPostIdValue.getProperty("POST_ID");
                // The post ID decides which push table holds this post's list rows; the name is
                // also put into the post's map as PUSH_TABLE.
                push_table = StringUtil.getPushTable(post_id);
                pushPostIdValue.setProperty("PUSH_TABLE", push_table);
                // POST_ID마다 대상 테이블이 다르므로 원본 쿼리를 보존하고 치환
                String updatePushListQuery = UPDATE_TMS_PUSH_LIST.replaceAll("\\$\\{PUSH_TABLE}", push_table);
                // The previous post's statements are closed before all three are prepared again,
                // since the list update text changes with push_table.
                if (PSTMT != null) PSTMT.close();
                if (OPEN_PSTMT != null) OPEN_PSTMT.close();
                if (CHECK_PSTMT != null) CHECK_PSTMT.close();
                PSTMT = SOURCE_CONNECTION.prepareStatement(updatePushListQuery, "${", "}");
                OPEN_PSTMT = SOURCE_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN, "${", "}");
                CHECK_PSTMT = SOURCE_CONNECTION.prepareStatement(UPDATE_PUSH_CHECK_FLAG_FINAL, "${", "}");

                try {

                    // Log rows for this post, with placeholders filled from the post row plus
                    // PUSH_TABLE.
                    eMsRs = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_PUSH_SEND_QUE_LOG, pushPostIdValue, "${", "}");

                    listCnt = 0;
                    openCnt = 0;
                    int commitChunk = 0;
                    while (eMsRs.next()) {

                        // Each log row becomes the parameter map for all three updates, with
                        // PUSH_TABLE added.
                        Properties p = new Properties();
                        eMsRs.putToMap(p, false);
                        p.setProperty("PUSH_TABLE", push_table);

                        listCnt += PSTMT.executeUpdateLong(p);

                        // A missing OPEN_CNT counts as "0"; e.g. "3" runs the open update, "0"
                        // skips it.
                        if (!p.getProperty("OPEN_CNT", "0").equals("0"))
                            openCnt += OPEN_PSTMT.executeUpdateLong(p);

                        // The check-flag update runs for every log row, whatever the list update
                        // changed.
                        cnt += CHECK_PSTMT.executeUpdateLong(p);

                        // listCnt counts updated rows, not loop passes. It commits each time it
                        // reaches a new multiple of 5000, e.g. 5000 or 10000.
                        if (listCnt / 5000 > commitChunk) {
                            // Recording the chunk reached stops repeat commits until the next
                            // multiple: going from 9998 to 10003, 10003/5000 = 2 exceeds 1, so one
                            // commit happens and commitChunk becomes 2.
                            commitChunk = listCnt / 5000;
                            log.error("PushCampSendListUpdator {}", "POST_ID :" + post_id + " TMS_CAMP_SEND_LIST_ :" + listCnt + " TMS_CAMP_SEND_OPEN :" + openCnt);

                            SOURCE_CONNECTION.commit();
                        }

                    }

                    log.error("PushCampSendListUpdator {}", "POST_ID :" + post_id + " TMS_CAMP_SEND_LIST_ :" + listCnt + " TMS_CAMP_SEND_OPEN :" + openCnt);

                    // This commit covers the rows after the last 5000 boundary, e.g. the final 300
                    // of 5300.
                    SOURCE_CONNECTION.commit();

                } catch (Exception e) {
                    // Rows updated since the last commit are rolled back; chunks already
                    // committed stay.
                    SOURCE_CONNECTION.rollback();
                    log.error("PushCampSendListUpdator {}", "update_process", e);
                }
            }

            // Commits and puts the connection back into autocommit.
            SOURCE_CONNECTION.commit();
            SOURCE_CONNECTION.setAutoCommit(true);

            log.debug("PushCampSendListUpdator {} {}", "UPDATE_PUSH_CHECK_FLAG_QUERY", "CHECK_FLAG = '-' -> 'Y' : " + cnt);

            log.debug("PushCampSendListUpdator {} {}", "update_process", "=========================== MASS SEND LIST UPDATE END ==============================");

        } catch (Exception e) {
            e.printStackTrace();
            log.error("PushCampSendListUpdator {}", "update_process", e);
        } finally {

            // Result sets and prepared statements are closed and their fields nulled, so the next
            // run starts with none open; the connection itself stays open until releaseResource.
            if (PushPostIdResult != null) {
                PushPostIdResult.close();
                PushPostIdResult = null;
            }
            if (eMsRs != null) {
                eMsRs.close();
                eMsRs = null;
            }

            if (PSTMT != null) {
                PSTMT.close();
                PSTMT = null;
            }

            if (OPEN_PSTMT != null) {
                OPEN_PSTMT.close();
                OPEN_PSTMT = null;
            }

            if (CHECK_PSTMT != null) {
                CHECK_PSTMT.close();
                CHECK_PSTMT = null;
            }
            SOURCE_CONNECTION.setAutoCommit(true);
        }
    }

    /**
     * Empty; the connection is released by releaseResource at the end of execute.
     */
    @Override
    public void release_Resource() {
    }

    @Override
    public void execute_initiate() throws Exception {
        // Renames the task at start with Cal.getSerialDate() appended.
        this.setName("PushCampSendListUpdator_at_".concat(Cal.getSerialDate()));
    }

    @Override
    public void execute_initiateError(Throwable thw) {
        log.error("PushCampSendListUpdator {}", "init error", thw);
    }
}

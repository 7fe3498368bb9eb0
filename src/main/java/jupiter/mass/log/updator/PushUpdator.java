/*
 * Gathers push send results and turns them into per-schedule summary counts. execute runs
 * execute_init, which takes a pooled connection, opens three statements and empties both schedule
 * maps. It then runs execute_main, which reads the list table names to process and calls
 * update_process once for each non-empty name, and releaseResource always runs in finally.
 * update_process hands each result row to a campaign or auto updater, tallies it into a
 * ScheduleTblBean per POST_ID, and lets schdSummary write and clear those tallies. The connection
 * and statements opened in execute_init are shared by all later steps, so execute_init must run
 * first.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class PushUpdator extends Task {

    private static final Logger log = LoggerFactory.getLogger(PushUpdator.class);

    /**
     * Taken in execute_init; all three statements are created on it, and releaseResource recycles
     * it.
     */
    private eMsConnection SOURCE_CONNECTION = null;

    private eMsStatement TMS_PUSH_SELECT_STMT = null; // update 필요 table 확인

    private eMsStatement MODULE_PUSH_SELECT_STMT = null; // push send
                                                            // result들 가져올
                                                            // eMsStatement

    private eMsStatement MODULE_PUSH_UPDATE_STMT = null;

    /**
     * Lists the tables to update; run once per execute_main on TMS_PUSH_SELECT_STMT.
     */
    private String QUERY_SELECT_TARGET_PUSH_LIST_TABLE = null;

    /**
     * Reads the result rows of one list table, with its ${...} placeholders filled from
     * PUSH_LIST_TABLE, MAX_ID and MIN_ID in update_process.
     */
    private String QUERY_TARGET_PUSH_RESULT_QUERY = null;

    /**
     * Summary update used by schdSummary for every type other than "AUTO".
     */
    private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;

    private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;
    
    private String THREAD_ID = null;

    /**
     * Campaign tallies keyed by trimmed POST_ID; update_process fills it and schdSummary empties
     * it after each table.
     */
    private Hashtable CAMP_SCHEDULE_PPT = new Hashtable();

    private Hashtable AUTO_SCHEDULE_PPT = new Hashtable();

    private Hashtable PPS_LIST = new Hashtable();

    /**
     * RTN_TYPE values that count as an open or a click; "S" marks a send.
     */
    public static final String OPEN_TYPE = "R";
    public static final String CLICK_TYPE = "C";

    public PushUpdator() {

        this.QUERY_SELECT_TARGET_PUSH_LIST_TABLE = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_PUSH_LIST_TABLE");

        this.QUERY_TARGET_PUSH_RESULT_QUERY = SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_PUSH_RESULT_QUERY");

        this.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
        
        this.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
    }

    @Override
    public void setTaskProperty(Properties prop) {

        this.TASK_PROPERTY = prop;

        this.setName("PushUpdator");

        // THREAD_ID "3" gives the task ID "PushUpdator_3". The same properties later supply MAX_ID
        // and MIN_ID to update_process, so this must be called before execute.
        this.setTaskID(new StringBuilder("PushUpdator_").append(TASK_PROPERTY.getProperty("THREAD_ID")).toString());

        this.THREAD_ID = TASK_PROPERTY.getProperty("THREAD_ID");

    }

    @Override
    public void execute() {

        if ( log.isDebugEnabled() ) {
            log.debug("CALL PushUpdator===> execute()");
        }

        // Throwable is caught so a failure in either step is only logged, and the finally block
        // still returns the statements and connection.
        try {

            this.execute_init();

            this.execute_main();

        } catch ( Throwable thw ) {

            log.error("PushUpdator {}",
                    "CALL execute() ERROR", thw);

        } finally {

            this.releaseResource();
        }

    }

    /**
     * Pads a one-character month with a zero: month "3" with type "AUTO" gives
     * TMS_AUTO_SEND_LIST_03, and any other type gives TMS_CAMP_SEND_LIST_03.
     */
    protected String getMonthListTableName(String month, String type) {
        month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
        if ( "AUTO".equals(type) ) return new StringBuilder("TMS_AUTO_SEND_LIST_").append(month).toString();
        return new StringBuilder("TMS_CAMP_SEND_LIST_").append(month).toString();

    }

    protected void execute_init() throws Throwable {

        if ( log.isDebugEnabled() ) {

            log.debug("CALL PushUpdator===> execute_init()");

        }

        // log_update 필요 source connection 생성
        SOURCE_CONNECTION = ConnectionPool.getConnection();

        // Clearing here keeps tallies from a previous run out of this one.
        CAMP_SCHEDULE_PPT.clear();

        AUTO_SCHEDULE_PPT.clear();

        TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();

        MODULE_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();

        MODULE_PUSH_UPDATE_STMT = SOURCE_CONNECTION.createStatement();

    }

    /**
     * Acts only if execute_init obtained a connection; statements are handed back before the
     * connection is recycled.
     */
    protected void releaseResource() {

        if ( log.isDebugEnabled() ) {

            log.debug("CALL PushUpdator===> releaseResource()");
        }

        if ( SOURCE_CONNECTION != null ) {

            SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
            SOURCE_CONNECTION.recycleStatement(MODULE_PUSH_SELECT_STMT);
            SOURCE_CONNECTION.recycleStatement(MODULE_PUSH_UPDATE_STMT);

            SOURCE_CONNECTION.recycle();
        }

    }

    protected void execute_main() throws Throwable {

        if ( log.isDebugEnabled() ) {
            log.debug("CALL PushUpdator===> execute_main()");
        }

        eMsResultSet pushListTableResult = null;

        // As a Properties object this keeps one value per key, so a later row with the same key
        // replaces an earlier one, and its values are visited in hash order, not query order.
        Properties tValue = new Properties();

        try {
            // 갱신 대상 push list table 조회
            pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(this.QUERY_SELECT_TARGET_PUSH_LIST_TABLE);

            while ( pushListTableResult.next() ) {
                // When both columns name the same table, it is stored once under LIST_TABLE:
                // LIST_TABLE1 = LIST_TABLE2 = X gives a single update_process("X"). Otherwise the
                // row goes in through putToMap, and each stored value is later treated as a table
                // name.
                if ( pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))) {
                    //같다면 list_table1.
                    tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());
                }
                else {
                    // 다를 경우 모든 컬럼을 담음
                    pushListTableResult.putToMap(tValue, false);
                }
            }
            if ( pushListTableResult != null ) {
                pushListTableResult.close();
            }
            Iterator iter = tValue.values().iterator();
            while ( iter.hasNext() ) {
                String pushListTable = iter.next().toString();

                if ( pushListTable.equals("") || pushListTable.equals(null)) {
                    log.debug("TARGET TABLE null {}", this.QUERY_SELECT_TARGET_PUSH_LIST_TABLE);
                }
                else {
                    update_process(pushListTable);
                }
            }

        } catch ( Exception e ) {
            // An error here ends the loop, so any remaining tables wait for the next run.
            log.error("PushUpdator {}", "execute_main", e);
        } finally {
            if ( pushListTableResult != null ) {
                pushListTableResult.close();
            }
        }
    }

    /**
     * Reads the result rows of list_table using the task's MIN_ID and MAX_ID and passes each row
     * to the auto or campaign updater. A row is counted in its schedule map only if that call
     * succeeds. After the last row, non-empty maps are summarised as MASS for campaigns and AUTO
     * for auto sends. Other errors are logged, not rethrown.
     */
    public void update_process(String list_table) throws Exception {

        eMsResultSet modulePushResult = null;

        Properties pushSendResultValue = new Properties();

        ScheduleTblBean stBean = null;
        ScheduleTblBean autoStBean = null;
        String postId = "";
        int posPostid = 0;
        String workDay = "";
        String seqNo = "";

        String maxId = "";
        String minId = "";

        PushAutoUpdator autoUpt = new PushAutoUpdator();
        PushCampUpdator campUpt = new PushCampUpdator();
        
        try {
            
            // If either property is missing, setProperty throws NullPointerException because
            // Properties refuses null values; the catch logs it and no row is read.
            maxId = this.TASK_PROPERTY.getProperty("MAX_ID");
            minId = this.TASK_PROPERTY.getProperty("MIN_ID");
            
            pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
            pushSendResultValue.setProperty("MAX_ID", maxId);
            pushSendResultValue.setProperty("MIN_ID", minId);

            modulePushResult = MODULE_PUSH_SELECT_STMT.executeQuery(this.QUERY_TARGET_PUSH_RESULT_QUERY, pushSendResultValue, "${",
                    "}");

            campUpt.init_con(list_table);
            autoUpt.init_con(list_table);
            
            while ( modulePushResult.next() ) {

                // Cleared per row so no field from the previous row leaks in; PUSH_LIST_TABLE is
                // put back because the updaters receive this same map.
                pushSendResultValue.clear();

                pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);

                modulePushResult.putToMap(pushSendResultValue, false);

                postId = pushSendResultValue.getProperty("POST_ID").trim();

                // REQ_UID starting with "A" marks an auto send; every other row takes the campaign
                // branch.
                if ( pushSendResultValue.getProperty("REQ_UID").startsWith("A") ) { // AUTO
                    /**
                     * Auto POST_ID 를 WORKDAY, SEQNO 로 분리저장
                     */
                    posPostid = postId.indexOf('_');
                    // POST_ID "W_12" gives WORKDAY "W" and SEQNO "12". A POST_ID without an
                    // underscore makes substring throw, which ends this table's loop through the
                    // outer catch.
                    workDay = postId.substring(0, posPostid);
                    seqNo = postId.substring(posPostid + 1);

                    pushSendResultValue.setProperty("WORKDAY", workDay);
                    pushSendResultValue.setProperty("SEQNO", seqNo);
                    
                    try {
                        
                        autoUpt.update(pushSendResultValue, list_table);
                        
                    } catch (Exception e) {
                        // A row the updater rejects is skipped and left out of the summary.
                        continue;
                    }
                    
                    autoStBean = (ScheduleTblBean) AUTO_SCHEDULE_PPT.get(postId);

                    if ( autoStBean == null ) {

                        autoStBean = new ScheduleTblBean(postId);

                        AUTO_SCHEDULE_PPT.put(postId, autoStBean);
                    }

                    if ( "S".equals(pushSendResultValue.getProperty("RTN_TYPE")) ) {

                        // Like the campaign branch, a push is counted only for "S" rows.
                        autoStBean.addPush();

                        // A non-numeric FAIL_CNT throws NumberFormatException and ends this
                        // table's loop through the outer catch.
                        if ( Integer.parseInt(pushSendResultValue.getProperty("FAIL_CNT")) > 0 ) {

                            autoStBean.addFailCnt();

                            autoStBean.addErrorCnt(pushSendResultValue.getProperty("ERROR_CODE"));
                        }

                    } else if ( pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE) ) {

                        // Opens and clicks count only when DELIVER_TIME is non-empty.
                        if ( !pushSendResultValue.getProperty("DELIVER_TIME").equals("") ) {
                            autoStBean.addOpenCnt();
                        }
                    } else if ( pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE) ) {

                        if ( !pushSendResultValue.getProperty("DELIVER_TIME").equals("") ) {
                            autoStBean.addClickCnt();
                        }
                    }
                    
                } else { // CAMPAIGN
                    
                    // Campaign rows keep POST_ID whole, and a rejected row is skipped uncounted.
                    try {
                        campUpt.update(pushSendResultValue, list_table);
                        
                    } catch (Exception e) {
                        continue;
                    }
                    
                    stBean = (ScheduleTblBean) CAMP_SCHEDULE_PPT.get(postId);

                    if ( stBean == null ) {

                        stBean = new ScheduleTblBean(postId);

                        CAMP_SCHEDULE_PPT.put(postId, stBean);
                    }

                    // "S" adds a push, plus one failure and one ERROR_CODE tally when FAIL_CNT is
                    // above 0.
                    if ( pushSendResultValue.getProperty("RTN_TYPE").equals("S") ) {

                        stBean.addPush();

                        if ( Integer.parseInt(pushSendResultValue.getProperty("FAIL_CNT")) > 0 ) {

                            stBean.addFailCnt();

                            stBean.addErrorCnt(pushSendResultValue.getProperty("ERROR_CODE"));
                        }

                    } else if ( pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE) ) {

                        if ( !pushSendResultValue.getProperty("DELIVER_TIME").equals("") ) {
                            stBean.addOpenCnt();
                        }

                    } else if ( pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE) ) {

                        if ( !pushSendResultValue.getProperty("DELIVER_TIME").equals("") ) {
                            stBean.addClickCnt();
                        }
                    }
                }
            }

            // Runs once per table after all its rows; schdSummary also clears the map it writes.
            if ( CAMP_SCHEDULE_PPT.size() > 0 ) schdSummary(CAMP_SCHEDULE_PPT, "MASS");
            if ( AUTO_SCHEDULE_PPT.size() > 0 ) schdSummary(AUTO_SCHEDULE_PPT, "AUTO");

        } catch ( Exception e ) {

            log.error("PushUpdator {}", "execute_main", e);

        } finally {

            if ( modulePushResult != null ) {
                modulePushResult.close();
            }

            campUpt.release();
            autoUpt.release();
        }

    }

    /**
     * Writes one summary update per bean, and a result below 1 is only logged. A bean whose update
     * throws is logged and the rest are still written. The map is cleared in finally.
     */
    public void schdSummary(Hashtable schdMap, String type) {

        ScheduleTblBean stBean = null;

        StringBuffer buff = new StringBuffer(512);

        int result = 0;

        int summaryCnt = 0;

        try {
            Enumeration e = schdMap.elements();

            while ( e.hasMoreElements() ) {

                // Reset per bean, so a failed update leaves 0 and is reported as a failure.
                result = 0;

                stBean = (ScheduleTblBean) e.nextElement();

                buff.setLength(0);

                if ( log.isDebugEnabled() ) {

                    log.debug(new StringBuilder("[stBean content]\n\t").append(stBean.toString()).toString());

                }

                // getElement(type) supplies the ${...} values; "AUTO" picks the auto query,
                // anything else (here "MASS") the campaign one.
                if(type.equals("AUTO")){
                    StringConvertUtil.ConvertString(buff, this.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO, stBean.getElement(type), "${", "}", true, false);
                }else{
                    StringConvertUtil.ConvertString(buff, this.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, stBean.getElement(type), "${", "}", true, false);
                }

              
                try {
                    result = MODULE_PUSH_UPDATE_STMT.executeUpdate((buff.toString()));
                } catch ( Exception ex ) {
                    log.error("PushUpdator {}", "schdSummary", ex);
                }

                if ( result < 1 ) {

                    log.debug(new StringBuilder("[SCHEDULE SUMMARY FAIL]:").append(stBean.getName()).toString());

                }
                else {
                    summaryCnt++;
                }
            }

        } catch ( Exception e ) {

            log.error("PushUpdator {}", "schdSummary", e);

        } finally {

            buff.setLength(0);

            buff = null;

            schdMap.clear();
        }

    }

    /**
     * Builds the token start+mapping+end, e.g. "@{LIST_TABLE}", and replaces it with value. A null
     * source or mapping returns source unchanged; a null value gives null.
     */
    protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {

        if ( mapping == null || source == null ) {
            return source;
        }

        String target = new StringBuilder(String.valueOf(start)).append(mapping).append(end).toString();

        return replace_target(source, target, value);
    }
    
    /**
     * Returns null if any argument is null. The search resumes after the inserted text:
     * "a@{T}b@{T}" with from "@{T}" and to "X" becomes "aXb@{T}", continues at index 2, and ends
     * as "aXbX".
     */
    public static String replace_target(String target, String from, String to){
        if ( target == null || from == null || to == null ) {
            return null;
        }
        int idx2;
        
        int idx1 = 0;
        
        while ( (idx2 = target.indexOf(from, idx1)) != -1 ) {
            
            target = new StringBuilder(String.valueOf(target.substring(0, idx2))).append(to).append(target
                    .substring((idx2 + from.length()))).toString();
                    
            idx1 = idx2 + to.length();
        }
        return target;
    }

    @Override
    public void release_Resource() {

    }

    @Override
    public void execute_initiate() throws Exception {

        // Names each run after Cal.getSerialDate(), replacing the name set in setTaskProperty.
        this.setName("PushUpdator_at_".concat(Cal.getSerialDate()));

    }

    @Override
    public void execute_initiateError(Throwable thw) {

        log.error("PushUpdator {}",
                "init error", thw);
    }

}

/*
 * Drains buffered recipient records and inserts one LMS send row per recipient through one
 * prepared statement on a pooled connection, which comes from a dedicated SMS database when
 * sms.db.use is true. work() pops an entry and splits it into PARSED_RCPT_INFO. It then parses
 * each item into RCPT_ARRAY, and setMapping fills the shared memberHash with the named query
 * parameters. After the insert runs, the outcome is reported through success_process or
 * error_process. memberHash is reused for every recipient and cleared after each insert, so
 * setMapping must run right before each executeUpdate. Each split batch runs with auto-commit off
 * and is committed in the finally block.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class LmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

    private static final Logger log = LoggerFactory.getLogger(LmsFixedDomainSingleRcptBufferedCommunicationActor.class);

    private static final String SEND_TYPE = "SEND_TYPE";
    private static final String POST_ID = "POST_ID";
    private static final String TO_NUMBER = "TO_NUMBER";
    private static final String FROM_NUMBER = "FROM_NUMBER";
    /**
     * These settings are read once at class load and shared by every instance.
     */
    private static String encYn = null;
    private static String encKey = null;
    private static String smsModuleName = null;
    private static boolean smsDbUse = false;
    public static String queryInsertLmsSend = null;

    /**
     * Incremented on each work() call and shown only in debug logs.
     */
    private static int th_cnt = 0;
    /**
     * Built only when smsDbUse is true; otherwise work() takes a connection from the default pool.
     */
    private static ConnectInfo moduleConnectionInfo = null;

    static {
        encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
        encKey = eMsSystem.getProperty("member.info.encrypt.key", "");
        smsModuleName = eMsSystem.getProperty("sms.module.name", "infobank");
        smsDbUse = Boolean.parseBoolean(eMsSystem.getProperty("sms.db.use", "false"));

        // The module name is upper-cased to pick the query group: the default "infobank" looks up
        // QUERY_INSERT_LMS_SEND under "INFOBANK".
        queryInsertLmsSend = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_LMS_SEND");
        if (smsDbUse) {
            moduleConnectionInfo = new ConnectInfo();
            moduleConnectionInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
            moduleConnectionInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
            moduleConnectionInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
            moduleConnectionInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
            moduleConnectionInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));

            moduleConnectionInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
            moduleConnectionInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
            moduleConnectionInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
        }
    }

    private String errorMessage = null;

    /**
     * Holds the parameters of the current recipient, keyed by the names that the ${...}
     * placeholders of the insert query use.
     */
    private Map<String, String> memberHash = new Hashtable<String, String>();

    public LmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
    }

    @Override
    protected void work() throws Exception {
        th_cnt++;
        eMsConnection emsConnection = null;
        eMsPreparedStatement pstmt = null;
        try {
            if (smsDbUse) {
                emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
            } else {
                emsConnection = ConnectionPool.getConnection();
            }
            // The statement is prepared once with "${" and "}" delimiters, so each executeUpdate
            // binds its placeholders by key from the map it is given.
            pstmt = emsConnection.prepareStatement(queryInsertLmsSend, "${", "}");

            CURR_STEP = -1;//init
            while (true) {                                
                // An RCPT_TO that is already set is processed first; otherwise the next entry is
                // popped without blocking.
                if (RCPT_TO == null)
                    RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();

                // An empty buffer ends work(), and the outer finally then closes the statement and
                // releases the connection.
                if (RCPT_TO == null)
                    return;

                if (log.isDebugEnabled()) {                
                    log("pop up:" + RCPT_TO.toString());
                }
                // An entry that fails to split is skipped, and the loop moves on to pop the next
                // one.
                if (splitRcptInfo() == null) {//split
                    if (log.isDebugEnabled()) log("split fail continue");
                    continue;
                }

                // 호출한 진입 로그
                log.debug("LMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
                
                int i = 0;
                try {
                    
                    // With auto-commit off, every insert of this split batch waits for the single
                    // commit in the finally below.
                    emsConnection.setAutoCommit(false);
                    // 호출한 시작시간 로그 남기기
                    long time = System.currentTimeMillis(); 
                    
                    while (PARSED_RCPT_INFO.size() > 0) {
                        log.debug("[cnt]: {}", i++);

                        // removeFirst consumes each item before it is parsed, so the loop ends
                        // even when parsing fails.
                        Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
                        if (!parseRcptInfo(NEXT_SPOOL)) {//parse                             
                            if (log.isDebugEnabled()) log("parseRcptInfo fail continue");
                            continue;
                        }
                        // connection_delay throttles each recipient by that many milliseconds, and
                        // an interrupted sleep is ignored.
                        if (connection_delay > 0) {
                            try {
                                Thread.currentThread().sleep(connection_delay);
                            } catch (Exception _e) {
                            }
                        }
                        start_process(RCPT_ARRAY);//PROCESS START LOG                                          

                        try {
                            // setMapping returns null whenever one of its steps throws, and that
                            // null becomes an exception so the catch below records the recipient
                            // as failed with code "99".
                            if (setMapping(RCPT_ARRAY) == null) {
                                throw new Exception("LMS parameter mapping failed");
                            }
                            log.debug("MEMBER HASH: {}", memberHash);
                            // The return value is the inserted row count; a count of 0 is treated
                            // as a failure, not as success.
                            if (pstmt.executeUpdate(memberHash) > 0) {
                                success_process(RCPT_ARRAY);
                            } else {
                                errorMessage = "no row inserted";
                                sendState.set(errorMessage, "99");
                                error_process(RCPT_ARRAY);
                            }
                        } catch (Exception e) {
                            // The message is kept in a field because error_process builds its log
                            // text from it, e.g. "LMS fail no row inserted".
                            errorMessage = e.toString();
                            sendState.set(errorMessage, "99");
                            error_process(RCPT_ARRAY);
                            log.error("LMS INSERT ERROR", e);
                        } finally {
                            // Clearing is required because setMapping never overwrites keys that
                            // are already present, so stale values from one recipient would
                            // otherwise be sent with the next.
                            memberHash.clear();
                        }

                    }
                    log.debug("LMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size(), System.currentTimeMillis() - time + "ms");

                } catch (Exception e) {
                    // A failure outside the per-recipient catch rolls back the batch's uncommitted
                    // inserts; the finally still commits and turns auto-commit back on before the
                    // next buffered entry.
                    emsConnection.rollback();
                    log.error("LMS 1TO1 - ROLLBACK!!! LMS 등록 오류", e);
                } finally {
                    if (emsConnection != null) {
                        log.debug("LMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
                        emsConnection.commit();
                        emsConnection.setAutoCommit(true);
                    }
                }
            }
        } finally {
            if (pstmt != null)
                pstmt.close();
            if (emsConnection != null)
                emsConnection.destroy();
        }
    }

    @Override
    protected void success_process(String[] _AGENT_ARRAY_) {
        resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS Message accepted for send", LOG_LEVEL_SUCCESS);
    }

    @Override
    protected void error_process(String[] _AGENT_ARRAY_) {
        // The return code and log level come from the last sendState.set call, and errorMessage is
        // appended to the text.
        resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "LMS fail " + errorMessage, sendState.getLogLevel());
    }

    /**
     * Fills memberHash from the recipient array and the post's schedule properties and returns
     * that same map, or logs the error and returns null. When encYn is "Y", the phone number is
     * decrypted from INDEX_OF_EMAIL_ENCRYPT; otherwise it is taken as-is from INDEX_OF_TOKEN_ID.
     */
    public Map<String, String> setMapping(String[] array) throws Exception {
        String sendType = null;
        String postId = null;
        String memberId = null;
        String toNumber = null;
        String content = null;
        String listTable = null;
        String rowId = null;

        try {
            sendType = array[INDEX_OF_SEND_KIND];
            postId = array[INDEX_OF_POST_ID];
            memberId = array[INDEX_OF_MEMBER_ID];
            content = array[INDEX_OF_CONTENT];
            listTable = array[INDEX_OF_LIST_TABLE]; //list_table_name
            rowId = array[INDEX_OF_ROWID];

            if (encYn.equals("Y")) {
                toNumber = array[INDEX_OF_EMAIL_ENCRYPT];
                // An empty encKey selects the two-argument decrypt; any other value is passed as
                // the key.
                if (encKey.equals(""))
                    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR"));
                else
                    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR", encKey));
            } else {
                toNumber = array[INDEX_OF_TOKEN_ID];
                memberHash.put(TO_NUMBER, toNumber);
            }

            memberHash.put(POST_ID, postId);
            memberHash.put("MEMBER_ID", memberId);
            memberHash.put("CONTENT", content);
            memberHash.put("LIST_TABLE", listTable);
            memberHash.put("ROW_ID", rowId);

            ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(postId);

            Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();
            // Precedence: SEND_STATE TEST or WFTEST gives TEST, then an underscore in postId or
            // kind AUTORESEND gives AUTO, else CAMP. For example, postId "12_3" gives AUTO, but
            // gives TEST if SEND_STATE is "TEST".
            String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");
            // INSERT 시 필요한 추가 파라미터 설정
            if (sendState.equals("TEST") || sendState.equals("WFTEST")) {
                memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
            } else if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")) {
                memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
            } else {
                memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
            }

            StringBuffer buffer = new StringBuffer(512);
            Enumeration<?> eNum = scheduleInfoProp.propertyNames();
            while (eNum.hasMoreElements()) {
                String key = eNum.nextElement().toString();
                String value = scheduleInfoProp.getProperty(key);
                buffer.setLength(0);
                // Each schedule value is expanded by substituting ${...} references from the
                // inherited _MEMBER_HASH_ into the reused buffer, which is reset for every key.
                StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);
                // CONTENT is never taken from the schedule, and keys already set from the
                // recipient keep their values.
                if (!key.equals("CONTENT") && !memberHash.containsKey(key)) {
                    memberHash.put(key, StringUtil.trimNull(buffer));
                }
            }
            // These four keys are set unconditionally to the raw schedule values, or "" when
            // absent, which replaces any expanded value the loop stored for them.
            memberHash.put("FROM_NUMBER", scheduleInfoProp.getProperty("FROM_NUMBER", ""));
            memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));
            memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
            memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID", ""));

            return memberHash;
        } catch (Exception e) {
            log.error("ERROR setMapping.", e);
        }

        return null;
    }
    
    @Override
    protected void all_error_process() {
        // Reports the current recipient as failed, then hands the remaining parsed entries to
        // parsedListAllErrorProcess.
        error_process(RCPT_ARRAY);
        parsedListAllErrorProcess();//clear        
    }
}

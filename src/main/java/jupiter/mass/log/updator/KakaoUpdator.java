/*
 * Runs as a scheduled task that reads Kakao send results for each target list table, passes each
 * AUTO result row to a KakaoAutoUpdator and rolls per-POST_ID counts into schedule summaries.
 * execute calls execute_init, which opens statements on the main pooled connection and, when
 * use.other.db is true, on a separate Kakao database. It then calls execute_main, which collects
 * the list table names and calls updateProcess once per name. updateProcess writes the summaries
 * through schdSummary and commits both connections, and releaseResource runs last to return
 * statements and connections to the pool.
 */
package jupiter.mass.log.updator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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
import pluto.lang.Tracer;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * Kakao send result updater task.<br/>
 * Reads Kakao send results, updates the auto send lists and
 * the schedule summaries.
 */
public class KakaoUpdator extends Task {
    private static final Logger log = LoggerFactory.getLogger(KakaoUpdator.class);
    /**
     * Property key whose value decides whether results are read from a separate database instead
     * of the main pool.
     */
    private static final String _USE_OTHER_DB_ = "use.other.db";
    private static final String _MASS_="MASS";
    private static final String _AUTO_="AUTO";
    /**
     * SQL texts are loaded once by the static block below and shared by every instance.
     */
    private static String QUERY_SELECT_TARGET_KAKAO_LIST_TABLE=null;
    private static String QUERY_TARGET_KAKAO_RESULT_QUERY = null;
    private static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY=null;
    private static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO=null;
    private String threadId=null;
    /**
     * Summary counters keyed by POST_ID. campSummaryPpp is written under MASS and autoSummaryPpp
     * under AUTO; both live as long as this instance, so they are kept across every updateProcess
     * call it makes.
     */
    private Map<String, ScheduleTblBean> campSummaryPpp = new HashMap<String, ScheduleTblBean>();
    private Map<String, ScheduleTblBean> autoSummaryPpp = new HashMap<String, ScheduleTblBean>();
    
    private eMsConnection SOURCE_CONNECTION = null;
    private eMsConnection moduleConnection = null;
    /**
     * MODULE_KAKAO_SELECT_STMT reads the results. It belongs to moduleConnection when isUseOtherDb
     * is true and to SOURCE_CONNECTION otherwise, which decides where releaseResource returns it.
     */
    private eMsStatement MODULE_KAKAO_SELECT_STMT = null;
    private eMsStatement TMS_KAKAO_SELECT_STMT =null;
    private eMsStatement BASIC_KAKAO_UPDATE_STMT =null;
    
    private boolean isUseOtherDb=false;
    
    
    
    static {
        QUERY_TARGET_KAKAO_RESULT_QUERY = SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_KAKAO_RESULT_QUERY");
        QUERY_SELECT_TARGET_KAKAO_LIST_TABLE = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_KAKAO_LIST_TABLE");
        QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY=SqlManager.getQuery("MASS_UPDATE","QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");        
        QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO=SqlManager.getQuery("AUTO_UPDATE","QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
    }
    
    public KakaoUpdator() {
        super();
    }
 
    /**
     * Must run before execute, because execute_init and updateProcess read TASK_PROPERTY and
     * isUseOtherDb. THREAD_ID 3 gives task ID KakaoUpdator_3. A missing use.other.db makes
     * parseBoolean return false.
     */
    public void setTaskProperty(Properties prop) {
        this.TASK_PROPERTY = prop;
        setName("KakaoUpdator");
        setTaskID(new StringBuilder("KakaoUpdator_").append(TASK_PROPERTY.getProperty("THREAD_ID")).toString());
        threadId = TASK_PROPERTY.getProperty("THREAD_ID");
        isUseOtherDb = Boolean.parseBoolean(TASK_PROPERTY.getProperty(_USE_OTHER_DB_));
    }
 
    /**
     * A Throwable from either step is logged and not rethrown. Because releaseResource sits in
     * finally, whatever execute_init managed to open is still returned when it fails part way.
     */
    public void execute() {
        log.debug("{}_{} CALL KakaoUpdator===> execute()",getName(),threadId);
        try {
            execute_init();
            execute_main();
        } catch (Throwable thw) {
            log.error("KakaoUpdator {}", "CALL execute() ERROR", thw);
            thw.printStackTrace();
        } finally {
            releaseResource();
        }
    }
    
    /**
     * Pads a one-digit month, so "7" with AUTO gives TMS_AUTO_SEND_LIST_07. Any type other than
     * AUTO gives the TMS_CAMP_SEND_LIST_ prefix, and a null month or type throws.
     */
    protected String getMonthListTableName(String month, String type) {
        month = (month.length() == 1 ? "0"+month : month );
        if(type.equals(_AUTO_))return new StringBuilder("TMS_AUTO_SEND_LIST_").append(month).toString();
        else return new StringBuilder("TMS_CAMP_SEND_LIST_").append(month).toString();
    }
    
    
    /**
     * Connection settings for the separate Kakao database, read from the kakao.db.* system
     * properties; used only when isUseOtherDb is true.
     */
    private static ConnectInfo moduleConnectionInformation = new ConnectInfo();
    
    static {
        moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
        moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
        moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
        moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
        moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
        moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
        moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
        moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));    
    }
    
    
    /**
     * Connections are opened before any statement is made from them. If a getConnection call
     * throws, the later fields stay null and the null checks in releaseResource skip them.
     */
    protected void execute_init() throws Throwable {
        log.debug("{}_{} CALL KakaoUpdator===> execute_init()",getName(),threadId);
        SOURCE_CONNECTION = ConnectionPool.getConnection();    
        if(isUseOtherDb) {
            moduleConnection = ConnectionPool.getConnection(moduleConnectionInformation);
        }
        TMS_KAKAO_SELECT_STMT= SOURCE_CONNECTION.createStatement();
        BASIC_KAKAO_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
        if(isUseOtherDb) {
            MODULE_KAKAO_SELECT_STMT = moduleConnection.createStatement();
        }else {
            MODULE_KAKAO_SELECT_STMT = SOURCE_CONNECTION.createStatement();
        }
    }
    
    
    /**
     * The isUseOtherDb checks make sure the module select statement is recycled only once, by the
     * connection that created it.
     */
    protected void releaseResource() {
        log.debug("{}_{} CALL KAKAOUpdator===> releaseResource()",getName(),threadId);
        if(SOURCE_CONNECTION!=null) {
            if(TMS_KAKAO_SELECT_STMT!=null) {
                SOURCE_CONNECTION.recycleStatement(TMS_KAKAO_SELECT_STMT);
            }
            if(BASIC_KAKAO_UPDATE_STMT!=null) {
                SOURCE_CONNECTION.recycleStatement(BASIC_KAKAO_UPDATE_STMT);
            }
            
            if(!isUseOtherDb && MODULE_KAKAO_SELECT_STMT!=null) {
                SOURCE_CONNECTION.recycleStatement(MODULE_KAKAO_SELECT_STMT);
            }
            
            // updateProcess turns auto-commit off and commits each list table itself; any
            // remaining work is committed here. Errors are ignored so the connection is still recycled.
            try {
                SOURCE_CONNECTION.commit();
                SOURCE_CONNECTION.setAutoCommit(true);
            } catch (Exception e) {
            }
            SOURCE_CONNECTION.recycle();
        }
        // The separate database connection gets the same commit, auto-commit reset and recycle as
        // the main one.
        if(moduleConnection!=null) {
            if(isUseOtherDb) {
                if(MODULE_KAKAO_SELECT_STMT!=null) {
                    moduleConnection.recycleStatement(MODULE_KAKAO_SELECT_STMT);
                }
            }
            try {
                moduleConnection.commit();
                moduleConnection.setAutoCommit(true);
            } catch (Exception e) {
            }
            moduleConnection.recycle();
        }
    }
    
    /**
     * 실제 데이터 처리 부분
     * 
     * @method void
     * @method execute_main
     */
    protected void execute_main() throws Throwable {
        log.debug("{}_{} CALL KAKAOUpdator===> execute_main()",getName(),threadId);    
        // tValue collects the target table names. When both columns of a row match, a single
        // LIST_TABLE entry is enough, and each such row replaces the last one. Otherwise the row's
        // columns are copied in with putToMap.
        Properties tValue = new Properties();
        eMsResultSet kakaoListTableResult= null;
        try {
            kakaoListTableResult = TMS_KAKAO_SELECT_STMT.executeQuery(QUERY_SELECT_TARGET_KAKAO_LIST_TABLE);
            while(kakaoListTableResult.next()) {
                String listTable1 = kakaoListTableResult.getString("LIST_TABLE1");
                String listTable2 = kakaoListTableResult.getString("LIST_TABLE2");
                if(listTable1.equals(listTable2)) {
                    tValue.setProperty("LIST_TABLE", listTable1);
                }else {
                    kakaoListTableResult.putToMap(tValue,false);
                }
            }
            // Every value in tValue is treated as a table name; empty ones are only logged.
            Iterator iter = tValue.values().iterator();
            while(iter.hasNext()) {
                String kakaoListTable = iter.next().toString();
                if(kakaoListTable != null && !"".equals(kakaoListTable))
                    updateProcess(kakaoListTable);
                else
                    log.debug("{}_{}, TARGET TABLE is null.. Query: {}",getName(),threadId,QUERY_SELECT_TARGET_KAKAO_LIST_TABLE);
            }       
        } catch (Exception e) {
            log.error("KAKAOUpdator execute_main()...", e);
        } finally {
            // The result set is closed even when the table query fails.
            if(kakaoListTableResult!=null) kakaoListTableResult.close();
        }
    }
    
    
    /**
     * 업데이터 프로세스
     * <li> 1. 업데이트할 대상을 조회한다.
     * <li> 2. 조회한 대상을 가지고 업데이터 한다.
     * <li> 3. 오류가 발생하면 롤백한다.
     * 
     * @param list_table
     * @method void
     * @method updateProcess
     */
    public void updateProcess(String list_table) {//TMS_CAMP_SEND_LIST_07
        Properties kakaoSendResultValue = new Properties();
        String maxId = "";
        String minId = "";
        KakaoAutoUpdator autoUpdator = new KakaoAutoUpdator();
        eMsResultSet moduleKakaoResult = null;
        try {
            
            // Auto-commit is turned off on both connections so that the result updates and summary
            // updates for one list table commit or roll back together.
            SOURCE_CONNECTION.setAutoCommit(false);
            if(moduleConnection!=null) moduleConnection.setAutoCommit(false);
            // The auto updater is given the same database choice and is released in finally,
            // whether the table succeeds or not.
            autoUpdator.init(isUseOtherDb);
            maxId = TASK_PROPERTY.getProperty("MAX_ID");
            minId = TASK_PROPERTY.getProperty("MIN_ID");
            // setProperty rejects a null value, so a missing MAX_ID or MIN_ID throws here and the
            // table is rolled back without being read.
            kakaoSendResultValue.setProperty("LIST_TABLE", list_table );
            kakaoSendResultValue.setProperty("MAX_ID", maxId);
            kakaoSendResultValue.setProperty("MIN_ID", minId);
            
            log.debug("{}_{} update_process query setting property... {} ",getName(),threadId,kakaoSendResultValue);
            
            // ${NAME} placeholders in the query are filled from kakaoSendResultValue, e.g.
            // ${LIST_TABLE} becomes TMS_CAMP_SEND_LIST_07.
            moduleKakaoResult = MODULE_KAKAO_SELECT_STMT.executeQuery(QUERY_TARGET_KAKAO_RESULT_QUERY,kakaoSendResultValue,"${","}");
            while(moduleKakaoResult.next()) {
                Properties resultProp = new Properties();
                moduleKakaoResult.putToMap(resultProp,false);
                log.debug("Update Kakao Result Set is {}",resultProp);
                
                
                // A row with no CHANNEL_TYPE is treated as AUTO. Rows with any other channel type
                // are read and then ignored.
                String channelType = resultProp.getProperty("CHANNEL_TYPE", _AUTO_);
                
                //Auto 업데이트
                if(channelType.equals(_AUTO_)) {
                    String postId     = resultProp.getProperty("POST_ID", "").trim();
                    String workday = resultProp.getProperty("WORKDAY", "").trim();
                    String seqno      = resultProp.getProperty("SEQNO", "").trim();
                    
                    // Rows lacking any key field are skipped before update, so they are neither
                    // written nor counted.
                    if("".equals(postId)||"".equals(workday)||"".equals(seqno)) {
                        log.debug("Data is invalid skip... POST_ID: {}, WORKDAY: {}, SEQNO: {}", postId, workday, seqno);
                        continue;
                    }
                    
                    autoUpdator.update(resultProp);
                    
                    ScheduleTblBean autoBean = autoSummaryPpp.get(postId);
                    if(autoBean == null) {
                        autoBean = new ScheduleTblBean(postId);
                        autoSummaryPpp.put(postId, autoBean);
                    }
                    // Each row adds one push. A row with FAIL_CNT "3" still adds only one failure
                    // plus its ERROR_CODE. A non-numeric FAIL_CNT throws and rolls back the whole
                    // table.
                    int failCnt = Integer.parseInt(resultProp.getProperty("FAIL_CNT","0"));
                    if(failCnt>0) {
                        autoBean.addFailCnt();
                        autoBean.addErrorCnt(resultProp.getProperty("ERROR_CODE", ""));
                    }
                    autoBean.addPush();
                }
            }
            
            //schedule_tbl Summary
            if(campSummaryPpp.size() > 0){
                schdSummary(_MASS_, campSummaryPpp);
            }
            if(autoSummaryPpp.size() > 0){
                schdSummary(_AUTO_, autoSummaryPpp);
            }
            SOURCE_CONNECTION.commit();
            if(moduleConnection!=null) moduleConnection.commit();
        } catch (Exception e) {
            // Rollback errors are swallowed so that the original exception is still the one
            // logged.
            try { SOURCE_CONNECTION.rollback(); } catch(Exception e1) {}
            if(moduleConnection!=null) {
                try { moduleConnection.rollback(); } catch(Exception e1) {}
            }
            log.error("KAKAOUpdator execute_main()...", e);
        } finally {
            if(moduleKakaoResult!=null) moduleKakaoResult.close();
            autoUpdator.release();
        }
    }
/**
 * Runs one UPDATE per bean, choosing the AUTO or MASS query by type and filling its ${...}
 * placeholders from stBean.getElement(type). Exceptions are caught here, so a failed summary does
 * not make updateProcess roll back; it still commits. An update count below 1 is only logged.
 */
private void schdSummary(String type, Map<String, ScheduleTblBean> schdMap){
        
        StringBuffer buff = new StringBuffer(512);

        try{
            Iterator<Map.Entry<String, ScheduleTblBean>> it = schdMap.entrySet().iterator();
            Map.Entry<String, ScheduleTblBean> target = null;
            ScheduleTblBean stBean = null;
            
            while(it.hasNext()){
                // The buffer is reused, so it is emptied before each bean's query is built.
                buff.setLength(0);
                
                target = it.next();
                stBean = target.getValue();
                
                log.debug("{}_{} summary stBean data: {}",getName(),threadId,stBean.toString());
                
                String targetQuery=null;
                if(type.equals(_AUTO_))targetQuery=QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO;
                else targetQuery=QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY;
                
                StringConvertUtil.ConvertString(buff, targetQuery, stBean.getElement(type), "${", "}", true, false);
                
                if(BASIC_KAKAO_UPDATE_STMT.executeUpdate(buff.toString()) < 1){
                    log.debug("{}_{} schedule summary fail: {}",getName(),threadId,stBean.getName());
                }
            } // ~while
        }catch(Exception e){
            log.error("ERROR schdSummary... ", e);
        }       
    }

    /**
     * Wraps mapping in start and end and replaces every occurrence with value. For example, start
     * "${", mapping "MAX_ID" and end "}" replace "${MAX_ID}". A null source or mapping returns
     * source unchanged.
     */
    protected String ppsParseSQL(String source, String mapping, String value, String start, String end){
        if (mapping == null || source == null){
            return source;
        }
        return replace_target(source, new StringBuilder(String.valueOf(start)).append(mapping).append(end).toString(), value);
    }

    /**
     * Replaces every occurrence of from, resuming the search after the inserted text so a
     * replacement is never scanned again. For example, "a${X}b${X}" with "${X}" replaced by "1"
     * gives "a1b1". Any null argument returns null.
     */
    public static String replace_target(String target, String from, String to){
        if (target == null || from == null || to == null){
            return null;
        }

        int idx2 = 0;
        int idx1 = 0;
        while ((idx2 = target.indexOf(from, idx1)) != -1){
            target = new StringBuilder(String.valueOf(target.substring(0, idx2))).append(to).append(target.substring(idx2 + from.length())).toString();
            idx1 = idx2 + to.length();
        }
        return target;
    }
    public void release_Resource(){}

    /**
     * Replaces the name given in setTaskProperty with one ending in Cal.getSerialDate().
     */
    public void execute_initiate() throws Exception {
        this.setName("KAKAOUpdator_at_".concat(Cal.getSerialDate()));
    }
    
    /**
     * Init errors are reported through Tracer rather than the slf4j logger used elsewhere.
     */
    public void execute_initiateError(Throwable thw){
        Tracer.error("KAKAOUpdator", "init error", thw);    
    }
    
}

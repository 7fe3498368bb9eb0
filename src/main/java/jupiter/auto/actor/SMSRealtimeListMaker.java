/*
 * Prepares the list run for a realtime SMS channel on top of BasicListMaker. Before the inherited
 * insert runs, it finds or creates the schedule row that keys the run by WORKDAY and SEQNO, and
 * makes sure content info for that schedule is registered. SQL texts are loaded once when the
 * class loads, and their ${NAME} placeholders are filled from Properties. inner_init must run
 * first, because it sets SCHEDULE_INFO and the ids that execute_DBInsertProcess then reads and
 * extends. Task-state updates and list deletion do nothing here, and the query-status method only
 * builds and logs its SQL.
 */
package jupiter.auto.actor;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.log.Composer;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.parser.SpoolHashParser;

public class SMSRealtimeListMaker extends BasicListMaker{
    private static final Logger log = LoggerFactory.getLogger(SMSRealtimeListMaker.class);
    
    public static String QUERY_SELECT_REALTIME_LAST_SCHEDULE = null;		//최종 처리 완료 스케쥴 
    /**
     * Queries run in list order. Each must return a row whose columns are merged into the shared
     * Properties, so later queries and the schedule insert can use values from earlier ones.
     */
    public static List QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO = null;	//MAX SEQ 조회
    public static String QUERY_INSERT_REALTIME_SCHEDULE = null;				//스케쥴 INSERT
    public static String QUERY_UPDATE_QUERY_STATUS_REALTIME = null;			//QUERY 진행 분류/코드 Update
    public static String QUERY_SELECT_BASE_SCHEDULE_INFO = null;			//SCHEDULE INFO
    
    static {
        // Any failure to load one of the five queries ends the process with status 1, so the class
        // is never used with a query left null.
        try{           
            QUERY_SELECT_REALTIME_LAST_SCHEDULE = SqlManager.getQuery("COMMON","QUERY_SELECT_REALTIME_LAST_SCHEDULE");
            QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO = SqlManager.getMultiQuery("COMMON","QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO");
            QUERY_INSERT_REALTIME_SCHEDULE = SqlManager.getQuery("COMMON","QUERY_INSERT_REALTIME_SCHEDULE");
            QUERY_UPDATE_QUERY_STATUS_REALTIME = SqlManager.getQuery("COMMON","QUERY_UPDATE_QUERY_STATUS_REALTIME");
            QUERY_SELECT_BASE_SCHEDULE_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SCHEDULE_INFO");
        }catch(Exception e){
            log.error("query error", e);
            System.exit(1);
        }
    }
    
    protected static String CONTENT_MAKER_CLASS_NAME = null; 
    /**
     * The argument is cast to Properties, so any other type throws ClassCastException before
     * make.class is read.
     */
    public static void init(Object tmp) throws Exception{
        Properties prop = (Properties)tmp;
        CONTENT_MAKER_CLASS_NAME = prop.getProperty("make.class");
    }

    public SMSRealtimeListMaker() throws Exception{
        super();
    }
    
    @Override
    protected void inner_init(Properties prop) throws Exception{
        SCHEDULE_INFO   = prop;
        composer        = Composer.getComposerInstance();
        AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|");
        // POST_ID joins three schedule properties with underscores: MSG_TYPE "A", MSG_TYPE_SEQ "3"
        // and CHANNEL_TYPE "S" give "A_3_S". A missing property is appended as the text "null".
        POST_ID = new StringBuilder().append(SCHEDULE_INFO.getProperty("MSG_TYPE")).append("_").append(SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ")).append("_").append(SCHEDULE_INFO.getProperty("CHANNEL_TYPE")).toString();
       
        //음력날짜 추가.
        SCHEDULE_INFO.setProperty("LUNARDAY", Cal.getLunarDate());
        
        setName(new StringBuilder(POST_ID).append("_RealtimeListMaker").toString());
        // The work file id adds "_realtime_" and a serial date to POST_ID, for example
        // "A_3_S_realtime_" followed by the date serial.
        WORK_FILE_ID = new StringBuilder().append(POST_ID).append("_realtime_").append(Cal.getSerialDate()).toString();
        // Both values are cleared here and set again only by execute_DBInsertProcess, after a
        // schedule has been found or created.
        WORKDAY = null;
        SEQNO = null;
    }
    
    /**
     * @category 스케쥴 생성 처리
     * @param map_header
     * @param msg_type
     * @param msg_type_seq
     * @param channel_code
     * @return WORKDAY_SEQNO
     * @throws Exception
     */
    private static synchronized String MaxSeqDataSet(String map_header,String msg_type,String msg_type_seq,String channel_code) throws Exception{
        // Because the method is static synchronized, all instances in this JVM share one lock, so
        // the lookup selects and the schedule insert run one caller at a time.
        eMsConnection            EMS_CONNECTION      = null;
        eMsStatement             __EMS_EXEC_STMT__    = null;
        eMsResultSet             __SELECT_RESULT__    = null;
        Properties  prop=new Properties();
        prop.setProperty("MAPPINGHEADER", map_header);
        prop.setProperty("MSG_TYPE", msg_type);
        prop.setProperty("MSG_TYPE_SEQ", msg_type_seq);
        prop.setProperty("CHANNEL_TYPE", channel_code);
        try{
            EMS_CONNECTION = ConnectionPool.getConnection();
            __EMS_EXEC_STMT__  = EMS_CONNECTION.createStatement();
             
            StringBuffer buffer = new StringBuffer();
            synchronized(QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO){
                for(Iterator iter = QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO.iterator();iter.hasNext();){
                    String __EXEC_QUERY__        = (String) iter.next();
                    buffer.setLength(0);
                    // Placeholders are filled from prop, which already holds the caller's four
                    // values and the columns merged from earlier queries.
                    StringConvertUtil.ConvertString(buffer, __EXEC_QUERY__, prop, "${", "}", true, false);
                    __SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(buffer.toString());
                    if(__SELECT_RESULT__.next()){
                        __SELECT_RESULT__.putToMap(prop,false);
                    }else{
                        // A query with no row aborts before the schedule insert is attempted.
                        throw new RuntimeException("INFO RESULT SET SELECT FAIL");
                    }
                    if(__SELECT_RESULT__ != null)__SELECT_RESULT__.close();
                }
            }
            //SCHEDULE INSERT
            buffer.setLength(0);
            StringConvertUtil.ConvertString(buffer, QUERY_INSERT_REALTIME_SCHEDULE, prop, "${", "}", true, false);
            
            if(log.isDebugEnabled())
                log.debug("REALTIME SCHEDULE CREATE QUERY {}",buffer.toString() );
            
            // An insert that affects fewer than one row counts as failure and is thrown like a
            // database error.
            int count = __EMS_EXEC_STMT__.executeUpdate(buffer.toString());
            if(count < 1){
                throw new RuntimeException("SCHEDULE INSERT FAIL");
            }
            
            // WORKDAY and SEQNO must come from the selected columns. WORKDAY "W" and SEQNO "7"
            // give "W_7"; the caller splits on the underscore, so neither value may contain one.
            return new StringBuilder().append(prop.getProperty("WORKDAY", "")).append("_").append(prop.getProperty("SEQNO", "")).toString();
        }catch(Exception e){
            // The error is logged and rethrown, and the finally block still returns the connection
            // with recycle.
            log.error("error",e);
            throw e;
        }finally{
            if(__SELECT_RESULT__ != null)__SELECT_RESULT__.close();
            if(__EMS_EXEC_STMT__!=null)__EMS_EXEC_STMT__.close();
            if(EMS_CONNECTION!=null)EMS_CONNECTION.recycle();
        }
        
    }
    
    /**
     * Runs under this instance's lock. It looks for the latest schedule and, when none is found,
     * creates one and merges the base schedule info. It then copies WORKDAY and SEQNO into fields,
     * registers content if its POST_ID is unknown, and releases the connection before handing off
     * to the parent insert.
     */
    @Override
    protected synchronized void execute_DBInsertProcess() throws Exception{
        eMsStatement             __EMS_EXEC_STMT__    = null;
        eMsResultSet             __SELECT_RESULT__    = null;
        StringBuffer buffer = new StringBuffer(1024);
        eMsConnection EMS_CONNECTION  = null;
        String workId = Cal.getSerialDate();
        // WORK_ID is set before any query is built, so every template below can refer to it.
        SCHEDULE_INFO.setProperty("WORK_ID", workId); //WORK_ID
        try{ 
            EMS_CONNECTION      = ConnectionPool.getConnection();
            __EMS_EXEC_STMT__   = EMS_CONNECTION.createStatement();
            //최종처리 건 하나 조회하기 
            buffer.setLength(0);
            StringConvertUtil.ConvertString(buffer, QUERY_SELECT_REALTIME_LAST_SCHEDULE, SCHEDULE_INFO, "${", "}", true, false);
            __SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(buffer.toString());
            //SCHEDULE에 KEY를 생성한다.
            if(__SELECT_RESULT__.next()){
                // The existing schedule's columns are merged into SCHEDULE_INFO, and no new
                // schedule is created.
                __SELECT_RESULT__.putToMap(SCHEDULE_INFO, false);
            }else{
                // The empty result set is closed before the variable is reused for the base-info
                // query.
                if(__SELECT_RESULT__ != null)__SELECT_RESULT__.close();
                
                //SEQ채번 하기.
                String  map_header      = SCHEDULE_INFO.getProperty("MAPPINGHEADER", "");
                String  KEY_VALUE       = "";
                KEY_VALUE  = MaxSeqDataSet(map_header,SCHEDULE_INFO.getProperty("MSG_TYPE"),SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"),SCHEDULE_INFO.getProperty("CHANNEL_TYPE"));
                // Splitting "W_7" gives {"W","7"}. If SEQNO were empty, "W_" would split to one
                // element, and reading index 1 would throw ArrayIndexOutOfBoundsException.
                String[] map_info = KEY_VALUE.split("\\_");
                SCHEDULE_INFO.setProperty("WORKDAY", map_info[0]);
                SCHEDULE_INFO.setProperty("SEQNO", map_info[1]);
                
                // POST_ID in SCHEDULE_INFO is replaced by WORKDAY_SEQNO, for example "W_7". The
                // content check below reads this value.
                SCHEDULE_INFO.setProperty("POST_ID", new StringBuilder().append(map_info[0]).append("_").append(map_info[1]).toString());  
                
                //생성된 SCHEDULE에 BASE 정보 MERGE
                buffer.setLength(0);
                //기본 스케쥴 초기화 
                synchronized (QUERY_SELECT_BASE_SCHEDULE_INFO) {
                        StringConvertUtil.ConvertString(buffer, QUERY_SELECT_BASE_SCHEDULE_INFO, SCHEDULE_INFO, "${", "}", true, false);
                        __SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(buffer.toString());
                        if(__SELECT_RESULT__.next()){
                            __SELECT_RESULT__.putToMap(SCHEDULE_INFO,false);
                        }else{
                            // By this point the schedule row has already been inserted by
                            // MaxSeqDataSet in its own statement. The exception goes on up to the
                            // catch below.
                            throw new RuntimeException("INFO RESULT SET SELECT FAIL");
                        }
                        if(__SELECT_RESULT__ != null)__SELECT_RESULT__.close();
                    } 
            }
            // Both branches leave WORKDAY and SEQNO in SCHEDULE_INFO, from the found row or from
            // the new schedule.
            WORKDAY     = SCHEDULE_INFO.getProperty("WORKDAY");
            SEQNO       = SCHEDULE_INFO.getProperty("SEQNO");
            if(log.isDebugEnabled())
                log.debug("REALTIME FINAL SCHEDULE_INFO {}", SCHEDULE_INFO.toString());
            // Content is built only when no info is registered for the current POST_ID, so later
            // runs with the same schedule reuse it.
            if(!ContentInfoManager.checkContentInfo(SCHEDULE_INFO.getProperty("POST_ID"))){
                //컨텐츠 정보를 생성하여 등록한다.
                if(log.isDebugEnabled()){
                    log.debug("CONTENT INFO MAKE PROPERTIES=>{}",SCHEDULE_INFO.toString());
                }    
                
                // The factory result is cast to ContentPD and processed with the full schedule
                // properties before its ContentInfo is registered.
                ContentPD INNER_CONTENT_PD = (ContentPD)MailSendingInstanceFactory.getInstance(SCHEDULE_INFO, (short) 5);
                
                INNER_CONTENT_PD.process(SCHEDULE_INFO);
                ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();
                ContentInfoManager.registContentInfo(__CONTENT_INFO__);
            }
        }catch(Exception e){
            log.error(getName(),e);
            throw e;
        }finally{
            // The statement is handed back through the connection, and then the connection itself
            // is recycled.
            if(EMS_CONNECTION != null){
                EMS_CONNECTION.recycleStatement(__EMS_EXEC_STMT__);
                EMS_CONNECTION.recycle();
            }
        }
        // The parent insert runs only after the connection is released and only when no exception
        // was thrown above.
        super.execute_DBInsertProcess();
    }

    
    /**
     * @category 스케쥴 진행 상태 UPDATE
     * @param __STATE__
     * @throws Exception
     */
    @Override
    protected void updateTaskState(String __STATE__) throws Exception{}
    /**
     * @category QUERY PROCESS 상태 및 분류 Update 쿼리 생성 (쿼리는 로그로만 출력)
     * @param querySeq
     * @param queryType
     */
    protected void updateQueryStatus(String querySeq,String queryType){
        // Builds the status update from MSG_TYPE and MSG_TYPE_SEQ, with "" for a missing value,
        // plus the given sequence and type, then logs the SQL text.
        if(log.isDebugEnabled())
            log.debug(new StringBuilder().append("updateQueryStatus =>").append(SCHEDULE_INFO.toString()).toString());
        eMsConnection           EMS_CONNECTION = null;             
        eMsStatement            __EMS_EXEC_STATEMENT__  = null; 
        StringBuffer buffer = new StringBuffer(512);
        Properties prop =new Properties();
        try {
            prop.setProperty("MSG_TYPE", SCHEDULE_INFO.getProperty("MSG_TYPE",""));
            prop.setProperty("MSG_TYPE_SEQ", SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ", ""));
            // A null querySeq or queryType makes Properties.setProperty throw
            // NullPointerException, which the catch below turns into a logged skip.
            prop.setProperty("QUERY_SEQ", querySeq);
            prop.setProperty("QUERY_TYPE", queryType);
            //DB CONNECTION
            EMS_CONNECTION  = ConnectionPool.getConnection();
            __EMS_EXEC_STATEMENT__  = EMS_CONNECTION.createStatement();         
            buffer.setLength(0);
            StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_QUERY_STATUS_REALTIME,prop, "${", "}", true, false);
            if(log.isDebugEnabled())
                log.debug(new StringBuilder().append("QUERY_STATUS =>").append(buffer.toString()).toString());
        }catch(Exception ignore){
            // Errors are logged without their stack trace and never reach the caller, and the
            // finally block still recycles the connection.
            log.error(getName() + " SKIP.....");
            return;
        }finally{if(EMS_CONNECTION != null){EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);EMS_CONNECTION.recycle();}}
    }
    /**
     * No current list is removed by this maker.
     */
    @Override
    protected void deleteCurrentList() throws Exception {
    }
    
}

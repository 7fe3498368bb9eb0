/*
 * Keeps an in-memory table of decoded refusal addresses for mail filtering. The scheduler is
 * expected to call execute_initiate first, which borrows a pooled connection and statement.
 * execute then runs the configured deny-list query, decodes each DENY_EMAIL value and swaps in the
 * whole table with one assignment. checkDenyEmail reads that shared static table under the same
 * class lock, so a caller sees either the previous complete list or the new one, never a
 * half-built list.
 */
package pluto.common.task;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.reporter.Reporter;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;

public class DenyFilterTask extends Task
{

    private static final Logger log = LoggerFactory.getLogger(DenyFilterTask.class);
    
    protected eMsConnection EMS_CONNECTION = null;
    
    //Select용 Statement
    protected eMsStatement __SELECT_STATEMENT__ = null;
    
    //수신거부 목록 조회 쿼리
    private static String QUERY_SELECT_DENY_LIST_INFO = null;
    
    /**
     * Starts empty, so checkDenyEmail answers false before the first refresh; after that it is
     * only replaced by a fully built table, never edited in place.
     */
    private static Hashtable HT_DENY_LIST = null;
   
    static {
        // The query text is required; if it cannot be loaded, the whole JVM exits rather than
        // running without a filter.
        try {
        	QUERY_SELECT_DENY_LIST_INFO = SqlManager.getQuery("DENY_LIST_INFO", "QUERY_SELECT_DENY_LIST_INFO");
            HT_DENY_LIST = new Hashtable();
        } catch(Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
 
    public static void init(Object tmp) throws Exception{
    }

    public DenyFilterTask() {
        super();        
        setName("DenyFilterTask_at_".concat(Cal.getSerialDate()));
        setTaskID("DenyFilterTask");
    }
    
    public void execute_initiate() throws Exception {
        setName("DenyFilterTask_at_".concat(Cal.getSerialDate()));
        
        //Select용 커넥션 풀 반환
        EMS_CONNECTION=ConnectionPool.getConnection();
        
        //Select 용 Statement반환
        __SELECT_STATEMENT__=EMS_CONNECTION.createStatement();
    }
    
    public void execute_initiateError(Throwable thw) {
        
        log.error(" Request Connection Error");
        log.error(getName(), thw);
        
        // SQL failures are only logged; any other startup failure is also sent to the reporter
        // under the common channel.
        if(!(thw instanceof SQLException)) {
            Reporter.report("common", getName(), "DenyFilterTask.init.err",  thw);
        }
    }

    public void release_Resource() {
        if (EMS_CONNECTION != null) {
        	//Statement반환
            EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
            //커넥션 반환
            EMS_CONNECTION.recycle();
        }
    }

    public void execute() throws Exception {

        eMsResultSet DENY_LIST = null;
        Hashtable htNewList = new Hashtable();
        try {   
            DENY_LIST = __SELECT_STATEMENT__.executeQuery(QUERY_SELECT_DENY_LIST_INFO);
            
            // The decoded address is both key and value, so duplicate addresses collapse into one
            // entry; Hashtable rejects null, so a row whose decoded value is null aborts the
            // refresh and leaves the old list in place.
            while(DENY_LIST.next()) {
            	Properties LIST = new Properties();
            	DENY_LIST.putToMap(LIST, false);
            	htNewList.put(CryptoUtil.deEmailAddr(LIST.getProperty("DENY_EMAIL")), CryptoUtil.deEmailAddr(LIST.getProperty("DENY_EMAIL")));
            }
            synchronized (DenyFilterTask.class) {
                HT_DENY_LIST = htNewList;
            }
            
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        } finally {
            if (EMS_CONNECTION != null) {
            	//Statement반환
                EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
                //커넥션 반환
                EMS_CONNECTION.recycle();
            }
        }
    }
    
    public static synchronized boolean checkDenyEmail(String email) {
    	boolean b_chk = true;
       Object o_Tmp = HT_DENY_LIST.get(email);
       
       if(o_Tmp == null) {
    	   b_chk = false;
       }
       return b_chk;
    }
    
}

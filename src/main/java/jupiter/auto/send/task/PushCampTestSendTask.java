/*
 * Runs a test push send: it loads content into ContentInfoManager, builds a target list with a
 * factory-made ListMaker, and loads spool info through a SpoolControlTask. It then pops each spool
 * line, appends FROM_EMAIL, optionally filters the line through RejectFilter and registers it in a
 * BufferedAgentPool keyed by a lowercased SMS type. Startup, finish and error each write a status
 * pair into TASK_PROPERTY and run the QUERY_UPDATE_TEST_STATUS template. execute_ListLoad needs
 * INNER_LIST_MAKER from execute_ListMake when POST_ID holds an underscore, and
 * execute_test_ListSend needs the mailSpoolInfo that execute_ListLoad stores.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractNoDBMailSendTask;
import jupiter.mass.send.basic.SendStopException;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.MailSendingInstanceFactory;
import pluto.panopticon.filter.RejectFilter;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.StringConvert;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;



public class PushCampTestSendTask extends AbstractNoDBMailSendTask {
    private static final Logger log = LoggerFactory.getLogger(PushCampTestSendTask.class);
  
    /**
     * Set only by execute_ListMake; execute_ListLoad reads its target list.
     */
    protected ListMaker INNER_LIST_MAKER = null;
    /**
     * Passed unchanged to the SpoolControlTask; this class never assigns it, so it stays null
     * unless a subclass sets it.
     */
    protected Properties MAPPING_HEADER_INFO = null;

    /**
     * Counts every line the popper returns, including empty lines that are skipped afterwards,
     * because the increment comes before the empty check.
     */
    public int send_cnt = 0;
    /**
     * Used only to build the thread name; it falls back to "NO ID" when the property is absent.
     */
    protected String MAIL_ID = "";
    private static String QUERY_UPDATE_TEST_STATUS = null; 
    public static String QUERY_CHECK_SMS_TYPE = null;
    
    static {
        // If either template lookup fails, the error is logged and System.exit(1) ends the
        // process, so the task never runs without both queries.
        try {
            QUERY_UPDATE_TEST_STATUS    = SqlManager.getQuery("TMS_EMAIL_TEST", "QUERY_UPDATE_TEST_STATUS");
            QUERY_CHECK_SMS_TYPE   = SqlManager.getQuery("COMMON", "QUERY_CHECK_SMS_TYPE");
        } catch (Exception e) {
            log.error(e.getMessage());
            System.exit(1);
        }
    }

    public PushCampTestSendTask() throws Exception {
    	super();
    }

    
    /**
     * Must run before any other hook. POST_ID must be present, or concat throws
     * NullPointerException. For example, MAIL_ID "M7" and POST_ID "P1" give the name "[M7]
     * P1_TestSendTask" and a work file id of "P1_test_" plus the serial date.
     */
    public void setTaskProperty(Properties prop) {
    	TASK_PROPERTY   = prop;
        POST_ID         = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE    = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        setTaskID(POST_ID);

        MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID","NO ID");
        setName("[" + MAIL_ID + "] " + POST_ID + "_TestSendTask");
        WORK_FILE_ID    = POST_ID.concat("_test_").concat(Cal.getSerialDate());   
    }

	public void execute_initiate() throws Exception {
 
	}
   
    protected void execute_ContentLoad() throws Exception {
    	
        // The factory selects a ContentPD from TASK_PROPERTY and type code 5. After processing,
        // its ContentInfo is registered globally so that later send steps can find it.
        ContentPD INNER_CONTENT_PD = (ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
        INNER_CONTENT_PD.process(TASK_PROPERTY);
        ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();
        ContentInfoManager.putContentInfo(__CONTENT_INFO__, false);
    }
            
    protected void execute_ListMake() throws Exception {
        INNER_LIST_MAKER = (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
        INNER_LIST_MAKER.process(TASK_PROPERTY);
    }
 
    protected void execute_ListLoad() throws Exception {
        // The target list file is overridden only when POST_ID has an underscore after its first
        // character. For example, "P1_2" (index 2) sets it, while "P12" (-1) and "_P" (0) do not.
        // In the first case INNER_LIST_MAKER must already be built.
        SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
        if(TASK_PROPERTY.getProperty("POST_ID").indexOf("_") > 0)
            TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String)INNER_LIST_MAKER.getTargetList());
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        targetTask.internal_execute();

        // This spool info is what execute_test_ListSend iterates; if it stays null, sending is
        // skipped.
        mailSpoolInfo = targetTask.getSpoolInfo();
    }
     public void execute_initiateError(Throwable thw)  {

     }
    
    protected void execute_Startup() throws Exception {
        // Writes status 30 with "--" as the expected current status; finish writes 40 from 30, and
        // doErrorProcess writes 41 from 30.
        update_test_status("30","--");
    }

 
    protected  void execute_SendStartUpdate() throws Exception {
                 
    }
    
    protected void execute_Finish() throws Exception {
        update_test_status("40","30");
    }
    
    protected void update_test_status(String status,String now_status) throws Exception{
        // Both values stay in TASK_PROPERTY, and the query template reads them through ${...}
        // placeholders expanded in the next steps.
        TASK_PROPERTY.setProperty("JOB_STATUS", status);
        TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);
        
        eMsConnection conn = null;
        eMsStatement stmt = null;
        
        try {
            conn = ConnectionPool.getConnection();
            
            stmt = conn.createStatement();
            StringBuffer buffer = new StringBuffer();
            StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_TEST_STATUS, TASK_PROPERTY, "${", "}", true, false);
            stmt.executeUpdate(buffer.toString());
        } catch (Exception e){
            log.error("update_test_status error", e);
            throw e;
        } finally {
            // If getConnection fails, conn is null and nothing is recycled. Otherwise the
            // statement is returned before the connection itself.
            if(conn != null) {
                conn.recycleStatement(stmt);
                conn.recycle();
            }
        }
    }
    
    protected synchronized void execute_ListSend() throws Exception {
        execute_test_ListSend();
    }
    
    protected synchronized void execute_test_ListSend() throws Exception {      
        if(log.isDebugEnabled()) {
            log.debug("EXEC execute_test_ListSend");
        }

        if (mailSpoolInfo != null) {

            // The popper is fetched before the empty check, so an empty spool list still replaces
            // SPOOL_POPPER.
            SPOOL_POPPER = Popper.getInstance();
            
            if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
                log.debug("No Real Data.... So Skip");
                return;
            }
            
            // Init errors are logged and rethrown.
            try {
                SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
                SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
            } catch (Exception ex) {
                log.error("spool popper error", ex);
                throw ex;
            }

            if (SPOOL_POPPER == null) {
                log.error("No Real Data.... So Skip");
                return;
            }
                     
            if (execute_StopCheck()) {
                throw new SendStopException(getName() + " receive stop signal");
            }
            RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);          
            String nextSpool = null;
            String domain = null;
            int spoolPatchCount = 0;
            BufferedAgentPool pool = null;
            // SMS_TYPE must exist in TASK_PROPERTY, or toLowerCase throws. Only an empty value
            // triggers the database lookup, and that result is not lowercased.
            domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase();
            if("".equals(domain)) domain = getSmstype();
            // DONGBO_YN must also be present. When it is "Y" and the type is SMS or LMS in any
            // case, "d" is appended, so "sms" becomes "smsd".
            if(TASK_PROPERTY.getProperty("DONGBO_YN").equals("Y") &&("SMS".equalsIgnoreCase(domain) ||"LMS".equalsIgnoreCase(domain))){
            	domain = domain + "d";
            }
            while ((nextSpool = (String)SPOOL_POPPER.next()) != null) {
            	send_cnt++;

     
                if (nextSpool == null || nextSpool.length() < 1)
                    continue;
                
                if ((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0) {
                    if (execute_StopCheck()) {
                        throw new SendStopException(getName() + " receive stop signal");
                    }
                }
                              
                // If FROM_EMAIL is absent, string concatenation appends the text "null".
                nextSpool = nextSpool + "|" + TASK_PROPERTY.getProperty("FROM_EMAIL");
		        try {
		
		            // domain can be null only when getSmstype found no SMS_TYPE column. Every line
		            // is then passed to processSyntaxErrorSpool, which only logs it.
		            if (domain == null) {
		                processSyntaxErrorSpool(nextSpool);
		                continue;
		            }
		
		            if (instanceRejectFilter != null) {
		    
		                // SPOOL_ANALYZER is shared across lines, so each line is parsed before the
		                // filter inspects it. Filtered lines are dropped silently, and kept lines
		                // are rewritten as single-recipient spool text.
		                SPOOL_ANALYZER.parse(nextSpool);
		                if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
		                
		                    continue;
		                }
		                
		                nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
		
		            }
		            
		            
		            pool = getBufferedObjectPool(domain);
		
		            pool.registSpool(domain, nextSpool);

		        } catch (OutOfMemoryError outError) {
	                // After an OutOfMemoryError, the task requests a GC, waits the configured
	                // interval and hands the line to SpoolingManager.registSpool. Failures of the
	                // sleep or of that call are ignored, and the loop goes on.
	                log.error("OOM error", outError);
	                System.gc();
	                
	                try {
	                    Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
	                } catch (Exception e) {}
        
	                try {
	                    SpoolingManager.registSpool(nextSpool); 
	                } catch (Exception e) {}
		            
		            
		        } catch (Throwable err) {
		            // Any other failure is logged and the line is recorded in ErrorSpoolLogger
		            // with the error text; the loop continues with the next line.
		            log.error(getName(), err); 
		            ErrorSpoolLogger.put(nextSpool + " => send : " + err.toString());
		            
		        }    
            }  

            if(log.isDebugEnabled()) {
                log.debug("EXEC BufferedAgentPool.flushAll()");
            }
            // Runs once, after the last line, for all buffered pools.
            BufferedAgentPool.flushAll();

	        if (log.isDebugEnabled()) {
	            log.debug("EXEC execute_ListSend [OK]");
	        }
	        
        } else {
            log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
        }
        	    
    }
    
    
        

    
    protected boolean execute_StopCheck() {      
      return false;
    }
     


    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        // Every domain uses the pool named "single"; subclasses can override this to route lines
        // elsewhere.
        return BufferedAgentPool.getBufferedObjectPool("single", domain);
    }
    
    public void doErrorProcess(Throwable thw) {
        log.error(getName(), thw);
        
        // A failing status update is logged and swallowed, so Reporter.report still runs.
        try {
            
            update_test_status("41","30");
        } catch (Exception e) {
            log.error("doErrorProcess",e);
        }
        
        Reporter.report(getName(), getName(), "mailsendtask.exec.err", thw);
    }
    
    public void release_Resource() {
    }

    


 

    protected void passDomainNotFound(String spool, Throwable ex) throws Exception {
        log.error("TEST SPOOL DOMAIN INVALID {}", spool + "=>" + ex.toString());
    }

    protected void processSyntaxErrorSpool(String spool) throws Exception {
        log.error("TEST SPOOL SYNTAX ERROR {}", spool);
    }

    protected void passRejectDomain(String spool) throws Exception {
        log.error("TEST SPOOL DOMAIN REJECTED {}", spool);
    }
    
    private String getSmstype() throws Exception{
        
        eMsConnection emsConnection = null;
        try {
            emsConnection = ConnectionPool.getConnection();
            StringBuffer buffer = new StringBuffer(256);
            // Placeholders are filled from TASK_PROPERTY. The single result row is copied into a
            // Properties, and its SMS_TYPE column is returned, or null if the row lacks it. Errors
            // are wrapped in a new Exception.
            StringConvert.ConvertStringUseMap(buffer, QUERY_CHECK_SMS_TYPE, TASK_PROPERTY, "${", "}", false, true);
            
            Properties m = new Properties();
            emsConnection.putSingleResultToMap(buffer.toString(), m); 
            return m.getProperty("SMS_TYPE");
        } catch(Exception e) {
            log.error(getName(), e);
            throw new Exception(e);
        } finally {
            if (emsConnection != null) {
                emsConnection.recycle();
            }
        }
    }
}

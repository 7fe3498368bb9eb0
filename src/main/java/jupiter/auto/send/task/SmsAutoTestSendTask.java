/*
 * Runs a test SMS send for one post. execute_ContentLoad builds and registers the content, and
 * execute_ListMake builds the target list with a ListMaker. execute_ListLoad must come after it,
 * because it hands that list file and the mapping headers to a SpoolControlTask whose spool info
 * becomes mailSpoolInfo. One query updates the test schedule status: 30 at startup, 40 at finish,
 * 41 on error. Stop checks always return false, several lifecycle hooks do nothing, and pools are
 * taken from the "single" group.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.SmsAbstractNoDBMailSendTask;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.task.SpoolControlTask;

public class SmsAutoTestSendTask extends SmsAbstractNoDBMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(SmsAutoTestSendTask.class);
	
	protected ListMaker INNER_LIST_MAKER = null;
	
	protected Properties MAPPING_HEADER_INFO = null;
	
	public	int send_cnt = 0;

	protected String MAIL_ID = "";
	
	/**
	 * Loaded once in the static block; if loading fails, the process exits.
	 */
	private static String QUERY_LIST_UPDATE_TEST_SCHEDULE = null;	
	
    static {
    	try{
			QUERY_LIST_UPDATE_TEST_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK","QUERY_LIST_UPDATE_WF_TEST_SCHEDULE");
    	}catch(Exception e) {
    		log.error(e.getMessage());
    		System.exit(1);
    	}
	}
	
	public SmsAutoTestSendTask() throws Exception {
		super();
	}
	
	public void setTaskProperty(Properties prop){
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		setTaskID(POST_ID);
		
		// MAIL_ID defaults to "NO ID"; for example, MAIL_ID "M1" and POST_ID "P1" give the name
		// "[M1] P1_TestSendTask".
		MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");
		setName("[" + MAIL_ID + "] " + POST_ID + "_TestSendTask");
		
		// The "_test_" marker keeps test work file ids apart from the "_real_one_" ids of real
		// sends.
		WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());
	}
	
	public void execute_initiate() throws Exception {
		return;
	}

	protected void execute_ContentLoad() throws Exception {
		// The factory object for code 5 is cast to ContentPD; any other type fails with
		// ClassCastException.
		ContentPD contentPd      = (ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
		contentPd.process(TASK_PROPERTY);
		ContentInfo contentInfo = contentPd.getContentInfo();
		ContentInfoManager.putContentInfo(contentInfo, false);
		ContentInfoManager.registContentInfo(contentInfo);
	}
	
	protected void execute_ListMake() throws Exception {
		// The factory object for code 6 must be a ListMaker; process builds the list from
		// TASK_PROPERTY.
		INNER_LIST_MAKER = (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
		INNER_LIST_MAKER.process(TASK_PROPERTY);
			
		// Created on first use and keyed by the list maker's ID, so each list maker adds its own
		// mapping header.
		if(MAPPING_HEADER_INFO == null) MAPPING_HEADER_INFO = new Properties();
		MAPPING_HEADER_INFO.setProperty(INNER_LIST_MAKER.getID(), INNER_LIST_MAKER.getMAPPING_HEADER());
	}
	
	protected void execute_ListLoad() throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		// Reads INNER_LIST_MAKER, so execute_ListMake must have run first; otherwise this throws
		// NullPointerException.
		TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String)INNER_LIST_MAKER.getTargetList());
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		targetTask.internal_execute();
		// Later sending reads the spool files from this info.
		mailSpoolInfo = targetTask.getSpoolInfo();
	}
	
	public void execute_initiateError(Throwable thw) {
		return;
	}
	
	protected void execute_Startup() throws Exception{
		// Passes 30 as the new status and "--" as the current-status value.
		update_test_status("30", "--");
	}

	protected void execute_SendStartUpdate() throws Exception {
		return;
	}

	protected void execute_Finish() throws Exception{
		// Passes 40 as the new status and 30 as the current-status value.
		update_test_status("40", "30");
	}
	
	/**
	 * Writes the three status values into the shared TASK_PROPERTY, so they stay there after the
	 * call. It then fills the query's placeholders from those properties and runs the update. On
	 * failure it logs, then throws a new Exception with the task name put in front of the cause's
	 * text.
	 */
	protected void update_test_status(String status, String now_status) throws Exception{
		TASK_PROPERTY.setProperty("JOB_STATUS", status);
		TASK_PROPERTY.setProperty("UPDATE_JOB_STATUS", status);
		TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);
		eMsConnection conn = null;
		eMsStatement  stmt = null;
		
		try{
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			
			//update test status
			StringBuffer buffer = new StringBuffer();
			StringConvertUtil.ConvertString(buffer , QUERY_LIST_UPDATE_TEST_SCHEDULE, TASK_PROPERTY, "${", "}", true, false);
			stmt.executeUpdate(buffer.toString());
			
		}catch(Exception e) {
			log.error("update test status", e);
			throw new Exception(getName() + e);
		}finally{
			if(conn!=null){
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}
	
	/**
	 * Test sends cannot be stopped, so the send loop never throws SendStopException for this task.
	 */
	protected boolean execute_StopCheck() {
		return false;
	}

	/**
	 * Test recipients are passed through unchanged.
	 */
	public String getDecryptMsgTo(String enMsgTo) throws Exception{		
		return enMsgTo;
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		// Every domain shares the "single" pool group.
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}
	
	/**
	 * Sets status 41 with current value 30. A failed update is only logged, so the report below is
	 * still sent.
	 */
	public void doErrorProcess(Throwable thw) {
		log.error(getName(), thw);
		
		// error 일 때 상태처리
		try{
			update_test_status("41", "30");
		}catch(Exception e) {
			log.error(e.getMessage());
		}
		
		Reporter.report(getName(), getName(), "mailsendtask.exec.err", thw);
	}
	 
	public void release_Resource() {
		return;
	}
	
	protected void passDomainNotFound(String spool, Throwable ex) throws Exception {
		// Test spool problems are only logged; they are not written to any error spool.
		log.error("TEST SPOOL DOMAIN INVALID {}", spool.concat("=>").concat(ex.toString()));
	}
	
	protected void processSyntaxErrorSpool(String spool) throws Exception {
		log.error("TEST SPOOL SYNTAX ERROR {}", spool);
	}	

	protected void passRejectDomain(String spool) throws Exception{
		log.error("TEST SPOOL DOMAIN REJECTED {}", spool);
	}
}

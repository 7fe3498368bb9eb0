/*
 * Runs one test send. It loads content, builds a target list and builds a spool from that list,
 * which the base send task then delivers. The steps share TASK_PROPERTY and depend on order:
 * execute_ListMake must run before execute_ListLoad, which reads the list maker's target list and
 * mapping header. update_test_status sets the test schedule row to 30 at startup, 40 at finish and
 * 41 on error. Spool-level problems such as invalid or rejected domains are only logged.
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

public class PushAutoTestSendTask extends SmsAbstractNoDBMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(PushAutoTestSendTask.class);
	protected ListMaker INNER_LIST_MAKER = null;
	protected Properties MAPPING_HEADER_INFO = null;
	public int send_cnt = 0;
	protected String MAIL_ID = "";

	private static String QUERY_LIST_UPDATE_TEST_SCHEDULE = null;

	static {
		// Loaded once at class load; a lookup failure exits the process with status 1.
		try {
			QUERY_LIST_UPDATE_TEST_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_LIST_UPDATE_WF_TEST_SCHEDULE");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	public PushAutoTestSendTask() throws Exception {
	}

	public void setTaskProperty(Properties TaskProperty) {
		TASK_PROPERTY = TaskProperty;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		setTaskID(POST_ID);
		// A missing MAIL_ID becomes "NO ID", so POST_ID P9 gives the name "[NO ID]
		// P9_TestSendTask". POST_ID must be present, because concat on a null POST_ID below
		// throws.
		this.MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");
		setName(new StringBuilder().append("[").append(this.MAIL_ID).append("] ").append(POST_ID).append("_TestSendTask").toString());
		WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());
	}

	public void execute_initiate() throws Exception {}

	protected void execute_ContentLoad() throws Exception {
		// Instance type 5 yields the content producer; its content info is stored and then
		// registered with the content manager.
		ContentPD contentPd = (ContentPD) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
		contentPd.process(TASK_PROPERTY);
		
		ContentInfo contentInfo = contentPd.getContentInfo();;
		ContentInfoManager.putContentInfo(contentInfo, false);
		ContentInfoManager.registContentInfo(contentInfo);
	}

	protected void execute_ListMake() throws Exception {
		this.INNER_LIST_MAKER = (ListMaker) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
		this.INNER_LIST_MAKER.process(TASK_PROPERTY);
		// The header map is created on first use and keyed by list maker id, so repeated list
		// makes with the same id overwrite one entry.
		if (this.MAPPING_HEADER_INFO == null){
			this.MAPPING_HEADER_INFO = new Properties();
		}
		this.MAPPING_HEADER_INFO.setProperty(this.INNER_LIST_MAKER.getID(), this.INNER_LIST_MAKER.getMAPPING_HEADER());
	}

	protected void execute_ListLoad()
			throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		// Set before setTaskProperty so the spool task sees the list file produced by
		// execute_ListMake; the cast fails if getTargetList returns anything other than a String.
		TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String) this.INNER_LIST_MAKER.getTargetList());
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(this.MAPPING_HEADER_INFO);
		targetTask.internal_execute();

		this.mailSpoolInfo = targetTask.getSpoolInfo();
	}

	public void execute_initiateError(Throwable thw) {
	}

	protected void execute_Startup() throws Exception {
		update_test_status("30", "--");
	}

	protected void execute_SendStartUpdate() throws Exception {
	}

	protected void execute_Finish() throws Exception {
		update_test_status("40", "30");
	}

	/**
	 * Writes job_status to both JOB_STATUS and UPDATE_JOB_STATUS and now_status to JOB_STATUS_NOW,
	 * then fills the query's ${} placeholders from TASK_PROPERTY. For example, execute_Finish
	 * sends 40 with a current status of 30.
	 */
	protected void update_test_status(String job_status, String now_status) throws Exception {
		TASK_PROPERTY.setProperty("JOB_STATUS", job_status);
		TASK_PROPERTY.setProperty("UPDATE_JOB_STATUS", job_status);
		TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);
		eMsConnection conn = null;
		eMsStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			StringBuffer buffer = new StringBuffer();
			StringConvertUtil.ConvertString(buffer, QUERY_LIST_UPDATE_TEST_SCHEDULE, TASK_PROPERTY, "${", "}", true, false);
			stmt.executeUpdate(buffer.toString());
		} catch (Exception e) {
			log.error("update test status error", e);
			throw e;
		} finally {
			if (conn != null) {
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}

	/**
	 * Never asks the send loop to stop.
	 */
	protected boolean execute_StopCheck() {
		return false;
	}

	public String getDecryptMsgTo(String currMsgTo) throws Exception {
		// Recipient addresses are used as given, without decryption.
		return currMsgTo;
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

	public void doErrorProcess(Throwable thw) {
		log.error(getName(), thw);
		// Marks the test failed with status 41; if that update fails, the failure is only logged
		// and the error report below still runs.
		try {
			update_test_status("41", "30");
		} catch (Exception ex2) {
			log.error("update_test_status error", ex2);
		}
		Reporter.report(getName(), getName(), "mailsendtask.exec.err", thw);
	}

	public void release_Resource() {
	}

	protected void passDomainNotFound(String currSpoolData, Throwable thw) throws Exception {
		log.error("TEST SPOOL DOMAIN INVALID {}", currSpoolData.concat("=>").concat(thw.toString()));
	}

	protected void processSyntaxErrorSpool(String currSpoolData) throws Exception {
		log.error("TEST SPOOL SYNTAX ERROR {}", currSpoolData);
	}

	protected void passRejectDomain(String currSpoolData) throws Exception {
		log.error("TEST SPOOL DOMAIN REJECTED {}", currSpoolData);
	}
}

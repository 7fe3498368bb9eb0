/*
 * Runs a test send of an SMS campaign through the lifecycle hooks of the base task.
 * setTaskProperty reads POST_ID and MAIL_ID. Content is then produced and registered, a list maker
 * builds the target list, and a spool control task loads it into mailSpoolInfo.
 * execute_test_ListSend pops spool lines and hands each one to a buffered agent pool chosen by SMS
 * type. The test status is written through QUERY_UPDATE_TEST_STATUS: 30 at startup, 40 on finish
 * and 41 on error.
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

public class SmsCampTestSendTask extends AbstractNoDBMailSendTask {

	private static final Logger log = LoggerFactory.getLogger(SmsCampTestSendTask.class);

	protected ListMaker INNER_LIST_MAKER = null;
	protected Properties MAPPING_HEADER_INFO = null;

	public int send_cnt = 0;

	protected String MAIL_ID = "";

	private static String QUERY_UPDATE_TEST_STATUS = null;

	public static String QUERY_CHECK_SMS_TYPE = null;

	static {

		// If either query cannot be loaded, the JVM exits with status 1, so the class never
		// finishes loading without both queries.
		try {
			QUERY_UPDATE_TEST_STATUS = SqlManager.getQuery("TMS_EMAIL_TEST",
					"QUERY_UPDATE_TEST_STATUS");

			QUERY_CHECK_SMS_TYPE = SqlManager.getQuery("COMMON",
					"QUERY_CHECK_SMS_TYPE");

		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}

	}

	public SmsCampTestSendTask() throws Exception {

		super();

	}

	public void setTaskProperty(Properties prop) {

		TASK_PROPERTY = prop;

		// POST_ID must be present, because the concat below throws a NullPointerException on null.
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		setTaskID(POST_ID);

		// MAIL_ID is only used in the task name, for example "[NO ID] P1_TestSendTask" when
		// MAIL_ID is missing and POST_ID is "P1".
		MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");

		setName("[" + MAIL_ID + "] " + POST_ID + "_TestSendTask");

		// For POST_ID "P1" the work file id is "P1_test_" followed by the serial date.
		WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());
	}

	@Override
	public void execute_initiate() throws Exception {

	}

	@Override
	protected void execute_ContentLoad() throws Exception {
		// Factory code 5 yields the content producer, and its ContentInfo is registered globally
		// before any spool line is sent.
		ContentPD INNER_CONTENT_PD = (ContentPD) MailSendingInstanceFactory
				.getInstance(TASK_PROPERTY, (short) 5);
		INNER_CONTENT_PD.process(TASK_PROPERTY);
		ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();

		ContentInfoManager.putContentInfo(__CONTENT_INFO__, false);
	}

	@Override
	protected void execute_ListMake() throws Exception {

		INNER_LIST_MAKER = (ListMaker) MailSendingInstanceFactory.getInstance(
				TASK_PROPERTY, (short) 6);
		INNER_LIST_MAKER.process(TASK_PROPERTY);

	}

	@Override
	protected void execute_ListLoad() throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY,
				(short) 7);

		// An underscore after the first character enables this branch. "123_4" gives index 3, so
		// TARGET_LIST_FILE is taken from the list maker, while "1234" keeps the existing property.
		// The branch needs execute_ListMake to have run first, or INNER_LIST_MAKER is null.
		if (TASK_PROPERTY.getProperty("POST_ID").indexOf("_") > 0) {
			TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String) this.INNER_LIST_MAKER.getTargetList());
		}
		
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		targetTask.internal_execute();
		// execute_test_ListSend reads this field, and a null value makes it skip sending.
		mailSpoolInfo = targetTask.getSpoolInfo();

	}

	@Override
	public void execute_initiateError(Throwable thw) {

	}

	@Override
	protected void execute_Startup() throws Exception {

		// Moves the test to status 30. "--" is passed as the current status.
		update_test_status("30", "--");
		
	}

	protected void execute_SendStartUpdate() throws Exception {

	}

	@Override
	protected void execute_Finish() throws Exception {

		update_test_status("40", "30");
		
	}

	/**
	 * Both values are stored in the shared TASK_PROPERTY, so they stay there after the call. They
	 * are stored before the ${...} conversion so the query template can pick them up by name.
	 * Failures are logged and rethrown, and the pooled connection is returned in every case.
	 */
	protected void update_test_status(String status, String now_status) throws Exception {
		TASK_PROPERTY.setProperty("JOB_STATUS", status);
		TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);

		eMsConnection conn = null;
		eMsStatement stmt = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();

			StringBuffer buffer = new StringBuffer();
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_TEST_STATUS,
					TASK_PROPERTY, "${", "}", true, false);
			stmt.executeUpdate(buffer.toString());
		} catch (Exception e) {
			log.error("update test status", e);
			throw e;
		} finally {
			// The statement is recycled through its connection. If createStatement failed, stmt is
			// still null at this point.
			if (conn != null) {
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}
	
	@Override
	protected synchronized void execute_ListSend() throws Exception {
		execute_test_ListSend();
	}
	
	protected synchronized void execute_test_ListSend() throws Exception {
		
		if(log.isDebugEnabled())
			log.debug("EXEC execute_test_ListSend");

		if (mailSpoolInfo != null) {

			SPOOL_POPPER = Popper.getInstance();

			// An empty spool file list returns before the popper is initialised.
			if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
				log.debug("No Real Data.... So Skip");
				return;
			}

			try {

				SPOOL_POPPER.setTaskProp(TASK_PROPERTY);

				SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
			} catch (Exception ex) {

				// An init failure is logged and rethrown, so the send loop does not run.
				log.error("spool popper error", ex);
				throw ex;

			}

			if (SPOOL_POPPER == null) {
				log.error("No Real Data.... So Skip");
				return;
			}

			if (execute_StopCheck()) {
				throw new SendStopException(new StringBuilder(String.valueOf(getName())).append(" receive stop signal").toString());
			}

			RejectFilter instanceRejectFilter = RejectFilter
					.getFilterInstance(TASK_PROPERTY);

			String nextSpool = null;
			String domain = null;

			int spoolPatchCount = 0;

			BufferedAgentPool pool = null;

			// SMS_TYPE must be present, or toLowerCase throws. An empty value falls back to the
			// database lookup, whose result is not lowercased.
			domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase(); // 무조건 SMS_TYPE이 담겨와야 한다.
			
			if("".equals(domain)) {
				domain = getSmstype();
			}

			// DONGBO_YN must be present. The "d" suffix is added when the type, from the SMS_TYPE
			// property or from getSmstype, is SMS or LMS, so "sms" becomes "smsd".
			if (TASK_PROPERTY.getProperty("DONGBO_YN").equals("Y")) {
				if ("SMS".equalsIgnoreCase(domain)
						|| 
					"LMS".equalsIgnoreCase(domain)) {
					domain += "d"; // 접미사 d 가 붙어 있는 pool 설정
				}
			}
			
			// The loop ends when the popper returns null.
			while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {

				// Every popped line is counted, including empty lines that are skipped next.
				send_cnt ++;
				
				if(nextSpool == null || nextSpool.length() < 0x01) continue;

				// 일정 건수를 처리하고 나면 정지명령이 있는지를 확인한다.
				if (spoolPatchCount++
						% instance_STOP_CHECK_RECYCLE == 0 && execute_StopCheck()) {
					// execute_StopCheck in this class always returns false, so this throw is never
					// reached here.
					throw new SendStopException(new StringBuilder(String.valueOf(getName())).append(" receive stop signal").toString());
				}

				// 스풀 끝에 발신자 이메일을 붙인다.
				nextSpool = new StringBuilder(nextSpool).append("|").append(TASK_PROPERTY.getProperty("FROM_EMAIL")).toString();

				try {

					// 회원정보 암호화시 수신번호를 복호화하여 붙인다 (actor 는 <TMS_DECRYPT> 뒤의 번호로 발송).
					if ("Y".equals(ENC_YN)) {
						// The original prefix is kept, then the marker, then the decrypted number,
						// then the rest of the line. If the prefix is "ABC", "ABC|x" becomes
						// "ABC<TMS_DECRYPT>" plus the decrypted number plus "|x". This relies on
						// the line starting with the returned prefix.
						String phoneEn = getSecureSms(nextSpool);
						nextSpool = new StringBuilder(phoneEn).append("<TMS_DECRYPT>").append(getDecryptSms(phoneEn)).append(nextSpool.substring(phoneEn.length())).toString();
					}

					// A null domain, which comes from a lookup with no SMS_TYPE column, sends
					// every line to processSyntaxErrorSpool, which only logs it.
					if (domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}

					// Lines caught by the reject filter are dropped without a log entry. Lines
					// that pass are recomposed as single-recipient sends.
					if (instanceRejectFilter != null) {
						SPOOL_ANALYZER.parse(nextSpool);

						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						}

						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
					}

					// Pools are looked up per domain under the "single" key, so "smsd" and "sms"
					// go to different pools.
					pool = this.getBufferedObjectPool(domain);
					pool.registSpool(domain, nextSpool);

				} catch (OutOfMemoryError outError) {
					// On OutOfMemoryError the task requests a GC and waits. It then hands the line
					// to SpoolingManager, and any failure there is ignored.
					log.error("OOM error", outError);

					System.gc();
					try {

						// Out Of Memory 상황임
						Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);

					} catch (Exception ignore) {
					}

					try {
						SpoolingManager.registSpool(nextSpool);
					} catch (Exception igv) {
					}

				} catch (Throwable err) {

					// Any other failure is logged and written to the error spool, and the loop
					// moves on to the next line.
					log.error(getName(), err);

					// Exception 이 발생하면
					ErrorSpoolLogger.put(new StringBuilder(String.valueOf(nextSpool))
							.append(" => send : ").append(err.toString())
							.toString());
				}

			}

			if(log.isDebugEnabled())
				log.debug("EXEC BufferedAgentPool.flushAll()");
			
			// Pushes out lines still held in the buffered pools after the last line is registered.
			BufferedAgentPool.flushAll();
			
			if(log.isDebugEnabled())
				log.debug("EXEC execute_ListSend [OK]");
			

		} else {
			log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		}

	}
	
	@Override
	protected boolean execute_StopCheck() {
		// 중단여부 확인하는 구간..
		return false;
	}
	
	@Override
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

	@Override
	public void doErrorProcess(Throwable thw) {

		// A failure in the status update is only logged, so the report below is still sent.
		log.error(getName(), thw);

		try {
			update_test_status("41", "30");
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		Reporter.report(getName(), getName(), "mailsendtask.exec.err", thw);
	}

	@Override
	public void release_Resource() {

	}

	@Override
	protected void passDomainNotFound(String spool, Throwable ex)
			throws Exception {
		log.error("TEST SPOOL DOMAIN INVALID {}",
				spool.concat("=>").concat(ex.toString()));
	}

	@Override
	protected void processSyntaxErrorSpool(String spool) throws Exception {
		log.error("TEST SPOOL SYNTAX ERROR {}", spool);
	}

	@Override
	protected void passRejectDomain(String spool) throws Exception {
		log.error("TEST SPOOL DOMAIN REJECTED {}", spool);
	}

	/**
	 * Fills QUERY_CHECK_SMS_TYPE from TASK_PROPERTY and reads the SMS_TYPE column of a single row.
	 * It returns null when that column is absent. Errors are logged and wrapped.
	 */
	private String getSmstype() throws Exception {
		eMsConnection emsConnection = null;
		try {
			emsConnection = ConnectionPool.getConnection();

			StringBuffer buffer = new StringBuffer(256);

			StringConvert.ConvertStringUseMap(buffer, QUERY_CHECK_SMS_TYPE,
					TASK_PROPERTY, "${", "}", false, true);

			Properties m = new Properties();
			emsConnection.putSingleResultToMap(buffer.toString(), m);

			return m.getProperty("SMS_TYPE");

		} catch (Exception e) {
			log.error(getName(), e);
			throw new Exception(e);
		} finally {
			if (emsConnection != null) {
				emsConnection.recycle();
			}
		}
	}
}

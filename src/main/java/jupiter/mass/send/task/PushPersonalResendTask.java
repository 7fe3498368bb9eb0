/*
 * Finds pending resend work rows and handles only those whose CHANNEL_TYPE is "PU". For each such
 * row it builds a spool through a spool control task, then splits every spool line out to a
 * buffered agent pool chosen by message type. execute_ListLoad fills SPOOLINFO_LIST and
 * SPOOLINFO_PROP, and execute_ListSend reads both, so the load step has to run before the send
 * step. The PROP field is swapped to the current row's properties at each stage, and getSmstype
 * reads whatever PROP holds at the moment it is called. The list-make, content-load, startup,
 * finish and state-update steps are left empty.
 */
package jupiter.mass.send.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.StringConvert;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

public class PushPersonalResendTask extends CommonStepMailSendTask {

	/**
	 * Spool infos that have at least one spool file, queued by execute_ListLoad for
	 * execute_ListSend.
	 */
	private static final Logger log = LoggerFactory.getLogger(PushPersonalResendTask.class);

	/**
	 * 정보를 저장할 리스트 배열
	 */
	public ArrayList SPOOLINFO_LIST = new ArrayList();

	private static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;

    private static String QUERY_UPDATE_LIST_STATE_QUERY = null;

	private static String QUERY_SELECT_LIST_LOAD_QUERY = null;

	private static String QUERY_SELECT_RESEND_TABLE_INFO = null;

	private static String instance_QUERY_TARGET_TABLE_INFO = null;

	private static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;

	private Properties PROP = null;

	/** Work row columns kept for each spool info in SPOOLINFO_LIST. */
	private HashMap SPOOLINFO_PROP = new HashMap();

    private static String QUERY_CHECK_SMS_TYPE = null;

	/**
	 * <code>PushPersonalResendTask</code>Instance 생성자
	 * <p>기본생성자로서 <code>PushPersonalResendTask</code> Class의 기본 환경 설정을 Setting 한다</p>
	 * @throws Exception <code>Exception</code>
	 */
	public PushPersonalResendTask() throws Exception {
		// Registers the task as an interval task with a period argument of 1.
		super(TYPE_INTERVAL, 1L);
		setName("PushPersonalResendTask");
		setTaskID("PushPersonalResendTask");

		if (log.isDebugEnabled())
			log.debug("PERSONAL RESEND Instance Create...");
	}

	/**
	 *
	 * @param obj Object
	 * @throws Exception
	 */
	public static void init(Object obj) throws Exception {

		Properties prop = (Properties)obj;
		if (log.isDebugEnabled())
			log.debug("PERSONAL RESEND INIT...");
	}

	static {
		try {
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO  = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
		    QUERY_UPDATE_LIST_STATE_QUERY           = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
			QUERY_SELECT_LIST_LOAD_QUERY            = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_SELECT_RESEND_TABLE_INFO          = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");
			QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO  = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO");
			QUERY_CHECK_SMS_TYPE                    = SqlManager.getQuery("COMMON", "QUERY_CHECK_SMS_TYPE");
		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	public void setTaskProperty(Properties prop) {}
	public void doErrorProcess(Throwable thr) {}
	protected void execute_ListMake() throws Exception {}
	protected void execute_ContentLoad() throws Exception {}
	/**
	 * 작업 실행전 초기화를 위하여 호출된다.<br>
	 * Task Property설정값 초기화, STEP별 task handler를 초기화 한다.
	 *
	 */
	public void execute_initiate() throws Exception {
		super.execute_initiate();
		// Each run gets its own work file id, made of the fixed prefix followed by the serial
		// date.
		WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());
		// The analyzer's limit date is today and its step is 0, and it parses each spool line
		// during the send step.
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate()); // 유효기간
		SPOOL_ANALYZER.setStep(0); 			// STEP
		if (log.isDebugEnabled())
			log.debug("REAL TIME Instance Initiate...");
	}

	public void release_Resource() {
		super.release_Resource();
	}

	protected void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__) {}

	/**
	 * 대상 고객을 DB로 부터 추출후 SPOOL FILE을 생성한다.<br>
	 * @throws Exception <code>Exception</code>
	 */
	protected void execute_ListLoad() throws Exception {

		// Both collections are cleared so that each load holds only the work rows from the current
		// query.
		SPOOLINFO_LIST.clear();
		SPOOLINFO_PROP.clear();

		SpoolInfo   spInfo       = null;
        Vector      v            = null;

		eMsConnection     conn    = null;
		eMsStatement      __EMS_EXEC_STATEMENT__  = null;
		eMsResultSet      rs                      = null;

		String        sPostId    = "";
		try {

			conn = ConnectionPool.getConnection();

		    __EMS_EXEC_STATEMENT__ = conn.createStatement();

			rs = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);

		    PROP = new Properties();

			while(rs.next()) {
			    if (!"PU".equals(rs.getString("CHANNEL_TYPE"))) continue; // the work query serves every channel: push resends only

			    // Each row gets a fresh Properties object, because SPOOLINFO_PROP keeps a
			    // reference to it. Reusing one map would leave every queued entry pointing at the
			    // last row.
			    PROP = new Properties();
			    rs.putToMap(PROP, false);
			    // The POST_ID is remembered so that the failure handler below can mark this work
			    // row.
			    sPostId = PROP.getProperty("POST_ID", "");

			    // The spool is built with the column header of the spool info that is registered
			    // under this POST_ID.
			    PROP.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(PROP.getProperty("POST_ID")).getMappingHeader());

			    // Factory code 7 supplies the spool control task. internal_execute writes the
			    // spool files, and getSpoolInfo then describes them.
			    SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(PROP, (short) 7);
			    targetTask.setTaskProperty(PROP);
				targetTask.internal_execute();

				spInfo = targetTask.getSpoolInfo();
				// The registration key joins the id, an underscore, the send state and the serial
				// date. For example, id "P1", state "R" and serial date S give "P1_R" followed by
				// S.
				SpoolInfoManager.registSpoolInfo(spInfo,spInfo.getID()+"_"+spInfo.getSendState()+Cal.getSerialDate());

				v = spInfo.getSpoolFilesInfo();

				// A row that produced no spool files is registered but not queued, so the send
				// step never sees it.
				if (v != null && v.size() > 0) {
					SPOOLINFO_LIST.add(spInfo);
					SPOOLINFO_PROP.put(spInfo, PROP);
				}

				try {
					this.wait(1000);
				} catch (Exception ig) {}
   			}

		} catch (Exception se) {
			log.error(getName(), se);
			se.printStackTrace();

			// On failure, the work row with the last POST_ID read is updated by putting sPostId in
			// place of ${POST_ID}. If the failure came before any row, the value is "".
			try {
			    Properties oProp = new Properties();
			    oProp.setProperty("POST_ID", sPostId);

				if (log.isDebugEnabled()) {
					log.debug("QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO : "+QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO);
					log.debug("oProp : "+oProp);
					log.debug("__EMS_EXEC_STATEMENT__ :  "+__EMS_EXEC_STATEMENT__);
				}

                __EMS_EXEC_STATEMENT__.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO, oProp,"${" ,"}",false,false));

			} catch (Exception ue) {
				log.error(getName(), ue);
				// Returning from here still runs the finally block, so the result set, the
				// statement and the connection are released.
				return;
			}

		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {}
			}

			if (__EMS_EXEC_STATEMENT__ != null) {
				try {
					__EMS_EXEC_STATEMENT__.close();
				} catch (Exception ignore) {}
			}
			if (conn != null)
				conn.recycle();
		}

	}

    protected void execute_Startup() throws Exception {}
    protected void execute_Finish() throws Exception {}

	/**
	 * <b>Task Step</b> : SEND <br>
	 * 해당 MESSAGE SPOOL에 대하여 고객별 to filed 변경후
	 * SMTP, SMS, PUSH 발송을 위한 BUFFEREDAGENTPOOL에 전송한다. <br>
	 * @exception Exception <code>Exception</code>
	 */
	protected synchronized void execute_ListSend() throws Exception {

	    // Walks each queued spool info and sends its lines, flushing the pools after each one.
	    if(SPOOLINFO_LIST == null){
	        log.debug(" No Real Data.... So Skip ");
	    }
	    Iterator it = SPOOLINFO_LIST.iterator();

		while(it.hasNext()){
		    mailSpoolInfo = (SpoolInfo)it.next();

			if (mailSpoolInfo == null) {
				log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
				return;
			}
		    // Puts back the properties of the row this spool came from. The popper, the reject
		    // filter and getSmstype all read PROP, so this has to happen before any of them.
		    PROP = (Properties)SPOOLINFO_PROP.get(mailSpoolInfo);

			SPOOL_POPPER = Popper.getInstance();

			if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
				log.debug("No Real Data.... So Skip");
		        continue;
			}

			try {
		        SPOOL_POPPER.setTaskProp(PROP);   // set taskProperty
			    // The popper reads the spool files listed in the spool info from SPOOL_DIRECTORY
			    // and returns one line per next() call.
			    SPOOL_POPPER.init(SPOOL_DIRECTORY,mailSpoolInfo.getSpoolFilesInfo());
			} catch (Exception ex) {
			    log.error("spool popper error", ex);
			}

			if (SPOOL_POPPER == null) {
				log.error("No Real Data.... So Skip");
				return;
			}

			if (execute_StopCheck())
				throw new SendStopException(getName()+" receive stop signal");

			RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(PROP);
			String       nextSpool            = null;
			String       domain               = null;
			int          spoolPatchCount      = 0;
			BufferedAgentPool pool            = null;

			String email_str    = null;
			String email_en     = null;
			String ori_Spool    = null;
			StringBuffer strBuffer = new StringBuffer(1024);
			int email_en_len = 0;

			// The domain is the row's SMS_TYPE in lower case. If that is empty, the type comes
			// from the database through getSmstype.
			domain = PROP.getProperty("SMS_TYPE").toLowerCase();

			if ("".equals(domain))
			    domain = getSmstype();

			if("SMS".equalsIgnoreCase(domain) || "LMS".equalsIgnoreCase(domain)){

			    // When DONGBO_YN is "Y", SMS and LMS get a "d" suffix, so "sms" becomes "smsd" and
			    // goes to a different pool.
			    if(PROP.getProperty("DONGBO_YN").equals("Y"))
			        domain = domain +"d";
			}

			while ((nextSpool = (String)SPOOL_POPPER.next()) != null) {

				if (nextSpool == null || nextSpool.length() < 1)
					continue;

				// The stop signal is checked on the first line and then on every Nth line, with N
				// as instance_STOP_CHECK_RECYCLE. For N=100 that is at counts 0, 100 and 200.
				if (spoolPatchCount++ % instance_STOP_CHECK_RECYCLE == 0)
					if (execute_StopCheck())
						throw new SendStopException(getName()+" receive stop signal");

				try {
					email_en = getSecureEmail(nextSpool);  //구분자 이전 값 추출
					//해당볌호 복호화.
					email_str = "Y".equals(ENC_YN) ? getDecryptSms(email_en) : email_en; //회원정보 암호화시 복호화 한다.

					// The length of the encrypted key marks where the rest of the original line
					// starts.
					email_en_len = email_en.length();

					strBuffer.setLength(0);
					// The line becomes the encrypted key, then "<TMS_DECRYPT>", then the decrypted
					// value, then the original line after the key. For example, "KEYrest" with key
					// "KEY" and decrypted "D" becomes "KEY<TMS_DECRYPT>Drest". When ENC_YN is not
					// "Y", the value is the key itself.
					strBuffer.append(email_en).append("<TMS_DECRYPT>").append(email_str).append(nextSpool.substring(email_en_len));

					ori_Spool = nextSpool;
					nextSpool = strBuffer.toString();

					// A null domain can come from getSmstype. Such lines go to the syntax-error
					// handling instead of a pool.
					if(domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}

					if (instanceRejectFilter != null) {

						SPOOL_ANALYZER.parse(nextSpool);

						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER))
							continue;

						// 1모듈은 단일 발송이다. Rcpt가 한개인 모드로 전환한다.
						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
					}

	   			    // Pools are looked up per domain in the "single" group, so each message type
	   			    // has its own pool.
	   			    pool = getBufferedObjectPool(domain);
					// send
	   			    pool.registSpool(domain, nextSpool);
				} catch(OutOfMemoryError o) {
				    log.error("OOM error", o);

					// 이부분 좀난리네.. System.gc()도 호출안되면 어찌해야 하남?
					System.gc();
					try {
						Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
					} catch (Exception ig) {}

					try {
					    SpoolingManager.registSpool(ori_Spool);
					} catch (Exception ig) {}

				} catch(Throwable t) {
				    log.error("error", t);
				    // Other failures are logged together with the rebuilt line, and the loop goes
				    // on to the next line.
				    ErrorSpoolLogger.put(nextSpool + " => send : " + t.toString());
				}
			} // while


			if (log.isDebugEnabled())
				log.debug("EXEC BufferedAgentPool.flushAll()");

			// Buffered lines are flushed after each spool info, and once more after the loop.
			BufferedAgentPool.flushAll();

			if (log.isDebugEnabled())
				log.debug("EXEC execute_ListSend [OK]");

			try { Thread.currentThread().sleep(100L); } catch(Exception e) { ; }
		}

		BufferedAgentPool.flushAll();
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single",domain);
	}

	/**
	 * Fills the ${...} placeholders of the SMS type query from the current PROP, runs the query as
	 * a single-row lookup and returns its SMS_TYPE column. That value can be null. Failures are
	 * rethrown wrapped, and the connection is always recycled.
	 */
	private String getSmstype() throws Exception {

	    eMsConnection emsConnection = null;

		try {

			emsConnection = ConnectionPool.getConnection();

			StringBuffer buffer = new StringBuffer(256);
			StringConvert.ConvertStringUseMap(buffer ,QUERY_CHECK_SMS_TYPE,  PROP , "${", "}",false, true);

			Properties m = new Properties();
			emsConnection.putSingleResultToMap(buffer.toString(), m);
			return m.getProperty("SMS_TYPE");

		} catch (Exception se) {
			log.error(getName(), se);
			throw new Exception(se);
		} finally {
			if (emsConnection != null)
				emsConnection.recycle();
		}
	}
}

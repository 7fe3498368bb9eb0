/*
 * Resends SMS messages described by personal resend work rows. execute_ListLoad reads the work
 * rows and skips non-SMS channels. It spools each remaining row with a spool control task and
 * keeps the spool infos that have files in SPOOLINFO_LIST, with the row's properties in
 * SPOOLINFO_PROP. execute_ListSend then walks that list. For each line it optionally decrypts the
 * leading phone number, applies the reject filter and buffers the line in the "single" pool for
 * the SMS type domain. The two collections and PROP are the state shared between the load and send
 * steps. Content load, list make, startup, finish, task state update and setTaskProperty do
 * nothing.
 */
package jupiter.mass.send.task;

import com.humuson.tms.constrants.ChannelType;
import com.humuson.tms.constrants.CommonColumn;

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
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.StringConvert;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

/**
 * 개인화 재발송 작업 정보를 조회하여 SMS를 재발송한다. 수신번호가 암호화된 경우 복호화하여 발송한다.
 */
public class SmsPersonalResendTask extends CommonStepMailSendTask {
	/** LOG */
	private static final Logger log = LoggerFactory.getLogger(SmsPersonalResendTask.class);

	/** SMS 개인정보 암호화 여부 */
	private static final String ENC_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");
	/** SMS 개인정보 암호화 KEY */
	private static final String ENC_KEY = eMsSystem.getProperty("member.info.encrypt.key", "");

	private static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
	private static String QUERY_UPDATE_LIST_STATE_QUERY = null;
	private static String QUERY_SELECT_LIST_LOAD_QUERY = null;
	private static String QUERY_SELECT_RESEND_TABLE_INFO = null;
	private static String instance_QUERY_TARGET_TABLE_INFO = null;
	private static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;
	private static String QUERY_CHECK_SMS_TYPE = null;

	/**
	 * Holds only spool infos that have at least one spool file; execute_ListLoad clears it at the
	 * start of each load.
	 */
	public ArrayList SPOOLINFO_LIST = new ArrayList();
	/** Work row columns kept for each spool info in SPOOLINFO_LIST. */
	private HashMap SPOOLINFO_PROP = new HashMap();
	/**
	 * Holds the columns of the work row being loaded or sent; each row gets its own instance.
	 * Sending, the reject filter and getSmstype all read SMS_TYPE and DONGBO_YN from it.
	 */
	private Properties PROP = null;

	static {
		// All these queries are loaded once per class; any failure to load one exits the JVM.
		try {
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND",
					"QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
			QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
			QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_SELECT_RESEND_TABLE_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");

			QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND",
					"QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO");

			QUERY_CHECK_SMS_TYPE = SqlManager.getQuery("COMMON", "QUERY_CHECK_SMS_TYPE");

		} catch (Exception err) {
			log.error(err.getMessage());
			System.exit(1);
		}
	}

	public SmsPersonalResendTask() throws Exception {
		super(TYPE_INTERVAL, 1L);

		setName("SmsPersonalResendTask");
		setTaskID("SmsPersonalResendTask");

		if (log.isDebugEnabled()) {
			log.debug("PERSONAL RESEND Instance Create...");

		}
	}

	/**
	 * A non-Properties argument makes the cast throw ClassCastException.
	 */
	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;

		if (log.isDebugEnabled()) {
			log.debug("PERSONAL RESEND INIT...");
		}
	}

	@Override
	public void setTaskProperty(Properties prop) {
	}

	@Override
	public void doErrorProcess(Throwable thr) {

	}

	@Override
	protected void execute_ListMake() throws Exception {
		return;
	}

	@Override
	protected void execute_ContentLoad() throws Exception {
		return;
	}

	@Override
	public void execute_initiate() throws Exception {
		super.execute_initiate();

		// Gives a work file ID of "personal_resend_" followed by the serial date.
		WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());

		// # 실시간 처리
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);

		if (log.isDebugEnabled()) {
			this.log.debug("REAL TIME Instance Initiate...");
		}
	}

	@Override
	public void release_Resource() {
		super.release_Resource();
	}

	@Override
	protected void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__) {
	}

	/** 처리대상 SPOOL 정보를 로드한다. */
	@Override
	protected void execute_ListLoad() throws Exception {

		// Clearing both collections keeps spool infos from an earlier run from being sent again.
		SPOOLINFO_LIST.clear();
		SPOOLINFO_PROP.clear();
		SpoolInfo spInfo = null;
		Vector v = null;
		eMsConnection conn = null;
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet rs = null;

		String sPostId = "";

		try {
			conn = ConnectionPool.getConnection();

			__EMS_EXEC_STATEMENT__ = conn.createStatement();

			rs = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);
			// Result Set접근

			PROP = new Properties();

			while (rs.next()) {
				if (!ChannelType.SMS.getCode().equals(rs.getString("CHANNEL_TYPE"))) continue; // the work query serves every channel: SMS resends only
				// 개인화 재전송 작업 정보 조회
				PROP = new Properties();
				rs.putToMap(PROP, false);
				sPostId = PROP.getProperty("POST_ID", "");
				// The mapping header is copied from the spool info already registered under the
				// row's POST_ID.
				PROP.setProperty("MAPPINGHEADER",
						SpoolInfoManager.getSpoolInfo(PROP.getProperty("POST_ID")).getMappingHeader());

				SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(PROP, (short) 7);
				targetTask.setTaskProperty(PROP);
				targetTask.internal_execute();

				spInfo = targetTask.getSpoolInfo();

				// The registration key is the ID, "_", the send state and the serial date. ID "P1"
				// with state "R" gives "P1_R" followed by the date.
				SpoolInfoManager.registSpoolInfo(spInfo,
						spInfo.getID() + "_" + spInfo.getSendState() + Cal.getSerialDate());
				v = spInfo.getSpoolFilesInfo();

				// A spool info with no files is still registered but is not queued for sending.
				if (v != null && v.size() > 0) {
					SPOOLINFO_LIST.add(spInfo);
					SPOOLINFO_PROP.put(spInfo, PROP);
				}

				try {
					this.wait(1000);
				} catch (Exception err) {
				}
			}

		} catch (Exception err) {
			// Any exception ends the loop, so later rows are not loaded in this run.
			this.log.error(this.getName(), err);
			err.printStackTrace();

			try {

				Properties oProp = new Properties();
				// sPostId holds the last row read, so the error update targets that row; if no row
				// had been read, POST_ID is empty. If the statement was never created, the update
				// throws and is only logged.
				oProp.setProperty("POST_ID", sPostId);
				if (log.isDebugEnabled()) {
					log.debug("QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO : " + QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO);
					log.debug("oProp : " + oProp);
					log.debug("__EMS_EXEC_STATEMENT__ :  " + __EMS_EXEC_STATEMENT__);
				}
				// 에러 업데이트
				__EMS_EXEC_STATEMENT__.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO, oProp, "${", "}", false, false));
			} catch (Exception err2) {
				this.log.error(this.getName(), err2);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
				}
			}
			if (__EMS_EXEC_STATEMENT__ != null) {
				try {
					__EMS_EXEC_STATEMENT__.close();
				} catch (Exception ignore) {
				}
			}
			if (conn != null) {
				// The connection goes back to the pool through recycle rather than being closed.
				conn.recycle();
			}
		}
	}

	@Override
	protected void execute_Startup() throws Exception {
		return;
	}

	@Override
	protected void execute_Finish() throws Exception {
		return;
	}

	/** 로드된 SPOOL 정보를 발송한다. */
	@Override
	protected synchronized void execute_ListSend() throws Exception {

		if (SPOOLINFO_LIST == null) {
			this.log.debug(" No Real Data.... So Skip ");
		}

		String nextSpool = null;
		String ori_Spool = null;
		String domain = null;
		String phoneEn = null;
		String phoneStr = null;

		String email_str = null;
		String email_en = null;
		int email_en_len = 0;
		StringBuffer strBuffer = new StringBuffer(1024);

		BufferedAgentPool pool = null;/* 동일한 TYPE ADDRESS로 발송처리하기 위하여 BUFFER를 사용한다. */
		int spoolPatchCount = 0;/* 중지 확인 주기를 위한 카운트 */
		RejectFilter instanceRejectFilter = null;

		Iterator it = SPOOLINFO_LIST.iterator();

		while (it.hasNext()) {
			this.mailSpoolInfo = (SpoolInfo) it.next();
			// Returning here means entries after a null one are not sent in this run.
			if (mailSpoolInfo == null) {
				this.log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
				return;
			}
			// PROP is restored to the row stored at load time, so the popper, the reject filter,
			// getSmstype and the DONGBO_YN check all read this spool info's own row.
			PROP = (Properties) SPOOLINFO_PROP.get(this.mailSpoolInfo);

			SPOOL_POPPER = Popper.getInstance();

			if (this.mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
				this.log.debug("No Real Data.... So Skip");
				continue;
			}
			// A popper setup failure is only logged, and sending still proceeds with this popper.
			try {
				SPOOL_POPPER.setTaskProp(PROP);
				SPOOL_POPPER.init(this.SPOOL_DIRECTORY, this.mailSpoolInfo.getSpoolFilesInfo());
			} catch (Exception ex) {
				this.log.error("spool popper error", ex);
			}

			if (SPOOL_POPPER == null) {
				this.log.error("No Real Data.... So Skip");
				return;
			}

			// # 중지(STOP)시 예외처리를 위하여 내부에 추가되었다.
			if (execute_StopCheck() == true) {
				throw new SendStopException(new StringBuilder(getName()).append(" receive stop signal").toString());
			}
			instanceRejectFilter = RejectFilter.getFilterInstance(PROP);

			nextSpool = null;
			domain = null;
			spoolPatchCount = 0;
			pool = null;
			email_str = null;
			email_en = null;
			ori_Spool = null;
			strBuffer = new StringBuffer(1024);
			email_en_len = 0;

			// A missing SMS_TYPE property throws NullPointerException. An empty value falls back
			// to the type looked up by getSmstype.
			domain = PROP.getProperty("SMS_TYPE").toLowerCase();

			if ("".equals(domain)) {
				// SMS_TYPE가 존재하지 않으면 sending table SMS_TYPE 확인후 domain 확인
				domain = getSmstype();
			}

			// 동보 발송인 경우 별도 domain으로 향하도록
			if ((domain != null && (domain.equalsIgnoreCase("SMS")
					|| domain.equalsIgnoreCase("LMS")))
					&& PROP.getProperty("DONGBO_YN").equals("Y")) {
				// "sms" with DONGBO_YN "Y" becomes "smsd". A looked-up "LMS" is not lowercased and
				// becomes "LMSd", since the match ignores case.
				domain = domain + "d";
			}

			while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {
				if (nextSpool != null) {
					if (nextSpool.length() < 1) {
						continue;
					}

					// The count starts at 0, so the first line is checked and then every
					// instance_STOP_CHECK_RECYCLE-th line after it.
					if ((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0) {
						if (this.execute_StopCheck() == true) {
							throw new SendStopException(
									new StringBuilder(getName()).append(" receive stop signal").toString());
						}

					}
					try {
						ori_Spool = nextSpool;

						if (ENC_YN.equals("Y")) {
							// The encrypted number is taken to be the prefix of the line, because
							// the rest of the line is cut after phoneEn's length.
							phoneEn = getSecureSms(nextSpool);

							// A PUSH channel row keeps the value as read and does not decrypt it.
							if (ChannelType.PUSH.getCode()
									.equals(PROP.getProperty(CommonColumn.CHANNEL_TYPE.getCode()))) {
								phoneStr = phoneEn;
							} else {

								// An empty configured key calls decrypt without a key argument;
								// otherwise ENC_KEY is passed.
								if (ENC_KEY.equals("")) {
									phoneStr = CryptoUtil.decrypt(phoneEn, "TELNO_ENCR");
								} else {
									phoneStr = CryptoUtil.decrypt(phoneEn, "TELNO_ENCR",
											ENC_KEY);
								}

							}

							strBuffer.setLength(0);
							// If the line starts with X and X decrypts to Y, the line becomes X,
							// "<TMS_DECRYPT>", Y and then the rest of the original line.
							strBuffer.append(phoneEn).append("<TMS_DECRYPT>").append(phoneStr)
									.append(nextSpool.substring(phoneEn.length()));
							nextSpool = strBuffer.toString();

						}

						// With no domain resolved, every line of this spool info goes to
						// processSyntaxErrorSpool and is not sent.
						if (domain == null) {
							processSyntaxErrorSpool(nextSpool);
							continue;
						}

						if (instanceRejectFilter != null) {

							// The analyzer parses the line for the filter. Filtered lines are
							// dropped, and kept lines are rebuilt by composeSingleRcptSend.
							this.SPOOL_ANALYZER.parse(nextSpool);

							if (instanceRejectFilter.isFiltered(this.SPOOL_ANALYZER)) {
								continue;
							}

							nextSpool = this.SPOOL_ANALYZER.composeSingleRcptSend();
						}

						// Lines are buffered per domain, so each domain's pool receives only lines
						// of that type.
						pool = this.getBufferedObjectPool(domain);
						pool.registSpool(domain, nextSpool);
					} catch (OutOfMemoryError outError) {
						this.log.error("OOM error", outError);
						// After an OutOfMemoryError the thread requests GC and waits. It then
						// re-registers the original, undecrypted line with SpoolingManager,
						// ignoring any failure there.
						System.gc();
						try {
							Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
						} catch (Exception ignore) {
						}
						try {
							SpoolingManager.registSpool(ori_Spool);
						} catch (Exception ignore) {
						}
					} catch (Throwable err) {
						this.log.error("error", err);
						// Any other failure records the line, possibly already decrypted, in the
						// error spool log, and sending moves on to the next line.
						ErrorSpoolLogger.put(nextSpool + " => send : " + err.toString());
					}

				}
			}

			if (this.log.isDebugEnabled()) {
				this.log.debug("EXEC BufferedAgentPool.flushAll()");
			}

			// Flushing after each spool info pushes its buffered lines out before the next one
			// starts. The flush after the loop covers the final state.
			BufferedAgentPool.flushAll();
			if (this.log.isDebugEnabled()) {
				this.log.debug("EXEC execute_ListSend [OK]");
			}

			try {
				Thread.currentThread().sleep(100);
			} catch (Exception ignore) {
			}
		}
		BufferedAgentPool.flushAll();
		return;
	}

	@Override
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

	/**
	 * Fills the ${...} placeholders of QUERY_CHECK_SMS_TYPE from the current PROP and runs it as a
	 * single-row query. It returns that row's SMS_TYPE, or null when the column is absent. Any
	 * failure is logged and rethrown wrapped in a new Exception, which stops execute_ListSend.
	 */
	private String getSmstype() throws Exception {

		eMsConnection emsConnection = null;
		try {

			emsConnection = ConnectionPool.getConnection();

			StringBuffer buffer = new StringBuffer(256);
			StringConvert.ConvertStringUseMap(buffer, QUERY_CHECK_SMS_TYPE, PROP, "${", "}", false, true);

			Properties m = new Properties();
			emsConnection.putSingleResultToMap(buffer.toString(), m);

			return m.getProperty("SMS_TYPE");

		} catch (Exception err) {
			this.log.error(getName(), err);
			throw new Exception(err);
		} finally {
			if (emsConnection != null) {
				// The connection is recycled on both success and failure.
				emsConnection.recycle();
			}
		}
	}
}

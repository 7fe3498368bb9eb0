/*
 * Resends queued mail. Each run takes the oldest waiting work file in the configured work
 * directory, renames it to a sending file and reads its spool lines through a popper. Each line
 * goes to a per-domain agent pool. The static init must run before construction, because the
 * constructor builds its filename filter from the static header and extension. execute_initiate
 * loads the current date from the database, and execute_InnerSend drops spool lines whose limit
 * date is earlier. execute_ListLoad sets SPOOL_POPPER, and execute_ListSend consumes it and then
 * moves the sending file into a daily done directory.
 */
package jupiter.common.task;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.io.HeadTailFilenameFilter;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.mx.LookupCacheManager;
import pluto.panopticon.filter.RejectFilter;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.util.Cal;
import pluto.util.StringUtil;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

public class SimpleQueRecycleMailSendTask extends AbstractNoDBMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(SimpleQueRecycleMailSendTask.class);

	/**
	 * Static settings filled by init and shared by every instance; they stay null until init has
	 * run.
	 */
	protected static String STORE_BASE_DIR = null;
	protected static String STORE_WAIT_FILE_HEADER = null;
	protected static String STORE_WAIT_FILE_EXT = null;

	protected static String PROCESS_FILE_HEADER = null;
	protected static String PROCESS_FILE_EXT = null;

	protected static String END_BASE_DIR = null;
	protected static String END_FILE_HEADER = null;
	protected static String END_FILE_EXT = null;

	protected FilenameFilter WORK_FILE_NAME_FILTER = null;

	protected String TARGET_WORK_FILENAME = null;
	protected String TARGET_SENDING_FILENAME = null;
	protected String TARGET_DONE_FILENAME = null;

	/**
	 * Set by interruptQueSending and cleared by execute_StopCheck, both under the class lock;
	 * execute_initiate also resets it at the start of each run.
	 */
	private static volatile boolean QUE_SEND_INTERRUPT_FLAG = false;

	/**
	 * Compared as a plain integer against each spool's limit date; 20000101 is the fallback when
	 * the query fails or returns no usable value.
	 */
	private static int DATE_FROM_DB = 0;
	private static String SELECT_GET_DATE_FROM_DB = SqlManager.getQuery("SIMPLE_QUEUE_SEND_INFO", "QUERY_SELECT_SIMPLEQUEUE_GET_DATE");

	public SimpleQueRecycleMailSendTask() throws Exception {
		super(TYPE_INTERVAL, 1L);

		setName("SimpleQueRecycleMailSendTask");
		setTaskID("SimpleQueRecycleMailSendTask");

		// Uses the static wait header and extension, so init must have been called before any
		// instance is created.
		WORK_FILE_NAME_FILTER = new HeadTailFilenameFilter(STORE_WAIT_FILE_HEADER, STORE_WAIT_FILE_EXT);
		// With this value the send loop checks for a stop signal on every second spool line.
		instance_STOP_CHECK_RECYCLE = 2;

	}

	/**
	 * Only work.dir and end.dir are required; the other keys fall back to defaults. Because
	 * end.dir is checked last, a missing end.dir throws after the other statics have already been
	 * assigned.
	 */
	public static void init(Object obj) throws Exception {
		Properties prop = (Properties) obj;

		STORE_BASE_DIR = prop.getProperty("work.dir");
		if (STORE_BASE_DIR == null) {
			throw new RuntimeException("work.dir param is not set... ");
		}
		STORE_WAIT_FILE_HEADER = prop.getProperty("wait.file.header", "Resending");
		STORE_WAIT_FILE_EXT = prop.getProperty("wait.file.ext", ".work");

		PROCESS_FILE_HEADER = prop.getProperty("send.file.header", "QueProcess");
		PROCESS_FILE_EXT = prop.getProperty("send.file.ext", ".sending");

		END_BASE_DIR = prop.getProperty("end.dir");
		END_FILE_HEADER = prop.getProperty("end.file.header", "ResendDone");
		END_FILE_EXT = prop.getProperty("end.file.ext", ".done");
		if (END_BASE_DIR == null) {
			throw new RuntimeException("end.dir param is not set... ");
		}

	}

	/**
	 * Takes the same class lock that execute_StopCheck uses for its test-and-clear.
	 */
	public static synchronized void interruptQueSending() {
		QUE_SEND_INTERRUPT_FLAG = true;
	}

	public void execute_initiate() throws Exception {
		// Clearing here keeps an interrupt left over from an earlier run from stopping this one.
		QUE_SEND_INTERRUPT_FLAG = false;

		eMsConnection EMS_CONNECTION = null;
		eMsStatement __EMS_EXEC_STMT__ = null;
		eMsResultSet __SELECT_RESULT__ = null;
		EMS_CONNECTION = ConnectionPool.getConnection();

		boolean conn_check = false;
		try {
			__EMS_EXEC_STMT__ = EMS_CONNECTION.createStatement();
			__SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(SELECT_GET_DATE_FROM_DB);
			// If several rows come back, the last row's NOWDATE wins.
			while (__SELECT_RESULT__.next()) {
				DATE_FROM_DB = Integer.parseInt(__SELECT_RESULT__.getString("NOWDATE"));
			}
			conn_check = true;
		} catch (Exception e) {
			log.error("error", e);
			conn_check = false;
		} finally {
			// If the query or the parse fails, the date falls back to 20000101, so only spools
			// with a smaller limit date are dropped as expired.
			if (!conn_check) {
				DATE_FROM_DB = 20000101;
			}
			if (__SELECT_RESULT__ != null) __SELECT_RESULT__.close();
			// The statement and the connection go back to their owners instead of being closed.
			if (__EMS_EXEC_STMT__ != null) EMS_CONNECTION.recycleStatement(__EMS_EXEC_STMT__);
			if (EMS_CONNECTION != null) EMS_CONNECTION.recycle();
		}

	}

	public void execute_initiateError(Throwable thw) {}

	protected void execute_ListLoad() throws Exception {
		File _TARGET_DIRECTORY_ = new File(STORE_BASE_DIR);

		String[] _TARGET_FILES_ = _TARGET_DIRECTORY_.list(WORK_FILE_NAME_FILTER);

		// No waiting file: a null popper tells execute_ListSend there is nothing to send.
		if (_TARGET_FILES_.length < 1) {
			SPOOL_POPPER = null;

			return;
		}

		// 파일 이름 정렬.
		LinkedList _FILE_LIST_ = new LinkedList();
		String _TARGET_WORK_FILE_ = null;
		for (int i = 0; i < _TARGET_FILES_.length; i++) {
			_FILE_LIST_.add(_TARGET_FILES_[i]);
		}

		// Natural String order, so the lexicographically smallest name is picked and only one file
		// is handled per run.
		Collections.sort(_FILE_LIST_);

		_TARGET_WORK_FILE_ = (String) _FILE_LIST_.getFirst();
		// With the default headers and extensions, the sending name does not match the wait
		// filter, so later listings will not pick it up again.
		TARGET_SENDING_FILENAME = STORE_BASE_DIR + File.separator + PROCESS_FILE_HEADER + Cal.getSerialDate() + PROCESS_FILE_EXT;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("TargetFile from=>").append(TARGET_SENDING_FILENAME).toString());
		}
		TARGET_WORK_FILENAME = STORE_BASE_DIR + File.separator + _TARGET_WORK_FILE_;
		File _CHANGE_TARGET_FILE_ = new File(TARGET_SENDING_FILENAME);
		File _ORIGINAL_SOURCE_FILE_ = new File(TARGET_WORK_FILENAME);

		// A failed rename is only logged; the popper is still opened on the sending name.
		if (!(_ORIGINAL_SOURCE_FILE_.renameTo(_CHANGE_TARGET_FILE_))) {
			log.error(getName() + " " + new StringBuilder("Transfer Work->Sending Fail from=>").append(_ORIGINAL_SOURCE_FILE_.getPath()).append(" To=>").append(_CHANGE_TARGET_FILE_.getPath()).toString());
		} else {
			log.debug(new StringBuilder("Transfer Work->Sending Success from=>").append(_ORIGINAL_SOURCE_FILE_.getPath()).append(" To=>").append(_CHANGE_TARGET_FILE_.getPath()).toString());
		}

		SPOOL_POPPER = Popper.getInstance();
		SPOOL_POPPER.init(null, TARGET_SENDING_FILENAME);
	}

	protected void execute_InnerSend() throws Exception {
		if (execute_StopCheck()) {
			throw new SendStopException(new StringBuilder(String.valueOf(getName())).append(" receive stop signal").toString());
		}

		RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);

		String nextSpool = null;
		String domain = null;
		int spoolPatchCount = 0;
		BufferedAgentPool pool = null;

		String email_str = null;
		String email_en = null;
		String ori_Spool = null;

		StringBuffer strBuffer = new StringBuffer(1024);
		int email_en_len = 0;

		// Reads spool lines until the popper returns null.
		while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {

			if ((nextSpool == null) || (nextSpool.length() < 1)) {
				continue;
			}

			// spoolPatchCount is post-incremented, so the check runs at counts 0, 2, 4 and so on.
			if (spoolPatchCount++ % instance_STOP_CHECK_RECYCLE == 0) {
				if (execute_StopCheck()) {
					throw new SendStopException(new StringBuilder(String.valueOf(getName())).append(" receive stop signal").toString());
				}
			}

			try {
				// Keeps the undecorated line so it can be re-registered after an OutOfMemoryError.
				ori_Spool = nextSpool;
				int limitDate = 0;

				SPOOL_ANALYZER.parse(nextSpool);

				try {
					limitDate = Integer.parseInt(SPOOL_ANALYZER.getLimitDate());
				} catch (Exception e) {
					limitDate = 20000101;
				}

				// A limit date equal to the database date is still sent. With an unparsable limit
				// date of 20000101 and the fallback date 20000101, the line is kept.
				if (DATE_FROM_DB > limitDate) continue;

				// 암호화 unmask 처리를 수행한다.
				email_en = getSecureEmail(nextSpool);// extract encrypted email
														// address
				email_str = getDecryptEmail(email_en);// decrypt process to get
														// normal email address
				domain = StringUtil.getDomain(email_str);// about domain

				// arrange decrypted information to resend
				email_en_len = email_en.length();

				strBuffer.setLength(0);
				// The rebuilt line is the encrypted address, the <TMS_DECRYPT> marker, the plain
				// address, then the rest of the original line. The substring cut assumes the
				// encrypted address fills the first email_en_len characters.
				strBuffer.append(email_en).append("<TMS_DECRYPT>").append(email_str).append(nextSpool.substring(email_en_len));
				nextSpool = strBuffer.toString();

				// 각 도메인에 해당하는 전송 쓰레드를 배정한다.
				if (domain == null) {

					// 도메인을 근거로, 현재 처리중인 스풀이 틀린지 여부를 판단한다.
					// 도메인이 유효하지 못하다면
					// 파싱 에러가 날 수 있으므로, 예외 처리할 수 있도록 한다
					processSyntaxErrorSpool(nextSpool);
					continue;
				} else {
					// ---------------------------------------------------------------
					// 리젝 리스트가 존재하는 경우, 도메인 단위 차단을 수행한다.
					// ---------------------------------------------------------------
					if (MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)) {
						// ---------------------------------------------------------------
						// 차단해야할 도메인인 경우, 차단 도메인 처리로 넘긴다.
						// ---------------------------------------------------------------
						passRejectDomain(nextSpool);
						continue;
					}

					// 일반 처리 문구
					if (instanceRejectFilter != null) {
						// Lines the reject filter matches are dropped without logging. Otherwise
						// the line is replaced by the analyzer's single-recipient form.
						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						} else {
							nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
						}
					}

					// 도메인 예외 처리.
					DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
					// A null result means the domain lookup reported no error, so the line is
					// buffered in that domain's pool.
					if (DOMAIN_NOT_FOUND_EXCEPTION == null) {
						pool = getBufferedObjectPool(domain);
						pool.registSpool(domain, nextSpool);
					} else {
						// dns error?
						passDomainNotFound(nextSpool, DOMAIN_NOT_FOUND_EXCEPTION);
					}
				}
			} catch (OutOfMemoryError outError) {
				// On memory exhaustion, the loop requests GC, sleeps and re-registers the original
				// line with SpoolingManager; failures in these steps are ignored.
				log.error("OOM error", outError);

				System.gc();

				try {
					Thread.currentThread();
					Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);

				} catch (Exception ignore) {}

				try {
					SpoolingManager.registSpool(ori_Spool);
				} catch (Exception ignore) {}
			} catch (Throwable err) {
				// Any other failure records the decorated line and the error in the error spool
				// log, and the loop moves on to the next line.
				log.error("error", err);

				ErrorSpoolLogger.put(new StringBuilder(String.valueOf(nextSpool)).append(" => send : ").append(err.toString()).toString());
			}

		}

		if (log.isDebugEnabled()) {
			log.debug("EXEC BufferedAgentPool.flushAll()");
		}

		// Pushes out whatever the pools still hold after the last line.
		BufferedAgentPool.flushAll();

		if (log.isDebugEnabled()) {
			log.debug("EXEC execute_ListSend [OK]");
		}
	}

	protected void execute_ListSend() throws Exception {
		if (SPOOL_POPPER == null) {
			return;
		}

		try {
			execute_InnerSend();
		} catch (SendStopException se) {
			log.error("QUE SEND INTERRUPTED");

			File _TARGET_DIRECTORY_ = new File(STORE_BASE_DIR);
			String[] _TARGET_FILES_ = _TARGET_DIRECTORY_.list(WORK_FILE_NAME_FILTER);

			for (int i = 0; i < _TARGET_FILES_.length; i++) {
				log.error("QUE SEND INTERRUPTED DELETE FILE {}", STORE_BASE_DIR + File.separator + _TARGET_FILES_[i]);
				if (new File(STORE_BASE_DIR + File.separator + _TARGET_FILES_[i]).delete()) {
					log.error("QUE SEND INTERRUPTED DELETE FILE {}", "SUCCESS");
				} else {
					log.error("QUE SEND INTERRUPTED DELETE FILE {}", "FAIL");
				}
			}
		}

		// The popper is closed and cleared before the sending file is renamed.
		SPOOL_POPPER.close();
		SPOOL_POPPER = null;

		// This local shadows the field of the same name, so the field is not updated. The path is
		// the END_BASE_DIR subdirectory for Cal.getDayDate(), then the end header, serial date and
		// extension.
		String TARGET_DONE_FILENAME = new StringBuilder(String.valueOf(FileElement.CheckSubDirectory(END_BASE_DIR, Cal.getDayDate()))).append(File.separator).append(END_FILE_HEADER).append(Cal.getSerialDate()).append(END_FILE_EXT).toString();

		File _CHANGE_TARGET_FILE_ = new File(TARGET_DONE_FILENAME);
		File _ORIGINAL_SOURCE_FILE_ = new File(TARGET_SENDING_FILENAME);

		if (!(_ORIGINAL_SOURCE_FILE_.renameTo(_CHANGE_TARGET_FILE_))) {
			log.error(new StringBuilder("Transfer Sending -> Done Fail from=>").append(_ORIGINAL_SOURCE_FILE_.getPath()).append(" To=>").append(_CHANGE_TARGET_FILE_.getPath()).toString());

		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Transfer Sending -> Done Success from=>").append(_ORIGINAL_SOURCE_FILE_.getPath()).append(" To=>").append(_CHANGE_TARGET_FILE_.getPath()).toString());
			}
		}
	}

	protected void execute_ListMake() throws Exception {}

	protected void execute_ContentLoad() throws Exception {}

	protected void execute_Finish() throws Exception {}

	protected void execute_Startup() throws Exception {}

	/**
	 * Test-and-clear under the class lock, so one interrupt stops only one check.
	 */
	protected boolean execute_StopCheck() {
		synchronized (SimpleQueRecycleMailSendTask.class) {
			if (QUE_SEND_INTERRUPT_FLAG) {
				QUE_SEND_INTERRUPT_FLAG = false;
				return true;
			}
		}

		return false;
	}

	/**
	 * Que 발송에 특화된 buffered object pool 을 반환한다.
	 * 
	 * @param domain
	 * @return BufferedAgentPool
	 * @throws Exception
	 */
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		// Looks up the queue pool for the domain first and falls back to the single pool.
		BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool("queue", domain);
		if (pool == null) {
			pool = BufferedAgentPool.getBufferedObjectPool("single", domain);
		}
		return pool;
	}

	/**
	 * 구문 형식에 이상이 있는 스풀인 경우의 예외처리를 담당한다.
	 * 
	 * @param spool
	 * @throws Exception
	 */
	protected void processSyntaxErrorSpool(String spool) throws Exception {
		log.error("que syntax error? {}", spool);
	}

	/**
	 * Logs the spool line together with the lookup error's text.
	 */
	protected void passDomainNotFound(String spool, Throwable e) throws Exception {
		log.error("que dns error? {}", spool.concat("=>").concat(e.toString()));
	}

	/**
	 * 
	 * 차단 도메인 발송건에 대한 예외처리를 담당한다.
	 * 
	 * @param spool
	 * @throws Exception
	 */
	protected void passRejectDomain(String spool) throws Exception {}

}

package jupiter.common.task;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.log.ErrorSpoolLogger;
import pluto.log.SmtpLogger;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.net.communicator.MailSendStopActor;
import pluto.panopticon.filter.RejectFilter;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

/**
 * 메일 발송 Task 의 기반.<br>
 * 실행 순서 : Startup → ContentLoad → ListMake → ListLoad → SendStartUpdate → ListSend → Finish<br>
 * ListSend 는 mailSpoolInfo 의 스풀을 한 줄씩 읽어 도메인별 Agent Pool 에 넘긴다.
 * Task 자체는 DB 연결을 잡지 않는다.
 */
public abstract class AbstractNoDBMailSendTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(AbstractNoDBMailSendTask.class);

	/** 중지 확인 주기 (스풀 줄 수) */
	public static int STOP_CHECK_RECYCLE = 100;

	/** 스풀 구분자 */
	protected static String SPOOL_DELIMIT = eMsSystem.getProperty("spool.delimit", "|");

	protected String POST_ID = null;
	protected String CHANNEL_TYPE = null;
	protected String LIST_TABLE = null;
	protected String WORK_FILE_ID = null;

	/** 발송할 스풀 정보 */
	protected SpoolInfo mailSpoolInfo = null;
	protected Popper SPOOL_POPPER = null;
	protected String SPOOL_DIRECTORY = eMsSystem.getProperty("spool.store.directory");
	protected SpoolAnalyzer SPOOL_ANALYZER = null;

	protected int instance_STOP_CHECK_RECYCLE = STOP_CHECK_RECYCLE;
	protected Throwable DOMAIN_NOT_FOUND_EXCEPTION = null;
	protected StringBuffer TMP_STRING_BUFFER = new StringBuffer(512);

	/** 개인정보(수신처) 암호화 여부 */
	protected String ENC_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");

	public AbstractNoDBMailSendTask() throws Exception {
		this(TYPE_TRANSACTION, DEFAULT_EXECUTE_INTERVAL);
	}

	public AbstractNoDBMailSendTask(short type, long interval) throws Exception {
		super(type, interval);
		SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
	}

	public void execute_initiate() throws Exception {
	}

	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	public void release_Resource() {
		if (SPOOL_POPPER != null) {
			SPOOL_POPPER.close();
		}
	}

	/**
	 * 단계별로 실행한다.
	 */
	public void execute() throws Exception {
		execute_Startup();
		execute_ContentLoad();
		execute_ListMake();
		execute_ListLoad();
		execute_SendStartUpdate();
		execute_ListSend();
		execute_Finish();
	}

	protected void execute_Startup() throws Exception {
	}

	protected void execute_ContentLoad() throws Exception {
	}

	protected void execute_ListMake() throws Exception {
	}

	protected void execute_ListLoad() throws Exception {
	}

	protected void execute_SendStartUpdate() throws Exception {
	}

	protected void execute_Finish() throws Exception {
	}

	/**
	 * 관리 포트로 들어온 이 POST_ID 의 중지 요청에 답한다.
	 */
	protected boolean execute_StopCheck() {
		return POST_ID != null && MailSendStopActor.isStop(POST_ID);
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

	/**
	 * mailSpoolInfo 의 스풀을 도메인별 Pool 로 보낸다.
	 */
	protected void execute_ListSend() throws Exception {
		execute_InnerListSend(null);
	}

	/**
	 * 스풀 한 줄씩 : 중지 확인, (암호화시) 수신처 복호화, 도메인 추출, 차단 도메인, 거부 필터, DNS 오류 도메인 확인 후 Pool 등록.
	 * 
	 * @param sendType null 이 아니면 스풀의 발송타입을 바꿔서 보낸다.
	 */
	protected void execute_InnerListSend(String sendType) throws Exception {
		if (mailSpoolInfo == null || mailSpoolInfo.getSpoolFilesInfo() == null || mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
			if (log.isDebugEnabled()) log.debug("No Real Data.... So Skip");
			return;
		}
		SPOOL_POPPER = Popper.getInstance();
		SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
		SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());

		String nextSpool = null;
		String domain = null;
		int spoolPatchCount = 0;
		try {
			if (execute_StopCheck()) {
				throw new SendStopException(getName() + " receive stop signal");
			}
			RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);

			while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {
				if (nextSpool.length() < 1) {
					continue;
				}
				if (++spoolPatchCount % instance_STOP_CHECK_RECYCLE == 0 && execute_StopCheck()) {
					throw new SendStopException(getName() + " receive stop signal");
				}
				String ori_Spool = nextSpool;
				try {
					if ("Y".equals(ENC_YN)) {
						String recipient = getSecureRecipient(nextSpool);
						TMP_STRING_BUFFER.setLength(0);
						TMP_STRING_BUFFER.append(recipient).append("<TMS_DECRYPT>").append(getDecryptRecipient(recipient)).append(nextSpool.substring(recipient.length()));
						nextSpool = TMP_STRING_BUFFER.toString();
					}
					if (sendType != null) {
						SPOOL_ANALYZER.parse(nextSpool);
						SPOOL_ANALYZER.setSendType(sendType);
						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
					}

					domain = getSpoolDomain(nextSpool);
					if (domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}
					if (checksMailDomain() && MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)) {
						passRejectDomain(nextSpool);
						continue;
					}
					if (instanceRejectFilter != null) {
						SPOOL_ANALYZER.parse(nextSpool);
						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						}
						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
					}
					DOMAIN_NOT_FOUND_EXCEPTION = checksMailDomain() ? LookupCacheManager.isInvalidDomain(domain) : null;
					if (DOMAIN_NOT_FOUND_EXCEPTION != null) {
						passDomainNotFound(nextSpool, DOMAIN_NOT_FOUND_EXCEPTION);
						continue;
					}
					getBufferedObjectPool(domain).registSpool(domain, nextSpool);
				} catch (OutOfMemoryError outError) {
					log.error("OOM error", outError);
					System.gc();
					try { Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL); } catch (Exception ignore) { }
					try { SpoolingManager.registSpool(ori_Spool); } catch (Exception ignore) { }
				} catch (Throwable err) {
					log.error("error", err);
					ErrorSpoolLogger.put(new StringBuilder(String.valueOf(nextSpool)).append(" => send : ").append(err.toString()).toString());
				}
			}
		} finally {
			SPOOL_POPPER.close();
		}
		BufferedAgentPool.flushAll();
	}

	/**
	 * 스풀 한 줄의 수신처 (암호화된 경우 암호화된 값) : 이메일 주소.
	 */
	protected String getSecureRecipient(String spool) {
		return getSecureEmail(spool);
	}

	/**
	 * 암호화된 수신처의 발송용 값 : 이메일 주소.
	 */
	protected String getDecryptRecipient(String recipient) throws Exception {
		return getDecryptEmail(recipient);
	}

	/**
	 * 스풀 한 줄을 넘길 Pool 도메인 : 수신 주소의 도메인. null 이면 문법 오류로 남긴다.
	 */
	protected String getSpoolDomain(String spool) throws Exception {
		return SPOOL_ANALYZER.pickupDomain(spool);
	}

	/**
	 * Pool 도메인이 메일 도메인이면 true : 발송 차단 도메인과 DNS 오류 도메인을 확인한다.
	 */
	protected boolean checksMailDomain() {
		return true;
	}

	/**
	 * 도메인을 알 수 없는 스풀 : 시작 및 에러(21) 결과를 남긴다.
	 */
	protected void processSyntaxErrorSpool(String spool) throws Exception {
		errorResultLog(spool, "21", "550 Syntax Error");
	}

	/**
	 * DNS 검색 오류로 등록된 도메인의 스풀 : 시작 및 에러(20 HostUnknown, 그외 90) 결과를 남긴다.
	 */
	protected void passDomainNotFound(String spool, Throwable e) throws Exception {
		if (e instanceof NameNotKnownException) {
			errorResultLog(spool, "20", "550 HostUnknown:" + e.toString());
		} else {
			errorResultLog(spool, "90", "550 DNS Search Error:" + e.toString());
		}
	}

	/**
	 * 발송 차단 도메인의 스풀 : 시작 및 에러(22) 결과를 남긴다.
	 */
	protected void passRejectDomain(String spool) throws Exception {
		errorResultLog(spool, "22", "550 Reject Domain");
	}

	/**
	 * 발송하지 않은 수신자의 시작(54/00), 에러(55/code) 결과를 발송 결과 로그에 남긴다.
	 */
	protected void errorResultLog(String spool, String code, String msg) {
		try {
			SPOOL_ANALYZER.parse(spool);
		} catch (Throwable e) {
			ErrorSpoolLogger.put(spool.concat(" =>").concat(msg));
			return;
		}
		Composer composer = Composer.getComposerInstance();
		synchronized (composer.getLock()) {
			for (int i = 0; i < 2; i++) {
				composer.setProperty("STYPE", SPOOL_ANALYZER.getSendType());
				composer.setProperty("T_TYPE", i == 0 ? "54" : "55");
				composer.setProperty("T_CODE", i == 0 ? "00" : code);
				composer.setProperty("POST_ID", SPOOL_ANALYZER.getPostID());
				composer.setProperty("M_ID", DelimConvertor.encode(SPOOL_ANALYZER.getMemberID()));
				composer.setProperty("ROW_ID", SPOOL_ANALYZER.getRowid());
				composer.setProperty("OS", SPOOL_ANALYZER.getOs());
				composer.setProperty("NOTI_FLAG", SPOOL_ANALYZER.getNotiflag());
				composer.setProperty("STEP", SPOOL_ANALYZER.getStep());
				composer.setProperty("T_DATE", Cal.getDate());
				composer.setProperty("MX_RECORD", "");
				composer.setProperty("DELAY", "0");
				composer.setProperty("TOKEN_ID", SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));
				composer.setProperty("DOMAIN", SPOOL_ANALYZER.getDomain());
				composer.setProperty("WORKER", getName());
				composer.setProperty("LIST_TABLE", SPOOL_ANALYZER.getListTable());
				composer.setProperty("ETC_LOG", i == 0 ? "250 Start" : msg);
				SmtpLogger.put(composer);
			}
		}
	}

	/**
	 * 스풀의 첫 항목(구분자 이전 값), 암호화된 경우 암호화된 수신처.
	 */
	protected String getSecureEmail(String spool) {
		int idx = spool.indexOf(SPOOL_DELIMIT);
		return idx < 0 ? spool : spool.substring(0, idx);
	}

	protected String getDecryptEmail(String email) throws Exception {
		return "Y".equals(ENC_YN) ? CryptoUtil.deEmailAddr(email) : email;
	}

	protected String getSecureSms(String spool) {
		return getSecureEmail(spool);
	}

	protected String getDecryptSms(String phone) throws Exception {
		String key = eMsSystem.getProperty("member.info.encrypt.key", "");
		return "".equals(key) ? CryptoUtil.decrypt(phone, "TELNO_ENCR") : CryptoUtil.decrypt(phone, "TELNO_ENCR", key);
	}
}

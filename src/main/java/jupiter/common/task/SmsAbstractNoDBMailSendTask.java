package jupiter.common.task;

import com.humuson.tms.constrants.ChannelType;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

/**
 * DB 연결을 잡지 않는 자동발송 테스트 발송 Task 의 기반 (SmsAutoTestSendTask, PushAutoTestSendTask).
 * 이메일 채널은 AbstractNoDBMailSendTask 의 발송 루프를 쓰고, 그 외 채널(SMS, 푸시)은 SMS_TYPE 을
 * 도메인(동보 발송 SMS/LMS 는 접미사 d)으로 하여 수신처를 getDecryptMsgTo 로 바꾸어 Pool 에 넘긴다.
 */
public abstract class SmsAbstractNoDBMailSendTask extends AbstractNoDBMailSendTask {

	private static final Logger log = LoggerFactory.getLogger(SmsAbstractNoDBMailSendTask.class);

	public SmsAbstractNoDBMailSendTask() throws Exception {
		super();
	}

	/**
	 * 수신처(암호화된 값)를 발송용 값으로 돌려준다.
	 */
	public abstract String getDecryptMsgTo(String msgTo) throws Exception;

	protected void execute_ListSend() throws Exception {
		if (ChannelType.EMAIL.getCode().equals(CHANNEL_TYPE)) {
			super.execute_ListSend();
			return;
		}
		if (mailSpoolInfo == null || mailSpoolInfo.getSpoolFilesInfo() == null || mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
			log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
			return;
		}
		SPOOL_POPPER = Popper.getInstance();
		SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
		SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());

		String smsType = TASK_PROPERTY.getProperty("SMS_TYPE", "");
		String domain = "".equals(smsType) ? null : smsType.toLowerCase();
		if (("SMS".equalsIgnoreCase(smsType) || "LMS".equalsIgnoreCase(smsType)) && "Y".equals(TASK_PROPERTY.getProperty("DONGBO_YN", "N"))) {
			domain += "d";
		}
		String nextSpool = null;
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
				if (spoolPatchCount++ % instance_STOP_CHECK_RECYCLE == 0 && execute_StopCheck()) {
					throw new SendStopException(getName() + " receive stop signal");
				}
				String ori_Spool = nextSpool;
				try {
					if ("Y".equals(ENC_YN)) {
						String msgTo = getSecureSms(nextSpool);
						TMP_STRING_BUFFER.setLength(0);
						nextSpool = TMP_STRING_BUFFER.append(msgTo).append("<TMS_DECRYPT>").append(getDecryptMsgTo(msgTo))
								.append(nextSpool.substring(msgTo.length())).toString();
					}
					if (domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}
					if (instanceRejectFilter != null) {
						SPOOL_ANALYZER.parse(nextSpool);
						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						}
						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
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
}

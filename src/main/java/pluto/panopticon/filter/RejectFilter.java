package pluto.panopticon.filter;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.task.DenyFilterTask;
import pluto.log.Composer;
import pluto.log.Log;
import pluto.log.SmtpLogger;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

/**
 * 수신거부 필터. 스풀 한 건(SpoolAnalyzer, 즉 Properties) 의 TOKEN_ID 가 수신거부 목록
 * (DenyFilterTask) 에 있으면 걸러낸다. 걸러낸 건은 필터가 직접 발송 결과 로그에 남긴다:
 * T_TYPE 55, T_CODE {@link #DENY_CODE}, ETC_LOG "DENY EMAIL", so the send-log analysis marks the
 * member as not sent.
 */
public class RejectFilter implements Log {
	private static final Logger log = LoggerFactory.getLogger(RejectFilter.class);

	/**
	 * Result code of a refused address: Log.LOG_LEVEL_DENY_ERROR as a two-digit code.
	 */
	public static final String DENY_CODE = "06";

	private final Composer composer = Composer.getComposerInstance();
	private final StringBuffer buffer = new StringBuffer(64);

	protected RejectFilter() {
	}

	/**
	 * One filter per sending task.
	 */
	public static RejectFilter getFilterInstance(Properties taskProp) {
		return new RejectFilter();
	}

	/**
	 * @param spool the parsed spool (a venus SpoolAnalyzer)
	 * @return true when the recipient is on the deny list; the rejection is then already logged
	 */
	public boolean isFiltered(Properties spool) {
		String token = spool.getProperty(LOG_TOKEN_ID);
		if (token == null || !DenyFilterTask.checkDenyEmail(token)) {
			return false;
		}
		if (log.isDebugEnabled()) log.debug("DENY EMAIL: " + token);
		synchronized (composer.getLock()) {
			composer.clear();
			composer.setProperty(LOG_SEND_TYPE, spool.getProperty(LOG_SEND_TYPE));
			composer.setProperty(LOG_T_TYPE, "55");
			composer.setProperty(LOG_T_CODE, DENY_CODE);
			composer.setProperty(LOG_MAIL_ID, spool.getProperty(LOG_MAIL_ID));
			buffer.setLength(0);
			DelimConvertor.encodeToBuffer(buffer, spool.getProperty(LOG_MEMBER_ID, ""));
			composer.setProperty(LOG_MEMBER_ID, buffer.toString());
			composer.setProperty(LOG_ROWID, spool.getProperty(LOG_ROWID, ""));
			composer.setProperty(LOG_STEP, spool.getProperty(LOG_STEP, ""));
			composer.setProperty(LOG_T_DATE, Cal.getDate());
			composer.setProperty(LOG_TOKEN_ID, token);
			composer.setProperty(LOG_DOMAIN, spool.getProperty(LOG_DOMAIN, ""));
			composer.setProperty(LOG_WORKER, "RejectFilter");
			composer.setProperty(LOG_LIST_TABLE, spool.getProperty(LOG_LIST_TABLE, ""));
			composer.setProperty(LOG_ETC_LOG, "DENY EMAIL");
			SmtpLogger.put(composer);
		}
		return true;
	}
}

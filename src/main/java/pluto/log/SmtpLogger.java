package pluto.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 발송 결과 로그 (send result log): one Composer line per result, read back by the send-log analysis.
 * Writes composer.generate_full() to the channel "SMTP_LOG" (slf4j when that channel is not
 * registered). Callers fill the composer and call put under composer.getLock().
 */
public class SmtpLogger {
	private static final Logger log = LoggerFactory.getLogger(SmtpLogger.class);

	public static final String CHANNEL_ID = "SMTP_LOG";

	private SmtpLogger() {
	}

	public static void put(Composer composer) {
		LineLogger.put(CHANNEL_ID, log, composer.generate_full());
	}
}

package pluto.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMTP 세션 오류 로그 (thread, host, step, elapsed time).
 * Writes each line to the channel "FAILED_MAIL_LOG" (slf4j when that channel is not registered).
 */
public class FailedMailLogger {
	private static final Logger log = LoggerFactory.getLogger(FailedMailLogger.class);

	public static final String CHANNEL_ID = "FAILED_MAIL_LOG";

	private FailedMailLogger() {
	}

	public static void put(String line) {
		LineLogger.put(CHANNEL_ID, log, line);
	}
}

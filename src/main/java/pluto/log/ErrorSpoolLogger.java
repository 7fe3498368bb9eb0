package pluto.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 처리하지 못한 스풀 라인 로그: "&lt;spool line&gt; =&gt;&lt;reason&gt;".
 * Writes each line to the channel "ERROR_SPOOL_LOG" (slf4j when that channel is not registered).
 */
public class ErrorSpoolLogger {
	private static final Logger log = LoggerFactory.getLogger(ErrorSpoolLogger.class);

	public static final String CHANNEL_ID = "ERROR_SPOOL_LOG";

	private ErrorSpoolLogger() {
	}

	public static void put(String line) {
		LineLogger.put(CHANNEL_ID, log, line);
	}
}

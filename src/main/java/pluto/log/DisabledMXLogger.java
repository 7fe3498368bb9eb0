package pluto.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 오류로 건너뛴 MX 호스트 로그.
 * Writes each line to the channel "DISABLED_MX_LOG" (slf4j when that channel is not registered).
 */
public class DisabledMXLogger {
	private static final Logger log = LoggerFactory.getLogger(DisabledMXLogger.class);

	public static final String CHANNEL_ID = "DISABLED_MX_LOG";

	private DisabledMXLogger() {
	}

	public static void put(String line) {
		LineLogger.put(CHANNEL_ID, log, line);
	}
}

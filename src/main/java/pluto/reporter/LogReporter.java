package pluto.reporter;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reporter 구현: 리포트를 slf4j 로그(WARN)로 남긴다. Reporter TARGET 의 report.class 로 지정한다.
 */
public class LogReporter extends Reporter {
	private static final Logger log = LoggerFactory.getLogger(LogReporter.class);

	public static final String RESULT = "LOGGED";

	public LogReporter() {
	}

	public void inner_init(Properties prop) throws Exception {
	}

	public String push(Properties prop, String message) {
		log.warn("[REPORT] " + prop + " " + message);
		return RESULT;
	}

	public String push(String POST_ID, String Agent, String CODE, String message) {
		log.warn("[REPORT] POST_ID=" + POST_ID + " AGENT=" + Agent + " CODE=" + CODE + " " + message);
		return RESULT;
	}
}

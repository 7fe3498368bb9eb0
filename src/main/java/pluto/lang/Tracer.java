/*
 * Logs an error and its throwable through slf4j, with the caller name in brackets before the
 * message.
 */
package pluto.lang;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 호출자 이름을 붙여 에러를 기록한다.
 */
public class Tracer {
	private static final Logger log = LoggerFactory.getLogger(Tracer.class);

	public static void error(String who, String msg, Throwable t) {
		log.error("[" + who + "] " + msg, t);
	}
}

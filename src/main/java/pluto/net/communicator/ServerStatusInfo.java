/*
 * Holds process-wide settings read by init and two counters that each call raises by one;
 * AtomicLong keeps concurrent increments from losing counts.
 */
package pluto.net.communicator;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 서버의 처리 건수(발송 요청 건수, 결과 반영 건수) 카운터.
 */
public class ServerStatusInfo {

	public static String SERVER_KEY = null;
	public static long REFRESH_CYCLE = 10000L;
	public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final AtomicLong PUSHED_CNT = new AtomicLong();
	private static final AtomicLong UPDATE_CNT = new AtomicLong();

	private ServerStatusInfo() {
	}

	/**
	 * server.key, refresh.cycle(ms), date.format 을 설정한다.
	 */
	public static void init(Object tmp) throws Exception {
		// Each key falls back to its field's current value, so a missing key keeps the default; a
		// non-numeric refresh.cycle throws NumberFormatException.
		Properties prop = (Properties)tmp;
		SERVER_KEY = prop.getProperty("server.key", SERVER_KEY);
		REFRESH_CYCLE = Long.parseLong(prop.getProperty("refresh.cycle", String.valueOf(REFRESH_CYCLE)));
		DATE_FORMAT = prop.getProperty("date.format", DATE_FORMAT);
	}

	public static void plusPushedCnt() {
		PUSHED_CNT.incrementAndGet();
	}

	public static void plusUpdateCnt() {
		UPDATE_CNT.incrementAndGet();
	}
}

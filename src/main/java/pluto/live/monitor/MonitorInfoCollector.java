package pluto.live.monitor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 로그 분석의 처리 건수 카운터 (갱신 시도 건수, 실패 건수).
 */
public class MonitorInfoCollector {

	private static final AtomicLong CNT_UPDATE = new AtomicLong();
	private static final AtomicLong CNT_UPDATE_FAIL = new AtomicLong();

	private MonitorInfoCollector() {
	}

	public static void addCntUpdate() {
		CNT_UPDATE.incrementAndGet();
	}

	public static void addCntUpdateFail() {
		CNT_UPDATE_FAIL.incrementAndGet();
	}
}

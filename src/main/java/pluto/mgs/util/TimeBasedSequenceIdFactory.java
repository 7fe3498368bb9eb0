package pluto.mgs.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 시간 기반 MGS 시퀀스: yyyyMMddHHmmssSSS 와 같은 밀리초 안의 3자리 순번. seq(POST_ID) 는
 * POST_ID + "_" + 시퀀스 (SMTP step 97 의 SEQ 값, 결과 로그의 MGS_SEQ).
 */
public class TimeBasedSequenceIdFactory extends SequenceIdFactory {

	private static final TimeBasedSequenceIdFactory INSTANCE = new TimeBasedSequenceIdFactory();

	private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private long last = -1L;

	public static String seq(String postId) {
		return new StringBuilder(String.valueOf(postId)).append('_').append(INSTANCE.createSequence()).toString();
	}

	/**
	 * Unique within the process: the milliseconds times 1000 plus an order number, never below the
	 * last value given out.
	 */
	public synchronized String createSequence() {
		last = Math.max(System.currentTimeMillis() * 1000L, last + 1);
		return format.format(new Date(last / 1000L)) + String.format("%03d", last % 1000L);
	}
}

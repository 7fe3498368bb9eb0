package pluto.lang;

/**
 * 프로세스 안에서 겹치지 않는 숫자 일련번호 (밀리초 * 1000 + 순번, 항상 증가)
 */
public class UniqueKey {

	private static long LAST = 0L;

	public static synchronized String getSerial() {
		long now = System.currentTimeMillis() * 1000L;
		LAST = (now > LAST) ? now : LAST + 1;
		return String.valueOf(LAST);
	}
}

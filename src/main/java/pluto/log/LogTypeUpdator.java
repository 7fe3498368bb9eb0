package pluto.log;

/**
 * 로그 타입(키)별 업데이터를 두는 LogUpdator.
 */
public interface LogTypeUpdator extends LogUpdator {

	public void setKeyUpdator(String key, LogUpdator updator);
}

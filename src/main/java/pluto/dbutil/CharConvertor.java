package pluto.dbutil;

/**
 * DB 와 주고받는 문자열의 charset 변환. eMsConnection 이 구현한다.
 */
public interface CharConvertor {

	/** DB 로 보내는 값을 변환한다. */
	public String encode(String src);

	/** DB 에서 읽은 값을 변환한다. */
	public String decode(String src);
}

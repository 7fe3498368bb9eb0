package pluto.util;

/**
 * 구분 문자열(여러 글자도 됨)로 나누는 토크나이저. StringTokenizer 와 달리 빈 필드도 토큰이 된다:
 * "a||b" 는 "a", "", "b", "a|" 는 "a", "" 이다. null 이나 빈 문자열은 토큰이 없다.
 */
public class eMsStringTokenizer {

	private final static int MAX_CONTAIN_SIZE = 10;
	private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);

	public static eMsStringTokenizer getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if (returnValue == null) return new eMsStringTokenizer();
		return (eMsStringTokenizer) returnValue;
	}

	public static void recycleInstance(eMsStringTokenizer tmp) {
		if (tmp == null) return;
		tmp.parse(null, null);
		INNER_CONTAINER.push(tmp);
	}

	private String SRC = null;
	private String DELIM = null;
	private int POSITION = -1;

	public eMsStringTokenizer() {
	}

	public eMsStringTokenizer(String src, String delim) {
		parse(src, delim);
	}

	public void parse(String src, String delim) {
		SRC = src;
		DELIM = delim;
		POSITION = (src == null || src.length() == 0) ? -1 : 0;
	}

	public boolean hasMoreTokens() {
		return POSITION >= 0;
	}

	/**
	 * 남은 토큰이 없으면 null
	 */
	public String nextToken() {
		if (POSITION < 0) return null;
		int idx = SRC.indexOf(DELIM, POSITION);
		String returnValue;
		if (idx < 0) {
			returnValue = SRC.substring(POSITION);
			POSITION = -1;
		} else {
			returnValue = SRC.substring(POSITION, idx);
			POSITION = idx + DELIM.length();
		}
		return returnValue;
	}
}

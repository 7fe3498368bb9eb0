package pluto.util.convert;

/**
 * 스풀/로그 한 줄의 필드 값 안에 든 구분 문자를 %XX 로 바꿔 한 필드로 남게 한다.<br>
 * 바꾸는 문자: '%', '|', 탭, CR, LF, 루프 표시 '[', ']', '{', '}'. 예: "a|b" → "a%7Cb".
 * decode 는 그 반대이며 %XX 형식이 아닌 '%' 는 그대로 둔다. null 은 "" 이다.
 */
public class DelimConvertor {

	private final static String SPECIALS = "%|\t\r\n[]{}";
	private final static char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String encode(String src) {
		StringBuffer buffer = new StringBuffer(src == null ? 0 : src.length() + 16);
		encodeToBuffer(buffer, src);
		return buffer.toString();
	}

	public static void encodeToBuffer(StringBuffer buffer, String src) {
		if (src == null) return;
		int len = src.length();
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			if (SPECIALS.indexOf(c) >= 0) {
				buffer.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			} else {
				buffer.append(c);
			}
		}
	}

	public static void decodeToBuffer(StringBuffer buffer, String src) {
		if (src == null) return;
		int len = src.length();
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			if (c == '%' && i + 2 < len) {
				int hi = Character.digit(src.charAt(i + 1), 16);
				int lo = Character.digit(src.charAt(i + 2), 16);
				if (hi >= 0 && lo >= 0) {
					buffer.append((char) (hi * 16 + lo));
					i += 2;
					continue;
				}
			}
			buffer.append(c);
		}
	}
}

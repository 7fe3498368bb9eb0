/*
 * Encodes a value that contains the pipe, tab, CR, LF, brackets, braces, a percent sign and Korean
 * text, then decodes it. None of those delimiter characters may appear in the encoded form, and
 * decoding must return the exact original.
 */
package pluto.util.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * 스풀/로그 필드 값이 구분자와 줄끝을 품어도 한 필드로 남았다가 그대로 돌아온다.
 */
class DelimConvertorTest {

	@Test
	void roundTrip() {
		String value = "a|b\tc\r\nd[{x}] 50% 한글";
		String encoded = DelimConvertor.encode(value);
		for (char c : "|\t\r\n[]{}".toCharArray()) {
			assertFalse(encoded.indexOf(c) >= 0, "contains " + (int) c);
		}
		StringBuffer buffer = new StringBuffer();
		DelimConvertor.decodeToBuffer(buffer, encoded);
		assertEquals(value, buffer.toString());
	}
}

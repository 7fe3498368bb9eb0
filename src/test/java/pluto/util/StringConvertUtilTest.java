package pluto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * ${} 치환 규칙(설정, 쿼리에 쓰인다)과 빈 필드를 남기는 토크나이저(스풀 줄의 위치 매핑)
 */
class StringConvertUtilTest {

	@Test
	void convertsPlaceholders() {
		Properties map = new Properties();
		map.setProperty("NAME", "O'Neil");
		map.setProperty("ID", "7");

		// query: 작은따옴표를 두 번 쓴다
		assertEquals("where N='O''Neil' and I=7",
				StringConvertUtil.ConvertString("where N='${NAME}' and I=${ID}", map, "${", "}", true, false));
		// 없는 키: empty 이면 남기고, 아니면 지운다
		assertEquals("a${X}b7", StringConvertUtil.ConvertString("a${X}b${ID}", map, "${", "}", false, true));
		assertEquals("ab7", StringConvertUtil.ConvertString("a${X}b${ID}", map, "${", "}", false, false));
		// 닫히지 않은 시작 뒤는 그대로
		StringBuffer buffer = new StringBuffer("=");
		StringConvertUtil.ConvertString(buffer, "@{ID}-@{ID", map, "@{", "}", false, false);
		assertEquals("=7-@{ID", buffer.toString());
	}

	@Test
	void tokenizerKeepsEmptyFields() {
		eMsStringTokenizer token = new eMsStringTokenizer("a||b|", "|");
		List<String> list = new ArrayList<String>();
		while (token.hasMoreTokens()) list.add(token.nextToken());
		assertEquals(List.of("a", "", "b", ""), list);

		token.parse("", "|");
		assertFalse(token.hasMoreTokens());
	}
}

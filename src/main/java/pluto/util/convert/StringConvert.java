package pluto.util.convert;

import java.util.Properties;

import pluto.util.StringConvertUtil;

/**
 * StringConvertUtil.ConvertString 과 같은 치환 (개인 재발송 태스크들이 부른다)
 */
public class StringConvert {

	public static void ConvertStringUseMap(StringBuffer buffer, String src, Properties map, String start, String end, boolean query, boolean empty) {
		StringConvertUtil.ConvertString(buffer, src, map, start, end, query, empty);
	}
}

package mercury.contents.common.util;

/**
 * 영문 매핑 치환자 정리: 편집기가 ${..} 안에 끼워 넣은 태그(&lt;span&gt; 등)를 걷어 내어 치환자가 다시 동작하게 한다.
 * 이미지 태그는 지우지 않는다.
 */
public class MappingImgStripper {

	public static String process(String html) {
		if (html == null) return null;
		StringBuilder out = new StringBuilder(html.length());
		int from = 0;
		int idx;
		while ((idx = html.indexOf("${", from)) >= 0) {
			int end = html.indexOf('}', idx + 2);
			if (end < 0) break;
			out.append(html, from, idx + 2);
			String inner = html.substring(idx + 2, end);
			if (inner.indexOf('<') >= 0) {
				inner = inner.replaceAll("(?i)<(?!img[\\s>/])[^>]*>", "");
			}
			out.append(inner).append('}');
			from = end + 1;
		}
		out.append(html.substring(from));
		return out.toString();
	}
}

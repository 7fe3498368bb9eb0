/*
 * Splits HTML into a list of plain text pieces and LinkContent entries. parse scans a lowercased
 * copy for "<a" followed by whitespace, then finds the tag end, the next "</a" and its ">", and an
 * href inside the opening tag. The positions found are used to cut pieces from the original text,
 * which keeps its case. Anchors without a closing tag or an href are kept as text.
 */
package mercury.contents.common.parser;

import java.util.ArrayList;

import mercury.contents.common.util.LinkContent;

/**
 * 본문을 글 조각(String)과 링크(LinkContent)로 나눈다. 요소를 차례로 이으면 원래 본문이다.
 * href 가 있는 링크마다 1부터 클릭 아이디를 붙인다.
 */
public class LinkParser extends ArrayList {

	public LinkParser() {
		super();
	}

	public void parse(String html) {
		String lower = html.toLowerCase();
		int id = 0;
		int from = 0;
		int idx = 0;
		while ((idx = lower.indexOf("<a", idx)) >= 0) {
			int tagEnd = lower.indexOf('>', idx);
			if (tagEnd < 0) break;
			// Skips tags such as <abbr or <area, whose names only start with a.
			if (!Character.isWhitespace(lower.charAt(idx + 2))) {
				idx += 2;
				continue;
			}
			int close = lower.indexOf("</a", tagEnd);
			int closeEnd = close < 0 ? -1 : lower.indexOf('>', close);
			int[] href = findHref(lower, idx, tagEnd);
			// The anchor stays in the following text piece because from is not advanced.
			if (closeEnd < 0 || href == null) {
				idx = tagEnd;
				continue;
			}
			if (idx > from) add(html.substring(from, idx));
			String text = html.substring(tagEnd + 1, close).replaceAll("<[^>]*>", "").trim();
			// The href offsets are stored relative to the anchor start. For <a href="x">go</a>
			// starting at position 10, the value spans 9 to 10.
			add(new LinkContent(String.valueOf(++id), html.substring(idx, closeEnd + 1), href[0] - idx, href[1] - idx, text));
			from = idx = closeEnd + 1;
		}
		if (from < html.length()) add(html.substring(from));
	}

	/** 태그 안 href 값의 [시작, 끝) */
	private static int[] findHref(String lower, int start, int end) {
		int idx = start;
		while ((idx = lower.indexOf("href", idx)) >= 0 && idx < end) {
			int eq = idx + 4;
			while (eq < end && Character.isWhitespace(lower.charAt(eq))) eq++;
			// href must follow whitespace and be followed only by optional spaces and "=", so
			// attributes like data-href or hreflang are not matched.
			if (eq < end && lower.charAt(eq) == '=' && Character.isWhitespace(lower.charAt(idx - 1))) {
				int v = eq + 1;
				while (v < end && Character.isWhitespace(lower.charAt(v))) v++;
				char quote = lower.charAt(v);
				if (quote == '"' || quote == '\'') {
					int vEnd = lower.indexOf(quote, v + 1);
					return vEnd < 0 || vEnd > end ? null : new int[] { v + 1, vEnd };
				}
				int vEnd = v;
				while (vEnd < end && !Character.isWhitespace(lower.charAt(vEnd))) vEnd++;
				return new int[] { v, vEnd };
			}
			idx += 4;
		}
		return null;
	}
}

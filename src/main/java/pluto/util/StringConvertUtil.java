package pluto.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

/**
 * start+KEY+end 치환어를 맵의 값으로 바꾼다. 예: "a${X}b" 에 X=1 이면 "a1b".<br>
 * <ul>
 * <li>맵에 없는 키는 empty 가 true 이면 쓴 그대로 남기고, false 이면 지운다.</li>
 * <li>query 가 true 이면 값 안의 작은따옴표를 두 개로 바꾼다 (SQL 문자열).</li>
 * <li>start 뒤에 end 가 없으면 나머지는 그대로 붙인다.</li>
 * <li>src 가 null 이면 아무것도 붙이지 않고, 맵이 null 이면 src 를 그대로 붙인다.</li>
 * </ul>
 * 맵은 Properties(기본값 포함), Map, 또는 getAsHashmap() 으로 Map 을 주는 객체(SimpleHash)이다.
 */
public class StringConvertUtil {

	public static void ConvertString(StringBuffer buffer, String src, Object map, String start, String end, boolean query, boolean empty) {
		buffer.append(ConvertString(src, map, start, end, query, empty));
	}

	public static void ConvertString(StringBuilder buffer, String src, Object map, String start, String end, boolean query, boolean empty) {
		buffer.append(ConvertString(src, map, start, end, query, empty));
	}

	public static String ConvertString(String src, Object map, String start, String end, boolean query, boolean empty) {
		if (src == null) return "";
		if (map == null) return src;
		Map target = asMap(map);
		StringBuilder buffer = new StringBuilder(src.length() + 64);

		int idx1 = 0;
		int idx2 = 0;
		int idx3 = 0;
		while (true) {
			idx1 = src.indexOf(start, idx3);
			if (idx1 < 0) break;

			idx2 = src.indexOf(end, idx1 + start.length());
			if (idx2 < 0) break;

			String key = src.substring(idx1 + start.length(), idx2);
			Object value = (map instanceof Properties) ? ((Properties) map).getProperty(key) : target.get(key);
			buffer.append(src, idx3, idx1);

			if (value == null) {
				if (empty) buffer.append(start).append(key).append(end);
			} else if (query) {
				buffer.append(value.toString().replace("'", "''"));
			} else {
				buffer.append(value.toString());
			}
			idx3 = idx2 + end.length();
		}
		buffer.append(src.substring(idx3));
		return buffer.toString();
	}

	/**
	 * sql 안의 start+key+end 를 모두 value 로 바꾼다. 예: "@{LIST_TABLE}" → "TB_LIST_01"
	 */
	public static String ppsParseSQL(String sql, String key, Object value, String start, String end) {
		if (sql == null) return null;
		return sql.replace(start + key + end, value == null ? "" : value.toString());
	}

	public static String exToString(Throwable t) {
		if (t == null) return "null";
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		t.printStackTrace(writer);
		writer.flush();
		return out.toString();
	}

	public static String exToString(String name, Throwable t) {
		return name + " : " + exToString(t);
	}

	/**
	 * 저장할 메일 본문의 줄바꿈을 SMTP 의 CRLF 로 맞춘다 (CR, LF, CRLF 모두 CRLF).
	 */
	public static String GeneralizeMailContents(String src) {
		if (src == null) return null;
		StringBuilder buffer = new StringBuilder(src.length() + 256);
		int len = src.length();
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			if (c == '\r') {
				if (i + 1 < len && src.charAt(i + 1) == '\n') i++;
				buffer.append("\r\n");
			} else if (c == '\n') {
				buffer.append("\r\n");
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * "#P#:" 로 시작하는 매핑을 hash 에 넣는다. 형식: "#P#:KEY1=VALUE1|KEY2=VALUE2..." 이고 각 항목은
	 * DelimConvertor 로 인코딩되어 있다. '=' 가 없는 항목은 건너뛴다.
	 */
	public static void ConvertStringToSimpleHash(Object hash, String mapping) {
		if (mapping == null) return;
		String src = mapping.startsWith("#P#:") ? mapping.substring(4) : mapping;
		eMsStringTokenizer token = eMsStringTokenizer.getInstance();
		StringBuffer buffer = new StringBuffer(256);
		try {
			token.parse(src, "|");
			while (token.hasMoreTokens()) {
				buffer.setLength(0);
				pluto.util.convert.DelimConvertor.decodeToBuffer(buffer, token.nextToken());
				String item = buffer.toString();
				int idx = item.indexOf('=');
				if (idx < 1) continue;
				put(hash, item.substring(0, idx).trim(), item.substring(idx + 1));
			}
		} finally {
			eMsStringTokenizer.recycleInstance(token);
		}
	}

	private static Map asMap(Object map) {
		if (map instanceof Map) return (Map) map;
		try {
			Method method = map.getClass().getMethod("getAsHashmap");
			return (Map) method.invoke(map);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid Map Object Type:" + map.getClass().getName(), e);
		}
	}

	private static void put(Object hash, String key, Object value) {
		if (hash instanceof Map) {
			((Map) hash).put(key, value);
			return;
		}
		try {
			Method method = hash.getClass().getMethod("put", String.class, Object.class);
			method.invoke(hash, key, value);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid Hash Object Type:" + hash.getClass().getName(), e);
		}
	}
}

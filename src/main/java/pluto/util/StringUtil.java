package pluto.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import pluto.util.convert.DelimConvertor;

/**
 * 문자열 공통 함수
 */
public class StringUtil {

	/**
	 * null 이거나 공백뿐이면 true
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * null 은 "", 그 외는 toString 을 trim 한 값
	 */
	public static String trimNull(Object o) {
		return o == null ? "" : o.toString().trim();
	}

	/**
	 * 구분 문자열(정규식 아님)로 나눈다. 빈 필드도 남긴다: "a||b|" 는 {"a","","b",""}. null 은 빈 배열.
	 */
	public static String[] split(String s, String delim) {
		if (s == null) return new String[0];
		List list = toStringList(s, delim, new ArrayList());
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * 구분 문자열로 나눈 조각을 list 뒤에 붙여 돌려준다 (빈 필드 포함). list 가 null 이면 새로 만든다.
	 */
	public static List toStringList(String s, String delim, List list) {
		if (list == null) list = new LinkedList();
		if (s == null) return list;
		int from = 0;
		while (true) {
			int idx = s.indexOf(delim, from);
			if (idx < 0) {
				list.add(s.substring(from));
				return list;
			}
			list.add(s.substring(from, idx));
			from = idx + delim.length();
		}
	}

	/**
	 * CR, LF 를 공백으로 바꾼다.
	 */
	public static String nl2blank(String s) {
		if (s == null) return null;
		return s.replace('\r', ' ').replace('\n', ' ');
	}

	public static String replace(String s, String target, String dest) {
		if (s == null) return null;
		return s.replace(target, dest);
	}

	/**
	 * 이메일의 마지막 '@' 뒤 도메인. '@' 가 없거나 도메인이 비었으면 null
	 */
	public static String getDomain(String email) {
		if (email == null) return null;
		int idx = email.lastIndexOf('@');
		if (idx < 0) return null;
		String domain = email.substring(idx + 1).trim();
		return domain.length() == 0 ? null : domain;
	}

	/**
	 * KEY_FILLER 컬럼 값을 헤더 "SSLIFE_ID|EMS_M_SECURE" 두 필드로 만든다. 값은 "ID|SECURE" 형식이고
	 * SECURE 가 없으면 빈 필드이다. 각 필드는 DelimConvertor 로 인코딩된다.
	 */
	public static String getKeyFillerValue(String value) {
		String id = trimNull(value);
		String secure = "";
		int idx = id.indexOf('|');
		if (idx >= 0) {
			secure = id.substring(idx + 1).trim();
			id = id.substring(0, idx).trim();
		}
		return DelimConvertor.encode(id) + "|" + DelimConvertor.encode(secure);
	}

	/**
	 * POST_ID(앞 8자리 WORKDAY yyyyMMdd)의 월에 해당하는 캠페인 발송 리스트 테이블 이름
	 * (예: 20240315_1 → TMS_CAMP_SEND_LIST_03)
	 */
	public static String getPushTable(String postId) {
		return "TMS_CAMP_SEND_LIST_" + postId.substring(4, 6);
	}

	/**
	 * ';' 로 구분된 첨부 목록을 HEAD_0, HEAD_1 ... 키로 담는다. null 이면 빈 Properties.
	 */
	public static Properties getProp_sslife(String list, String head) {
		Properties prop = new Properties();
		if (list == null) return prop;
		List items = toStringList(list, ";", new ArrayList());
		for (int i = 0; i < items.size(); i++) {
			String item = items.get(i).toString().trim();
			if (item.length() > 0) prop.setProperty(head + "_" + i, item);
		}
		return prop;
	}

	/**
	 * 숫자로만 된 치환어에 prefix 를 붙인다: "${1}" → "${map_1}" (순번 매핑 SERIAL_MAPPING 의 map_N).
	 * 다른 치환어는 그대로 둔다.
	 */
	public static String GeneralizeContents(String src, String start, String end, String prefix) {
		if (src == null) return null;
		StringBuilder buffer = new StringBuilder(src.length() + 64);
		int from = 0;
		while (true) {
			int idx1 = src.indexOf(start, from);
			if (idx1 < 0) break;
			int idx2 = src.indexOf(end, idx1 + start.length());
			if (idx2 < 0) break;
			String key = src.substring(idx1 + start.length(), idx2);
			buffer.append(src, from, idx1).append(start);
			if (key.length() > 0 && key.chars().allMatch(Character::isDigit)) buffer.append(prefix);
			buffer.append(key).append(end);
			from = idx2 + end.length();
		}
		buffer.append(src.substring(from));
		return buffer.toString();
	}

	/**
	 * 치환어를 값으로 바꾸고, 없는 키는 쓴 그대로 둔다.
	 */
	public static String ConvertString(String src, Properties map, String start, String end) {
		return StringConvertUtil.ConvertString(src, map, start, end, false, true);
	}

	/**
	 * 보낼 수 없는 주소(토큰)이면 true: null, 공백뿐인 것
	 */
	public static boolean isError(String token) {
		return isNull(token);
	}
}

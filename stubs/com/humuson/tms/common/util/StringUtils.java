// Stand-in for the maker's shared class com.humuson.tms.common.util.StringUtils (outside code, not in the tree).
package com.humuson.tms.common.util;

public class StringUtils {

	/** null 또는 빈 문자열이면 true */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/** null 을 빈 문자열로 바꾼다. */
	public static String validString(String str) {
		return str == null ? "" : str;
	}
}

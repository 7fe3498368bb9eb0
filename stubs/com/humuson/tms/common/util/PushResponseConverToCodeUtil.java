// Stand-in for the maker's shared class com.humuson.tms.common.util.PushResponseConverToCodeUtil (outside code, not in the tree).
package com.humuson.tms.common.util;

/**
 * 푸시 서버 응답 코드(MgsPush.Response.ReturnCode 번호)를 결과 로그의 T_CODE 로 바꾼다.
 * 0 SUCCESSFUL → 10 (성공), 1 SENDING → 30, 2 SENDING_CCS → 38 (발송 중: 자동 결과 분석의 시작 코드),
 * 3 INVALID_TOKEN → 11 (하드 바운스), 4 FAILED 및 그 밖의 번호 → 99 (기타 오류).
 */
public class PushResponseConverToCodeUtil {

	private static final String[] CODES = { "10", "30", "38", "11", "99" };

	public static String responseToResponseCode(String returnCode) {
		try {
			int number = Integer.parseInt(returnCode.trim());
			return number >= 0 && number < CODES.length ? CODES[number] : "99";
		} catch (Exception e) {
			return "99";
		}
	}
}

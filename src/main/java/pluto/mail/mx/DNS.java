package pluto.mail.mx;

import org.xbill.DNS.Rcode;

/**
 * DNS 응답 코드(RCODE)와 검색 결과 타입의 이름.
 */
public class DNS {

	private DNS() {
	}

	/**
	 * RCODE 는 dnsjava 의 이름(NOERROR, FORMERR, SERVFAIL, NXDOMAIN, NOTIMP, REFUSED ...)을, MXSearchResult
	 * 의 에러 타입(-1: 모든 DNS 서버 검색 실패, -2: 검색 중 오류, MIN_VALUE: 검색 전)은 그 뜻을 반환한다.
	 */
	public static String codeName(int code) {
		switch (code) {
			case Integer.MIN_VALUE:
				return "NOT SEARCHED";
			case -1:
				return "DNS SEARCH FAIL";
			case -2:
				return "LOOKUP ERROR";
			default:
				if (code >= 0 && code <= 0xFFF) return Rcode.string(code);
				return "UNKNOWN(" + code + ")";
		}
	}
}

package pluto.config;

/**
 * SMTP 응답 한 줄을 발송 상태 코드로 바꾼다 (SmtpCommunicator.step).<br>
 * "00" 성공, "continue" 여러 줄 응답의 중간 줄("250-..."), null 알 수 없는 응답, 그 외는 아래 코드:
 * <ul>
 * <li>"11" 수신자 없음/거부 (RCPT 550, 551, 553) : 20 이하라 hard bounce 로 집계된다</li>
 * <li>"12" 수신자 메일함 용량 초과 (RCPT 552)</li>
 * <li>"13" 그 밖의 RCPT 영구 거부 (5xx)</li>
 * <li>"31" 발신자 거부 (MAIL FROM 5xx)</li>
 * <li>"32" 접속/HELO 거부 (INIT, HELO 5xx)</li>
 * <li>"33" 본문 거부 (DATA, 본문 5xx)</li>
 * <li>"34" RSET/QUIT 5xx</li>
 * <li>"81" 일시 거부 (4xx, 모든 단계) : 80~94 는 네트워크 에러 수준으로 다시 큐에 넣는다</li>
 * </ul>
 * 성공 응답은 DATA 시작이 3xx(354), 그 외 단계는 2xx 이다.
 */
public class CodeAnalizer {

	public static String searchReturnCode(String step, String reply, String domain) {
		if (reply == null || reply.length() < 3) return null;
		char c0 = reply.charAt(0);
		if (!Character.isDigit(c0) || !Character.isDigit(reply.charAt(1)) || !Character.isDigit(reply.charAt(2))) return null;
		if (reply.length() > 3 && reply.charAt(3) == '-') return "continue";

		int code = Integer.parseInt(reply.substring(0, 3));
		switch (c0) {
			case '2':
				return "datainit".equals(step) ? null : "00";
			case '3':
				return "datainit".equals(step) ? "00" : null;
			case '4':
				return "81";
			case '5':
				if ("rcpt".equals(step)) {
					if (code == 550 || code == 551 || code == 553) return "11";
					if (code == 552) return "12";
					return "13";
				}
				if ("mailfrom".equals(step)) return "31";
				if ("init".equals(step) || "helo".equals(step)) return "32";
				if ("datainit".equals(step) || "databody".equals(step)) return "33";
				return "34";
			default:
				return null;
		}
	}
}

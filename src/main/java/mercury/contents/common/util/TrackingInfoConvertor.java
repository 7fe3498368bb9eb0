package mercury.contents.common.util;

/**
 * 트래킹 값 (Base64 of "KEY=value"). pluto.util.convert.TrackingInfoConvertor 에 발송 서버 아이디를 더한다.
 */
public class TrackingInfoConvertor extends pluto.util.convert.TrackingInfoConvertor {

	private final static String ATTENDTION_TR_SERVER_ID = LOG_TR_SERVER_ID.concat("=");

	public final static String enc_SERVER_ID(String s) {
		return encode(ATTENDTION_TR_SERVER_ID.concat(s == null ? "" : s));
	}
}

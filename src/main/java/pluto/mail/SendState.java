package pluto.mail;

import pluto.log.Log;

/**
 * 발송 단계 하나의 결과(응답 코드, 메세지)와 그 코드에 따른 로그 레벨.<br>
 * 코드 "00" 은 성공(2), 80~94(접속 실패 80, 네트워크/DNS/시스템 90 등)는 네트워크 에러(4), 95 이상(알 수
 * 없는 응답 95, 알 수 없는 명령 99)과 숫자가 아닌 코드는 기타 에러(5), 그 밖의 코드(호스트 없음 20 과
 * 메일 서버가 거부한 코드)는 수신자 에러(3)이다.
 */
public class SendState implements Log {

	private String MESSAGE = null;
	private String RETURN_CODE = null;
	private short LOG_LEVEL = LOG_LEVEL_START;
	private String MGS_SEQ = null;

	public SendState() {
	}

	/**
	 * 코드와 메세지를 지운다. 로그 레벨은 다음 set 까지 직전 결과의 것으로 남고, MGS_SEQ 는 다음 setMGS_SEQ
	 * 까지 남는다.
	 */
	public void reset() {
		MESSAGE = null;
		RETURN_CODE = null;
	}

	public void set(String msg, String code) {
		MESSAGE = msg;
		RETURN_CODE = code;
		LOG_LEVEL = toLogLevel(code);
	}

	static short toLogLevel(String code) {
		if ("00".equals(code)) return LOG_LEVEL_SUCCESS;
		int value = -1;
		try {
			value = Integer.parseInt(code);
		} catch (Exception e) {
			return LOG_LEVEL_X_ERROR;
		}
		if (value >= 95) return LOG_LEVEL_X_ERROR;
		if (value >= 80) return LOG_LEVEL_N_ERROR;
		return LOG_LEVEL_C_ERROR;
	}

	/** 코드가 있고 "00" 이 아니면 에러 */
	public boolean isError() {
		return RETURN_CODE != null && !"00".equals(RETURN_CODE);
	}

	public short getLogLevel() {
		return LOG_LEVEL;
	}

	public String getRETURN_CODE() {
		return RETURN_CODE;
	}

	public String getMESSAGE() {
		return MESSAGE;
	}

	public String getMGS_SEQ() {
		return MGS_SEQ;
	}

	public void setMGS_SEQ(String mgs_seq) {
		MGS_SEQ = mgs_seq;
	}

	public String toString() {
		return "[" + RETURN_CODE + "/" + LOG_LEVEL + "]" + MESSAGE;
	}
}

package jupiter.mass.send.basic;

/**
 * 발송 중 중지 요청(stop check)을 받아 발송 루프를 끝낼 때 던진다.
 */
public class SendStopException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendStopException(String msg) {
		super(msg);
	}
}

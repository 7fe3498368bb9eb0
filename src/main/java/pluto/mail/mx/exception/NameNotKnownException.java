package pluto.mail.mx.exception;

/*******************************************************************
 * 도메인이 존재하지 않을 때(RCODE 3, NXDOMAIN) 발생하는 에러 클래스.
 ******************************************************************/
public class NameNotKnownException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public NameNotKnownException(String msg) {
		super(msg);
	}
}

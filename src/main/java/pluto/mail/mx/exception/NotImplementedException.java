package pluto.mail.mx.exception;

/*******************************************************************
 * DNS 서버가 지원하지 않는 질의(RCODE 4)라고 응답했을 때 발생하는 에러 클래스.
 ******************************************************************/
public class NotImplementedException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public NotImplementedException(String msg) {
		super(msg);
	}
}

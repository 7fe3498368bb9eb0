package pluto.mail.mx.exception;

/*******************************************************************
 * DNS 서버가 그 밖의 RCODE 를 응답했을 때 발생하는 에러 클래스.
 ******************************************************************/
public class LookupUnknownException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public LookupUnknownException(String msg) {
		super(msg);
	}
}

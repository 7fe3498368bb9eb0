package pluto.mail.mx.exception;

/*******************************************************************
 * DNS 서버가 질의 형식 오류(RCODE 1)를 응답했을 때 발생하는 에러 클래스.
 ******************************************************************/
public class FormatErrorException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public FormatErrorException(String msg) {
		super(msg);
	}
}

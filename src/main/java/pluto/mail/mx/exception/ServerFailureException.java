package pluto.mail.mx.exception;

/*******************************************************************
 * DNS 서버가 서버 오류(RCODE 2)를 응답했을 때 발생하는 에러 클래스.
 ******************************************************************/
public class ServerFailureException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public ServerFailureException(String msg) {
		super(msg);
	}
}

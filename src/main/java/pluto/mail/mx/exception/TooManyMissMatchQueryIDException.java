package pluto.mail.mx.exception;

/*******************************************************************
 * 응답의 Query ID 가 계속 맞지 않을 때 발생하는 에러 클래스.
 ******************************************************************/
public class TooManyMissMatchQueryIDException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public TooManyMissMatchQueryIDException(String msg) {
		super(msg);
	}
}

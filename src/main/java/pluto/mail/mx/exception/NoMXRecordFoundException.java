package pluto.mail.mx.exception;

/*******************************************************************
 * A 레코드가 있는 메일 서버를 하나도 찾지 못했을 때 발생하는 에러 클래스.
 ******************************************************************/
public class NoMXRecordFoundException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public NoMXRecordFoundException(String msg) {
		super(msg);
	}
}

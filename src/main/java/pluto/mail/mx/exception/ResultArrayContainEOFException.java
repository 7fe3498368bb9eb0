package pluto.mail.mx.exception;

/*******************************************************************
 * DNS 응답의 레코드를 읽다가 응답이 끝났을 때 발생하는 에러 클래스. 메세지는 대상 도메인이다.
 ******************************************************************/
public class ResultArrayContainEOFException extends java.io.EOFException {

	/** 에러메세지만을 입력받는 생성자. */
	public ResultArrayContainEOFException(String msg) {
		super(msg);
	}
}

package pluto.mail.mx.exception;

/*******************************************************************
 * DNS 서버가 질의를 거부(RCODE 5)했을 때 발생하는 에러 클래스.
 ******************************************************************/
public class ServerRefusedException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public ServerRefusedException(String msg) {
		super(msg);
	}
}

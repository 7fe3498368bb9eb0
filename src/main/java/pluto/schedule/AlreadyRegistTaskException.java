package pluto.schedule;

/**
 * 같은 ID 의 태스크가 이미 등록되어 있다.
 */
public class AlreadyRegistTaskException extends Exception {

	public AlreadyRegistTaskException(String msg) {
		super(msg);
	}
}

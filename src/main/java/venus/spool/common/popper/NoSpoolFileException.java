package venus.spool.common.popper;

/**
 * 읽을 스풀 파일이 없을 때 (Popper.init).
 */
public class NoSpoolFileException extends Exception {

	public NoSpoolFileException(String message) {
		super(message);
	}
}

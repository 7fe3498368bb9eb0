package venus.spool.common.basic;

/**
 * 발송 대상 리스트가 없을 때.
 */
public class NoTargetListException extends Exception {

	public NoTargetListException(String message) {
		super(message);
	}
}

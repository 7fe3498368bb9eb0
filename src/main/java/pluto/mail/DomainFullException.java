package pluto.mail;

/**
 * MultiRcptDomainGroupingManager 가 더 이상 새 도메인을 묶을 수 없을 때 발생한다. 받은 줄은 이미
 * 묶였으므로, 호출하는 쪽은 모든 묶음을 꺼내 보내면 된다.
 */
public class DomainFullException extends Exception {

	public DomainFullException(String msg) {
		super(msg);
	}
}

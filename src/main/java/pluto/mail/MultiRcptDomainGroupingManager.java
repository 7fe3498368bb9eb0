package pluto.mail;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 수신자 spool 줄을 도메인별로 묶는다(한 연결로 여러 수신자에게 보내기 위해).<br>
 * 한 도메인에 MAX_RCPT_COUNT 줄이 모이면 그 묶음을 꺼내 돌려준다. 묶고 있는 도메인이 MAX_DOMAIN_COUNT
 * 개를 넘으면 줄을 묶은 뒤 DomainFullException 을 던진다. elements() 는 묶고 있는 묶음들을 넘겨주고
 * 비운다.
 */
public class MultiRcptDomainGroupingManager {

	/** 한 묶음의 최대 수신자 수 */
	public static final int MAX_RCPT_COUNT = 10;

	/** 동시에 묶는 최대 도메인 수 */
	public static final int MAX_DOMAIN_COUNT = 100;

	private final Hashtable<String, MultiRcptInfo> GROUPS = new Hashtable<String, MultiRcptInfo>();

	public MultiRcptDomainGroupingManager() {
	}

	/**
	 * @return 다 찬 묶음, 아직 모으는 중이면 null
	 * @throws DomainFullException 묶는 도메인 수가 한도를 넘었을 때(줄은 묶인 상태)
	 */
	public synchronized MultiRcptInfo addMultipleRcptElement(String spoolLine, String domain) throws DomainFullException {
		MultiRcptInfo group = GROUPS.get(domain);
		if (group == null) {
			group = new MultiRcptInfo(domain);
			GROUPS.put(domain, group);
		}
		group.add(spoolLine);

		if (group.size() >= MAX_RCPT_COUNT) {
			GROUPS.remove(domain);
			return group;
		}
		if (GROUPS.size() > MAX_DOMAIN_COUNT) {
			throw new DomainFullException("domain count over " + MAX_DOMAIN_COUNT);
		}
		return null;
	}

	/**
	 * 묶고 있는 묶음들을 넘겨준다. 넘겨준 묶음은 이 객체에서 빠진다.
	 */
	public synchronized Enumeration elements() {
		Vector<MultiRcptInfo> handOver = new Vector<MultiRcptInfo>(GROUPS.values());
		GROUPS.clear();
		return handOver.elements();
	}

	public synchronized void remove(String domain) {
		GROUPS.remove(domain);
	}

	public synchronized void clear() {
		GROUPS.clear();
	}
}

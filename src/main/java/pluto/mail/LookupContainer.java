package pluto.mail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.mail.mx.LookupCacheManager;
import pluto.util.FIFOBuffer;

/**
 * DNSList 가 쓰는 DNSGroupResolver 의 pool 과 갱신 주기. 검색할 DNS 서버는 LookupCacheManager 의
 * server.list 를 쓰고, 로그도 LookupCacheManager 로 보낸다.
 */
public class LookupContainer {

	private static final Logger log = LoggerFactory.getLogger(LookupContainer.class);

	/** MX 레코드 갱신 주기(ms) */
	public static long MX_REFRESH_CYCLE = 6 * 3600000L;

	/** A 레코드 갱신 주기(ms) */
	public static long A_REFRESH_CYCLE = 6 * 3600000L;

	public static final int DNS_PORT = 53;

	private static final FIFOBuffer RESOLVERS = new FIFOBuffer(10);

	private LookupContainer() {
	}

	/**
	 * pool 에서 꺼내거나 새로 만든다. DNS 서버 목록이 설정되지 않았거나 만들 수 없으면 null.
	 */
	public static DNSGroupResolver getInstance() {
		Object tmp = RESOLVERS.pop();
		if (tmp != null) return (DNSGroupResolver)tmp;
		if (LookupCacheManager.DNS_RESOLVER_LIST == null) return null;
		try {
			return new DNSGroupResolver(LookupCacheManager.DNS_RESOLVER_LIST, DNS_PORT);
		} catch (Exception e) {
			log.error("DNSGroupResolver create error", e);
			return null;
		}
	}

	public static void recycleInstance(DNSGroupResolver resolver) {
		if (resolver != null) RESOLVERS.push(resolver);
	}

	public static void log(String msg) {
		LookupCacheManager.log(msg);
	}

	public static void log(Throwable thw) {
		LookupCacheManager.log(thw);
	}
}

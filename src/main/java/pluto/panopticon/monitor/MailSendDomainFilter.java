package pluto.panopticon.monitor;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 발송을 막을 도메인 목록. INIT 대상으로 등록하며, var target.domain 에 쉼표로 구분한 도메인을 준다.
 * <pre>
 * &lt;TARGET name="MailSendDomainFilter"&gt;&lt;class name="pluto.panopticon.monitor.MailSendDomainFilter"/&gt;
 *     &lt;var name="target.domain" value="example.com,example.net"/&gt;&lt;/TARGET&gt;
 * </pre>
 * Domains are compared in lower case. Without init no domain is filtered.
 */
public class MailSendDomainFilter {

	private static volatile Set<String> DOMAINS = new HashSet<String>();

	private MailSendDomainFilter() {
	}

	public static synchronized void init(Object tmp) throws Exception {
		Set<String> domains = new HashSet<String>();
		String list = ((Properties) tmp).getProperty("target.domain", "");
		for (String domain : list.split(",")) {
			if (domain.trim().length() > 0) domains.add(domain.trim().toLowerCase());
		}
		DOMAINS = domains;
	}

	public static boolean isFilterPresent() {
		return !DOMAINS.isEmpty();
	}

	public static boolean isTargetDomain(String domain) {
		return domain != null && DOMAINS.contains(domain.toLowerCase());
	}
}

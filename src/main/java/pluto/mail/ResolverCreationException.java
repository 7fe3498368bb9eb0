package pluto.mail;

/**
 * DNSList 의 검색 에러.
 */
public class ResolverCreationException extends Exception {

	public ResolverCreationException(String msg) {
		super(msg);
	}
}

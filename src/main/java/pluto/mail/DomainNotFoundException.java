/*
 * Checked exception built from either a message or a wrapped cause.
 */
package pluto.mail;

/**
 * DNSList 의 검색 에러.
 */
public class DomainNotFoundException extends Exception {

	public DomainNotFoundException(String msg) {
		super(msg);
	}

	public DomainNotFoundException(Throwable cause) {
		super(cause);
	}
}

/*
 * Checked exception built from either a message or a wrapped cause.
 */
package pluto.mail;

/**
 * DNSList 의 검색 에러.
 */
public class DNSSearchFailException extends Exception {

	public DNSSearchFailException(String msg) {
		super(msg);
	}

	public DNSSearchFailException(Throwable cause) {
		super(cause);
	}
}

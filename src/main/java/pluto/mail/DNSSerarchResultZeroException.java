package pluto.mail;

/**
 * DNSList 의 검색 에러.
 */
public class DNSSerarchResultZeroException extends Exception {

	public DNSSerarchResultZeroException(String msg) {
		super(msg);
	}
}

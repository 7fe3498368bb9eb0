package pluto.mail;

import java.util.ArrayList;

/**
 * DNSList 의 접속 대상 목록. 항목은 "ip=host" 이다.
 */
public class DNSSearchResult extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public DNSSearchResult(int capacity) {
		super(capacity);
	}
}

package pluto.DNS;

import java.util.List;

import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;

import pluto.util.PlutoLinkedList;

/**
 * dnsjava(org.xbill.DNS.Lookup, final)의 검색에 pluto.mail.DNSList 가 쓰는 두 가지를 더한다: 바꿀 수 있는
 * 에러 문자열과, 응답 레코드의 데이터를 문자열로 담은 목록(MX 는 "10 mx.example.com.", A 는
 * "1.2.3.4").
 */
public class Lookup {

	private final org.xbill.DNS.Lookup lookup;

	private String errorString = null;

	public Lookup(Name name, int type, int dclass) {
		lookup = new org.xbill.DNS.Lookup(name, type, dclass);
	}

	public void setResolver(Resolver resolver) {
		lookup.setResolver(resolver);
	}

	public void run() {
		errorString = null;
		lookup.run();
	}

	public int getResult() {
		return lookup.getResult();
	}

	public String getErrorString() {
		return errorString != null ? errorString : lookup.getErrorString();
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public List getResultMxList() {
		PlutoLinkedList list = new PlutoLinkedList();
		Record[] answers = lookup.getAnswers();
		if (answers != null) {
			for (Record record : answers) list.add(record.rdataToString());
		}
		return list;
	}
}

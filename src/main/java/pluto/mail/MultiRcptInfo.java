package pluto.mail;

import pluto.log.Log;

/**
 * 한 도메인의 수신자 spool 줄 묶음. 결과는 줄들을 Log.DELIMINATOR_MUTI_RCPT_INFO("&lt;*&gt;")로 이은
 * 한 줄이다.
 */
public class MultiRcptInfo {

	private final String domain;
	private final StringBuilder lines = new StringBuilder(1024);
	private int count = 0;

	public MultiRcptInfo(String domain) {
		this.domain = domain;
	}

	void add(String spoolLine) {
		if (count > 0) lines.append(Log.DELIMINATOR_MUTI_RCPT_INFO);
		lines.append(spoolLine);
		count++;
	}

	int size() {
		return count;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * 묶인 줄, 비어 있으면 null.
	 */
	public String getResult() {
		return count == 0 ? null : lines.toString();
	}
}

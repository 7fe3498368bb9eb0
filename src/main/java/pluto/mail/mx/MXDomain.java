/*
 * Holds one mail server from an MX lookup, with its host name and IPv4 address as a network-order
 * int, plus a count and a time of connection errors against that server.
 */
package pluto.mail.mx;

/**
 * MX 검색 결과의 메일 서버 하나(호스트, IP)와 그 서버의 접속 에러 기록.
 */
public class MXDomain {

	private String host = null;
	private int ip = 0;
	private int errorCnt = 0;
	private long errorTime = -1L;

	public MXDomain() {
	}

	/**
	 * Puts every field back to the value it starts with, so ip is 0 and errorTime is -1 again.
	 */
	public void reset() {
		host = null;
		ip = 0;
		errorCnt = 0;
		errorTime = -1L;
	}

	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getIp() { return ip; }
	public void setIp(int ip) { this.ip = ip; }
	public int getErrorCnt() { return errorCnt; }
	public void setErrorCnt(int errorCnt) { this.errorCnt = errorCnt; }
	public long getErrorTime() { return errorTime; }
	public void setErrorTime(long errorTime) { this.errorTime = errorTime; }
}

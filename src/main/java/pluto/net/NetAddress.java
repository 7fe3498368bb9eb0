package pluto.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 문자열 주소를 다루는 유틸리티.
 */
public class NetAddress {

	private NetAddress() {
	}

	/**
	 * "a.b.c.d" 를 {a, b, c, d} 로 나눈다. 형식이 맞지 않으면 IllegalArgumentException.
	 */
	public static int[] getIntArray(String ip) {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) throw new IllegalArgumentException("invalid IPv4 address:" + ip);
		int[] returnValue = new int[4];
		for (int i = 0; i < 4; i++) {
			returnValue[i] = Integer.parseInt(parts[i]);
			if (returnValue[i] < 0 || returnValue[i] > 255) throw new IllegalArgumentException("invalid IPv4 address:" + ip);
		}
		return returnValue;
	}

	public static InetAddress getInetAddress(String host) throws UnknownHostException {
		return InetAddress.getByName(host.trim());
	}
}

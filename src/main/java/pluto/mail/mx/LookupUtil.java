package pluto.mail.mx;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 주소를 int 하나(네트워크 순서, 첫 옥텟이 최상위 바이트)로 다루는 유틸리티.<br>
 * 예) 127.0.0.1 -> 0x7F000001, 192.168.0.1 -> 0xC0A80001(음수)
 */
public class LookupUtil {

	private LookupUtil() {
	}

	public static int getIntIPToInetInt(int o1, int o2, int o3, int o4) {
		return ((o1 & 0xff) << 24) | ((o2 & 0xff) << 16) | ((o3 & 0xff) << 8) | (o4 & 0xff);
	}

	public static byte[] getIntToInetByteArray(int ip) {
		return new byte[] { (byte)(ip >>> 24), (byte)(ip >>> 16), (byte)(ip >>> 8), (byte)ip };
	}

	public static InetAddress getInetAddress(int ip) throws UnknownHostException {
		return InetAddress.getByAddress(getIntToInetByteArray(ip));
	}

	public static String getIntIPToString(int ip) {
		return new StringBuilder(15).append(ip >>> 24).append('.').append((ip >>> 16) & 0xff).append('.')
				.append((ip >>> 8) & 0xff).append('.').append(ip & 0xff).toString();
	}

	/**
	 * "a.b.c.d" 형태(각 0~255)이면 그 주소를, 아니면(호스트 이름 등) 0 을 반환한다.
	 */
	public static int getPureDigitIP(String host) {
		if (host == null) return 0;
		int[] octets = new int[4];
		int idx = 0;
		int value = -1;
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (c >= '0' && c <= '9') {
				value = (value < 0 ? 0 : value * 10) + (c - '0');
				if (value > 255) return 0;
			} else if (c == '.' && value >= 0 && idx < 3) {
				octets[idx++] = value;
				value = -1;
			} else {
				return 0;
			}
		}
		if (idx != 3 || value < 0) return 0;
		octets[3] = value;
		return getIntIPToInetInt(octets[0], octets[1], octets[2], octets[3]);
	}

	/**
	 * long 의 상위(high=true) 또는 하위 4바이트를 big-endian 으로 buffer[0..3] 에 쓴다.
	 */
	public static void putLong(long value, byte[] buffer, boolean high) {
		int part = high ? (int)(value >>> 32) : (int)value;
		buffer[0] = (byte)(part >>> 24);
		buffer[1] = (byte)(part >>> 16);
		buffer[2] = (byte)(part >>> 8);
		buffer[3] = (byte)part;
	}

	/**
	 * putLong 의 반대. 상위 부분은 32비트 자리로 옮겨서, 하위 부분은 부호 없이 돌려주므로 두 값을
	 * 더하면 원래 long 이 된다.
	 */
	public static long getLong(byte[] buffer, boolean high) {
		long part = ((buffer[0] & 0xffL) << 24) | ((buffer[1] & 0xffL) << 16) | ((buffer[2] & 0xffL) << 8) | (buffer[3] & 0xffL);
		return high ? part << 32 : part;
	}
}

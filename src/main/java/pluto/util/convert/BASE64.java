package pluto.util.convert;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import pluto.lang.eMsLocale;

/**
 * BASE64 (표준 알파벳, '=' 패딩). 문자열은 eMsLocale.CHAR_SET 으로 바이트가 된다.
 */
public class BASE64 {

	private final static byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private final static byte PAD = (byte) '=';
	private final static int[] DECODE = new int[256];

	static {
		java.util.Arrays.fill(DECODE, -1);
		for (int i = 0; i < ALPHABET.length; i++) DECODE[ALPHABET[i]] = i;
	}

	public static String encode(String src) {
		if (src == null) return null;
		try {
			return Base64.getEncoder().encodeToString(src.getBytes(eMsLocale.CHAR_SET));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 공백과 줄바꿈은 무시한다. 형식이 틀리면 IllegalArgumentException.
	 */
	public static String decode(String src) {
		if (src == null) return null;
		try {
			return new String(Base64.getMimeDecoder().decode(src.trim()), eMsLocale.CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * src 의 앞 len(1~3) 바이트를 dst 네 글자로 인코딩한다. 모자란 자리는 '='.
	 */
	public static void encode_sep(byte[] src, int len, byte[] dst) {
		int b0 = src[0] & 0xff;
		int b1 = len > 1 ? src[1] & 0xff : 0;
		int b2 = len > 2 ? src[2] & 0xff : 0;
		dst[0] = ALPHABET[b0 >>> 2];
		dst[1] = ALPHABET[((b0 << 4) | (b1 >>> 4)) & 0x3f];
		dst[2] = len > 1 ? ALPHABET[((b1 << 2) | (b2 >>> 6)) & 0x3f] : PAD;
		dst[3] = len > 2 ? ALPHABET[b2 & 0x3f] : PAD;
	}

	/**
	 * src 네 글자를 dst 로 디코딩하고 얻은 바이트 수(0~3)를 돌려준다. '=' 나 알파벳이 아닌 글자에서 멈춘다.
	 */
	public static int decode_sep(byte[] src, byte[] dst) {
		int[] v = new int[4];
		int n = 0;
		while (n < 4 && src[n] != PAD && DECODE[src[n] & 0xff] >= 0) {
			v[n] = DECODE[src[n] & 0xff];
			n++;
		}
		if (n < 2) return 0;
		dst[0] = (byte) ((v[0] << 2) | (v[1] >>> 4));
		if (n == 2) return 1;
		dst[1] = (byte) ((v[1] << 4) | (v[2] >>> 2));
		if (n == 3) return 2;
		dst[2] = (byte) ((v[2] << 6) | v[3]);
		return 3;
	}
}

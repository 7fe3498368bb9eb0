/*
 * Reads and writes an int as four big-endian bytes starting at an offset.
 */
package pluto.lang;

/**
 * 4 바이트 big-endian 정수 읽기/쓰기 (eMsSizeIndexedInputStream 과 같은 순서)
 */
public class Bits {

	public static int getInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	/**
	 * For 258 this writes 00 00 01 02.
	 */
	public static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}

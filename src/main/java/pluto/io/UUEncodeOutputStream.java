package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 쓰인 바이트를 uuencode 본문 줄로 인코딩해 넘긴다 (begin/end 줄은 쓰지 않는다). 한 줄은 45 바이트로,
 * 길이 글자 + 3 바이트당 4 글자 + CRLF 이다. 45 바이트가 안 되는 마지막 줄은 flush 때 쓴다.
 */
public class UUEncodeOutputStream extends FilterOutputStream {

	private final static byte[] CRLF = { '\r', '\n' };
	private final static int LINE_BYTES = 45;

	private final byte[] LINE = new byte[LINE_BYTES];
	private int LINE_SIZE = 0;

	public UUEncodeOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		LINE[LINE_SIZE++] = (byte) b;
		if (LINE_SIZE == LINE_BYTES) encodeLine();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) write(b[off + i]);
	}

	private static int enc(int v) {
		return v == 0 ? '`' : v + 32;
	}

	private void encodeLine() throws IOException {
		out.write(enc(LINE_SIZE));
		for (int i = 0; i < LINE_SIZE; i += 3) {
			int b0 = LINE[i] & 0xff;
			int b1 = i + 1 < LINE_SIZE ? LINE[i + 1] & 0xff : 0;
			int b2 = i + 2 < LINE_SIZE ? LINE[i + 2] & 0xff : 0;
			out.write(enc(b0 >>> 2));
			out.write(enc(((b0 << 4) | (b1 >>> 4)) & 0x3f));
			out.write(enc(((b1 << 2) | (b2 >>> 6)) & 0x3f));
			out.write(enc(b2 & 0x3f));
		}
		out.write(CRLF);
		LINE_SIZE = 0;
	}

	@Override
	public void flush() throws IOException {
		if (LINE_SIZE > 0) encodeLine();
		out.flush();
	}
}

package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 쓰인 바이트를 quoted-printable 로 인코딩해 넘긴다. '!'~'~' 중 '=', '?', '_' 를 뺀 글자만 그대로 쓰고
 * 나머지(공백, 줄끝 포함)는 =XX 로 쓴다. 그래서 본문과 헤더(RFC 2047 Q)에 모두 쓸 수 있다.
 * 한 줄이 lineLength(기본 76)를 넘지 않게 "=\r\n" 소프트 줄바꿈을 넣는다. flush 는 줄 위치를 처음으로
 * 돌린다.
 */
public class QPEncodeOutputStream extends FilterOutputStream {

	private final static byte[] HEX = "0123456789ABCDEF".getBytes();
	private final static byte[] SOFT_BREAK = { '=', '\r', '\n' };

	private final int LINE_LENGTH;
	private int COLUMN = 0;

	public QPEncodeOutputStream(OutputStream out) {
		this(out, 76);
	}

	public QPEncodeOutputStream(OutputStream out, int lineLength) {
		super(out);
		LINE_LENGTH = lineLength;
	}

	@Override
	public void write(int b) throws IOException {
		b &= 0xff;
		boolean literal = b > 32 && b < 127 && b != '=' && b != '?' && b != '_';
		int width = literal ? 1 : 3;
		if (COLUMN + width > LINE_LENGTH - 1) {
			out.write(SOFT_BREAK);
			COLUMN = 0;
		}
		if (literal) {
			out.write(b);
		} else {
			out.write('=');
			out.write(HEX[b >> 4]);
			out.write(HEX[b & 0xf]);
		}
		COLUMN += width;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) write(b[off + i]);
	}

	@Override
	public void flush() throws IOException {
		COLUMN = 0;
		out.flush();
	}
}

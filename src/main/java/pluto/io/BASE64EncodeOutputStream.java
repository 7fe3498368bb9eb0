package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pluto.util.convert.BASE64;

/**
 * 쓰인 바이트를 BASE64 로 인코딩해 넘긴다. lineLength 글자마다 CRLF 를 넣는다 (기본 76).<br>
 * 3 바이트가 안 되는 마지막 묶음은 flush 때 '=' 를 붙여 쓰므로 입력 끝에서 한 번 flush 한다. flush 는
 * 줄 위치도 처음으로 돌리며, 그 뒤 다시 쓰면 새 인코딩으로 이어진다.
 */
public class BASE64EncodeOutputStream extends FilterOutputStream {

	private final static byte[] CRLF = { '\r', '\n' };

	private final int LINE_LENGTH;
	private final byte[] SRC = new byte[3];
	private final byte[] DST = new byte[4];
	private int SRC_SIZE = 0;
	private int COLUMN = 0;

	public BASE64EncodeOutputStream(OutputStream out) {
		this(out, 76);
	}

	public BASE64EncodeOutputStream(OutputStream out, int lineLength) {
		super(out);
		LINE_LENGTH = lineLength;
	}

	@Override
	public void write(int b) throws IOException {
		SRC[SRC_SIZE++] = (byte) b;
		if (SRC_SIZE == 3) encode();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) write(b[off + i]);
	}

	private void encode() throws IOException {
		if (LINE_LENGTH > 0 && COLUMN + 4 > LINE_LENGTH) {
			out.write(CRLF);
			COLUMN = 0;
		}
		BASE64.encode_sep(SRC, SRC_SIZE, DST);
		out.write(DST, 0, 4);
		COLUMN += 4;
		SRC_SIZE = 0;
	}

	@Override
	public void flush() throws IOException {
		if (SRC_SIZE > 0) encode();
		COLUMN = 0;
		out.flush();
	}
}

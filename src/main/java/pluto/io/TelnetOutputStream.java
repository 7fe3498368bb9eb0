package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pluto.lang.eMsLocale;

/**
 * 소켓에 글과 CRLF 줄끝을 쓰는 스트림. 버퍼 없이 바로 보낸다. 글은 eMsLocale.CHAR_SET 으로 쓴다.
 */
public class TelnetOutputStream extends FilterOutputStream {

	private final static byte[] CRLF = { '\r', '\n' };

	public TelnetOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void write(String s) throws IOException {
		if (s == null) return;
		write(s.getBytes(eMsLocale.CHAR_SET));
	}

	public void writeln() throws IOException {
		out.write(CRLF);
	}
}

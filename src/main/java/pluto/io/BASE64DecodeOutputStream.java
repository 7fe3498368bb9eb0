package pluto.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pluto.util.convert.BASE64;

/**
 * Decodes BASE64 text written into it and passes the decoded bytes to the buffered parent. Input
 * is taken in groups of four significant characters.
 */
public class BASE64DecodeOutputStream extends BufferedOutputStream {
	private final static int BLANK	= 32;
	private final static int TAB	= 9;
	private final static int CR		= 13;
	private final static int LF		= 10;

	private byte ENC_SRC_BUFFER[]		= new byte[4];
	private byte ENC_TARGET_BUFFER[]	= new byte[3];
	private int ENC_SRC_BUFFER_SIZE;

	public BASE64DecodeOutputStream(OutputStream out) {
		this(out, 1024);
	}

	public BASE64DecodeOutputStream(OutputStream out, int size) {
		super(out, size);
	}
	
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		// Every byte goes through write(int), so whitespace skipping and grouping apply to bulk
		// writes as well.
		for (int k = 0; k < len; k++) write(b[off + k]);
	}
	
	@Override
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(int b) throws IOException {
		// whitespace and line breaks are not part of the encoded data
		if (b == BLANK || b == TAB || b == CR || b == LF) return;
		
		ENC_SRC_BUFFER[ENC_SRC_BUFFER_SIZE++] = (byte)b;
		
		if (ENC_SRC_BUFFER_SIZE == 4) {
			decode();
			ENC_SRC_BUFFER_SIZE = 0;
		}
	}
	
	@Override
	public void flush() throws IOException {
		// A group of fewer than four characters is decoded only here, so flush once at the end of
		// the input.
		if (ENC_SRC_BUFFER_SIZE > 0) {
			decode();
			ENC_SRC_BUFFER_SIZE = 0;
		}
		
		super.flush();
	}
	
	private void decode() throws IOException {
		int count = BASE64.decode_sep(ENC_SRC_BUFFER, ENC_TARGET_BUFFER);
		
		for (int i = 0; i < count; i++) {
			super.write(ENC_TARGET_BUFFER[i]);
		}
	}
}

package pluto.io;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pluto.lang.Bits;
import pluto.lang.eMsLocale;

/**
 * 레코드마다 4 바이트 big-endian 길이와 그 길이의 바이트(eMsLocale.FILE_SYSTEM_OUT_CHAR_SET)를 쓴다.
 * eMsSizeIndexedInputStream.next() 가 읽는 형식이다. 레코드마다 flush 한다.
 */
public class eMsSizeIndexedOutputStream extends BufferedOutputStream {

	private final byte[] SIZE_BUFFER = new byte[4];

	public eMsSizeIndexedOutputStream(String file, boolean append) throws IOException {
		super(new FileOutputStream(file, append));
	}

	public synchronized void writeString(String s) throws IOException {
		byte[] data = s.getBytes(eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
		Bits.putInt(SIZE_BUFFER, 0, data.length);
		write(SIZE_BUFFER, 0, 4);
		write(data, 0, data.length);
		flush();
	}
}

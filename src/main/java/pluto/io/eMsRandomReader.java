package pluto.io;

import java.io.IOException;
import java.io.RandomAccessFile;

import pluto.lang.eMsLocale;

/**
 * 위치를 옮겨 가며 줄 단위로 읽는 파일 reader. 줄은 eMsLocale.FILE_SYSTEM_IN_CHAR_SET 으로 읽고, LF 또는
 * CRLF 로 끝난다. getFilePointer 는 돌려준 줄 다음의 바이트 위치이다.
 */
public class eMsRandomReader {

	private final RandomAccessFile FILE;
	private final byte[] BUFFER = new byte[8192];
	private int BUFFER_SIZE = 0;
	private int BUFFER_INDEX = 0;
	/* 버퍼 첫 바이트의 파일 위치 */
	private long BUFFER_START = 0L;

	private eMsByteArrayOutputStream LINE = new eMsByteArrayOutputStream(256);

	public eMsRandomReader(String path) throws IOException {
		FILE = new RandomAccessFile(path, "r");
	}

	public synchronized void seek(long pos) throws IOException {
		FILE.seek(pos);
		BUFFER_START = pos;
		BUFFER_SIZE = 0;
		BUFFER_INDEX = 0;
	}

	public synchronized long getFilePointer() {
		return BUFFER_START + BUFFER_INDEX;
	}

	/**
	 * 다음 줄 (줄끝 제외). 파일 끝이면 null. 줄끝 없이 끝나는 마지막 줄도 돌려준다.
	 */
	public synchronized String ConvertReadLine() throws IOException {
		LINE.reset();
		boolean read = false;
		while (true) {
			if (BUFFER_INDEX >= BUFFER_SIZE) {
				BUFFER_START += BUFFER_SIZE;
				BUFFER_INDEX = 0;
				BUFFER_SIZE = FILE.read(BUFFER, 0, BUFFER.length);
				if (BUFFER_SIZE <= 0) {
					BUFFER_SIZE = 0;
					break;
				}
			}
			read = true;
			byte b = BUFFER[BUFFER_INDEX++];
			if (b == '\n') break;
			LINE.write(b);
		}
		if (!read) return null;
		int size = LINE.size();
		byte[] raw = LINE.getRawByteArray();
		if (size > 0 && raw[size - 1] == '\r') size--;
		return new String(raw, 0, size, eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
	}

	public synchronized void close() throws IOException {
		FILE.close();
	}
}

package pluto.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * eMsLocale.FILE_SYSTEM_OUT_CHAR_SET 으로 쓰는 파일 writer. println 은 줄마다 flush 한다. 쓰기 에러는 IOException 으로 알리고, close 는
 * 에러를 기록만 한다.
 */
public class eMsFileWriter extends BufferedWriter {
	private static final Logger log = LoggerFactory.getLogger(eMsFileWriter.class);

	private final static String LINE_SEPARATOR = System.getProperty("line.separator");

	public eMsFileWriter(String file) throws IOException {
		this(file, false);
	}

	public eMsFileWriter(String file, boolean append) throws IOException {
		super(new OutputStreamWriter(new FileOutputStream(file, append), eMsLocale.FILE_SYSTEM_OUT_CHAR_SET));
	}

	public void print(String s) throws IOException {
		write(String.valueOf(s));
	}

	public void println(String s) throws IOException {
		write(String.valueOf(s));
		println();
	}

	/** 줄 단위 로그(channel, task log, back log)는 줄마다 파일에 내린다. */
	public void println() throws IOException {
		write(LINE_SEPARATOR);
		flush();
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException e) {
			log.error("close error", e);
		}
	}
}

package moon.logprocess.module;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 대상 로그 파일을 읽는 Reader. 파일 선택은 LogFileFilter가 하고, 위치(getFilePoint)는 백업 로그에
 * 기록되어 다음 회차의 재개 지점이 된다.
 */
public abstract class LogFileReader extends LogProcessor {

	public abstract long getFilePoint() throws IOException;

	public abstract void openFile(String filename, long filepoint) throws IOException;

	public abstract void close();

	/** 다음 줄, 파일 끝이면 null */
	public abstract String readLine() throws IOException;

	/** 필터가 고른 다음 파일을 0 위치에서 연다. 없거나 열 수 없으면 false */
	public abstract boolean next();

	/**
	 * 파일의 마지막 줄(끝의 줄바꿈은 빼고). 파일이 비어 있으면 null. 파일이 없으면 예외.
	 */
	public static String getLastLine(String path) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		try {
			long end = raf.length();
			while (end > 0) {
				raf.seek(end - 1);
				int c = raf.read();
				if (c != '\n' && c != '\r') break;
				end--;
			}
			if (end == 0) return null;

			long start = end;
			while (start > 0) {
				raf.seek(start - 1);
				if (raf.read() == '\n') break;
				start--;
			}
			byte[] buf = new byte[(int) (end - start)];
			raf.seek(start);
			raf.readFully(buf);
			return new String(buf);
		} finally {
			raf.close();
		}
	}

	/**
	 * 첫 "[" 와 첫 "]" 사이의 숫자. "[42]\t[x]" 는 42, 형식이 맞지 않으면 -1.
	 */
	public static long getFileID(String line) {
		int idx1 = line.indexOf("[");
		int idx2 = line.indexOf("]");
		if (idx1 < 0 || idx2 < idx1 + 1) return -1;
		try {
			return Long.parseLong(line.substring(idx1 + 1, idx2));
		} catch (Exception e) {
			return -1;
		}
	}
}

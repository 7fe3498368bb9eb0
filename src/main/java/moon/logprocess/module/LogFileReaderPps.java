package moon.logprocess.module;

import java.io.IOException;

/**
 * LogFileReader 와 같은 Reader로, LogFileFilterPps를 쓰는 쪽(LogProcessorPps)이다.
 * update_point.info 의 "[point]\t[file name]" 줄을 읽는 getFileName 이 더 있다.
 */
public abstract class LogFileReaderPps extends LogProcessorPps {

	public abstract long getFilePoint() throws IOException;

	public abstract void openFile(String filename, long filepoint) throws IOException;

	public abstract void close();

	public abstract String readLine() throws IOException;

	public abstract boolean next();

	/** 파일의 마지막 줄. 빈 파일이면 null */
	public static String getLastLine(String path) throws Exception {
		return LogFileReader.getLastLine(path);
	}

	public static long getFileID(String line) {
		return LogFileReader.getFileID(line);
	}

	/**
	 * 두 번째 괄호 안의 파일 이름. "[120]\t[smtp_2024010112.log]" 는 "smtp_2024010112.log".
	 */
	public static String getFileName(String line) {
		int idx1 = line.indexOf("[", line.indexOf("]") + 1);
		int idx2 = line.lastIndexOf("]");
		if (idx1 < 0 || idx2 < idx1) return null;
		return line.substring(idx1 + 1, idx2);
	}
}

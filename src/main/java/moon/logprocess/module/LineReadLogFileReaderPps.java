/*
 * Reads a Pps log file line by line, starting at a byte offset that is clamped to zero. When
 * asked, it advances to the next file chosen by the inherited filter. openFile seeks and then
 * records the file name in that filter, so the filter's later search starts after this file.
 * getFilePoint exposes the read position, and getFileID pulls the leading bracketed number out of
 * a line.
 */
package moon.logprocess.module;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsRandomReader;

/**
 * 라인 단위로 처리하는 로그 파일 읽기
 *
 */
public class LineReadLogFileReaderPps extends LogFileReaderPps {

	private static final Logger log = LoggerFactory.getLogger(LineReadLogFileReaderPps.class);
	
	protected eMsRandomReader _LOG_FILE_READER_ = null;

	public LineReadLogFileReaderPps() {
		this.setName("LineReadLogFileReader");
		@SuppressWarnings("unused")
		boolean tmp = log.isDebugEnabled();
	}
	
	@Override
	public long getFilePoint() throws IOException {
		return _LOG_FILE_READER_.getFilePointer();
	}
	
	@Override
	public void openFile(String filename, long filepoint) throws IOException {
		if (_LOG_FILE_READER_ != null) {
			try {
				_LOG_FILE_READER_.close();
			} catch (Exception e) {
			}
		}

		_CURRENT_LOG_FILENAME_ = filename;
		_LOG_FILE_READER_ = new eMsRandomReader(_LOG_FILE_FILTER_.getTargetDir() + "/" + _CURRENT_LOG_FILENAME_);

		// A negative saved position falls back to the start of the file.
		filepoint = (filepoint<0)?0:filepoint;
		_LOG_FILE_READER_.seek(filepoint);
		
		// Without this update the filter would search from a stale name and could return this same
		// file again.
		_LOG_FILE_FILTER_.setCurrFilename(_CURRENT_LOG_FILENAME_);
	}
	

	@Override
	public void close() {
		try {
			_LOG_FILE_READER_.close();
		} catch (Exception e) {
		}
		_LOG_FILE_READER_ = null;
		_CURRENT_LOG_FILENAME_ = null;		
	}
	
	@Override
	public String readLine() throws IOException {
		return _LOG_FILE_READER_.ConvertReadLine();
	}
	
	/**
	 * Opens the filter's next file at offset 0. On failure it logs the error and returns false,
	 * even though the filter has already advanced its current name to that file.
	 */
	@Override
	public boolean next() {
		String tmpFile = _LOG_FILE_FILTER_.getNextFilename();
		if (tmpFile == null) {
			return false;
		}
		
		try {
			openFile(tmpFile, 0);
		} catch (Exception e)
		{
			log.error("cannot open log file " + tmpFile, e);
			return false;
		}
		
		return true;
	}

	
	/**
	 * Only the first [ and the first ] count. [123]x gives 123, an empty pair [] gives -1 because
	 * parseLong rejects the empty string, and a ] that comes before [ gives -1.
	 */
	public static long getFileID(String log) {
		int idx1 = log.indexOf("[");
		if (idx1 < 0) {
			return -1;
		}
		int idx2 = log.indexOf("]");
		if (idx2 < 0) {
			return -1;
		}
		if (idx1+1 > idx2) {
			return -1;
		}
		String pointer = log.substring(idx1+1,idx2);
		try {
			return Long.parseLong(pointer);
		} catch (Exception t)
		{
			return -1;
		}
	}
}

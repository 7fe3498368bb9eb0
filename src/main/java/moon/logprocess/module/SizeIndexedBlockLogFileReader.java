/*
 * Reads a log file block by block through a size-indexed stream and, when asked, moves on to the
 * next file the filter selects. openFile must run before readLine or getFilePoint. It also reports
 * the opened name back to the filter, so the filter's next lookup starts after that file.
 */
package moon.logprocess.module;

import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsSizeIndexedInputStream;

public class SizeIndexedBlockLogFileReader extends LogFileReader
{
	private static final Logger log = LoggerFactory.getLogger(SizeIndexedBlockLogFileReader.class);

	protected eMsSizeIndexedInputStream _LOG_FILE_READER_ = null;

	public SizeIndexedBlockLogFileReader() {
		setName("LineReadLogFileReader"); 
		if(log.isDebugEnabled());
	}

	public long getFilePoint() throws IOException {
		return _LOG_FILE_READER_.getFilePointer();
	}

	public void openFile(final String filename, long filepoint) throws IOException {
		// Any previously open stream is closed first, and errors from that close are ignored.
		if(_LOG_FILE_READER_ != null) {
			try{ _LOG_FILE_READER_.close(); }catch(Exception _ign){}
		}

		_CURRENT_LOG_FILENAME_ = filename;

		_LOG_FILE_READER_ = new eMsSizeIndexedInputStream (
			new FileInputStream( new StringBuilder(String.valueOf(_LOG_FILE_FILTER_.getTargetDir())).append("/").append(_CURRENT_LOG_FILENAME_).toString() ) 
		);

		// A negative position is clamped to 0, so the file is read from its start.
		filepoint = filepoint < 0 ? 0 : filepoint;
		_LOG_FILE_READER_.skip(filepoint);

		_LOG_FILE_FILTER_.setCurrFilename(_CURRENT_LOG_FILENAME_);
	}

	public void close() {
		try{ _LOG_FILE_READER_.close(); }catch(Exception _ign){}
		_LOG_FILE_READER_ = null;
		_CURRENT_LOG_FILENAME_ = null;
	}

	public String readLine() throws IOException {
		return _LOG_FILE_READER_.next();
	}

	/**
	 * Returns false both when no further file exists and when opening it fails.
	 */
	public boolean next() {
		String tmpFile = _LOG_FILE_FILTER_.getNextFilename();
		if(tmpFile == null) return false;
		try {
			openFile(tmpFile, 0L);
		} catch(Exception _ex) {
			log.error("cannot open log file " + tmpFile, _ex);
			return false;
		}
		return true;
	}
}

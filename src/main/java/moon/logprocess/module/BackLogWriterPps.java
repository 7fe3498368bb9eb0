/*
 * Keeps a back-log file of bracketed info and log pairs under the inherited filter's target
 * directory, on the Pps processor side. openFile first flushes and closes any prior writer,
 * ignoring errors, then turns the id into a file name through the inherited name patch and opens
 * that file. append flushes after every line. close nulls both the writer and the current name.
 */
package moon.logprocess.module;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsFileWriter;

public class BackLogWriterPps extends LogProcessorPps {

	private static final Logger log = LoggerFactory.getLogger(BackLogWriterPps.class);
	
	protected eMsFileWriter _BACK_LOG_WRITER_ = null;
			
	public BackLogWriterPps() {
		this.setName("BackLogWriterPps");
		@SuppressWarnings("unused")
		boolean tmp = log.isDebugEnabled();;		
	}
	
	@Override
	public boolean init(Object obj) throws Exception {
		return true;
	}	

	public void openFile(String id) throws IOException {
		if (_BACK_LOG_WRITER_ != null) {
			try {
				_BACK_LOG_WRITER_.flush();
			} catch (Exception t) {}
		}
		
		try {
			_BACK_LOG_WRITER_.close();
		} catch (Exception t) {}
		
		_CURRENT_LOG_FILENAME_ = _LOG_FILE_NAME_PATCH_.getInverseInfo(id);
		
		open();
	}
	
	protected void open() throws IOException {
		_BACK_LOG_WRITER_ = new eMsFileWriter(_LOG_FILE_FILTER_.getTargetDir() + "/" + _CURRENT_LOG_FILENAME_, true);
	}

	/**
	 * Each line is [info], a tab, then [log]. The leading bracketed part is what getFileID in the
	 * line readers extracts as a number.
	 */
	public void append(String info, String log) throws IOException {
		_BACK_LOG_WRITER_.write("[" + info + "]\t[" + log + "]");
		_BACK_LOG_WRITER_.newLine();
		_BACK_LOG_WRITER_.flush();
	}

	/**
	 * Exceptions from flush and close are swallowed one by one, so the writer and the current name
	 * are always reset.
	 */
	public void close() {
		try {
			_BACK_LOG_WRITER_.flush();
		} catch (Exception e) {
		}
		
		try {
			_BACK_LOG_WRITER_.close();
		} catch (Exception e) {
		}
		
		_BACK_LOG_WRITER_ = null;
		_CURRENT_LOG_FILENAME_ = null;		
	}

}

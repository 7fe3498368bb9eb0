/*
 * Picks log files out of a target directory: the entries are filtered through the naming rule,
 * sorted in natural String order, and either the greatest or the smallest one is returned. The
 * current filename is the shared state: getNextFilename hands it to the rule as the last file
 * before listing and then replaces it with the chosen name, so repeated calls advance through the
 * directory. setTargetDir and setNameRule must run before any listing, and setNamePatch must run
 * before getTargetFile.
 */
package moon.logprocess.module;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class LogFileFilterPps
{

	private static final Logger log = LoggerFactory.getLogger(LogFileFilterPps.class);

	protected File _TARGET_DIRECTORY_FILE_ = null;
	protected String _TARGET_DIRECTORY_ = null;
	protected String _CURRENT_LOG_FILENAME_ = null;

	protected LogFileNamingRule _LOG_NAME_RULE_ = null;
	protected LogFileNamePatch _LOG_NAME_PATCH_ = null;

	public LogFileFilterPps() {
	}

	public void setTargetDir(String dir) {
		_TARGET_DIRECTORY_ = dir;
		_TARGET_DIRECTORY_FILE_ = new File(dir);
	}

	public void setNameRule(LogFileNamingRule filter) {
		_LOG_NAME_RULE_ = filter;
	}

	public void setNamePatch(LogFileNamePatch patcher) {
		_LOG_NAME_PATCH_ = patcher;
	}

	public String getLastFilename() {
		// File.list returns null when the path is not a readable directory; that case and an empty
		// listing both end in a null result below.
		String _LOG_FILE_LIST_[] = _TARGET_DIRECTORY_FILE_.list(_LOG_NAME_RULE_);
		LinkedList list = new LinkedList();

		if(_LOG_FILE_LIST_ != null && _LOG_FILE_LIST_.length > 0) {
			for(int i = 0; i < _LOG_FILE_LIST_.length; i++)
				list.add(_LOG_FILE_LIST_[i]);

			// Natural String order, so "log_09" sorts before "log_10", but "log_9" sorts after
			// "log_10".
			Collections.sort(list);
	
			return (String)list.getLast();
		}
		return null;
	}

	public String getTargetDir() {
		return _TARGET_DIRECTORY_;
	}

	/**
	 * Maps the given id back to a filename through the patch and makes it the current file, so the
	 * next getNextFilename call starts after it.
	 */
	public synchronized String getTargetFile(String last_file_id) {
		_CURRENT_LOG_FILENAME_ = _LOG_NAME_PATCH_.getInverseInfo(last_file_id);
		
		return getWorkingFile();
	}

	public String getWorkingFile() {
		return _CURRENT_LOG_FILENAME_;
	}

	public String getNextFilename() {
		if(log.isDebugEnabled()) {
			log.debug(new StringBuilder(" Log Filter Select base filename : ").append(_CURRENT_LOG_FILENAME_).toString());
		}

		// The last-file hint is set only for this one listing and is cleared right after, so a
		// later getLastFilename lists with no hint.
		_LOG_NAME_RULE_.setLastFile(_CURRENT_LOG_FILENAME_);
		String _LOG_FILES_[] = _TARGET_DIRECTORY_FILE_.list(_LOG_NAME_RULE_);
		_LOG_NAME_RULE_.setLastFile(null);

		LinkedList list = new LinkedList();

		if(_LOG_FILES_ != null && _LOG_FILES_.length > 0) {
			for(int i = 0; i < _LOG_FILES_.length; i++)
				list.add(_LOG_FILES_[i]);
	
			Collections.sort(list);
			// The smallest accepted name becomes the new current file; when nothing is accepted,
			// the current file keeps its old value.
			_CURRENT_LOG_FILENAME_ = (String)list.getFirst();

			log.debug(new StringBuilder("Log Filter Select filename : ").append(_CURRENT_LOG_FILENAME_).toString());
			return _CURRENT_LOG_FILENAME_;	
		}
		return null;	
	}

	public String getNextFilename(boolean Y) {
		if(log.isDebugEnabled()) {
			log.debug(new StringBuilder(" Log Filter Select base filename : ").append(_CURRENT_LOG_FILENAME_).toString());
		}

		// With false, the hint is dropped, so the rule lists without a last file and the choice
		// restarts from the smallest accepted name.
		if(!Y) {
			_CURRENT_LOG_FILENAME_ = null;
		}

		_LOG_NAME_RULE_.setLastFile(_CURRENT_LOG_FILENAME_);	
		String _LOG_FILES_[] = _TARGET_DIRECTORY_FILE_.list(_LOG_NAME_RULE_);
		_LOG_NAME_RULE_.setLastFile(null);

		LinkedList list = new LinkedList();

		if(_LOG_FILES_ != null && _LOG_FILES_.length > 0) {
			for(int i = 0; i < _LOG_FILES_.length; i++)
				list.add(_LOG_FILES_[i]);
			Collections.sort(list);
			_CURRENT_LOG_FILENAME_ = (String)list.getFirst();
			log.debug(new StringBuilder("Log Filter Select filename : ").append(_CURRENT_LOG_FILENAME_).toString());
			return _CURRENT_LOG_FILENAME_;
		}
		log.debug(new StringBuilder("<IF OUT >Log Filter Select filename : ").append(_CURRENT_LOG_FILENAME_).toString());
		return null;
	}

	public void setCurrFilename(String filename) {
		_CURRENT_LOG_FILENAME_ = filename;
	}

	/**
	 * Joins with "/" whatever the platform separator is; for example, dir "/logs" and "a.log" give
	 * "/logs/a.log".
	 */
	public String getFullName(String filename) {
		return _TARGET_DIRECTORY_.concat("/").concat(filename);
	}
}

/*
 * Chooses which log files in one directory are processed, and in what order. The naming rule acts
 * as the filename filter for File.list and decides which names qualify. getNextFilename sets the
 * rule's last file to the current name so that only later names pass, then takes the lowest of
 * those in sorted order and makes it current. getLastFilename returns the highest matching name,
 * and getTargetFile uses the name patch to turn a stored id back into a file name.
 */
package moon.logprocess.module;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로그 파일의 검색을 위한 패턴이 프로젝트 마다 달라 커스터 마이징 할 수 있다.
 * 
 *
 */
public class LogFileFilter {

	private static final Logger log = LoggerFactory.getLogger(LogFileFilter.class);
	
	
	protected File _TARGET_DIRECTORY_FILE_ = null;
	protected String _TARGET_DIRECTORY_ = null;
	/**
	 * The name that the next search starts after. It is set by getNextFilename, getTargetFile or
	 * setCurrFilename.
	 */
	protected String _CURRENT_LOG_FILENAME_ = null;
	
	/*
	 * 분석 대상 파일을 선정을 위핸 파일 필터, 로그 파일 검색을 위해 패턴을 제공한다. 프로젝트 마다 로그 파일의 종류에 따라 커스터 마이징 해서 사용한다.
	 */
	protected LogFileNamingRule _LOG_NAME_RULE_ = null;
	
	protected LogFileNamePatch _LOG_NAME_PATCH_ = null;
	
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
	
	/**
	 * Sorting uses string order, so the last element is the greatest name. Returns null when
	 * nothing matches or when the directory cannot be listed, since File.list returns null in that
	 * case.
	 */
	public String getLastFilename() {
		String [] _LOG_FILE_LIST_ = _TARGET_DIRECTORY_FILE_.list(_LOG_NAME_RULE_);
		LinkedList list = new LinkedList();
		if(_LOG_FILE_LIST_ != null && _LOG_FILE_LIST_.length > 0) {
			for (int i = 0; i < _LOG_FILE_LIST_.length; i++) {
				list.add(_LOG_FILE_LIST_[i]);
			}
			
			Collections.sort(list);
			return (String) list.getLast();
		}
		return null;
	}
	
	public String getTargetDir() {
		return _TARGET_DIRECTORY_;
	}
	
	/**
	 * Maps an id back to a file name through the patch and makes it current, so the next
	 * getNextFilename resumes after that file.
	 */
	public synchronized String getTargetFile(String last_file_id) {
		_CURRENT_LOG_FILENAME_ = _LOG_NAME_PATCH_.getInverseInfo(last_file_id);
		return getWorkingFile();
	}
	
	public String getWorkingFile() {
		return _CURRENT_LOG_FILENAME_;
	}
	
	public String getNextFilename() {
		if (log.isDebugEnabled()) {
			log.debug(" Log Filter Select base filename : " + _CURRENT_LOG_FILENAME_);
		}
		
		// The rule narrows the listing here, and is then reset to null so that other listings,
		// such as getLastFilename, see every matching file.
		_LOG_NAME_RULE_.setLastFile(_CURRENT_LOG_FILENAME_);
		String [] _LOG_FILES_ = _TARGET_DIRECTORY_FILE_.list(_LOG_NAME_RULE_);
		_LOG_NAME_RULE_.setLastFile(null);
		LinkedList list = new LinkedList();
		if(_LOG_FILES_ != null && _LOG_FILES_.length > 0) {
			for (int i = 0; i < _LOG_FILES_.length; i++) {
				list.add(_LOG_FILES_[i]);
			}
			Collections.sort(list);
			// With current a1.log and files a1.log, a2.log and a3.log, the rule keeps a2.log and
			// a3.log, and a2.log is chosen.
			_CURRENT_LOG_FILENAME_ = (String) list.getFirst();
			
			log.debug("Log Filter Select filename : " + _CURRENT_LOG_FILENAME_);
			return _CURRENT_LOG_FILENAME_;
		}
	
		// The current name stays unchanged when nothing newer exists, so a later call searches
		// again from the same point.
		return null;
	}
	
	public void setCurrFilename(String filename) {
		_CURRENT_LOG_FILENAME_ = filename;
	}
	
	/**
	 * 파일명에대한 full path를 구한다.
	 * @param filename 파일명
	 * @return full path
	 */
	public String getFullName(String filename) {
		// Joins the two parts with a forward slash, so directory /logs and name a.log give
		// /logs/a.log.
		return _TARGET_DIRECTORY_.concat("/").concat(filename);
	}
}

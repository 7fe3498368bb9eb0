/*
 * Picks the starting log file for processing, bound to LogFileFilterPps. With no argument, init
 * takes that filter's next filename; otherwise it takes the patch's inverse of the given id
 * string, and records the result as the working filename.
 */
package moon.logprocess.module;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;

public class LogProcessorPps extends Name
{
	private static final Logger log = LoggerFactory.getLogger(LogProcessorPps.class);

	protected LogFileFilterPps _LOG_FILE_FILTER_ = null;
	protected LogFileNamingRule _LOG_FILE_NAMING_RULE_ = null;
	protected LogFileNamePatch _LOG_FILE_NAME_PATCH_ = null;

	protected String _CURRENT_LOG_FILENAME_ = null;

	public LogProcessorPps() {
		if(log.isDebugEnabled());
	}

	public void setFileFilter(LogFileFilterPps myFilter) {
		_LOG_FILE_FILTER_ = myFilter;
	}

	public void setNamePatch(LogFileNamePatch tmpNamePatch) {
		_LOG_FILE_NAME_PATCH_ = tmpNamePatch;
	}

	public void setNamingRule(LogFileNamingRule tmpNamingRule) {
		_LOG_FILE_NAMING_RULE_ = tmpNamingRule;
	}

	public boolean init() throws Exception {
		return init(null);
	}

	public boolean init(Object initial) throws Exception
	{
		// init() with no argument comes here, and getNextFilename also moves the filter's own
		// current file forward as a side effect.
		if(initial == null) {
			_CURRENT_LOG_FILENAME_ = _LOG_FILE_FILTER_.getNextFilename();
		}
		else {
			_CURRENT_LOG_FILENAME_ = _LOG_FILE_NAME_PATCH_.getInverseInfo((String)initial);
		}
		// True only when a filename was found.
		if(_CURRENT_LOG_FILENAME_ != null) return true;
		return false;
	}

	public String getWorkingFileName() {
		return _CURRENT_LOG_FILENAME_;
	}
}

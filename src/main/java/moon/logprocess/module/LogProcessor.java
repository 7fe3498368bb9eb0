/*
 * Finds the log file a processor starts from and keeps it as the working filename: either the
 * filter's next file or the name that the name patch maps a given id back to. Depending on which
 * branch init takes, the filter or the patch must be set beforehand.
 */
package moon.logprocess.module;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;

public class LogProcessor extends Name
{
	private static final Logger log = LoggerFactory.getLogger(LogProcessor.class);

	protected LogFileFilter _LOG_FILE_FILTER_ = null;
	protected LogFileNamingRule _LOG_FILE_NAMING_RULE_ = null;
	protected LogFileNamePatch _LOG_FILE_NAME_PATCH_ = null;

	protected String _CURRENT_LOG_FILENAME_ = null;

	public LogProcessor() {
		if(log.isDebugEnabled());
	}

	public void setFileFilter(LogFileFilter myFilter) {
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

	/**
	 * A non-null argument must be a String because it is cast before use; the result is false when
	 * the chosen source yields null.
	 */
	public boolean init(Object initial) throws Exception
	{
		if(initial == null) {
			_CURRENT_LOG_FILENAME_ = _LOG_FILE_FILTER_.getNextFilename();
		}
		else {
			_CURRENT_LOG_FILENAME_ = _LOG_FILE_NAME_PATCH_.getInverseInfo((String)initial);
		}
		if(_CURRENT_LOG_FILENAME_ != null) return true;
		return false;
	}

	public String getWorkingFileName() {
		return _CURRENT_LOG_FILENAME_;
	}
}

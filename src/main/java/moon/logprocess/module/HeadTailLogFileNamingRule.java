/*
 * Filters log file names by a configured prefix and suffix. Once a last file is set, it passes
 * only the names that sort after that file.
 */
package moon.logprocess.module;

import java.io.File;
import java.util.Properties;

public class HeadTailLogFileNamingRule extends LogFileNamingRule {
	protected String _START_INDEX_ = null;
	protected String _END_INDEX_   = null;
	
	/**
	 * Must run before accept, because startsWith and endsWith throw on a null prefix or suffix.
	 */
	public void init(Object obj) {
		Properties prop = (Properties)obj;
		_START_INDEX_ = prop.getProperty("log.head");
		_END_INDEX_   = prop.getProperty("log.tail");
	}
	
	/**
	 * With head app_, tail .log and last file app_2.log, app_3.log passes while app_2.log and
	 * app_1.log fail. compareTo uses plain string order, so app_10.log counts as earlier than
	 * app_2.log.
	 */
	public boolean accept(File dir, String name) {
		boolean __TMP_ACCEPT__ = (_LAST_FILE_NAME_ == null);
		if (!__TMP_ACCEPT__) {
			__TMP_ACCEPT__ = name.compareTo(_LAST_FILE_NAME_) > 0;
		}
		
		if (name.startsWith(_START_INDEX_) && name.endsWith(_END_INDEX_)) {
			if (__TMP_ACCEPT__)	{
				return true;
			}
		}
		return false;
	}
}

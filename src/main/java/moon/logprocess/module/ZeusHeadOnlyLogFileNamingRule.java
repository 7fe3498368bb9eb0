package moon.logprocess.module;

import java.io.File;
import java.util.Properties;

/**
 * Accepts file names that start with the "log.head" property and come after the last file.
 */
public class ZeusHeadOnlyLogFileNamingRule extends LogFileNamingRule
{
	protected String START_INDEX = null;
	protected int SIZE_INDEX = 0;

	public void init(Object obj) {
		Properties prop = (Properties)obj;
		START_INDEX = prop.getProperty("log.head");
		SIZE_INDEX = START_INDEX.length();
	}

	public boolean accept(File dir, String name) {
		boolean __TMP_ACCEPT__ = (_LAST_FILE_NAME_ == null);

		if(__TMP_ACCEPT__ == false) {
			if(name.startsWith(START_INDEX) == false) return false;

			int iLength = name.length();

			// The key is the last 4 characters followed by the 4 before them. For "head_abcd0007"
			// the key is "0007abcd". The last name's key is taken the same way from its own length.
			int lLength = _LAST_FILE_NAME_.length();
			String name_index = new StringBuilder(name.substring(iLength -4)).append(name.substring(iLength-8, iLength-4)).toString();
			String last_index = new StringBuilder(_LAST_FILE_NAME_.substring(lLength -4)).append(_LAST_FILE_NAME_.substring(lLength-8, lLength-4)).toString();
	
			__TMP_ACCEPT__ = (name_index.compareTo(last_index) > 0);
		}
            	if(name.startsWith(START_INDEX) && __TMP_ACCEPT__) return true;
		return false;
	}
}

/*
 * Builds a list of every file found beneath one base directory whose name ends with a given
 * suffix. The constructor runs the whole search, so the list is complete once construction
 * returns. The search recurses depth-first into subdirectories.
 */
package pluto.io;

import java.io.File;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryFileList extends LinkedList {
	private final static Logger log = LoggerFactory.getLogger(DirectoryFileList.class);

	protected String BASE_DIRECTORY = null;
	protected String APPENDIX = null;
	
	/**
	 * If base is not a listable directory, listFiles returns null and the list stays empty rather
	 * than failing.
	 */
	public DirectoryFileList(String base, String name) throws Exception {
		BASE_DIRECTORY = base;
		APPENDIX = name;
		
		search(new File(BASE_DIRECTORY));
	}
	
	protected void search(File __ROOT_DIRECTORY__) throws Exception {
		if (log.isDebugEnabled()) log.debug(__ROOT_DIRECTORY__.getName() + " Seach Start... ");
		
		if (__ROOT_DIRECTORY__.getName().equals(".") || __ROOT_DIRECTORY__.getName().equals("..")) {
			if (log.isDebugEnabled()) log.debug(__ROOT_DIRECTORY__.getName() + " is root directory so skip ");
			return;
		}
		
		File __SUB_FILE_LIST__[] = __ROOT_DIRECTORY__.listFiles();
		if (__SUB_FILE_LIST__ == null) {
			if (log.isDebugEnabled()) log.debug(__ROOT_DIRECTORY__.getName() + " cannot be listed so skip ");
			return;
		}
		
		for (int i = 0; i < __SUB_FILE_LIST__.length; i++) {
			if (__SUB_FILE_LIST__[i].isDirectory()) {
				search(__SUB_FILE_LIST__[i]);
			} else {
				// A null suffix accepts every file. Otherwise the match is case-sensitive: ".txt"
				// matches "a.txt" but not "a.TXT".
				if (APPENDIX == null || __SUB_FILE_LIST__[i].getName().endsWith(APPENDIX)) {
					super.addLast(__SUB_FILE_LIST__[i]);
				}
			}
		}
	}
}

/*
 * Accepts a file name only when it starts with header and ends with footer; a null header or
 * footer throws NullPointerException.
 */
package pluto.io;

import java.io.File;
import java.io.FilenameFilter;

public class HeadTailFilenameFilter implements FilenameFilter {
	protected String header = null;
	protected String footer = null;
	
	public HeadTailFilenameFilter(String start, String end) {
		header = start;
		footer = end;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		if (name.startsWith(header) && name.endsWith(footer)) return true;
		
		return false;
	}
}

/*
 * Keeps a pool of at most ten open read-only files, keyed by path, and copies byte ranges of those
 * files to output streams. getInstance returns the cached reader for a path, opens a new one while
 * the pool has room, and otherwise reopens the least recently read reader on the new path.
 * inner_get stamps the reader's last-use time, seeks, and copies through the reader's own
 * 4096-byte buffer. getInstance locks the class and inner_get locks the reader, so two copies
 * never share one buffer or file position.
 */
package venus.spool.common.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongMappingSpoolReader {

	private static final Logger log = LoggerFactory.getLogger(LongMappingSpoolReader.class);

	/**
	 * Maps each file path to its reader and never holds more than CONTAIN_LIMIT entries.
	 */
	private static Hashtable INNER_CONTAINER = null;
	private static final int CONTAIN_LIMIT = 10;

	public static final int __BUFFER_SIZE__ = (1 << 12);

	/**
	 * One exception instance is thrown for every short read, so its stack trace points at class
	 * loading rather than the failing read.
	 */
	private static IOException INTEREX = null;
	
	static {
		INNER_CONTAINER = new Hashtable();
		INTEREX = new IOException("FileRead is Interrupted");
	}
	
	public static final synchronized LongMappingSpoolReader getInstance(String KEY) throws Exception {

		LongMappingSpoolReader ReturnValue = (LongMappingSpoolReader)INNER_CONTAINER.get(KEY);
		if ( ReturnValue != null ) {
			return ReturnValue;
		}
		if ( INNER_CONTAINER.size() < CONTAIN_LIMIT ) {
			ReturnValue = new LongMappingSpoolReader();
			ReturnValue.setTargetFile(KEY);
			INNER_CONTAINER.put(ReturnValue.getID(), ReturnValue);
			return ReturnValue;
		}

		// container is full: reuse the reader that was used least recently
		long __COMPARE_TIME__ = System.currentTimeMillis();

		Enumeration ENUM = INNER_CONTAINER.elements();

		while ( ENUM.hasMoreElements() ) {

			LongMappingSpoolReader tmpReader = (LongMappingSpoolReader)ENUM.nextElement();

			// A reader that has never been read still holds -1, so it wins over any used one. On
			// equal times, the reader enumerated later is taken.
			if ( __COMPARE_TIME__ >= tmpReader.getLastTime() ) {
				__COMPARE_TIME__ = tmpReader.getLastTime();
				ReturnValue = tmpReader;
			}
		}
		// Remove under the old ID first, because setTargetFile replaces the ID.
		// Holding the reader's lock lets a read in progress finish before the file is switched.
		synchronized ( ReturnValue ) {
			INNER_CONTAINER.remove(ReturnValue.getID());
			ReturnValue.setTargetFile(KEY);
			INNER_CONTAINER.put(ReturnValue.getID(), ReturnValue);
		}
		return ReturnValue;
	}

	/**
	 * Stays -1 until the first inner_get, which makes a freshly opened reader the first choice for
	 * reuse.
	 */
	private long LAST_EXEC_TIME = -1;
		
	private RandomAccessFile INNER_READER = null;
	private String ID = "^^";

	private byte[] __INNER_BUFFER__ = null;

	private LongMappingSpoolReader()
	{
		__INNER_BUFFER__ = new byte[__BUFFER_SIZE__];
		if ( log.isDebugEnabled() ) {
		}
	}
	
	private void setTargetFile(String filename) throws Exception
	{
		// Closes the current file before opening the next, so a reused reader does not keep the
		// old handle open.
		if ( INNER_READER != null ) {
			INNER_READER.close();
		}
		this.INNER_READER = new RandomAccessFile(filename, "r");
		this.ID = filename;
	}
	
	private String getID()
	{
		return this.ID;
	}
	
	private long getLastTime()
	{
		return this.LAST_EXEC_TIME;
	}

	/**
	 * Copies bytes from start up to end, excluding end. For 0 to 10000, it reads 4096, 4096, then
	 * 1808. Any read that returns fewer bytes than requested stops the copy with INTEREX.
	 */
	public synchronized void inner_get(long __START__, long __END__, OutputStream __OUT_BUFFER__) throws Exception
	{
		this.LAST_EXEC_TIME = System.currentTimeMillis();

		long __LENGTH__ = __END__ - __START__;

		this.INNER_READER.seek(__START__);

		while ( __LENGTH__ > 0 ) {

			if ( __LENGTH__ > __BUFFER_SIZE__ ) {
				int size = this.INNER_READER.read(this.__INNER_BUFFER__);
				if ( size != __BUFFER_SIZE__ ) {
					throw INTEREX;
				}
				__OUT_BUFFER__.write(this.__INNER_BUFFER__);
			}
			else {
				int size = this.INNER_READER.read(this.__INNER_BUFFER__, 0 , (int)__LENGTH__);
				if ( size != (int)__LENGTH__ ) {
					throw INTEREX;
				}
				__OUT_BUFFER__.write(this.__INNER_BUFFER__, 0, size);
			}
			// Subtracts a full buffer even after the last partial chunk, so the length drops to
			// zero or below and the loop ends.
			__LENGTH__ -= __BUFFER_SIZE__;
		}
		return;
	}
}

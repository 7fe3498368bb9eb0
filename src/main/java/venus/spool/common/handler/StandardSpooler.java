/*
 * Appends records as text lines to a spool file and rotates that file into a waiting file when it
 * grows too large or when the caller decides it is old enough. init must run first. It reads the
 * directory, the age and count limits and the file name prefixes and suffixes from Properties. It
 * then deletes leftover sending files and renames leftover spooling files to waiting files.
 * addSpool opens a file on demand, writes and flushes each record, and switches files past the
 * count limit. storeNext tells the caller when the current file has outlived STORE_TIME, and
 * switchSpool does the rename and reopen.
 */
package venus.spool.common.handler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.HeadTailFilenameFilter;
import pluto.io.eMsFileWriter;
import pluto.util.Cal;

public class StandardSpooler implements Spooler {

	private static final Logger log = LoggerFactory.getLogger(StandardSpooler.class);
	
	public static final String name = "StandardSpooler";

	/**
	 * Thirty minutes in milliseconds: 60 * 1000 * 30 = 1,800,000.
	 */
	public static final long DEFAULT_STORE_TIME = (60 * 1000) * 30;
	public static final int DEFAULT_MAX_STORE_COUNT = 10000;

	/**
	 * These static values are shared by every instance, and init overwrites them from its
	 * properties.
	 */
	public static long STORE_TIME = DEFAULT_STORE_TIME;
	public static int MAX_STORE_COUNT = DEFAULT_MAX_STORE_COUNT;

	private static String STORE_BASE_DIR = null;
	
	private static String STORE_WORK_FILE_HEADER = null;
	private static String STORE_WORK_FILE_EXT = null;
	
	private static String STORE_WAIT_FILE_HEADER = null;
	private static String STORE_WAIT_FILE_EXT = null;

	private static String STORE_WORKING_FILE_HEADER = null;
	private static String STORE_WORKING_FILE_EXT = null;

	/**
	 * The open spool file, its path, its line count and its open time, all guarded by this
	 * instance's lock.
	 */
	private eMsFileWriter writer = null;
	private String current_spool_file = null;
	private int spool_count = 0;
	private long create_time = -1;

	public StandardSpooler()
	{
		this.create_time = System.currentTimeMillis();
	}

	/**
	 * The argument must be a Properties object. File paths in addSpool and switchSpool are built
	 * from STORE_BASE_DIR, so init must come first.
	 */
	public static void init(Object prop) throws Exception
	{
		Properties tmp = (Properties)prop;
		
		STORE_BASE_DIR = tmp.getProperty("work.dir");

		if ( STORE_BASE_DIR == null ) {
			throw new RuntimeException("store.dir param is not set... ");
		}
		new File(STORE_BASE_DIR).mkdirs();

		try {
			// max.age is given in minutes, so 10 becomes 600,000 ms. A missing or non-numeric
			// value throws inside the try and leaves the previous STORE_TIME.
			STORE_TIME = Long.parseLong(tmp.getProperty("max.age")) * 60 * 1000;
		}
		catch ( Exception ignore ) {
		}

		if ( log.isDebugEnabled() ) {
			log.debug("MAX AGE:"+STORE_TIME);
		}

		STORE_WORK_FILE_HEADER = tmp.getProperty("work.file.header", "ResendQue");
		STORE_WORK_FILE_EXT = tmp.getProperty("work.file.ext", ".spooling");
		STORE_WAIT_FILE_HEADER = tmp.getProperty("wait.file.header", "Resending");
		STORE_WAIT_FILE_EXT = tmp.getProperty("wait.file.ext", ".work");
		STORE_WORKING_FILE_HEADER = tmp.getProperty("send.file.header", "QueProcess");
		STORE_WORKING_FILE_EXT = tmp.getProperty("send.file.ext", ".sending");

		try {
			// If store.limit is missing or not a number, MAX_STORE_COUNT keeps its previous value.
			MAX_STORE_COUNT = Integer.parseInt(tmp.getProperty("store.limit"));
		}
		catch ( Exception ignore ) {
		}

		if ( log.isDebugEnabled() ) {
			log.debug("MAX_STORE_COUNT:"+MAX_STORE_COUNT);
		}

		log.debug("DELETE BEFORE WORKING FILES");
		
		// Files with the sending header and suffix left from an earlier run are deleted, not
		// requeued.
		FilenameFilter workingFileFilter = new HeadTailFilenameFilter(STORE_WORKING_FILE_HEADER, STORE_WORKING_FILE_EXT);
		File base = new File(STORE_BASE_DIR);
		String[] working_files = base.list(workingFileFilter);
		for ( int i = 0 ; i < working_files.length ; i++ ) {
			String tmpFilename = STORE_BASE_DIR + File.separator + working_files[i];
			if ( log.isDebugEnabled() ) {
				log.debug("StandardSpooler before working file delete=>"+tmpFilename);
			}
			File source = new File(tmpFilename);
			source.delete();
		}

		log.debug("RENAME BEFORE SPOOLING FILES");

		// Spooling files left over are turned into waiting files, each with a target name computed
		// at the moment of its rename.
		FilenameFilter tmpFilter = new HeadTailFilenameFilter(STORE_WORK_FILE_HEADER, STORE_WORK_FILE_EXT);
		File dir = new File(STORE_BASE_DIR);
		String[] files = dir.list(tmpFilter);
		for ( int i = 0 ; i < files.length ; i++ ) {
			String tmpFilename = STORE_BASE_DIR + File.separator + files[i];
			String TargetFileName = STORE_BASE_DIR + File.separator + STORE_WAIT_FILE_HEADER + Cal.getSerialDate() + STORE_WAIT_FILE_EXT;
			File source = new File(tmpFilename);
			File target = new File(TargetFileName);
			source.renameTo(target);
			try {
				Thread.currentThread();
				Thread.sleep(500);
			}
			catch ( Exception ignore ) {
			}
		}
	}

	public static String getName() { return name; };

	/**
	 * Flush and close errors are swallowed, including the case where no file was ever opened. The
	 * writer field is not cleared.
	 */
	public void clean()
	{
		try {
			writer.flush();
		}
		catch ( Exception ignore ) {
		}

		try {
			writer.close();
		}
		catch ( Exception ignore ) {
		}
	}
	
	/**
	 * A null record is ignored. Each record is written as its toString on one line and flushed at
	 * once.
	 */
	public synchronized void addSpool(Object spool) throws Exception
	{
		if ( spool == null ) {
			return;
		}
		// The writer is null before the first record and after a failed switchSpool, so a fresh
		// spool file is started then.
		if ( this.writer == null )
		{
			this.current_spool_file = STORE_BASE_DIR + File.separator + STORE_WORK_FILE_HEADER + Cal.getSerialDate() + STORE_WORK_FILE_EXT;
			this.writer = new eMsFileWriter(this.current_spool_file);
			this.create_time = System.currentTimeMillis();
			this.spool_count = 0;
		}

		if ( this.writer != null ) {
			try {
				this.writer.println(spool.toString());
				this.writer.flush();
				this.spool_count++;
			}
			catch(Exception e) {
				log.error("SPOOLER", e);

				// After a write error, the writer is closed and the same file is reopened for a
				// single retry. If the retry fails too, the exception reaches the caller.
				try {
					this.writer.close();
				}
				catch ( Exception ignore ) {
				}

				this.writer = new eMsFileWriter(this.current_spool_file, true);
				this.writer.println(spool.toString());
				this.writer.flush();
				
				this.spool_count++;
			}
		}
		// Rotation happens only once the count exceeds the limit. With 10000, the switch follows
		// the 10001st line, so a file holds MAX_STORE_COUNT + 1 lines.
		if ( this.spool_count > MAX_STORE_COUNT ) {
			switchSpool();
		}
	}
	
	/**
	 * While nothing is spooled, the clock keeps resetting, so an empty file is never reported as
	 * due. With STORE_TIME 1,800,000 and create_time 0, a call at 1,800,001 returns true.
	 */
	public synchronized boolean storeNext() 
	{
		if ( log.isDebugEnabled() ) {
			log.debug("[Spooler] check next current : "+spool_count+" create time: "+create_time+" now : "+ System.currentTimeMillis());
			log.debug("result:"+((System.currentTimeMillis() - create_time) > STORE_TIME));
		}
		
		log.info("[Spooler] check next current : "+spool_count+" create time: "+create_time+" now : "+ System.currentTimeMillis());
		
		if ( spool_count == 0 ) {
			create_time = System.currentTimeMillis();
		}

		if ( ( System.currentTimeMillis() - create_time) > STORE_TIME ) {
			return true;
		}
		return false;
	}

	public synchronized void switchSpool() throws Exception 
	{
		try {
			this.writer.flush();
		}
		catch ( Exception e ) {
		}

		try {
			this.writer.close();
		}
		catch ( Exception e ) {
		}

		try { Thread.sleep(1000); } catch ( Exception ignore ) {}

		try {
			File tmpFile = new File(this.current_spool_file);
			String swap_filename = STORE_BASE_DIR + File.separator + STORE_WAIT_FILE_HEADER + Cal.getSerialDate() + STORE_WAIT_FILE_EXT;
			// A failed rename is only logged. A new spool file is opened anyway, and the old one
			// stays under its spooling name.
			if ( ! tmpFile.renameTo(new File(swap_filename)) ) {
				log.info("SWAPING FILE FAIL:"+this.current_spool_file+"=>"+swap_filename);
			}
			tmpFile = null;
			
			this.current_spool_file = STORE_BASE_DIR + File.separator + STORE_WORK_FILE_HEADER + Cal.getSerialDate() + STORE_WORK_FILE_EXT;
			this.writer = new eMsFileWriter(this.current_spool_file);
			this.create_time = System.currentTimeMillis();
			this.spool_count = 0;
		}
		catch(Exception e) {
			// Clearing the writer makes the next addSpool open a new file instead of using a
			// closed one.
			log.error("SPOOLER", e);
			this.writer = null;
		}
	}
}

/*
 * Keeps a table of SpoolInfo objects keyed by spool ID, backed by XML files stored in
 * subdirectories named after the first eight characters of each ID. A static initializer creates
 * the single monitor instance and starts it with CHECK_INTERVAL as its cycle; its check() drops
 * entries whose expire() returns true. init must run before any registration, because the
 * registration methods build paths from the base directory and file extension it stores.
 * Registration writes the spool to XML, reads it back, sets a file or URL path on the copy, writes
 * a "copy_" file and caches the copy. Lookups try the table first, then scan the directory and
 * cache whatever they load.
 */
package venus.spool.common.basic;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.schedule.ScheduledMonitor;

/**
 * @Class Name : SpoolInfoManager.java
 */
public class SpoolInfoManager extends ScheduledMonitor
{
	private static final Logger log = LoggerFactory.getLogger(SpoolInfoManager.class);

	/**
	 * 1 * 60 * 1000 = 60,000; the constructor passes it to ScheduledMonitor as the scan cycle.
	 */
	public final static long CHECK_INTERVAL = 1 * 60 * 1000; // DUE 60 Sec(1
																// Minute)

	private static String INFO_SAVE_BASE_DIR = null;

	private static String INFO_SAVE_BASE_URL = null;

	private static String INFO_SAVE_FILE_EXT = null;

	private static String INFO_DTD_LOCATION = null;

	private static String INFO_XML_CHARSET = null;
	private static String INFO_XML_OUT_CHARSET = null;

	/**
	 * Guards puts and removes on SPOOL_INFO_HASH; the synchronized static methods also lock the
	 * class, but check(), getSpoolInfo and checkSpoolInfo hold only this lock.
	 */
	public static Object lock = new Object();

	/**
	 * Spool ID to SpoolInfo; filled by putSpoolInfo and by the file lookups, and emptied by
	 * check() on expiry or by destroy().
	 */
	private static Hashtable SPOOL_INFO_HASH = null;

	public static String name = "SpoolInfoManager";

	private static SpoolInfoManager INNER_MANAGER = null;

	/**
	 * Maps "ID|serverName" to the stored spool info path written by registParallelSpoolInfo or
	 * setParallelSvrSpoolInfo.
	 */
	private static Hashtable PARALLEL_SVR_SPOOLINFO = null;

	/**
	 * Runs at class load, so the monitor and both tables exist before init() is ever called.
	 */
	static
	{
		INNER_MANAGER = new SpoolInfoManager();
		INNER_MANAGER.start();
	}

	public synchronized static void unload() throws Exception
	{
		INNER_MANAGER.close();
	}

	/**
	 * Unset keys fall back to ".xml", "euc-kr" and "KSC5601". With no base URL, the DTD location
	 * is passed to SpoolInfo as given. Otherwise the DTD is copied into the base directory and
	 * referenced through the URL.
	 */
	public synchronized static void init(Object prop) throws Exception
	{
		Properties tmp = (Properties) prop;
		INFO_SAVE_BASE_DIR = tmp.getProperty("base.dir");
		INFO_SAVE_BASE_URL = tmp.getProperty("base.url");
		INFO_SAVE_FILE_EXT = tmp.getProperty("file.ext", ".xml");
		INFO_DTD_LOCATION = tmp.getProperty("dtd.location");
		INFO_XML_CHARSET = tmp.getProperty("info.xml.charset", "euc-kr");
		INFO_XML_OUT_CHARSET = tmp.getProperty("info.out.charset", "KSC5601");

		// DTD file copy to spool base directory
		if (INFO_SAVE_BASE_URL == null
				|| INFO_SAVE_BASE_URL.trim().equals(""))
		{
			SpoolInfo.setDTDLocation(INFO_DTD_LOCATION);
		}
		else
		{
			String xmlDtd = FileElement.getFileBody(INFO_DTD_LOCATION);

			// Taking the larger of the two indexes handles either separator, e.g.
			// "../conf/venus_spoolinfo.dtd" gives 7 and -1, so the name is "venus_spoolinfo.dtd";
			// with no separator both are -1 and the whole string is kept.
			int i = INFO_DTD_LOCATION.lastIndexOf("/");
			int j = INFO_DTD_LOCATION.lastIndexOf("\\");

			String xmlDtdFileOnlyName = INFO_DTD_LOCATION
					.substring(Math.max(i, j) + 1);

			FileElement.toFile(INFO_SAVE_BASE_DIR + File.separator
					+ xmlDtdFileOnlyName, xmlDtd);
			SpoolInfo.setDTDLocation(INFO_SAVE_BASE_URL + "/"
					+ xmlDtdFileOnlyName);
		}
		SpoolInfo.setEncoding(INFO_XML_CHARSET);
		SpoolInfo.setFileEncoding(INFO_XML_OUT_CHARSET);

		// Checked only after the DTD and encodings have been applied to SpoolInfo.
		if (INFO_SAVE_BASE_DIR == null)
		{
			throw new RuntimeException("SpoolBaseDirectory " + " parameter is not set!!!");
		}
		new File(INFO_SAVE_BASE_DIR).mkdirs();
	}

	public synchronized static void destroy() throws Exception
	{
		// Clears both tables but leaves the monitor running; unload() is what closes it.
		SPOOL_INFO_HASH.clear();
		PARALLEL_SVR_SPOOLINFO.clear();
	}

	private SpoolInfoManager() {
		super(CHECK_INTERVAL);

		SPOOL_INFO_HASH = new Hashtable();
		PARALLEL_SVR_SPOOLINFO = new Hashtable();
	}

	@Override
	protected void check() throws Exception
	{
		Enumeration elements = SPOOL_INFO_HASH.elements();

		SpoolInfo tmpInfo = null;

		if (log.isDebugEnabled())
			log.debug("SpoolInfoManager Scan start...");

		/* check to in-memory */
		while (elements.hasMoreElements())
		{
			tmpInfo = (SpoolInfo) elements.nextElement();
			// Expired entries are removed by ID under the lock; the scan itself does not hold the
			// lock.
			if (tmpInfo.expire())
			{
				synchronized(lock)
				{
					log.info(tmpInfo.getID() + " is removed from SpoolManager");
					SPOOL_INFO_HASH.remove(tmpInfo.getID());
				}
			}
		}

		if (log.isDebugEnabled())
			log.debug("SpoolInfoManager Scan end...");
	}

	/**
	 * Builds "ID_sendState_divideSeq", e.g. ID "ABCDEFGH01", state "R", seq 3 gives
	 * "ABCDEFGH01_R_3" before the extension is added.
	 */
	public synchronized static void registSpoolInfo(SpoolInfo spool) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append(spool.getID()).append("_")
				.append(spool.getSendState());
		sb.append("_")
				.append(spool.getSpoolDivideScheduleSeq());

		registSpoolInfo(spool, sb.toString());
	}
	
	public synchronized static void registSpoolInfo(SpoolInfo spool, String file_name) throws Exception
	{
		// substring(0, 8) throws for IDs shorter than eight characters.
		String store_file_name = FileElement.CheckSubDirectory(INFO_SAVE_BASE_DIR,
				spool.getID().substring(0, 8)) + "/";
		
		file_name = file_name + INFO_SAVE_FILE_EXT;
		File outFile = new File(store_file_name + file_name);
		// An existing file is deleted so the new XML replaces it.
		if (outFile.exists())
			outFile.delete();

		SpoolInfo.toXmlFile(store_file_name + file_name, spool);
		// The cached object is the one re-read from the file, not the argument, so only what
		// survives the XML round trip is kept.
		SpoolInfo returnValue = SpoolInfo.XmlToSpoolInfo(store_file_name + file_name);

		String path = store_file_name + file_name;
		if (INFO_SAVE_BASE_URL != null)
		{
			// With a base URL, the first base-dir-length characters of the store directory are
			// replaced by the URL, giving base URL + subdirectory + file name.
			int i = INFO_SAVE_BASE_DIR.length();
			path = INFO_SAVE_BASE_URL + store_file_name.substring(i) + file_name;
		}

		returnValue.setSpoolInfoPath(path);

		// Only the "copy_" file carries the path, because the path is set after the first file was
		// written.
		SpoolInfo.toXmlFile(store_file_name + "copy_" + file_name, returnValue);

		// check is false, so any cached entry with the same ID is replaced.
		putSpoolInfo(returnValue, false);
		
		log.info(spool.getID() + " is registered in SpoolManager");
	}
	
	public synchronized static void registParallelSpoolInfo(SpoolInfo spool, String curSvrName) throws Exception
	{
		// Uses the server name where registSpoolInfo uses the divide schedule sequence, so each
		// server gets its own file for the same ID and send state.
		String file_name = spool.getID() + "_"
                + spool.getSendState() + "_" + curSvrName;
		String store_file_name = FileElement.CheckSubDirectory(INFO_SAVE_BASE_DIR,
				spool.getID().substring(0, 8)) + "/";
		
		file_name = file_name + INFO_SAVE_FILE_EXT;
		File outFile = new File(store_file_name + file_name);
		if (outFile.exists())
			outFile.delete();

		SpoolInfo.toXmlParallelFile(store_file_name + file_name, spool, curSvrName);
		SpoolInfo returnValue = SpoolInfo.XmlToSpoolInfo(store_file_name + file_name);

		String path = store_file_name + file_name;
		if (INFO_SAVE_BASE_URL != null)
		{
			int i = INFO_SAVE_BASE_DIR.length();
			path = INFO_SAVE_BASE_URL + store_file_name.substring(i) + file_name;
		}

		returnValue.setSpoolInfoPath(path);
		
		PARALLEL_SVR_SPOOLINFO.put(spool.getID()+"|"+curSvrName, path);

		SpoolInfo.toXmlFile(store_file_name + "copy_" + file_name, returnValue);

		putSpoolInfo(returnValue, false);
		
		log.info(spool.getID() + " is registered in SpoolManager");
	}

	/**
	 * TEST용 등록 메소드
	 * 
	 * @param spool
	 * @throws Exception
	 */
	public synchronized static void registTestSpoolInfo(SpoolInfo spool) throws Exception
	{
		if (log.isDebugEnabled())
			log.debug("REGISTRATION ID => " + spool.getID());

		// No files are written; the given object is cached directly.
		putSpoolInfo(spool, false);
		
		log.info(spool.getID() + " is registered in SpoolManager");
	}

	public synchronized static void putSpoolInfo(SpoolInfo spool, boolean check) throws Exception
	{
		// execute() runs before the duplicate test, so it runs even when check is true and the
		// existing entry is kept.
		spool.execute();

		synchronized (lock)
		{
			if (check && SPOOL_INFO_HASH.containsKey(spool.getID()))
				return;
			SPOOL_INFO_HASH.put(spool.getID(), spool);
		}
	}

	public static SpoolInfo getSpoolInfo(String key) throws Exception
	{
		// Keys of length 2 to 7 pass this test, but their substring(0, 8) below throws inside the
		// try and yields null.
		if (key == null || key.length() < 2)
		{
			log.error(INNER_MANAGER.getName() + " INVALID KEY[" + key + "]");
			return null;
		}

		if (log.isDebugEnabled())
			log.debug(INNER_MANAGER.getName() + " REQUEST ID => " + key);

		if (log.isDebugEnabled())
			log.debug(INNER_MANAGER.getName() + " CHECK ID => " + key);

		Object cached = SPOOL_INFO_HASH.get(key);
		if (cached != null)
		{
			if (log.isDebugEnabled())
				log.debug(INNER_MANAGER.getName() + " ALREADY CONTAIN => " + key);

			SpoolInfo returnValue = (SpoolInfo) cached;
			returnValue.execute();
			return returnValue;
		}

		String scan_file_name = null;
		boolean exist = false;

		try
		{
			// Scans the directory from the "spool.info.save.dir" system property, not the base.dir
			// passed to init. If the directory is missing, list() gives null, the loop throws and
			// the method returns null.
			File f = new File(FileElement.CheckSubDirectory(eMsSystem.getProperty("spool.info.save.dir"),
							key.substring(0, 8)));
			String[] fNames = f.list();

			for (int idx = 0; idx < fNames.length; idx++)
			{
				// Takes the first match in list() order. Names beginning "copy_" never match,
				// since they do not start with the key.
				if ((fNames[idx].startsWith(key + "_") || fNames[idx].startsWith(key + "."))
							&& fNames[idx].endsWith(".xml"))
				{
					scan_file_name = FileElement.CheckSubDirectory(eMsSystem.getProperty("spool.info.save.dir"),
							key.substring(0, 8)) + File.separator + fNames[idx];
					exist = true;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			return null;
		}

		if (!exist)
			return null;

		File tmpFile = new File(scan_file_name);

		if (tmpFile.exists())
		{
			SpoolInfo returnValue = SpoolInfo.XmlToSpoolInfo(scan_file_name);

			synchronized (lock)
			{
				SPOOL_INFO_HASH.put(key, returnValue);
			}

			returnValue.execute();
			return returnValue;
		}
		
		log.info(INNER_MANAGER.getName() + " SCAN FILE NOT EXISTS SO RETURN NULL...");
		return null;
	}

	/**
	 * Same directory scan as getSpoolInfo, but it reports success as a boolean and logs read
	 * failures instead of throwing them.
	 */
	public static boolean checkSpoolInfo(String key)
	{
		synchronized (lock)
		{
			if (SPOOL_INFO_HASH.containsKey(key))
			{
				return true;
			}
		}

		String scan_file_name = null;
		boolean exist = false;

		try
		{
			File f = new File(FileElement.CheckSubDirectory(eMsSystem
					.getProperty("spool.info.save.dir"), key.substring(0, 8)));
			String[] fNames = f.list();

			for (int idx = 0; idx < fNames.length; idx++)
			{
				if ((fNames[idx].startsWith(key + "_") || fNames[idx].startsWith(key + "."))
						&& fNames[idx].endsWith(".xml"))
				{
                    scan_file_name = FileElement.CheckSubDirectory(eMsSystem.getProperty("spool.info.save.dir"),
                            key.substring(0, 8)) + File.separator + fNames[idx];
					exist = true;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			return false;
		}

		if (exist)
		{
			SpoolInfo returnValue = null;

			try
			{
				returnValue = SpoolInfo.XmlToSpoolInfo(scan_file_name);

				synchronized (lock)
				{
					SPOOL_INFO_HASH.put(key, returnValue);
				}

				returnValue.execute();
				return true;
			}
			catch (Exception e)
			{
				log.error("SpoolInfoManager", e);
				return false;
			}
		}
		return false;
	}

	public static String getParallelSvrSpoolInfo(String key) {
		return (String)PARALLEL_SVR_SPOOLINFO.get(key);
	}

	public static void setParallelSvrSpoolInfo(String key, String path) {
		PARALLEL_SVR_SPOOLINFO.put(key, path);
	}

	/**
	 * Builds a second, unstarted instance and runs init with sample settings.
	 */
	public static void main(String[] args) throws Exception
	{
		new SpoolInfoManager();
		Properties prop = new Properties();

		prop.setProperty("base.dir", "C://asbc/spool_infos");
		prop.setProperty("file.ext", ".xml");
		prop.setProperty("dtd.location", "../../../../conf/venus_spoolinfo.dtd");
		prop.setProperty("info.xml.charset", "UTF-8");
		prop.setProperty("info.out.charset", "UTF-8");

		SpoolInfoManager.init(prop);
	}

}

/*
 * Keeps an in-memory cache of ContentInfo objects keyed by ID, backed by XML files stored in
 * subdirectories named after the first eight characters of each ID. init must run first to set the
 * directories, the DTD reference and the encodings that ContentInfo uses. registContentInfo writes
 * a content's XML file, reads it back, records its path, writes a copy_ file and caches the
 * result. getContentInfo and checkContentInfo serve from the cache and otherwise scan the save
 * directory and load a matching file. A monitor started when the class loads calls check every
 * minute to drop expired entries; HashtableToContentInfo builds a ContentInfo from a nested
 * Hashtable of short keys.
 */
package mercury.contents.common.basic;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.schedule.ScheduledMonitor;

public class ContentInfoManager extends ScheduledMonitor {

	private static final Logger log = LoggerFactory.getLogger(ContentInfoManager.class);
	
	/**
	 * 1000 * 60 * 1 = 60,000 ms, passed to the ScheduledMonitor superclass by the private
	 * constructor as the delay between check() runs.
	 */
	public final static long CHECK_INTERVAL = 1000 * 60 * 1L; // one minute

	private static String INFO_SAVE_BASE_DIR = null;

	private static String INFO_SAVE_BASE_URL = null;

	private static String INFO_SAVE_FILE_EXT = null;

	private static String INFO_DTD_LOCATION = null;

	private static String INFO_XML_CHARSET = null; // charset for reading content info XML

	private static String INFO_XML_OUT_CHARSET = null; // charset for writing content info XML

	/**
	 * Held around every put and remove on the cache map, so expiry removals and loads do not
	 * interleave.
	 */
	public static Object lock = new Object();

	/**
	 * Maps a content ID string to its ContentInfo.
	 */
	private static Hashtable CONTENTE_INFO_HASH = new Hashtable();

	public static String name = "ContentInfoManager";

	private static ContentInfoManager INNER_MANAGER = null;

	static {

		// The monitor starts as soon as the class loads, before init may have run; a scan of the
		// still-empty map removes nothing.
		INNER_MANAGER = new ContentInfoManager();

		INNER_MANAGER.start();
	}

	public synchronized static void init(Object prop) throws Exception {

		// prop must be a Properties, otherwise the cast throws ClassCastException.
		Properties tmp = (Properties) prop;

		INFO_SAVE_BASE_DIR = tmp.getProperty("base.dir");

		INFO_SAVE_BASE_URL = tmp.getProperty("base.url");

		INFO_SAVE_FILE_EXT = tmp.getProperty("file.ext", ".xml");

		INFO_DTD_LOCATION = tmp.getProperty("dtd.location");

		INFO_XML_CHARSET = tmp.getProperty("info.xml.charset", "euc-kr");

		INFO_XML_OUT_CHARSET = tmp.getProperty("info.out.charset", "KSC5601");

		// With a non-blank base URL, the DTD text is copied into the base directory and XML files
		// reference it by URL; otherwise they reference dtd.location directly.
		if (INFO_SAVE_BASE_URL != null && !INFO_SAVE_BASE_URL.trim().equals("")) {
			String xmlDtd = FileElement.getFileBody(INFO_DTD_LOCATION);

			// Takes the later of either separator, so "conf/dtd/info.dtd" gives i=8, j=-1 and the
			// name "info.dtd"; with no separator both are -1 and the whole string is kept.
			int i = INFO_DTD_LOCATION.lastIndexOf("/");
			int j = INFO_DTD_LOCATION.lastIndexOf("\\");
			String xmlDtdFileOnlyName = INFO_DTD_LOCATION.substring(Math.max(i, j) + 1);

			FileElement.toFile(INFO_SAVE_BASE_DIR + File.separator + xmlDtdFileOnlyName, xmlDtd);

			ContentInfo.setDTDLocation(INFO_SAVE_BASE_URL + "/" + xmlDtdFileOnlyName);
		} else {
			ContentInfo.setDTDLocation(INFO_DTD_LOCATION);
		}
		
		ContentInfo.setEncoding(INFO_XML_CHARSET);

		ContentInfo.setFileEncoding(INFO_XML_OUT_CHARSET);

		// A missing base.dir fails here, after the DTD handling above has already run.
		if (INFO_SAVE_BASE_DIR == null) {
			throw new RuntimeException("ContentBaseDirectory  parameter is not set!!!");
		}
		new File(INFO_SAVE_BASE_DIR).mkdirs();
	}

	/**
	 * Stops the monitor but leaves cached entries; destroy clears the map without stopping the
	 * monitor.
	 */
	public synchronized static void unload() throws Exception {
		INNER_MANAGER.close();
	}

	public synchronized static void destroy() throws Exception {
		CONTENTE_INFO_HASH.clear();
	}

	private ContentInfoManager() {
		super(ContentInfoManager.CHECK_INTERVAL);
	}

	@Override
	protected void check() throws Exception {

		// Enumerates the map's values and removes each ContentInfo whose expire() returns true,
		// logging its ID.
		Enumeration ENUM = ContentInfoManager.CONTENTE_INFO_HASH.elements();

		ContentInfo tmpInfo = null;

		if(log.isDebugEnabled()) {
			log.debug("ContentInfoManager Scan start...");
		}

		while (ENUM.hasMoreElements()) {

			tmpInfo = (ContentInfo) ENUM.nextElement();

			if (tmpInfo.expire()) {
				synchronized (lock) {
					log.info(tmpInfo.getID() + " is removed from ContentManager");
					ContentInfoManager.CONTENTE_INFO_HASH.remove(tmpInfo.getID());
				}
			}
		}
		
		if(log.isDebugEnabled()) {
			log.debug("ContentInfoManager Scan end...");
		}
	}

	public synchronized static void registContentInfo(ContentInfo content) throws Exception {
		// write the content info to its file
		String store_file_name = FileElement.CheckSubDirectory(ContentInfoManager.INFO_SAVE_BASE_DIR, (content.getID()).substring(0, 8)) + "/";
		// For ID "ABCDEFGH123" the subdirectory is derived from "ABCDEFGH" and the file is
		// "ABCDEFGH123.xml" with the default extension; IDs shorter than eight characters throw
		// from substring.
		String file_name = content.getID() + ContentInfoManager.INFO_SAVE_FILE_EXT;

		File __OUT_FILE__ = new File(store_file_name + file_name);

		// Removes any earlier file so the XML is written fresh.
		if (__OUT_FILE__.exists()) {
			__OUT_FILE__.delete();
		}

		ContentInfo.toXmlFile(store_file_name + file_name, content);
		
		if(log.isDebugEnabled()) {
			log.debug("REGIST ORG WRITE END");
		}

		// read it back
		ContentInfo returnValue = ContentInfo.XmlToContentInfo(store_file_name + file_name);
		
		if(log.isDebugEnabled()) {
			log.debug("REGIST ORG RECOVER END");
		}
		
		// set the path of the file
		String path = store_file_name + file_name;
		
		// use the URL form when a base URL is configured
		if ( ContentInfoManager.INFO_SAVE_BASE_URL != null ) {
			// Drops as many leading characters as the base directory has and puts the base URL in
			// their place, so the stored path is the file's URL under the base URL.
			int i = ContentInfoManager.INFO_SAVE_BASE_DIR.length();
			path = ContentInfoManager.INFO_SAVE_BASE_URL + store_file_name.substring(i) + file_name;
		}
		
		returnValue.setContentInfoPath(path);

		// write the copy with the path set
		ContentInfo.toXmlFile(store_file_name + "copy_" + file_name, returnValue);
		
		if(log.isDebugEnabled()) {
			log.debug("REGIST COPY WRITE END");
		}

		// Caches the read-back object that carries the path, not the argument; check=false
		// replaces any entry with the same ID.
		putContentInfo(returnValue, false);
		
		log.info(content.getID() + " is registed in ContentManager");
	}

	/**
	 * Caches the content as given, with no XML file written or read.
	 */
	public synchronized static void registTestContentInfo(ContentInfo content) throws Exception {
		if(log.isDebugEnabled()) {
			log.debug("REGIST ID => " + content.getID());
		}

		putContentInfo(content, false);

		log.info(content.getID() + " is registed in ContentManager");
	}

	/**
	 * execute() runs before the lock is taken and before the duplicate test, so it still runs when
	 * check is true and the ID is already cached.
	 */
	public synchronized static void putContentInfo(ContentInfo content, boolean check) throws Exception {
		content.execute();
		synchronized (lock) {
			if (check && ContentInfoManager.CONTENTE_INFO_HASH.containsKey(content.getID())) {
				return;
			}
			ContentInfoManager.CONTENTE_INFO_HASH.put(content.getID(), content);
		}
	}

	private static final String KEY_ID_INFO = "AA";

	private static final String KEY_MAIL_BODY_INFO = "AI";

	private static final String KEY_MAPPING_HEADER_INFO = "AC";

	private static final String KEY_RETURN_PATH_INFO = "AD";

	private static final String KEY_SCHECULE_INFO = "AE";

	private static final String KEY_SEND_TYPE_INFO = "AH";

	/**
	 * Keys of the mail header fields
	 */
	private static final String KEY_FROM_EMAIL_INFO = "AIA";

	private static final String KEY_FROM_NAME_INFO = "AIB";

	private static final String KEY_SUBJECT_INFO = "AIC";

	private static final String KEY_TO_NAME_INFO = "AID";

	private static final String KEY_TO_EMAIL_INFO = "AIE";

	private static final String KEY_MESSAGE_INFO = "AIF";

	/**
	 * Keys of the message body fields
	 */
	private static final String KEY_CHARSET_INFO = "AIFA";

	private static final String KEY_CONTENT_INFO = "AIFB";

	private static final String KEY_CONTENT_ENCODING_INFO = "AIFC";

	private static final String KEY_CONTENT_TYPE_INFO = "AIFD";

	private static final String KEY_MESSAGE_ID_INFO = "AIFE";

	private static final String BINARY_ATTACH_BODY_PARSER_CLASS_NAME = "mercury.contents.common.parser.BinaryAttachBodyParser";

	private static Class BINARY_ATTACH_BODY_PARSER_CLASS = null;

	static {
		BINARY_ATTACH_BODY_PARSER_CLASS = null;
		
		try {
			BINARY_ATTACH_BODY_PARSER_CLASS = Class.forName(BINARY_ATTACH_BODY_PARSER_CLASS_NAME);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
	}

	/**
	 * Reads top-level fields from the "AA" to "AH" keys, mail header fields from the nested "AI"
	 * Hashtable, and a Vector of per-message Hashtables under "AIF"; a missing "AI" or "AIF" entry
	 * throws NullPointerException.
	 */
	protected static ContentInfo HashtableToContentInfo(Hashtable src) throws Exception {
		ContentInfo returnValue = new ContentInfo();

		returnValue.setID((String) src.get(KEY_ID_INFO));

		returnValue.setMappingHeader((String) src.get(KEY_MAPPING_HEADER_INFO));

		returnValue.setReturnPath((String) src.get(KEY_RETURN_PATH_INFO));

		returnValue.setScheduleInfo((Properties) src.get(KEY_SCHECULE_INFO));

		returnValue.setSendType((String) src.get(KEY_SEND_TYPE_INFO));

		Hashtable MailBodyInfo = (Hashtable) src.get(ContentInfoManager.KEY_MAIL_BODY_INFO);

		// Creates the mail body through InstanceFactory with type "O", state "00" and kind 3, then
		// fills in the default header.
		MailBody targetMailBody = (MailBody) InstanceFactory.getInstance("O", "00", (short) 3);

		targetMailBody.setEtcHeader(eMsLocale.DEFAULT_HEADER);

		targetMailBody.setFromEmail((String) MailBodyInfo.get(KEY_FROM_EMAIL_INFO));

		targetMailBody.setFromName((String) MailBodyInfo.get(KEY_FROM_NAME_INFO));

		targetMailBody.setSubject((String) MailBodyInfo.get(KEY_SUBJECT_INFO));

		targetMailBody.setToName((String) MailBodyInfo.get(KEY_TO_NAME_INFO));

		targetMailBody.setToEmail((String) MailBodyInfo.get(KEY_TO_EMAIL_INFO));

		Vector Messages = (Vector) MailBodyInfo.get(ContentInfoManager.KEY_MESSAGE_INFO);

		for (int i = 0; i < Messages.size(); i++) {
			Hashtable tmpMessageInfo = (Hashtable) Messages.get(i);
			// Kind 2 asks InstanceFactory for a Message instance with the same type and state.
			Message tmpMessage = (Message) InstanceFactory.getInstance("O", "00", (short) 2);
			tmpMessage.setCharSet((String) tmpMessageInfo.get(KEY_CHARSET_INFO));

			tmpMessage.setContentEncoding((Short) tmpMessageInfo.get(KEY_CONTENT_ENCODING_INFO));

			tmpMessage.setContentType((Short) tmpMessageInfo.get(KEY_CONTENT_TYPE_INFO));

			tmpMessage.setMessageID((String) tmpMessageInfo.get(KEY_MESSAGE_ID_INFO));

			String[] tmpBodyParserInfo = (String[]) tmpMessageInfo.get(ContentInfoManager.KEY_CONTENT_INFO);

			BodyParser tmpBodyParser = null;
			
			// the first message uses the configured parser, the rest are binary attachments
			if (i > 0) {
				// If the binary parser class failed to load, this field is null and any message
				// after the first throws here.
				tmpBodyParser = (BodyParser) BINARY_ATTACH_BODY_PARSER_CLASS.newInstance();
			} else {
				tmpBodyParser = (BodyParser) InstanceFactory.getInstance("O", "00", (short) 1);
			}
			
			// The "AIFB" entry must be a String array of at least three elements, passed in order
			// to setContents.
			tmpBodyParser.setContents(tmpBodyParserInfo[0], tmpBodyParserInfo[1], tmpBodyParserInfo[2]);

			tmpMessage.setContent(tmpBodyParser);

			// setMessage is called once per message, in Vector order.
			targetMailBody.setMessage(tmpMessage);
		}

		returnValue.setMailBody(targetMailBody);

		return returnValue;
	}

	/**
	 * Serves a cached entry after calling execute() on it; on a miss, loads the first matching XML
	 * file from the content.info.save.dir property's subdirectory, caches it under key and
	 * executes it; returns null for a key null or shorter than two, no match, or any scan error.
	 */
	public static ContentInfo getContentInfo(String key) throws Exception {

		if (key == null || key.length() < 2) {
			log.error(INNER_MANAGER.getName() + " INVALID KEY[" + key + "]");
			return null;
		} else {
			if(log.isDebugEnabled()) {
				log.debug(INNER_MANAGER.getName() + " REQUEST ID => ".concat(key));
				log.debug(INNER_MANAGER.getName() + " CHECK ID => ".concat(key));
			}

			if (ContentInfoManager.CONTENTE_INFO_HASH.containsKey(key)) {
				
				if(log.isDebugEnabled()) {
					log.debug(INNER_MANAGER.getName() + " ALREADY CONTAIN => ".concat(key));
				}

				ContentInfo returnValue = (ContentInfo) ContentInfoManager.CONTENTE_INFO_HASH.get(key);

				returnValue.execute();

				return returnValue;
			} else {
				
				if(log.isDebugEnabled()) {
					log.debug(key + " is not in ContentManager so scan");
				}
				
				String scan_file_name = null;

				try {
					// File.list() returns null when the directory is missing; the resulting
					// NullPointerException is caught below and yields null, as does substring on a
					// key shorter than eight characters.
					File f = new File(FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"),
							key.substring(0, 8)));
					String[] fNames = f.list();

					for (int u = 0; u < fNames.length; u++) {
						// Key "ABCDEFGH123" matches "ABCDEFGH123.xml" and "ABCDEFGH123_a.xml" but
						// not "copy_ABCDEFGH123.xml", because the name must start with the key.
						if ((fNames[u].startsWith(key + "_") || fNames[u].startsWith(key + ".")) && fNames[u].endsWith(".xml")) {
							scan_file_name =
								FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"),
										key.substring(0, 8)) + File.separator + fNames[u];
							break;
						}
					}
				} catch (Exception ex) {
					log.error(ex.getMessage());
					return null;
				}

				if (scan_file_name == null) {
					return null;
				}

				File tmpFile = new File(scan_file_name);

				if(tmpFile.exists()) {

					ContentInfo returnValue = ContentInfo.XmlToContentInfo(scan_file_name);

					synchronized (ContentInfoManager.lock) {
						ContentInfoManager.CONTENTE_INFO_HASH.put(key, returnValue);
					}

					returnValue.execute();

					return returnValue;
				} else {
					log.info(INNER_MANAGER.getName() + " SCAN FILE NOT EXISTS SO RETURN NULL...");
					return null;
				}
			}
		}
	}

	/**
	 * Returns true on a cache hit; otherwise runs the same directory scan as getContentInfo and,
	 * when a file matches, loads, caches and executes it before returning true; scan or load
	 * errors are logged and give false.
	 */
	public static boolean checkContentInfo(String key) {
		String scan_file_name = null;
		boolean exist = false;
		synchronized (lock) {
			if (ContentInfoManager.CONTENTE_INFO_HASH.containsKey(key)) {
				return true;
			}
		}
		try {
			try {
				File f = new File(FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"), key
						.substring(0, 8)));
				String[] fNames = f.list();
				for (int u = 0; u < fNames.length; u++) {
					if ((fNames[u].startsWith(key + "_") || fNames[u].startsWith(key + ".")) && fNames[u].endsWith(".xml")) {
						scan_file_name =
							FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"), key
									.substring(0, 8))
									+ File.separator + fNames[u];
						exist = true;
						break;
					}
				}
			} catch (Exception ex) {
				log.error(ex.getMessage());
				return false;
			}
			// not found
			if (!exist) {
				// No file matched, so nothing is loaded or cached.
				return false;
			}

			// found: load and register it
			ContentInfo returnValue = ContentInfo.XmlToContentInfo(scan_file_name);
			// Cached under the requested key rather than the ID inside the file.
			synchronized (lock) {
				ContentInfoManager.CONTENTE_INFO_HASH.put(key, returnValue);
			}
			returnValue.execute();
			return true;
		} catch (Exception e) {
			log.error("ContentInfoManager", e);
			return false;
		}
	}

}

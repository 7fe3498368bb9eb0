/*
 * Keeps the spool state of one POST_ID: its delimiters, mapping header, spool file list and
 * default mappings. writeXml turns that state into a whole XML document and XmlToSpoolInfo builds
 * a new object back from such a file. Top-level MAPPING elements hold the plain default mapping,
 * and HASH_MAPPING elements hold rows of mappings. LAST_ACCESS_TIME, refreshed by execute, lets a
 * cache drop the object through expire. getHEADER_KEY_MAP parses the mapping header once per
 * delimiter and keeps the result until the header or the delimiter changes.
 */
package venus.spool.common.basic;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.util.xml.XMLUtil;

import freemarker20.tm.TemplateHashModelData;
import freemarker20.tm.TemplateHashModelListTM;
import venus.spool.common.parser.SpoolHeaderParser;

/**
 * 한 POST_ID 의 스풀 정보 (스풀 파일 목록, 매핑 헤더, 기본 매핑). XML 파일(venus_spoolinfo.dtd)로 저장된다.
 */
public class SpoolInfo
{
	private static final Logger log = LoggerFactory.getLogger(SpoolInfo.class);

	/** 마지막 사용 후 이 시간(ms)이 지나면 SpoolInfoManager 캐시에서 빠진다. */
	public static final long EXPIRE_TIME = 30 * 60 * 1000L;

	/**
	 * Static and shared by every instance. It is written into the DOCTYPE and passed to the
	 * parser, so a setter call changes every later write and read.
	 */
	private static String DTD_LOCATION = "venus_spoolinfo.dtd";
	/**
	 * Only declared in the XML prolog. The bytes are written in FILE_ENCODING, so changing one
	 * without the other gives a file whose declaration differs from its bytes.
	 */
	private static String ENCODING = "UTF-8";
	private static String FILE_ENCODING = "UTF-8";

	private String ID = null;
	private String SEND_STATE = null;
	private String MAPPING_HEADER = null;
	private String START_MEMBER_ID = null;
	private String LAST_MEMBER_ID = null;
	/**
	 * Defaults to "|" on a new object, but a read from XML replaces it with the stored attribute.
	 */
	private String SPOOL_DELIMIT = "|";
	private String SERIAL_DELIMIT = "|";
	private String SPOOL_INFO_PATH = null;
	/**
	 * There is no setter. It is filled only by XmlToSpoolInfo, and toXmlFile writes it back
	 * unchanged.
	 */
	private String SERVER = null;
	/**
	 * Read back with Integer.parseInt, so the stored attribute must be a number.
	 */
	private int SPOOL_DIVIDE_SCHEDULE_SEQ = 0;
	private int SPOOL_SIZE = 0;
	/**
	 * Starts as an empty Vector so XmlToSpoolInfo can add FILE paths straight into it.
	 */
	private Vector SPOOL_FILES_INFO = new Vector();
	/**
	 * Null until it is set or a top-level MAPPING is read. getDefaultSimpleHashMapping treats null
	 * and empty alike.
	 */
	private Map DEFAULT_MAPPING = null;
	private Map DEFAULT_HASH_MAPPING = null;

	/**
	 * Set at construction, so a new object counts as used now and is not expired at once.
	 */
	private long LAST_ACCESS_TIME = System.currentTimeMillis();
	/**
	 * Parsed form of MAPPING_HEADER, kept together with the delimiter it was parsed with in
	 * HEADER_KEY_DELIM.
	 */
	private Map HEADER_KEY_MAP = null;
	private String HEADER_KEY_DELIM = null;

	public SpoolInfo() {
	}

	public static void setDTDLocation(String value) { DTD_LOCATION = value; }
	public static void setEncoding(String value) { ENCODING = value; }
	public static void setFileEncoding(String value) { FILE_ENCODING = value; }

	public void setID(String value) { ID = value; }
	public String getID() { return ID; }
	public void setSendState(String value) { SEND_STATE = value; }
	public String getSendState() { return SEND_STATE; }
	/**
	 * Clearing the cached map makes the next getHEADER_KEY_MAP reparse the new header.
	 */
	public void setMappingHeader(String value) { MAPPING_HEADER = value; HEADER_KEY_MAP = null; }
	public String getMappingHeader() { return MAPPING_HEADER; }
	public void setStartMemberId(String value) { START_MEMBER_ID = value; }
	public void setLastMemberId(String value) { LAST_MEMBER_ID = value; }
	public void setSpoolDelimit(String value) { SPOOL_DELIMIT = value; }
	public String getSpoolDelimit() { return SPOOL_DELIMIT; }
	public void setSerialDelimit(String value) { SERIAL_DELIMIT = value; }
	public String getSerialDelimit() { return SERIAL_DELIMIT; }
	public void setSpoolInfoPath(String value) { SPOOL_INFO_PATH = value; }
	public String getSpoolInfoPath() { return SPOOL_INFO_PATH; }
	public void setSpoolDivideScheduleSeq(int value) { SPOOL_DIVIDE_SCHEDULE_SEQ = value; }
	public int getSpoolDivideScheduleSeq() { return SPOOL_DIVIDE_SCHEDULE_SEQ; }
	public void setSpoolSize(int value) { SPOOL_SIZE = value; }
	public void setSpoolFilesInfo(Vector value) { SPOOL_FILES_INFO = value; }
	public Vector getSpoolFilesInfo() { return SPOOL_FILES_INFO; }
	public void setDefaultMapping(Map value) { DEFAULT_MAPPING = value; }
	public Map getDefaultMapping() { return DEFAULT_MAPPING; }
	public void setDefaultHashMapping(Map value) { DEFAULT_HASH_MAPPING = value; }
	public Map getDefaultHashMapping() { return DEFAULT_HASH_MAPPING; }

	/**
	 * 매핑 헤더(예: "NAME|AGE[A|B]")를 SpoolHashParser 의 키 맵(map_N -> 이름, rap_N -> 맵)으로 돌려준다.
	 * 헤더가 비어 있으면 null 이며, 이때 값은 map_N 키로 들어간다.
	 */
	public synchronized Map getHEADER_KEY_MAP(String delim)
	{
		// A blank header returns null before the cache is consulted, so a stale map is never
		// returned for it.
		if (MAPPING_HEADER == null || MAPPING_HEADER.trim().length() == 0)
			return null;
		// Reparses when nothing is cached or the delimiter differs: a call with "|" then one with
		// "," parses twice. With a map cached, a null delim throws NullPointerException.
		if (HEADER_KEY_MAP == null || !delim.equals(HEADER_KEY_DELIM)) {
			HEADER_KEY_MAP = SpoolHeaderParser.parse(MAPPING_HEADER, delim);
			HEADER_KEY_DELIM = delim;
		}
		return HEADER_KEY_MAP;
	}

	/**
	 * 기본 매핑과 반복(해쉬) 기본 매핑을 합친 맵, 둘 다 없으면 null.
	 */
	public Object getDefaultSimpleHashMapping()
	{
		// Null and empty are both treated as absent, so a read file with no MAPPING and an empty
		// map give the same result.
		boolean noDefault = DEFAULT_MAPPING == null || DEFAULT_MAPPING.isEmpty();
		boolean noHash = DEFAULT_HASH_MAPPING == null || DEFAULT_HASH_MAPPING.isEmpty();
		if (noDefault && noHash)
			return null;
		// A new map is built on each call, so adding or removing keys in it leaves the fields
		// untouched.
		Map returnValue = new HashMap();
		if (!noDefault) returnValue.putAll(DEFAULT_MAPPING);
		// The hash mapping is put second, so it wins on a shared key: default {A=1} and hash
		// {A=list} give {A=list}.
		if (!noHash) returnValue.putAll(DEFAULT_HASH_MAPPING);
		return returnValue;
	}

	/** 사용 시각을 갱신한다. */
	public void execute() throws Exception
	{
		// Refreshing the time is all this does. It keeps the object alive for another EXPIRE_TIME.
		LAST_ACCESS_TIME = System.currentTimeMillis();
	}

	public boolean expire()
	{
		// True only past 1,800,000 ms since construction or the last execute. At exactly 1,800,000
		// ms it is not yet expired.
		return System.currentTimeMillis() - LAST_ACCESS_TIME > EXPIRE_TIME;
	}

	@Override
	public String toString()
	{
		// The file list prints through Vector's own toString, for example "[a, b]".
		return new StringBuilder("SpoolInfo[ID=").append(ID).append(",STATE=").append(SEND_STATE)
				.append(",HEADER=").append(MAPPING_HEADER).append(",SIZE=").append(SPOOL_SIZE)
				.append(",FILES=").append(SPOOL_FILES_INFO).append(",PATH=").append(SPOOL_INFO_PATH).append("]").toString();
	}

	/*-- XML --*/

	public static void toXmlFile(String path, SpoolInfo info) throws Exception
	{
		// Writes the SERVER read from an earlier file, or whatever the field holds on a new
		// object.
		writeXml(path, info, info.SERVER);
	}

	/** 병렬 발송 서버 하나의 스풀 정보를 기록한다 (SERVER 속성에 서버명). */
	public static void toXmlParallelFile(String path, SpoolInfo info, String svrName) throws Exception
	{
		// svrName replaces the stored SERVER, so each parallel server's file names its own server.
		writeXml(path, info, svrName);
	}

	private static void writeXml(String path, SpoolInfo info, String server) throws Exception
	{
		// The whole document is built in memory first. The target file is opened only after
		// building succeeds, so a failure while building leaves an existing file as it was.
		StringBuilder buf = new StringBuilder(1024);
		buf.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).append("\"?>\n");
		buf.append("<!DOCTYPE SPOOL_INFO SYSTEM \"").append(DTD_LOCATION).append("\">\n");
		buf.append("<SPOOL_INFO");
		XMLUtil.appendAttribute(buf, "ID", info.ID);
		XMLUtil.appendAttribute(buf, "SEND_STATE", info.SEND_STATE);
		XMLUtil.appendAttribute(buf, "MAPPING_HEADER", info.MAPPING_HEADER);
		XMLUtil.appendAttribute(buf, "START_MEMBER_ID", info.START_MEMBER_ID);
		XMLUtil.appendAttribute(buf, "LAST_MEMBER_ID", info.LAST_MEMBER_ID);
		XMLUtil.appendAttribute(buf, "SPOOL_DELIMIT", info.SPOOL_DELIMIT);
		XMLUtil.appendAttribute(buf, "SERIAL_DELIMIT", info.SERIAL_DELIMIT);
		// Numbers are written as decimal text to match the parseInt calls in XmlToSpoolInfo.
		XMLUtil.appendAttribute(buf, "DIVIDE_SCHEDULE_SEQ", String.valueOf(info.SPOOL_DIVIDE_SCHEDULE_SEQ));
		XMLUtil.appendAttribute(buf, "SPOOL_SIZE", String.valueOf(info.SPOOL_SIZE));
		XMLUtil.appendAttribute(buf, "SPOOL_INFO_PATH", info.SPOOL_INFO_PATH);
		XMLUtil.appendAttribute(buf, "SERVER", server);
		buf.append(">\n");
		if (info.SPOOL_FILES_INFO != null) {
			for (Iterator iter = info.SPOOL_FILES_INFO.iterator(); iter.hasNext();) {
				buf.append("\t<FILE");
				// Each entry is written through String.valueOf, so it reads back as a String
				// whatever type it had.
				XMLUtil.appendAttribute(buf, "PATH", String.valueOf(iter.next()));
				buf.append("/>\n");
			}
		}
		putMapping(buf, "\t", info.DEFAULT_MAPPING);
		// Each value here must be a List whose elements are Maps, because of the casts below. Each
		// element becomes one ROW.
		if (info.DEFAULT_HASH_MAPPING != null) {
			for (Iterator iter = info.DEFAULT_HASH_MAPPING.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				buf.append("\t<HASH_MAPPING");
				XMLUtil.appendAttribute(buf, "KEY", String.valueOf(entry.getKey()));
				buf.append(">\n");
				for (Iterator rows = ((List) entry.getValue()).iterator(); rows.hasNext();) {
					buf.append("\t\t<ROW>\n");
					putMapping(buf, "\t\t\t", (Map) rows.next());
					buf.append("\t\t</ROW>\n");
				}
				buf.append("\t</HASH_MAPPING>\n");
			}
		}
		buf.append("</SPOOL_INFO>\n");

		// FileOutputStream replaces any existing file at path.
		Writer out = new OutputStreamWriter(new FileOutputStream(path), FILE_ENCODING);
		try {
			out.write(buf.toString());
		} finally {
			out.close();
		}
	}

	/**
	 * A null map writes nothing. A read then leaves the matching field null, so null and empty
	 * maps both come back as null.
	 */
	private static void putMapping(StringBuilder buf, String indent, Map map)
	{
		if (map == null) return;
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			buf.append(indent).append("<MAPPING");
			XMLUtil.appendAttribute(buf, "KEY", String.valueOf(entry.getKey()));
			// A null value is written as the text "null" and reads back as that string.
			XMLUtil.appendAttribute(buf, "VALUE", String.valueOf(entry.getValue()));
			buf.append("/>\n");
		}
	}

	public static SpoolInfo XmlToSpoolInfo(String path) throws Exception
	{
		Element root = XMLUtil.parseFile(path, DTD_LOCATION);
		SpoolInfo info = new SpoolInfo();
		info.ID = XMLUtil.getAttribute(root, "ID");
		info.SEND_STATE = XMLUtil.getAttribute(root, "SEND_STATE");
		info.MAPPING_HEADER = XMLUtil.getAttribute(root, "MAPPING_HEADER");
		info.START_MEMBER_ID = XMLUtil.getAttribute(root, "START_MEMBER_ID");
		info.LAST_MEMBER_ID = XMLUtil.getAttribute(root, "LAST_MEMBER_ID");
		info.SPOOL_DELIMIT = XMLUtil.getAttribute(root, "SPOOL_DELIMIT");
		info.SERIAL_DELIMIT = XMLUtil.getAttribute(root, "SERIAL_DELIMIT");
		info.SPOOL_INFO_PATH = XMLUtil.getAttribute(root, "SPOOL_INFO_PATH");
		info.SERVER = XMLUtil.getAttribute(root, "SERVER");
		// DOM getAttribute gives "" for a missing attribute, and parseInt("") throws
		// NumberFormatException, so both attributes are required.
		info.SPOOL_DIVIDE_SCHEDULE_SEQ = Integer.parseInt(root.getAttribute("DIVIDE_SCHEDULE_SEQ"));
		info.SPOOL_SIZE = Integer.parseInt(root.getAttribute("SPOOL_SIZE"));

		// getElementsByTagName returns matches in document order, so files come back in the order
		// they were written.
		NodeList files = root.getElementsByTagName("FILE");
		for (int i = 0; i < files.getLength(); i++)
			info.SPOOL_FILES_INFO.addElement(((Element) files.item(i)).getAttribute("PATH"));

		// Walks only the direct children, because a tag search for MAPPING would also return the
		// mappings nested inside ROW elements.
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Skips whitespace text and other non-element nodes between the elements.
			if (!(children.item(i) instanceof Element)) continue;
			Element child = (Element) children.item(i);
			if ("MAPPING".equals(child.getTagName())) {
				if (info.DEFAULT_MAPPING == null) info.DEFAULT_MAPPING = new HashMap();
				info.DEFAULT_MAPPING.put(child.getAttribute("KEY"), child.getAttribute("VALUE"));
			} else if ("HASH_MAPPING".equals(child.getTagName())) {
				if (info.DEFAULT_HASH_MAPPING == null) info.DEFAULT_HASH_MAPPING = new HashMap();
				TemplateHashModelListTM list = new TemplateHashModelListTM();
				NodeList rows = child.getElementsByTagName("ROW");
				for (int j = 0; j < rows.getLength(); j++) {
					TemplateHashModelData row = new TemplateHashModelData();
					// Searches inside this ROW only, so each row gets just its own mappings.
					NodeList maps = ((Element) rows.item(j)).getElementsByTagName("MAPPING");
					for (int k = 0; k < maps.getLength(); k++) {
						Element map = (Element) maps.item(k);
						row.put(map.getAttribute("KEY"), map.getAttribute("VALUE"));
					}
					list.addEntry(row);
				}
				// A repeated KEY replaces the earlier list under that key.
				info.DEFAULT_HASH_MAPPING.put(child.getAttribute("KEY"), list);
			}
		}
		// The returned object's access time is the time of this read.
		return info;
	}
}

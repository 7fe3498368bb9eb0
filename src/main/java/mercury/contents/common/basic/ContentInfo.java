/*
 * Holds one registered mailing's settings, schedule key/values and MailBody, and saves them to or
 * loads them from an XML file. toXmlFile writes the root attributes, one SCHEDULE element per
 * schedule entry and one MAIL_BODY element with one MESSAGE per part. It records class names so
 * that XmlToContentInfo can rebuild the same MailBody, Message and BodyParser types by reflection.
 * The DTD location and both encodings are static, so changing them affects every instance and
 * every later read or write. LAST_ACCESS_TIME, refreshed by execute, is what expire measures, so a
 * caller can drop idle entries.
 */
package mercury.contents.common.basic;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;


import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.util.xml.XMLUtil;

/**
 * 한 POST_ID 의 등록된 발송 컨텐츠 (스케줄 정보, 메일 본문). XML 파일(mercury_contentinfo.dtd)로 저장된다.
 */
public class ContentInfo {

	private static final Logger log = LoggerFactory.getLogger(ContentInfo.class);

	/** 마지막 사용 후 이 시간(ms)이 지나면 ContentInfoManager 캐시에서 빠진다. */
	public static final long EXPIRE_TIME = 30 * 60 * 1000L;

	/**
	 * Static and shared by all instances; set these once before files are written or read.
	 */
	private static String DTD_LOCATION = "mercury_contentinfo.dtd";
	private static String ENCODING = "UTF-8";
	private static String FILE_ENCODING = "UTF-8";

	private String ID = null;
	private String MAPPING_HEADER = null;
	private String RETURN_PATH = null;
	private String SEND_TYPE = null;
	private String CONTENT_INFO_PATH = null;
	private Properties SCHEDULE_INFO = new Properties();
	private MailBody MAIL_BODY = null;

	/**
	 * Starts at construction, so a freshly loaded ContentInfo counts as just used.
	 */
	private long LAST_ACCESS_TIME = System.currentTimeMillis();

	public ContentInfo() {
	}

	public static void setDTDLocation(String value) { DTD_LOCATION = value; }
	public static void setEncoding(String value) { ENCODING = value; }
	public static void setFileEncoding(String value) { FILE_ENCODING = value; }

	public void setID(String value) { ID = value; }
	public String getID() { return ID; }
	public void setMappingHeader(String value) { MAPPING_HEADER = value; }
	public void setReturnPath(String value) { RETURN_PATH = value; }
	public String getReturnPath() { return RETURN_PATH; }
	public void setSendType(String value) { SEND_TYPE = value; }
	public void setContentInfoPath(String value) { CONTENT_INFO_PATH = value; }
	public String getContentInfoPath() { return CONTENT_INFO_PATH; }
	public void setScheduleInfo(Properties value) { SCHEDULE_INFO = value; }
	public Properties getScheduleInfo() { return SCHEDULE_INFO; }
	public void setMailBody(MailBody value) { MAIL_BODY = value; }

	/**
	 * 수신자 한 명의 메일(헤더 + 본문). 대량(bulk) 발송은 수신자 정보 없이(null) 부른다.
	 */
	public String getResultMailBody(Object memberInfo, Object defaultMapping, Properties schedule) throws Exception {
		// Requires a MailBody set through setMailBody or XmlToContentInfo; everything else is
		// delegated to it.
		return MAIL_BODY.getMailBody(memberInfo, defaultMapping, schedule);
	}

	/** 사용 시각을 갱신한다. */
	public void execute() throws Exception {
		LAST_ACCESS_TIME = System.currentTimeMillis();
	}

	public boolean expire() {
		// Strict comparison: with EXPIRE_TIME of 1,800,000 ms, an entry last used exactly 30
		// minutes ago is not yet expired, and one used 1 ms earlier is.
		return System.currentTimeMillis() - LAST_ACCESS_TIME > EXPIRE_TIME;
	}

	@Override
	public String toString() {
		return new StringBuilder("ContentInfo[ID=").append(ID).append(",SEND_TYPE=").append(SEND_TYPE)
				.append(",PATH=").append(CONTENT_INFO_PATH).append("]").toString();
	}

	/*-- XML --*/

	public static void toXmlFile(String path, ContentInfo info) throws Exception {
		StringBuilder buf = new StringBuilder(4096);
		// ENCODING is only declared in the XML prolog, while FILE_ENCODING is what the writer
		// below actually uses. The two must agree for the file to be read back correctly.
		buf.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).append("\"?>\n");
		buf.append("<!DOCTYPE CONTENT_INFO SYSTEM \"").append(DTD_LOCATION).append("\">\n");
		buf.append("<CONTENT_INFO");
		XMLUtil.appendAttribute(buf, "ID", info.ID);
		XMLUtil.appendAttribute(buf, "SEND_TYPE", info.SEND_TYPE);
		XMLUtil.appendAttribute(buf, "MAPPING_HEADER", info.MAPPING_HEADER);
		XMLUtil.appendAttribute(buf, "RETURN_PATH", info.RETURN_PATH);
		XMLUtil.appendAttribute(buf, "CONTENT_INFO_PATH", info.CONTENT_INFO_PATH);
		buf.append(">\n");
		// A null schedule writes no SCHEDULE elements. Reading that file back gives an empty
		// Properties, not null.
		if (info.SCHEDULE_INFO != null) {
			for (Iterator iter = info.SCHEDULE_INFO.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				buf.append("\t<SCHEDULE");
				// String.valueOf lets non-string entries put into the Properties be stored as
				// their text.
				XMLUtil.appendAttribute(buf, "KEY", String.valueOf(entry.getKey()));
				XMLUtil.appendAttribute(buf, "VALUE", String.valueOf(entry.getValue()));
				buf.append("/>\n");
			}
		}
		// The body is required here, because getClass is called on it without a null check.
		MailBody body = info.MAIL_BODY;
		buf.append("\t<MAIL_BODY");
		// The concrete class is recorded so the loader can instantiate the same implementation
		// with its no-argument constructor.
		XMLUtil.appendAttribute(buf, "CLASS", body.getClass().getName());
		XMLUtil.appendAttribute(buf, "FROM_EMAIL", body.getFromEmail());
		XMLUtil.appendAttribute(buf, "FROM_NAME", body.getFromName());
		XMLUtil.appendAttribute(buf, "TO_EMAIL", body.getToEmail());
		XMLUtil.appendAttribute(buf, "TO_NAME", body.getToName());
		XMLUtil.appendAttribute(buf, "SUBJECT", body.getSubject());
		XMLUtil.appendAttribute(buf, "ETC_HEADER", body.getEtcHeader());
		buf.append(">\n");
		// Parts are written in list order, and the loader appends them in file order, so the
		// body-first, attachments-after layout survives a round trip.
		for (Iterator iter = body.getMessages().iterator(); iter.hasNext();) {
			Message message = (Message) iter.next();
			BodyParser parser = message.getContent();
			buf.append("\t\t<MESSAGE");
			XMLUtil.appendAttribute(buf, "CLASS", message.getClass().getName());
			XMLUtil.appendAttribute(buf, "CONTENT_TYPE", String.valueOf(message.getContentType()));
			XMLUtil.appendAttribute(buf, "CHAR_SET", message.getCharSet());
			XMLUtil.appendAttribute(buf, "CONTENT_ENCODING", String.valueOf(message.getContentEncoding()));
			XMLUtil.appendAttribute(buf, "MESSAGE_ID", message.getMessageID());
			XMLUtil.appendAttribute(buf, "CONTENT_NAME", message.getContentName());
			XMLUtil.appendAttribute(buf, "PARSER", parser.getClass().getName());
			XMLUtil.appendAttribute(buf, "PARSER_NAME", parser.getName());
			// CONTENTS holds the parser's current contents. XmlToContentInfo passes this value
			// back as both the original and the contents.
			XMLUtil.appendAttribute(buf, "CONTENTS", parser.getContents());
			buf.append("/>\n");
		}
		buf.append("\t</MAIL_BODY>\n</CONTENT_INFO>\n");

		// The document is built fully in memory and then written in one call. Any existing file at
		// path is overwritten, and the writer is closed even when the write fails.
		Writer out = new OutputStreamWriter(new FileOutputStream(path), FILE_ENCODING);
		try {
			out.write(buf.toString());
		} finally {
			out.close();
		}
	}

	public static ContentInfo XmlToContentInfo(String path) throws Exception {
		Element root = XMLUtil.parseFile(path, DTD_LOCATION);
		ContentInfo info = new ContentInfo();
		info.ID = XMLUtil.getAttribute(root, "ID");
		info.SEND_TYPE = XMLUtil.getAttribute(root, "SEND_TYPE");
		info.MAPPING_HEADER = XMLUtil.getAttribute(root, "MAPPING_HEADER");
		info.RETURN_PATH = XMLUtil.getAttribute(root, "RETURN_PATH");
		info.CONTENT_INFO_PATH = XMLUtil.getAttribute(root, "CONTENT_INFO_PATH");

		// getElementsByTagName searches all descendants under the root. When a KEY appears twice,
		// the later VALUE wins.
		NodeList schedule = root.getElementsByTagName("SCHEDULE");
		for (int i = 0; i < schedule.getLength(); i++) {
			Element e = (Element) schedule.item(i);
			info.SCHEDULE_INFO.setProperty(e.getAttribute("KEY"), e.getAttribute("VALUE"));
		}

		// Only the first MAIL_BODY is read. A file without one throws here.
		Element bodyInfo = (Element) root.getElementsByTagName("MAIL_BODY").item(0);
		// The stored class must have a public no-argument constructor, and the cast fails if it is
		// not a MailBody.
		MailBody body = (MailBody) Class.forName(bodyInfo.getAttribute("CLASS")).newInstance();
		body.setFromEmail(XMLUtil.getAttribute(bodyInfo, "FROM_EMAIL"));
		body.setFromName(XMLUtil.getAttribute(bodyInfo, "FROM_NAME"));
		body.setToEmail(XMLUtil.getAttribute(bodyInfo, "TO_EMAIL"));
		body.setToName(XMLUtil.getAttribute(bodyInfo, "TO_NAME"));
		body.setSubject(XMLUtil.getAttribute(bodyInfo, "SUBJECT"));
		body.setEtcHeader(XMLUtil.getAttribute(bodyInfo, "ETC_HEADER"));

		NodeList messages = bodyInfo.getElementsByTagName("MESSAGE");
		for (int i = 0; i < messages.getLength(); i++) {
			Element e = (Element) messages.item(i);
			// Each MESSAGE rebuilds two objects by stored class name: first the parser, filled
			// from CONTENTS and PARSER_NAME, then the Message that wraps it.
			BodyParser parser = (BodyParser) Class.forName(e.getAttribute("PARSER")).newInstance();
			parser.setContents(XMLUtil.getAttribute(e, "CONTENTS"), XMLUtil.getAttribute(e, "CONTENTS"), XMLUtil.getAttribute(e, "PARSER_NAME"));
			Message message = (Message) Class.forName(e.getAttribute("CLASS")).newInstance();
			message.setContent(parser);
			// A missing or non-numeric code makes Short.valueOf throw NumberFormatException, which
			// aborts the whole load.
			message.setContentType(Short.valueOf(e.getAttribute("CONTENT_TYPE")));
			message.setCharSet(XMLUtil.getAttribute(e, "CHAR_SET"));
			message.setContentEncoding(Short.valueOf(e.getAttribute("CONTENT_ENCODING")));
			message.setMessageID(e.getAttribute("MESSAGE_ID"));
			message.setContentName(XMLUtil.getAttribute(e, "CONTENT_NAME"));
			// setMessage appends, so the parts keep the order they have in the file.
			body.setMessage(message);
		}
		info.MAIL_BODY = body;
		return info;
	}
}

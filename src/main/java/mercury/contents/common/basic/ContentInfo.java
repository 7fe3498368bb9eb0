package mercury.contents.common.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * 한 POST_ID 의 등록된 발송 컨텐츠 (스케줄 정보, 메일 본문). XML 파일(mercury_contentinfo.dtd)로 저장된다.
 */
public class ContentInfo {

	private static final Logger log = LoggerFactory.getLogger(ContentInfo.class);

	/** 마지막 사용 후 이 시간(ms)이 지나면 ContentInfoManager 캐시에서 빠진다. */
	public static final long EXPIRE_TIME = 30 * 60 * 1000L;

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
		return MAIL_BODY.getMailBody(memberInfo, defaultMapping, schedule);
	}

	/** 사용 시각을 갱신한다. */
	public void execute() throws Exception {
		LAST_ACCESS_TIME = System.currentTimeMillis();
	}

	public boolean expire() {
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
		buf.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).append("\"?>\n");
		buf.append("<!DOCTYPE CONTENT_INFO SYSTEM \"").append(DTD_LOCATION).append("\">\n");
		buf.append("<CONTENT_INFO");
		attr(buf, "ID", info.ID);
		attr(buf, "SEND_TYPE", info.SEND_TYPE);
		attr(buf, "MAPPING_HEADER", info.MAPPING_HEADER);
		attr(buf, "RETURN_PATH", info.RETURN_PATH);
		attr(buf, "CONTENT_INFO_PATH", info.CONTENT_INFO_PATH);
		buf.append(">\n");
		if (info.SCHEDULE_INFO != null) {
			for (Iterator iter = info.SCHEDULE_INFO.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				buf.append("\t<SCHEDULE");
				attr(buf, "KEY", String.valueOf(entry.getKey()));
				attr(buf, "VALUE", String.valueOf(entry.getValue()));
				buf.append("/>\n");
			}
		}
		MailBody body = info.MAIL_BODY;
		buf.append("\t<MAIL_BODY");
		attr(buf, "CLASS", body.getClass().getName());
		attr(buf, "FROM_EMAIL", body.getFromEmail());
		attr(buf, "FROM_NAME", body.getFromName());
		attr(buf, "TO_EMAIL", body.getToEmail());
		attr(buf, "TO_NAME", body.getToName());
		attr(buf, "SUBJECT", body.getSubject());
		attr(buf, "ETC_HEADER", body.getEtcHeader());
		buf.append(">\n");
		for (Iterator iter = body.getMessages().iterator(); iter.hasNext();) {
			Message message = (Message) iter.next();
			BodyParser parser = message.getContent();
			buf.append("\t\t<MESSAGE");
			attr(buf, "CLASS", message.getClass().getName());
			attr(buf, "CONTENT_TYPE", String.valueOf(message.getContentType()));
			attr(buf, "CHAR_SET", message.getCharSet());
			attr(buf, "CONTENT_ENCODING", String.valueOf(message.getContentEncoding()));
			attr(buf, "MESSAGE_ID", message.getMessageID());
			attr(buf, "CONTENT_NAME", message.getContentName());
			attr(buf, "PARSER", parser.getClass().getName());
			attr(buf, "PARSER_NAME", parser.getName());
			attr(buf, "CONTENTS", parser.getContents());
			buf.append("/>\n");
		}
		buf.append("\t</MAIL_BODY>\n</CONTENT_INFO>\n");

		Writer out = new OutputStreamWriter(new FileOutputStream(path), FILE_ENCODING);
		try {
			out.write(buf.toString());
		} finally {
			out.close();
		}
	}

	public static ContentInfo XmlToContentInfo(String path) throws Exception {
		Element root = parse(path);
		ContentInfo info = new ContentInfo();
		info.ID = value(root, "ID");
		info.SEND_TYPE = value(root, "SEND_TYPE");
		info.MAPPING_HEADER = value(root, "MAPPING_HEADER");
		info.RETURN_PATH = value(root, "RETURN_PATH");
		info.CONTENT_INFO_PATH = value(root, "CONTENT_INFO_PATH");

		NodeList schedule = root.getElementsByTagName("SCHEDULE");
		for (int i = 0; i < schedule.getLength(); i++) {
			Element e = (Element) schedule.item(i);
			info.SCHEDULE_INFO.setProperty(e.getAttribute("KEY"), e.getAttribute("VALUE"));
		}

		Element bodyInfo = (Element) root.getElementsByTagName("MAIL_BODY").item(0);
		MailBody body = (MailBody) Class.forName(bodyInfo.getAttribute("CLASS")).newInstance();
		body.setFromEmail(value(bodyInfo, "FROM_EMAIL"));
		body.setFromName(value(bodyInfo, "FROM_NAME"));
		body.setToEmail(value(bodyInfo, "TO_EMAIL"));
		body.setToName(value(bodyInfo, "TO_NAME"));
		body.setSubject(value(bodyInfo, "SUBJECT"));
		body.setEtcHeader(value(bodyInfo, "ETC_HEADER"));

		NodeList messages = bodyInfo.getElementsByTagName("MESSAGE");
		for (int i = 0; i < messages.getLength(); i++) {
			Element e = (Element) messages.item(i);
			BodyParser parser = (BodyParser) Class.forName(e.getAttribute("PARSER")).newInstance();
			parser.setContents(value(e, "CONTENTS"), value(e, "CONTENTS"), value(e, "PARSER_NAME"));
			Message message = (Message) Class.forName(e.getAttribute("CLASS")).newInstance();
			message.setContent(parser);
			message.setContentType(Short.valueOf(e.getAttribute("CONTENT_TYPE")));
			message.setCharSet(value(e, "CHAR_SET"));
			message.setContentEncoding(Short.valueOf(e.getAttribute("CONTENT_ENCODING")));
			message.setMessageID(e.getAttribute("MESSAGE_ID"));
			message.setContentName(value(e, "CONTENT_NAME"));
			body.setMessage(message);
		}
		info.MAIL_BODY = body;
		return info;
	}

	private static String value(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static void attr(StringBuilder buf, String name, String value) {
		if (value == null) return;
		buf.append(' ').append(name).append("=\"");
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\n': buf.append("&#10;"); break;
			case '\r': buf.append("&#13;"); break;
			case '\t': buf.append("&#9;"); break;
			default: buf.append(ch);
			}
		}
		buf.append('"');
	}

	/**
	 * DTD 가 이 서버에서 읽히면 검증하며 읽고, 아니면(URL 등) 검증 없이 읽는다.
	 */
	private static Element parse(String path) throws Exception {
		File f = DTD_LOCATION == null ? null : new File(DTD_LOCATION.startsWith("file:") ? DTD_LOCATION.substring(5) : DTD_LOCATION);
		final File dtd = f != null && f.isFile() ? f : null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(dtd != null);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> dtd != null
				? new InputSource(new FileInputStream(dtd)) : new InputSource(new StringReader("")));
		builder.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) { log.warn(e.getMessage()); }
			public void error(SAXParseException e) throws SAXParseException { throw e; }
			public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
		});
		InputStream in = new FileInputStream(path);
		try {
			return builder.parse(in).getDocumentElement();
		} finally {
			in.close();
		}
	}
}

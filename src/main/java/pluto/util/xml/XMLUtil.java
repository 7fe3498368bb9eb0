/*
 * Helper functions over DOM elements: reading an attribute of the first matching descendant,
 * collecting direct CDATA or text children, writing an escaped attribute into a builder, and
 * parsing a file into its root element with optional DTD validation.
 */
package pluto.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * DOM 보조 함수
 */
public class XMLUtil {

	private static final Logger log = LoggerFactory.getLogger(XMLUtil.class);

	/**
	 * parent 아래 첫 tag 요소의 attr 값. 요소가 없으면 null, 속성이 없으면 "".
	 */
	public static String getSubElementAttribute(Element parent, String tag, String attr) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so item(0) may sit several levels deep.
		NodeList list = parent.getElementsByTagName(tag);
		if (list.getLength() == 0) return null;
		return ((Element) list.item(0)).getAttribute(attr);
	}

	/**
	 * 직계 CDATA 자식들의 글. 없으면 "".
	 */
	public static String getCDATA_SECTION(Element element) {
		return collect(element, false);
	}

	/**
	 * 직계 CDATA 와 텍스트 자식들의 글. 없으면 "".
	 */
	public static String getCDATA_SECTION_OR_TEXT_NODE(Element element) {
		return collect(element, true);
	}

	private static String collect(Element element, boolean withText) {
		StringBuilder buffer = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Only direct children count: text inside nested elements is not collected, and CDATA
			// and text pieces are joined in document order.
			if (node.getNodeType() == Node.CDATA_SECTION_NODE || (withText && node.getNodeType() == Node.TEXT_NODE)) {
				buffer.append(node.getNodeValue());
			}
		}
		return buffer.toString();
	}

	/**
	 * 속성 값. 속성이 없으면 null.
	 */
	public static String getAttribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * ' name="value"' 를 이스케이프하여 붙인다. value 가 null 이면 붙이지 않는다.
	 */
	public static void appendAttribute(StringBuilder buf, String name, String value) {
		if (value == null) return;
		buf.append(' ').append(name).append("=\"");
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			// Newlines, carriage returns and tabs become character references because XML
			// attribute value normalization would otherwise turn them into spaces when read back.
			case '\n': buf.append("&#10;"); break;
			case '\r': buf.append("&#13;"); break;
			case '\t': buf.append("&#9;"); break;
			default: buf.append(ch);
			}
		}
		buf.append('"');
	}

	/**
	 * 파일의 루트 요소. DTD(dtdLocation, "file:" 접두 허용)가 이 서버에서 읽히면 검증하며 읽고, 아니면(URL 등) 검증 없이 읽는다.
	 */
	public static Element parseFile(String path, String dtdLocation) throws Exception {
		// "file:/etc/a.dtd" becomes "/etc/a.dtd"; an http URL becomes a File that isFile()
		// rejects, so dtd stays null and parsing runs without validation.
		File f = dtdLocation == null ? null : new File(dtdLocation.startsWith("file:") ? dtdLocation.substring(5) : dtdLocation);
		final File dtd = f != null && f.isFile() ? f : null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(dtd != null);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Every external entity, the DOCTYPE's DTD included, resolves to the local DTD when one
		// exists and otherwise to empty input, so nothing is fetched over the network.
		builder.setEntityResolver((publicId, systemId) -> dtd != null
				? new InputSource(new FileInputStream(dtd)) : new InputSource(new StringReader("")));
		builder.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) { log.warn(e.getMessage()); }
			// Validation errors are thrown rather than logged, so with a DTD present an invalid
			// document fails the whole parse.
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

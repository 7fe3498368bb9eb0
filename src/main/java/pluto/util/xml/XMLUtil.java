package pluto.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM 보조 함수
 */
public class XMLUtil {

	/**
	 * parent 아래 첫 tag 요소의 attr 값. 요소가 없으면 null, 속성이 없으면 "".
	 */
	public static String getSubElementAttribute(Element parent, String tag, String attr) {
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
			if (node.getNodeType() == Node.CDATA_SECTION_NODE || (withText && node.getNodeType() == Node.TEXT_NODE)) {
				buffer.append(node.getNodeValue());
			}
		}
		return buffer.toString();
	}
}

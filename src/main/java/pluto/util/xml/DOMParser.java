/*
 * Reads an XML file or URL into a DOM Document without validation, namespaces or loading external
 * DTDs.
 */
package pluto.util.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML 파일(경로 또는 file:/http: URL)을 DOM 으로 읽는다.
 */
public class DOMParser {

	public static Document getDocumentFromUrl(String path) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		factory.setCoalescing(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// "C:/a.xml" has ":/" at index 1 and is read as a file, while "file:/a.xml" (index 4) is
		// parsed as a URI.
		if (path.indexOf(":/") > 1) return builder.parse(path);
		return builder.parse(new File(path));
	}
}

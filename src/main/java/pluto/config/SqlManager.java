/*
 * Loads every .xml file in the query directory into a group, name and SQL-list map and answers
 * lookups from it. init builds a new map and swaps it in only after every file has loaded, so a
 * failing file leaves the previous queries in use. A group spread over several files is merged,
 * and a query name repeated within a group keeps the last one read. Before any init the map is
 * empty, so every lookup throws.
 */
package pluto.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.util.xml.DOMParser;
import pluto.util.xml.XMLUtil;

/**
 * 쿼리 파일(query.dir 의 모든 *.xml, 기본 conf/query)을 읽어 그룹/이름별 SQL 을 제공한다.<br>
 * &lt;QUERY-SET&gt;&lt;GROUP name&gt;&lt;QUERY name&gt;SQL 또는 &lt;SQL&gt; 여러개&lt;/QUERY&gt;... 형식이며 같은 그룹이
 * 여러 파일에 있으면 합친다. 없는 그룹/이름은 RuntimeException 을 던진다.
 */
public class SqlManager {
	private static final Logger log = LoggerFactory.getLogger(SqlManager.class);

	public final static String KEY_QUERY_DIR = "query.dir";
	public final static String DEFAULT_QUERY_DIR = "conf/query";

	/* group -> (name -> List of SQL) */
	private static Map<String, Map<String, List<String>>> QUERIES = new HashMap<String, Map<String, List<String>>>();

	public static synchronized void init(Object obj) throws Exception {
		Properties prop = (Properties) obj;
		File dir = new File(prop.getProperty(KEY_QUERY_DIR, DEFAULT_QUERY_DIR));
		File[] files = dir.listFiles();
		// listFiles returns null when the path is missing or is not a directory.
		if (files == null) throw new RuntimeException("QUERY DIRECTORY NOT FOUND => " + dir.getPath());
		// Sorting fixes the merge order, and so which duplicate query name wins, regardless of how
		// the platform lists files.
		Arrays.sort(files);

		Map<String, Map<String, List<String>>> loaded = new HashMap<String, Map<String, List<String>>>();
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isFile() || !files[i].getName().endsWith(".xml")) continue;
			load(files[i].getPath(), loaded);
			log.info("[LOAD] query file {}", files[i].getPath());
		}
		// Assigned only after all files have loaded, so lookups never see a half-built map.
		QUERIES = loaded;
	}

	private static void load(String path, Map<String, Map<String, List<String>>> target) throws Exception {
		Document doc = DOMParser.getDocumentFromUrl(path);
		NodeList groups = doc.getElementsByTagName("GROUP");
		for (int i = 0; i < groups.getLength(); i++) {
			Element group = (Element) groups.item(i);
			String groupName = group.getAttribute("name");
			Map<String, List<String>> queries = target.get(groupName);
			if (queries == null) {
				queries = new HashMap<String, List<String>>();
				target.put(groupName, queries);
			}
			NodeList queryList = group.getElementsByTagName("QUERY");
			for (int j = 0; j < queryList.getLength(); j++) {
				Element query = (Element) queryList.item(j);
				List<String> sqls = new ArrayList<String>();
				NodeList sqlList = query.getElementsByTagName("SQL");
				// With no SQL children, the QUERY element's own text becomes the single statement.
				if (sqlList.getLength() == 0) {
					sqls.add(XMLUtil.getCDATA_SECTION_OR_TEXT_NODE(query).trim());
				} else {
					for (int k = 0; k < sqlList.getLength(); k++) {
						sqls.add(XMLUtil.getCDATA_SECTION_OR_TEXT_NODE((Element) sqlList.item(k)).trim());
					}
				}
				// Stored unmodifiable, and a name repeated within the group replaces the earlier
				// list.
				queries.put(query.getAttribute("name"), Collections.unmodifiableList(sqls));
			}
		}
	}

	private static List<String> find(String group, String name) {
		Map<String, List<String>> queries = QUERIES.get(group);
		if (queries == null) throw new RuntimeException("QUERY GROUP NOT FOUND => " + group);
		List<String> sqls = queries.get(name);
		if (sqls == null) throw new RuntimeException("QUERY NOT FOUND => " + group + "." + name);
		return sqls;
	}

	/**
	 * SQL 자식이 있으면 첫번째 SQL 을 준다.
	 */
	public static String getQuery(String group, String name) {
		// The list is never empty, because load adds the element's text when there are no SQL
		// children, so get(0) cannot fail.
		return find(group, name).get(0);
	}

	/**
	 * SQL 자식들을 순서대로 준다. 단일 QUERY 는 하나짜리 목록이다.
	 */
	public static List getMultiQuery(String group, String name) {
		// Returns a mutable copy, so callers can change it without touching the cached list.
		return new ArrayList<String>(find(group, name));
	}
}

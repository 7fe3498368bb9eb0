// Stand-in for freemarker20.template.SimpleHash of the patched FreeMarker the product shipped (outside code, not in the tree).
// Only the members the code calls; the template rendering itself is handed to org.freemarker:freemarker
// (mercury.contents.common.parser.FreemarkerBodyParser), which takes this hash as a java.util.Map model.
package freemarker20.template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 수신자 한 명의 매핑 값 (key -> String, 반복 목록, statics).
 */
public class SimpleHash extends HashMap<String, Object> {

	public SimpleHash() {
		super();
	}

	/** 내부 값을 Map 으로 돌려준다 (복사하지 않는다). */
	public Map getAsHashmap() {
		return this;
	}

	/** 값의 문자열, 없으면 null. */
	public String getAsString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** 값의 문자열, 없으면 def. */
	public String getAsString(String key, String def) {
		Object value = get(key);
		return value == null ? def : value.toString();
	}

	public Iterator getKeyIterator() {
		return keySet().iterator();
	}
}

/*
 * Scans form HTML for input, textarea and select tags and collects them as AnsProperty entries in
 * this Vector. Each process call clears the earlier result first. Each named field is merged by
 * add() into an existing entry with the same name and type, or else appended in order of
 * appearance. attribute() reads single attribute values out of a tag's attribute text.
 */
package mercury.contents.mass.research;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 폼 안쪽 HTML 에서 문항(AnsProperty)을 처음 나온 순서로 뽑는다. 같은 이름의 checkbox/radio 는 한 문항의 보기들이다.
 * text 와 textarea 는 값이 하나(value 속성 또는 빈 값), select 는 option 마다 보기 하나.
 */
public class FormTokenizer extends java.util.Vector {

	/**
	 * Group 1 is the tag name and group 2 is the raw attribute text up to the first '>'.
	 */
	private static final Pattern FIELD = Pattern.compile("<(input|textarea|select)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 2 takes the option's text only up to the next '<', so markup inside an option cuts its
	 * label short.
	 */
	private static final Pattern OPTION = Pattern.compile("<option\\b([^>]*)>([^<]*)", Pattern.CASE_INSENSITIVE);

	public void process(String src) {
		// The Vector is reused across calls, so old entries are dropped before parsing.
		removeAllElements();
		Matcher m = FIELD.matcher(src);
		int from = 0;
		while (m.find(from)) {
			// The scan resumes after this tag, and for a select the option search also starts
			// here.
			from = m.end();
			String tag = m.group(1).toLowerCase();
			String attrs = m.group(2);
			String name = attribute(attrs, "name");
			if (name == null) continue;
			if (tag.equals("textarea")) {
				add(name, (short) 2).getVALUE().addElement("");
			} else if (tag.equals("select")) {
				AnsProperty ap = add(name, (short) 5);
				// The search runs in a lowercased copy, so "</SELECT" also ends the options. With
				// no closing tag, the rest of src is searched.
				int end = src.toLowerCase().indexOf("</select", from);
				Matcher o = OPTION.matcher(src.substring(from, end < 0 ? src.length() : end));
				while (o.find()) {
					String value = attribute(o.group(1), "value");
					// An option with no value attribute uses its trimmed text, so "<option> Yes "
					// gives "Yes".
					ap.getVALUE().addElement(value != null ? value : o.group(2).trim());
				}
			} else {
				String type = attribute(attrs, "type");
				// A missing type counts as text, and types such as hidden or submit add nothing.
				type = type == null ? "text" : type.toLowerCase();
				String value = attribute(attrs, "value");
				if (type.equals("text")) add(name, (short) 1).getVALUE().addElement(value == null ? "" : value);
				else if (type.equals("checkbox")) add(name, (short) 3).getVALUE().addElement(value == null ? "on" : value);
				else if (type.equals("radio")) add(name, (short) 4).getVALUE().addElement(value == null ? "on" : value);
			}
		}
	}

	/** 같은 이름의 문항이 있으면 그것을, 없으면 새 문항을 */
	private AnsProperty add(String name, short type) {
		for (int i = 0; i < size(); i++) {
			AnsProperty ap = (AnsProperty) elementAt(i);
			// Both name and type must match, so a checkbox and a radio that share a name become
			// two entries.
			if (ap.getNAME().equals(name) && ap.getTYPE() == type) return ap;
		}
		AnsProperty ap = new AnsProperty(name, type);
		addElement(ap);
		return ap;
	}

	private static String attribute(String attrs, String name) {
		// The name must start the text or follow whitespace, so "data-name=x" is not read as name.
		// The value may be double-quoted, single-quoted or bare.
		Matcher m = Pattern.compile("(?i)(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attrs);
		if (!m.find()) return null;
		return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
	}
}

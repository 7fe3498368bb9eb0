// Stand-in for freemarker20.tm.TemplateHashModelData of the patched FreeMarker the product shipped (outside code, not in the tree).
// One element of a loop value (rap_N): field name -> value; FreeMarker reads it as a hash.
package freemarker20.tm;

import java.util.HashMap;
import java.util.Map;

public class TemplateHashModelData extends HashMap<String, Object> {

	public Map getAsMap() {
		return this;
	}
}

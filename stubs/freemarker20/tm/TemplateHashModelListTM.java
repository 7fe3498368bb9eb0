// Stand-in for freemarker20.tm.TemplateHashModelListTM of the patched FreeMarker the product shipped (outside code, not in the tree).
// A loop value (rap_N) of the member hash: a list of TemplateHashModelData; FreeMarker reads it as a sequence.
package freemarker20.tm;

import java.util.ArrayList;

public class TemplateHashModelListTM extends ArrayList<Object> {

	public void addEntry(Object entry) {
		add(entry);
	}
}

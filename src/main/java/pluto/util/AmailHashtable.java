package pluto.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * iterator() 가 KeyValueEntry 를 돌려주는 Hashtable. iterator 는 부른 시점의 복사본을 돌기 때문에 도는
 * 동안 다른 스레드가 넣고 빼도 된다.
 */
public class AmailHashtable extends Hashtable {

	public synchronized Iterator iterator() {
		List entries = new ArrayList(size());
		for (Iterator iter = entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			entries.add(new KeyValueEntry(entry.getKey(), entry.getValue()));
		}
		return entries.iterator();
	}
}

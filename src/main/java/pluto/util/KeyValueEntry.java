package pluto.util;

/**
 * AmailHashtable 의 iterator 가 돌려주는 키/값 한 쌍
 */
public class KeyValueEntry {

	private final Object KEY;
	private final Object VALUE;

	public KeyValueEntry(Object key, Object value) {
		KEY = key;
		VALUE = value;
	}

	public Object getKey() {
		return KEY;
	}

	public Object getValue() {
		return VALUE;
	}
}

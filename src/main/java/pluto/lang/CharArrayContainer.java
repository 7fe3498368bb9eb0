package pluto.lang;

import pluto.util.FIFOBuffer;

/**
 * Pool of reusable char arrays held in a FIFOBuffer of at most 10 entries (ByteArrayContainer 와 같은
 * 형태).
 */
public class CharArrayContainer {

	public static int BUFFER_SIZE = 1024;

	private final static int MAX_CONTAIN_SIZE = 10;
	private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);

	public static char[] getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if (returnValue == null) {
			return new char[BUFFER_SIZE];
		}
		return (char[]) returnValue;
	}

	public static void recycleInstance(char[] tmp) {
		if (tmp == null) return;
		INNER_CONTAINER.push(tmp);
	}
}

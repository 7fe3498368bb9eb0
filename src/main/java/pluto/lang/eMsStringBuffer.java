/*
 * Wraps a StringBuilder for reuse through a static FIFOBuffer of size ten. getInstance pops a
 * buffer or makes a new one, and recycleInstance pushes it back.
 */
package pluto.lang;

import pluto.util.FIFOBuffer;

/**
 * 재사용되는 문자열 버퍼. 뒤집어 붙이기(appendReverse)와 전체 뒤집기(reverseString)를 제공한다.
 * 예: "example.com" 의 reverseString 은 "moc.elpmaxe", appendReverse("moc") 는 "com" 을 붙인다.
 */
public class eMsStringBuffer {

	private final static int MAX_CONTAIN_SIZE = 10;
	private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);

	public static eMsStringBuffer getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if (returnValue == null) {
			return new eMsStringBuffer();
		}
		eMsStringBuffer buffer = (eMsStringBuffer) returnValue;
		// Buffers are emptied when taken out, not when recycled, so old content stays in the pool
		// until the next getInstance.
		buffer.setLength(0);
		return buffer;
	}

	public static void recycleInstance(eMsStringBuffer tmp) {
		if (tmp == null) return;
		INNER_CONTAINER.push(tmp);
	}

	private final StringBuilder BUFFER = new StringBuilder(256);

	public eMsStringBuffer append(String s) {
		BUFFER.append(s);
		return this;
	}

	public eMsStringBuffer appendReverse(String s) {
		// A null string appends nothing, unlike append, where StringBuilder adds "null".
		if (s == null) return this;
		for (int i = s.length() - 1; i >= 0; i--) {
			BUFFER.append(s.charAt(i));
		}
		return this;
	}

	public String reverseString() {
		// Reverses a copy, so the buffer itself keeps its order.
		return new StringBuilder(BUFFER).reverse().toString();
	}

	public void setLength(int len) {
		BUFFER.setLength(len);
	}

	public String toString() {
		return BUFFER.toString();
	}
}

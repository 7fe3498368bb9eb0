/*
 * Keeps a pool of reusable byte arrays in a FIFOBuffer built with size 10. getInstance pops one,
 * or allocates BUFFER_SIZE bytes when the pop yields null, and recycleInstance pushes back any
 * non-null array.
 */
package pluto.lang;

import pluto.util.FIFOBuffer;

public class ByteArrayContainer {

	public static int BUFFER_SIZE = 3;
	
	private final static int MAX_CONTAIN_SIZE = 10;
	private static FIFOBuffer INNER_CONTAINER = null;
	
	static {
		INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);
	}

	public static byte[] getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if(returnValue == null) {
			return new byte[BUFFER_SIZE];
		}
		return (byte[] )returnValue; 
	}

	public static void recycleInstance(byte[] tmp) {
		if(tmp == null) return;
		INNER_CONTAINER.push(tmp);
	}
}

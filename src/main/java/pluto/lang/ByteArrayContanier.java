/*
 * Pools byte arrays through a FIFOBuffer built with size 10. getInstance pops one, or allocates
 * 1024 bytes on a null pop, and recycleInstance pushes back any non-null array of any length.
 */
package pluto.lang;

import pluto.util.FIFOBuffer;

public class ByteArrayContanier {
	private final static int MAX_CONTAIN_SIZE = 10;
	
	private static FIFOBuffer INNER_CONTAINER = null;
	
	static {
		INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);
	}

	public static byte[] getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if(returnValue == null) {
			return new byte[1024];
		}
		return (byte[] )returnValue; 
	}

	public static void recycleInstance(byte[] tmp) {
		if(tmp == null) return;
		INNER_CONTAINER.push(tmp);
	}
}

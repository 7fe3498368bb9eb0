/*
 * Parses a signed integer in a given radix from the bytes in [offset, end), reading each byte as
 * one ASCII character, and also builds a String from such a byte range.
 */
package pluto.util;

/**
 * 
 * Integer parsing straight from ASCII byte arrays.
 * 
 */
public class ASCiiUtil {

	public static int parseInt(final byte[] SOURCE_BYTE_ARRAY, int offset, int end, final int radix) throws NumberFormatException {

		if (SOURCE_BYTE_ARRAY == null) {
			throw new NumberFormatException("null");
		}

		// accumulated as a negative value so that Integer.MIN_VALUE can be represented
		int result = 0;
		boolean negative = false;
		int i = offset, limit;
		int multmin;
		int digit;

		// An empty range, where end is not above offset, goes to the else branch and throws.
		if (end > offset) {
			if (SOURCE_BYTE_ARRAY[i] == '-') {
				negative = true;
				limit = Integer.MIN_VALUE;
				i++;
			} else {
				limit = -Integer.MAX_VALUE;
			}
			// If result is already below multmin before multiplying, the multiply would overflow;
			// for unsigned base-10 input this value is -214748364.
			multmin = limit / radix;
			if (i < end) {
				digit = Character.digit((char) SOURCE_BYTE_ARRAY[i++], radix);
				if (digit < 0) {
					throw new NumberFormatException("illegal number: " + toString(SOURCE_BYTE_ARRAY, offset, end));
				} else {
					result = -digit;
				}
			}
			while (i < end) {
				digit = Character.digit((char) SOURCE_BYTE_ARRAY[i++], radix);
				if (digit < 0) {
					throw new NumberFormatException("illegal number");
				}
				if (result < multmin) {
					throw new NumberFormatException("illegal number");
				}
				result *= radix;
				// Stops result - digit from passing limit: for "2147483648", -2147483640 <
				// -2147483647 + 8, so it throws.
				if (result < limit + digit) {
					throw new NumberFormatException("illegal number");
				}
				result -= digit;
			}
		} else {
			throw new NumberFormatException("illegal number");
		}

		if (negative) {
			// A lone "-" leaves i at offset + 1 with no digit read, so it is rejected.
			if (i > offset + 1) {
				return result;
			} else {
				throw new NumberFormatException("illegal number");
			}
		} else {
			return -result;
		}
	}

	public static int parseInt(final byte[] SOURCE_BYTE_ARRAY, int offset, int end) throws NumberFormatException {

		return parseInt(SOURCE_BYTE_ARRAY, offset, end, 10);
	}

	public static String toString(final byte[] SOURCE_BYTE_ARRAY, final int offset, final int end) {

		final int length = end - offset;

		final char[] CHARS = new char[length];
		int position;

		for (int i = 0, x = offset; i < length;) {
			position = SOURCE_BYTE_ARRAY[x++];
			// Masking with 0xFF stops sign extension, so byte -1 becomes char 255 instead of a
			// negative value.
			CHARS[i++] = (char) (position & 0xFF);
		}

		return new String(CHARS);
	}

}

package pluto.DNS;

/**
 * An implementation of RFC 1982, which defines serial number arithmetic.
 */

public final class Serial {

private Serial() {
}

/**
 * Compares two numbers using serial number arithmetic.  If i and j
 * are the same, 0 is returned.  If i &lt; j and two numbers are
 * unequal, a negative number is returned.  If i &gt; j and two
 * numbers are unequal, a positive number is returned.
 * @param i The first number
 * @param j The second number
 * @return An integer &lt; 0 if i &lt; j, 0 if i = j, or an integer &gt; 0
 * if i &gt; j.
 * @throws IllegalArgumentException i and j are not in the range [0, 2^32)
 */
public static int
compare(long i, long j) {
	final long MAX32 = 0xFFFFFFFFL;
	if (i < 0 || i > MAX32 && i != 0)
		throw new IllegalArgumentException(i + " out of range");
	if (j < 0 || j > MAX32 && j != 0)
		throw new IllegalArgumentException(j + " out of range");
	// Differences that span the wrap point are folded by 2^32. For example, compare(0xFFFFFFFF, 0)
	// gives diff 4294967295, which folds to -1, so the maximum counts as just before 0.
	long diff = i - j;
	if (diff >= MAX32)
		diff -= 1L << 32;
	else if (diff < -MAX32)
		diff += 1L << 32;
	return (int)diff;
}

/**
 * Next serial number, wrapping from 2^32-1 back to 0 instead of leaving the 32-bit range.
 */
public static long
increment(long i) {
	final long MAX32 = 0xFFFFFFFFL;
	if (i < 0 || i > MAX32 && i != 0)
		throw new IllegalArgumentException(i + " out of range");
	if (i == MAX32)
		return 0;
	return i + 1;
}

}

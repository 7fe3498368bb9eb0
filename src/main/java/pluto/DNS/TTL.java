package pluto.DNS;

public final class TTL {

private TTL() {}

/**
 * Rejects any TTL outside the unsigned 32-bit range 0 to 4294967295.
 */
static void check(long i) {
	if (i < 0 || i > 0xFFFFFFFFL)
		throw new InvalidTTLException(i);
}

/**
 * Parse a TTL, which is either an unsigned integer, or an unsigned integer
 * with a suffix indicating the unit (W = week, D = day, H = hour,
 * M = minute, S = second).  A TTL without a suffix is treated as if it has
 * the suffix S.  Suffixes may be in upper or lower case.  The final result
 * must not exceed 2^32 - 1.
 * @param s A string representation of the TTL.
 * @return The TTL as an unsigned 32 bit integer.
 * @throws NumberFormatException A TTL stores an unsigned 32 bit integer.
 */
public static long parseTTL(String s) {
	if (s == null || s.length() == 0 || !Character.isDigit(s.charAt(0)))
		throw new NumberFormatException();
	long value = 0, ttl = 0;
	long oldvalue;
	// Digits accumulate into value. Each unit suffix scales value to seconds and adds it to ttl,
	// so "1H30M" gives 3600 + 1800 = 5400.
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		oldvalue = value;
		if (Character.isDigit(c)) {
			value = (value * 10) + Character.getNumericValue(c);
			if (value < oldvalue)
				throw new NumberFormatException();
		} else {
			// Fall-through multiplies by every smaller unit, so W gives 7*24*60*60 = 604800
			// seconds per unit.
			switch (Character.toUpperCase(c)) {
				case 'W':
					value *= 7;
				// FALLTHROUGH
				case 'D':
					value *= 24;
				// FALLTHROUGH
				case 'H':
					value *= 60;
				// FALLTHROUGH
				case 'M':
					value *= 60;
				// FALLTHROUGH
				case 'S':
					break;
				default:
					throw new NumberFormatException();
			}
			ttl += value;
			value = 0;
			if (ttl > 0xFFFFFFFFL)
				throw new NumberFormatException();
		}
	}
	// No suffix was seen, so the whole string is a plain count of seconds.
	if (ttl == 0) {
		ttl = value;
		if (ttl > 0xFFFFFFFFL)
			throw new NumberFormatException();
	}
	return (ttl);
}

/**
 * Inverse of parseTTL: 5400 becomes "1H30M". Zero becomes "0S", so the result is never empty.
 */
public static String format(long ttl) {
	check(ttl);

	StringBuffer sb = new StringBuffer();
	long secs, mins, hours, days, weeks;
	secs = ttl % 60;
	ttl /= 60;
	mins = ttl % 60;
	ttl /= 60;
	hours = ttl % 24;
	ttl /= 24;
	days = ttl % 7;
	ttl /= 7;
	weeks = ttl;

	if (weeks > 0)
		sb.append(weeks + "W");
	if (days > 0)
		sb.append(days + "D");
	if (hours > 0)
		sb.append(hours + "H");
	if (mins > 0)
		sb.append(mins + "M");
	if (secs > 0 || (weeks == 0 && days == 0 && hours == 0 && mins == 0))
		sb.append(secs + "S");
	return sb.toString();
}

}

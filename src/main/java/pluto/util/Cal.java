/*
 * Formats a point in time as strings in fixed patterns, and maps weekdays to codes. Every
 * formatting method is static synchronized on the class because all calls share one Date and a set
 * of SimpleDateFormat objects, and neither is safe for concurrent use. Each method first sets the
 * shared Date to the requested millisecond time and then formats it. Each zero-argument method
 * passes System.currentTimeMillis() to its long overload, and results use the JVM's default time
 * zone.
 */
package pluto.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cal {

	private static final Logger log = LoggerFactory.getLogger(Cal.class);

	/**
	 * Every method reuses this object through setTime, so any new method that touches it must also
	 * be synchronized.
	 */
	private static Date myDate = new Date();
	
	private static SimpleDateFormat full_time = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	private static SimpleDateFormat day_time = new SimpleDateFormat( "yyyyMMdd" );
	private static SimpleDateFormat hour_time = new SimpleDateFormat( "yyyyMMddHH" );
	private static SimpleDateFormat min_time = new SimpleDateFormat( "yyyyMMddHHmm" );
	private static SimpleDateFormat boundary_time = new SimpleDateFormat( "yyyy.MM.dd.HH.mm.ss" );
	private static SimpleDateFormat HHmm = new SimpleDateFormat( "HHmm" );

	private static SimpleDateFormat week_day = new SimpleDateFormat( "E", Locale.ENGLISH );
	/**
	 * The "+0900" part holds no pattern letters, so it is printed literally whatever the default
	 * time zone is.
	 */
	private static SimpleDateFormat mail_header_time = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss +0900", Locale.ENGLISH);

	/**
	 * Keys are the uppercase English three-letter day names, and values run from A1 for Sunday to
	 * A7 for Saturday.
	 */
	private static Hashtable WEEK_HASH = null;
   
	static {

		WEEK_HASH = new Hashtable();
		WEEK_HASH.put( "SUN", "A1" );
		WEEK_HASH.put( "MON", "A2" );
		WEEK_HASH.put( "TUE", "A3" );
		WEEK_HASH.put( "WED", "A4" );
		WEEK_HASH.put( "THU", "A5" );
		WEEK_HASH.put( "FRI", "A6" );
		WEEK_HASH.put( "SAT", "A7" );
	}

	private static SimpleDateFormat serial_time = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Pattern letter S is milliseconds and SS only sets a minimum width, so 5 ms gives "05" but
	 * 123 ms gives "123", making the result 16 or 17 characters long.
	 */
	private static SimpleDateFormat serial_milliTime = new SimpleDateFormat("yyyyMMddHHmmssSS");
	private static SimpleDateFormat year = new SimpleDateFormat( "yyyy" );
	private static SimpleDateFormat month = new SimpleDateFormat( "MM" );
	private static SimpleDateFormat day = new SimpleDateFormat( "dd" );
	private static SimpleDateFormat hour = new SimpleDateFormat( "HH" );
	private static SimpleDateFormat min = new SimpleDateFormat( "mm" );
	private static SimpleDateFormat sec = new SimpleDateFormat( "ss" );
	/**
	 * The pattern includes the day, so getYYYYMM returns eight digits in yyyyMMdd form, the same
	 * as getDayDate.
	 */
	private static SimpleDateFormat YYYYMM = new SimpleDateFormat( "yyyyMMdd" );

	/**
	 * Logs at debug level, for count consecutive days starting now, the full date, the A1 to A7
	 * code, a slash and the uppercase day name; a count of zero or less logs nothing.
	 */
	public static void printWeekValues ( int count ) throws Exception {
	
		for ( int i = 0 ; i < count ; i++ ) {
		
			// One day is 86,400,000 ms, and the 1000L literal makes the product long, so a large i
			// cannot overflow int.
			long date = System.currentTimeMillis() + (1000L * 60 * 60 * 24 * i);
		
			log.debug( Cal.getDate( date ) );
			log.debug( Cal.getWeekDay(date) );
			log.debug( "/" );
			log.debug( Cal.getInnerWeekValue(date) );
	    }
	}
  
	protected static synchronized String getInnerWeekValue ( long time ) {
	
		myDate.setTime( time );
		// Locale.ENGLISH keeps the "E" output as Sun, Mon and so on, which upper-casing turns into
		// SUN, MON.
		return week_day.format(myDate).toUpperCase();
	}

	public static synchronized String getWeekDay() {
		return getWeekDay( System.currentTimeMillis() );
	}
	
	public static synchronized String getWeekDay( long time ) {
	
		myDate.setTime( time );
		// The lookup works because the uppercase English name always matches one of the seven
		// WEEK_HASH keys; a key in any other form would give null and a NullPointerException on
		// toString.
		return WEEK_HASH.get( week_day.format(myDate).toUpperCase() ).toString();
	}
	
	public static synchronized String getHeaderDate() {
		return getHeaderDate( System.currentTimeMillis() );
	}
	
	public static synchronized String getHeaderDate( long time ) {
	
		myDate.setTime( time );
		
		return mail_header_time.format(myDate);
	}
	
	public static synchronized String getSerialDate() {
		return getSerialDate(System.currentTimeMillis());
	}

	public static synchronized String getSerialDateMilli() {
		return getSerialDateMilli(System.currentTimeMillis());
	}

	public static synchronized String getSerialDate( long time ) {
	
		myDate.setTime( time );
		return serial_time.format(myDate);
	}

	public static synchronized String getSerialDateMilli( long time ) {
	
		myDate.setTime( time );
		return serial_milliTime.format(myDate);
	}

	public static synchronized String getYear() {
		return getYear( System.currentTimeMillis() );
	}	
	
	public static synchronized String getYear( long time ) {
	
		myDate.setTime( time );
		return year.format(myDate);
	}
	
	public static synchronized String getMonth() {
		return getMonth( System.currentTimeMillis() );
	}
	
	public static synchronized String getMonth( long time ) {
	
		myDate.setTime( time );
		return month.format(myDate);
	}

	public static synchronized String getDay() {
		return getDay( System.currentTimeMillis() );
	}
	
	public static synchronized String getDay( long time ) {
	
		myDate.setTime( time );
		return day.format(myDate);
	}

	public static synchronized String getHour() {
		return getHour( System.currentTimeMillis() );
	}
	
	public static synchronized String getHour( long time ) {
	
		myDate.setTime( time );
		return hour.format(myDate);
	}

	public static synchronized String getMin() {
		return getMin( System.currentTimeMillis() );
	}
	
	public static synchronized String getMin( long time ) {
	
		myDate.setTime( time );
		return min.format(myDate);
	}

	public static synchronized String getSec() {
		return getSec( System.currentTimeMillis() );
	}

	public static synchronized String getSec( long time ) {
	
		myDate.setTime( time );
		return sec.format(myDate);
	}

	public static synchronized String getHHmm() {
		return getHHmm( System.currentTimeMillis() );
	}

	public static synchronized String getHHmm( long time ) {
	
		myDate.setTime( time );
		return HHmm.format(myDate);
	}

	public static synchronized String getYYYYMM() {
		return getYYYYMM( System.currentTimeMillis() );
	}
	
	public static synchronized String getYYYYMM( long time ) {
	
		myDate.setTime( time );
		return YYYYMM.format(myDate);
	}

	public static synchronized String getDate() {	
		return getDate( System.currentTimeMillis() );
	}
	
	public static synchronized String getDate( long time ) {
	
		myDate.setTime( time );
		return full_time.format(myDate);
	}

	public static synchronized String getConvertDate(String src) throws ParseException {
		// Parses with the same pattern and then reformats; SimpleDateFormat is lenient by default,
		// so out-of-range fields roll into the next unit and come back normalized, while text that
		// does not match the pattern throws ParseException.
		return full_time.format(full_time.parse(src));
	}

	public static synchronized String getHourDate() {		
		return getHourDate( System.currentTimeMillis() );
	}
	
	public static synchronized String getHourDate( long time ) {
	
		myDate.setTime( time );
		return hour_time.format(myDate);
	}
	
	public static synchronized String getMinDate() {		
		return getMinDate( System.currentTimeMillis() );
	}
	
	public static synchronized String getMinDate( long time ) {
	
		myDate.setTime( time );
		return min_time.format(myDate);
	}
		
	public static synchronized String getBoundaryDate() {		
	
		// Has no long overload and always formats the current time, with dots between the fields.
		myDate.setTime( System.currentTimeMillis() );
		return boundary_time.format(myDate);
	}
	
	public static synchronized String getDayDate() {
		return getDayDate( System.currentTimeMillis() );
	}
	
	public static synchronized String getDayDate( long time ) {
	
		myDate.setTime( time );
		return day_time.format(myDate);
	}
	
	public static synchronized String getAddDayDate( int add_day ) {
		// An add_day of -1 subtracts 86,400,000 ms and gives the previous day's yyyyMMdd; the
		// offset always moves in fixed 24-hour steps.
		return getDayDate ( System.currentTimeMillis() + ( add_day * 1000L * 60 * 60 * 24 ) );
	}

	public static synchronized String getLunarDate() {
		return getLunarDate( System.currentTimeMillis() );
	}

	public static synchronized String getLunarDate( long time ) {
	
		myDate.setTime( time );
		// Passes the year as four digits and the month and day as two digits each to
		// SunToLunar.Lunar.
		return SunToLunar.Lunar(year.format(myDate), month.format(myDate), day.format(myDate));
	}

	public static synchronized String getLunarDate(String year, String month, String day) {
		return SunToLunar.Lunar(year, month, day);
	}

	public static synchronized String getAddLunarDate( int add_day ) {
		return getLunarDate ( System.currentTimeMillis() + ( add_day * 1000L * 60 * 60 * 24 ) );
	}
}

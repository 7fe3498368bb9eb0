/*
 * Parses one space-separated log line that starts with a "yyyy-MM-dd HH:mm:ss" timestamp and
 * requests the tracking receiver. It returns this parser as a Properties map of the fields found,
 * or null to reject the line. parse checks the timestamp's shape, shifts it nine hours forward in
 * a static GMT Calendar and formats it with getToDate and getShotDate. It then cuts the query
 * after the receiver name, strips a DT duration and hands each "&" piece to parse_tr_part for
 * decoding and to setValue for storage. setParsingRules writes static fields shared by all
 * instances.
 */
package mars.tracking.parser;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogParser;
import pluto.log.LogProcessor;
import pluto.util.PlutoLinkedList;
import pluto.util.StringUtil;
import pluto.util.convert.TrackingInfoConvertor;

public class IISLogParser extends Properties implements LogParser {
	private final static Logger log = LoggerFactory.getLogger(IISLogParser.class);

	private static final String DATA_DIV 		= " ";
	private static final String INDEX_DUR_TIME = "&DT=";
	private static final String INDEX_GO_URL = "&URL=";
	private static final String INDEX_END_URL = " ";

	public static String RECEIVER_HTML =  "tr.html?";
	public static String LOWER_RECEIVER_HTML =  "tr.html?";
	
	protected List FIRST_INNER_WORK_LIST = new PlutoLinkedList();
	protected List SECOND_INNER_WORK_LIST = new PlutoLinkedList();	
	protected StringBuffer __TMP_BUFFER = new StringBuffer(128);

	private static boolean OUT_DEBUG = false;
	/**
	 * Shared by all instances and reset by each parse; being GMT, adding hours is plain arithmetic
	 * with no daylight-saving shifts.
	 */
	private static Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	/**
	 * Hours added to the logged time before it is stored.
	 */
	private static final int ADD_LOCALE_TIME = 9;

	/**
	 * Character offsets of each field in "yyyy-MM-dd HH:mm:ss"; for "2008-08-19 03:04:05",
	 * INDEX_HOUR 11 reads "03".
	 */
	private static final int INDEX_YEAR = 0;
	private static final int INDEX_MONTH = 5;
	private static final int INDEX_DAY = 8;
	private static final int INDEX_HOUR = 11;
	private static final int INDEX_MINUTE = 14;
	private static final int INDEX_SECOND = 17;

	public IISLogParser() {
	}

	public void setParsingRules(Object rules) throws Exception {
		Properties prop = (Properties)rules;
		RECEIVER_HTML = prop.getProperty("script.index", RECEIVER_HTML);
		// drop the trailing character (the query separator)
		RECEIVER_HTML = RECEIVER_HTML.substring(0, RECEIVER_HTML.length()-1);
		LOWER_RECEIVER_HTML = RECEIVER_HTML.toLowerCase();
		OUT_DEBUG = prop.getProperty("check.debug" , "false").equals("true");
	}

	public void setExternalLogProcessor(LogProcessor processor) throws Exception {
	}

	public Object parse(String src) throws Exception {
		// Removes the previous line's fields, since the same object is returned for every line.
		clear();

		String toDate = "", shotDate = "";
		int idx1 = src.indexOf(DATA_DIV);
		// The first token must be the date; if the line has no space, substring throws out of
		// parse.
		String s_date = src.substring(0, idx1);
		
		s_date = s_date.replaceAll("-", "");	
		
		if(OUT_DEBUG)
			log.debug("s_date : " + s_date + "  idx1:" + idx1);
		
		// For "2008-08-19" the hyphens are removed, and "20080819" has the required eight
		// characters.
		if(s_date.length() != 8) {
			if(OUT_DEBUG)
				log.debug("no TIME_YYYYMMDD");
			return null;
		}
		
		int idx2 = src.indexOf(DATA_DIV, idx1+1);
		// Date and time together, up to the second space, must be exactly 19 characters.
		String tdate = src.substring(0, idx2);
		
		if(tdate.length() != 19) {
			if(OUT_DEBUG)
				log.debug("no T_DATE");
			return null;
		}
		
		// convert locale time.
		cal.set(Integer.parseInt(tdate.substring(INDEX_YEAR, INDEX_YEAR+4)), Integer.parseInt(tdate.substring(INDEX_MONTH, INDEX_MONTH+2))-1, Integer.parseInt(tdate.substring(INDEX_DAY, INDEX_DAY+2)), Integer.parseInt(tdate.substring(INDEX_HOUR, INDEX_HOUR+2)), Integer.parseInt(tdate.substring(INDEX_MINUTE, INDEX_MINUTE+2)), Integer.parseInt(tdate.substring(INDEX_SECOND, INDEX_SECOND+2)));
		// Adding nine hours can roll the date: "2008-08-19 20:00:00" becomes T_DATE "2008-08-20
		// 05:00:00" with TIME_YYYYMMDD "20080820".
		cal.add(Calendar.HOUR_OF_DAY, ADD_LOCALE_TIME);
		toDate = getToDate(cal);
		shotDate = getShotDate(cal);
		if(OUT_DEBUG)
			log.debug("tdate : " + toDate + " sdate:" + shotDate);
		
		setProperty("TIME_YYYYMMDD", shotDate);
		setProperty("T_DATE",toDate);

		// Exact-case search first; only when it fails is the lowercased line searched.
		idx1 = src.indexOf(RECEIVER_HTML);
		if(idx1 < 0) {
			idx1 = src.toLowerCase().indexOf(LOWER_RECEIVER_HTML);
			if(OUT_DEBUG)
				log.debug("no script index");

			if(idx1 < 0)
				return null;
		}
	
		idx2 = src.indexOf(INDEX_GO_URL, idx1);
		// The +1 steps over the one character right after the receiver name, which setParsingRules
		// cut from RECEIVER_HTML. The query then runs to the next space, or to "&URL=", whose
		// value is not stored.
		int idx3 = src.indexOf(DATA_DIV, idx1+RECEIVER_HTML.length()+1);
		if(idx2 < 0) {
			src = src.substring(idx1 + RECEIVER_HTML.length()+1, idx3);
			if(log.isDebugEnabled())
				log.debug("REAL_TRACKING_DATA1: " + src);
				
		}
		else {
			src = src.substring(idx1 + RECEIVER_HTML.length()+1, idx2);
			if(log.isDebugEnabled())
				log.debug("REAL_TRACKING_DATA2: " + src);
		}
		
		// Duration Time
		idx1 = src.indexOf(INDEX_DUR_TIME);
		// Only a match past position 0 counts; "a=1&DT=12345" sets DT "12" and leaves the query
		// "a=1", and a DUR of three or fewer characters gives "1".
		if(idx1 > 0) {
			String DUR = src.substring(idx1 + INDEX_DUR_TIME.length());
			setProperty("DT", DUR.length() > 3 ? DUR.substring(0, DUR.length() - 3) : "1");
			src = src.substring(0, idx1);
			if(log.isDebugEnabled())
				log.debug(src);				
		}
				
		FIRST_INNER_WORK_LIST.clear();
		FIRST_INNER_WORK_LIST = StringUtil.toStringList(src, "&", FIRST_INNER_WORK_LIST);
		Iterator iter = FIRST_INNER_WORK_LIST.iterator();
		while(iter.hasNext()) {
			// The first piece that fails to decode rejects the whole line.
			if(!parse_tr_part(iter.next().toString())){
				return null;
			}
		}

		return this;
	}

	private boolean parse_tr_part(String s) {
		String src = s.trim();

		// Pieces under four characters after trimming are skipped without failing the line.
		if(src.length() < 4)
			return true;

		try {
			if(log.isDebugEnabled())
				log.debug("before decript : " + src);

			// Any exception from decode is caught below and makes parse return null.
			src = TrackingInfoConvertor.decode(src).trim();
				
			if(log.isDebugEnabled())
				log.debug("after decript : " + src);

			SECOND_INNER_WORK_LIST.clear();
			// Decoded text can hold several pairs joined by "&", so it is split again.
			SECOND_INNER_WORK_LIST = StringUtil.toStringList(src, "&", SECOND_INNER_WORK_LIST);
			Iterator iter = SECOND_INNER_WORK_LIST.iterator();
			while(iter.hasNext()) {
				setValue(iter.next().toString());
			}

			return true;
		}
		catch(Exception e) {
			if(OUT_DEBUG)
				log.debug("tr parsing error", e);

			return false;
		}
	}

	private void setValue(String src) {
		// Splits at the first '=', so "a=b=c" stores key "a" with value "b=c"; text without '=' is
		// ignored.
		int idx = src.indexOf("=");

		if(idx < 0)
			return;

		setProperty(src.substring(0, idx).trim(), src.substring(idx+1).trim());
	}
	
	/**
	 * Formats as "yyyy-MM-dd HH:mm:ss", with every field but the year padded to two digits;
	 * Calendar.MONTH counts from zero, so one is added.
	 */
	public String getToDate(Calendar cal){
		StringBuilder toDate = new StringBuilder().append(cal.get(Calendar.YEAR)).append("-");
		toDate.append(lengthConvert(cal.get(Calendar.MONTH)+1)).append("-");
		toDate.append(lengthConvert(cal.get(Calendar.DATE))).append(" ");
		
		toDate.append(lengthConvert(cal.get(Calendar.HOUR_OF_DAY))).append(":");
		toDate.append(lengthConvert(cal.get(Calendar.MINUTE))).append(":");
		toDate.append(lengthConvert(cal.get(Calendar.SECOND)));
		
		return toDate.toString();
	}
	
	/**
	 * The same date fields without separators, as "yyyyMMdd".
	 */
	public String getShotDate(Calendar cal){
		StringBuilder sdate = new StringBuilder();
		sdate.append(cal.get(Calendar.YEAR));
		sdate.append(lengthConvert(cal.get(Calendar.MONTH)+1));
		sdate.append(lengthConvert(cal.get(Calendar.DATE)));
		return sdate.toString();
	}
	
	/**
	 * Pads values below ten with one leading zero: 5 gives "05", while 12 stays "12".
	 */
	public String lengthConvert(int target){
		if(target < 10) return new StringBuilder("0").append(target).toString();
		return new StringBuilder().append(target).toString();
	}
}

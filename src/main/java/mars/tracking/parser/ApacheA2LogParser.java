/*
 * Parses one web-server access-log line that records a hit on the tracking receiver page. It
 * returns this parser, as a Properties map of the fields found, or null when the line is rejected.
 * parse clears earlier results and reads the bracketed timestamp through parse_date. It then cuts
 * the query string after the receiver name, splits it on "&", decodes each piece in parse_tr_part
 * and stores every key=value pair through setValue. setParsingRules writes static fields, so it
 * affects every instance and must run before lines are parsed for its values to apply.
 */
package mars.tracking.parser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogParser;
import pluto.log.LogProcessor;
import pluto.util.PlutoLinkedList;
import pluto.util.StringUtil;
import pluto.util.convert.TrackingInfoConvertor;

/**
 * Extends Properties so that parse can return the instance itself as the result map; every field a
 * line yields becomes a property of this object.
 */
public class ApacheA2LogParser extends Properties implements LogParser {
	private final static Logger log = LoggerFactory.getLogger(ApacheA2LogParser.class);

	private static final String DATE_START 		= "[";
	private static final String DATE_END 		= "]";
	private static final String DATE_MIDDLE 	= " ";

	private static final String INDEX_DUR_TIME = "&DT=";
	private static final String INDEX_GO_URL = "&URL=";
	private static final String INDEX_END_URL = " ";

	/**
	 * Receiver page name searched for in the request; static, so setParsingRules on any instance
	 * replaces it from script.index for all instances.
	 */
	public static String RECEIVER_HTML =  "tr.html?";
	/**
	 * Lowercased copy for the case-insensitive fallback search, kept in step with RECEIVER_HTML by
	 * setParsingRules.
	 */
	public static String LOWER_RECEIVER_HTML =  "tr.html?";
	
	/**
	 * Maps lowercase English month abbreviations to two-digit numbers; lookups lowercase their key
	 * first, so "Oct" and "OCT" both give "10".
	 */
	private static Hashtable __MONTH_MAP__ = new Hashtable();

	/**
	 * Scratch lists reused across calls; parse and parse_tr_part clear them and assign back
	 * whatever list StringUtil.toStringList returns.
	 */
	protected List FIRST_INNER_WORK_LIST = new PlutoLinkedList();
	protected List SECOND_INNER_WORK_LIST = new PlutoLinkedList();	
	protected StringBuffer __TMP_BUFFER = new StringBuffer(128);

	/**
	 * Gates the rejection messages; setParsingRules sets it only when check.debug is exactly
	 * "true".
	 */
	private static boolean OUT_DEBUG = false;

	static {
		__MONTH_MAP__.put("jan", "01");
		__MONTH_MAP__.put("feb", "02");
		__MONTH_MAP__.put("mar", "03");
		__MONTH_MAP__.put("apr", "04");
		__MONTH_MAP__.put("may", "05");
		__MONTH_MAP__.put("jun", "06");
		__MONTH_MAP__.put("jul", "07");
		__MONTH_MAP__.put("aug", "08");
		__MONTH_MAP__.put("sep", "09");
		__MONTH_MAP__.put("oct", "10");
		__MONTH_MAP__.put("nov", "11");
		__MONTH_MAP__.put("dec", "12");
	}

	public ApacheA2LogParser() {
	}

	public void setParsingRules(Object rules) throws Exception {
		Properties prop = (Properties)rules;
		RECEIVER_HTML = prop.getProperty("script.index", RECEIVER_HTML);
		LOWER_RECEIVER_HTML = RECEIVER_HTML.toLowerCase();
		OUT_DEBUG = prop.getProperty("check.debug" , "false").equals("true");
	}

	public void setExternalLogProcessor(LogProcessor processor) throws Exception {
	}

	public Object parse(String src) throws Exception {
		// Removes the previous line's fields, since parse returns this same object for every line.
		clear();

		int idx1 = src.indexOf(DATE_START);
		if(idx1 < 0) {
			if(OUT_DEBUG)
				log.debug("no date start");
			return null;
		}

		// Searched from the start of the line, not from idx1; the check below needs the first
		// space after '[' to come before this ']'.
		int idx2 = src.indexOf(DATE_END);
		if(idx2 < 0) {
			if(OUT_DEBUG)
				log.debug("no date end");
			return null;
		}

		int idx3 = src.indexOf(DATE_MIDDLE, idx1);
		if(idx3 < 0) {
			if(OUT_DEBUG)
				log.debug("no date middle");
			return null;
		}
			
		// For "[10/Oct/2000:13:55:36 -0700]" the first space after '[' precedes ']', so the date
		// text passed on is "10/Oct/2000:13:55:36".
		if(idx3 > idx2) {
			if(OUT_DEBUG)
				log.debug("date start and end sequence");
			return null;
		}

		// A malformed date rejects the line.
		if(!parse_date(src.substring(idx1+DATE_START.length(), idx3)))
			return null;

		// Exact-case search first; only when it fails is the whole line lowercased and searched
		// with LOWER_RECEIVER_HTML.
		idx1 = src.indexOf(RECEIVER_HTML);
		if(idx1 < 0) {
			idx1 = src.toLowerCase().indexOf(LOWER_RECEIVER_HTML);
			if(OUT_DEBUG)
				log.debug("no script index");

			if(idx1 < 0)
				return null;
		}
	
		idx2 = src.indexOf(INDEX_GO_URL, idx1);
		// The first space after the receiver ends the query; if there is none, substring throws
		// and the exception leaves parse.
		idx3 = src.indexOf(INDEX_END_URL, idx1);
		if(idx2 < 0) {
			src = src.substring(idx1 + RECEIVER_HTML.length(), idx3);
			if(log.isDebugEnabled())
				log.debug(src);
				
		}
		else {
			setValue(src.substring(idx2 + 1, idx3));
			src = src.substring(idx1 + RECEIVER_HTML.length(), idx2);
			if(log.isDebugEnabled())
				log.debug(src);
		}
	
		FIRST_INNER_WORK_LIST.clear();
		FIRST_INNER_WORK_LIST = StringUtil.toStringList(src, "&", FIRST_INNER_WORK_LIST);
		Iterator iter = FIRST_INNER_WORK_LIST.iterator();

		// The first piece that fails to decode rejects the whole line.
		while(iter.hasNext()) {
			if(!parse_tr_part(iter.next().toString()))
				return null;
		}

		return this;
	}

	private boolean parse_tr_part(String s) {
		String src = s.trim();

		// Pieces under four characters after trimming, such as the empty ones from "&&", are
		// skipped without failing the line.
		if(src.length() < 4)
			return true;

		try {
			if(log.isDebugEnabled())
				log.debug("before decript : " + src);

			// Decoded text can hold several key=value pairs joined by "&", so it is split a second
			// time.
			src = TrackingInfoConvertor.decode(src).trim();
			if(log.isDebugEnabled())
				log.debug("after decript : " + src);

			SECOND_INNER_WORK_LIST.clear();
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

			// Any exception, including one from decode, makes parse return null.
			return false;
		}
	}

	private boolean parse_date(String src) {
		try {
			String year = null;
			String month = null;
			String day = null;
			String hour = null;
			String time = null;

			// Trace for "10/Oct/2000:13:55:36": day "10", month "10", year "2000", time
			// "13:55:36", hour "13", giving TIME_YYYYMMDD "20001010" and T_DATE "2000-10-10
			// 13:55:36".
			int idx1 = src.indexOf("/");
			day = src.substring(0, idx1);

			int idx2 = src.indexOf("/", idx1+1);
			// An unknown abbreviation yields null; Hashtable rejects null values, so setting
			// T_MONTH below throws and the date is refused.
			month = (String)__MONTH_MAP__.get(src.substring(idx1+1, idx2).toLowerCase());

			idx1 = idx2 + 1;
			idx2 = src.indexOf(":", idx1);
			year = src.substring(idx1, idx2);

			time = src.substring(idx2+1);
			// Takes the two characters after the year's colon; a shorter time text throws and
			// fails the date.
			hour = src.substring(idx2+1, idx2+3);

			// The shared buffer is reset before each use so the two date strings don't run
			// together.
			__TMP_BUFFER.setLength(0);
			setProperty("TIME_YYYYMMDD", __TMP_BUFFER.append(year).append(month).append(day).toString());
			__TMP_BUFFER.setLength(0);
			setProperty("T_DATE", __TMP_BUFFER.append(year).append("-").append(month).append("-").append(day).append(" ").append(time).toString());
			setProperty("T_YEAR", year);
			setProperty("T_MONTH", month);
			setProperty("T_DAY", day);
			setProperty("T_HOUR", hour);

			return true;
		}
		catch(Exception e) {
			if(OUT_DEBUG)
				log.debug("date parsing error", e);

			return false;
		}
	}

	private void setValue(String src) {
		// Splits at the first '=', so "a=b=c" stores key "a" with value "b=c"; text without '=' is
		// ignored, and a repeated key keeps its last value.
		int idx = src.indexOf("=");

		if(idx < 0)
			return;

		setProperty(src.substring(0, idx).trim(), src.substring(idx+1).trim());
	}

	/**
	 * Builds a parser with default rules and feeds it one sample line; the result is not used.
	 */
	public static void main(String args[]) throws Exception {
		ApacheA2LogParser parser = new ApacheA2LogParser();
		parser.parse("TV9JRD10ZXN0MQ==&U1RZUEU9TUFTUw==&TElTVF9UQUJMRT1FTVNfTUFTU19TRU5EX0xJU1RfMDg=&UE9TVF9JRD0yMDA4MDgxOTAwMDAx&VEM9MjAwODA4MjQ=&S0lORD1P");
	}
}

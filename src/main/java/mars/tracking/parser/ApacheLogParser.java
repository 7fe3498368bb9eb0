/*
 * Parses one access-log line that hits the tracking check page and returns this parser, as a
 * Properties map of the fields found, or null to reject the line. parse clears earlier results,
 * tags the line with a device code through parse_mobile and reads the bracketed timestamp with
 * parse_date. It then cuts the query after the receiver name and strips a trailing DT duration.
 * Each "&" piece goes to parse_tr_part, which decodes it unless it holds WEBTRACK and stores its
 * key=value pairs via setValue. setParsingRules writes static fields, so it changes behaviour for
 * every instance.
 */
package mars.tracking.parser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import moon.logprocess.task.TrackingAnalyzerMainTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogParser;
import pluto.log.LogProcessor;
import pluto.util.PlutoLinkedList;
import pluto.util.StringUtil;
import pluto.util.convert.TrackingInfoConvertor;

public class ApacheLogParser extends Properties implements LogParser {
	private final static Logger log = LoggerFactory.getLogger(ApacheLogParser.class);

	private static final String DATE_START 		= "[";
	private static final String DATE_END 		= "]";
	private static final String INDEX_DUR_TIME = "&DT=";
	private static final String INDEX_GO_URL = "&URL=";

	private static final String DATE_MIDDLE 	= " ";
	private static final String INDEX_END_URL = " ";

	/**
	 * Static receiver name, overwritten from script.index by setParsingRules and shared by all
	 * instances.
	 */
	public static String RECEIVER_HTML =  "Check.html?";
	public static String LOWER_RECEIVER_HTML =  "Check.html?";
	
	private static Hashtable __MONTH_MAP__ = new Hashtable();
	private static final String MOBILE_START 	= "\"-\"";


	protected List FIRST_INNER_WORK_LIST = new PlutoLinkedList();
	protected List SECOND_INNER_WORK_LIST = new PlutoLinkedList();	
	protected StringBuffer __TMP_BUFFER = new StringBuffer(128);

	/**
	 * Starts true, but setParsingRules resets it to false unless check.debug is exactly "true".
	 */
	private static boolean OUT_DEBUG = true;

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

	public ApacheLogParser() {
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
		// Removes the previous line's fields, including MOBILE_CODE, since the same object is
		// returned for every line.
		clear();

		int idx1 = src.indexOf(DATE_START);
		if(idx1 < 0) {
			if(OUT_DEBUG)
				log.debug("no date start");
			return null;
		}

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
			
		// For "[10/Oct/2000:13:55:36 -0700]" the first space after '[' precedes ']', so parse_date
		// receives "10/Oct/2000:13:55:36".
		if(idx3 > idx2) {
			if(OUT_DEBUG)
				log.debug("date start and end sequence");
			return null;
		}
		
		// Its result is ignored: a failed device lookup only leaves MOBILE_CODE unset.
		parse_mobile(src);
		if(!parse_date(src.substring(idx1+DATE_START.length(), idx3)))
			return null;

		idx1 = src.indexOf(RECEIVER_HTML);
		if(idx1 < 0) {
			idx1 = src.toLowerCase().indexOf(LOWER_RECEIVER_HTML);
			if(OUT_DEBUG)
				log.debug("no script index");

			if(idx1 < 0)
				return null;
		}
	
		// With "&URL=" present, the query ends there and the URL part is dropped; otherwise the
		// query ends at the first space after the receiver name.
		idx2 = src.indexOf(INDEX_GO_URL, idx1);
		idx3 = src.indexOf(INDEX_END_URL, idx1);
		if(idx2 < 0) {
			src = src.substring(idx1 + RECEIVER_HTML.length(), idx3);
			if(log.isDebugEnabled())
				log.debug(src);
				
		}
		else {
			src = src.substring(idx1 + RECEIVER_HTML.length(), idx2);
			if(log.isDebugEnabled())
				log.debug(src);
		}
		
		// Only a match past position 0 counts. For "a=1&DT=12345", DUR is "12345", DT becomes "12"
		// with the last three characters removed, and the query shrinks to "a=1". A DUR of three
		// or fewer characters gives DT "1".
		idx1 = src.indexOf(INDEX_DUR_TIME);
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

			// Pieces whose first four characters are p_id, m_id, s_tp or c_id are accepted but not
			// stored.
			if(src.substring(0, 4).equals("p_id") || src.substring(0, 4).equals("m_id") || src.substring(0, 4).equals("s_tp") || src.substring(0, 4).equals("c_id"))
				return true;

			// Pieces containing WEBTRACK are taken as plain text and split without decoding.
			if(src.indexOf("WEBTRACK") < 0)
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

			return false;
		}
	}

	private boolean parse_mobile(String src) {
		try {
			// Each device entry is a "|"-separated set of alternatives. An entry matches if any
			// alternative occurs anywhere in the whole line, ignoring case, and MOBILE_CODE then
			// gets the full entry text.
			for(int i=0; i<TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.size(); i++){
				String[] list = StringUtil.split(TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.get(i).toString(), "|");
				for(int j=0; j<list.length; j++){
					// Each alternative is used as a regular expression, not a literal; a malformed
					// one throws and is caught below.
					if(src.matches("(?i).*"+list[j]+".*")){
						__TMP_BUFFER.setLength(0);
						setProperty("MOBILE_CODE", __TMP_BUFFER.append(TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.get(i)).toString());
						// break leaves only the inner loop, so a later matching entry replaces
						// MOBILE_CODE and the last match wins.
						break;
					}
				}
			}

			return true;
		}
		catch(Exception e) {
			if(OUT_DEBUG)
				log.debug("mobile parsing error", e);

			return false;
		}
	}
	private boolean parse_date(String src) {
		try {
			String year = null;
			String month = null;
			String day = null;
			String time = null;

			// Sets only TIME_YYYYMMDD and T_DATE; "10/Oct/2000:13:55:36" gives "20001010" and
			// "2000-10-10 13:55:36".
			int idx1 = src.indexOf("/");
			day = src.substring(0, idx1);

			int idx2 = src.indexOf("/", idx1+1);
			// An unknown abbreviation gives null, which StringBuffer appends as the text "null",
			// so the date is still accepted.
			month = (String)__MONTH_MAP__.get(src.substring(idx1+1, idx2).toLowerCase());

			idx1 = idx2 + 1;
			idx2 = src.indexOf(":", idx1);
			year = src.substring(idx1, idx2);

			time = src.substring(idx2+1);

			__TMP_BUFFER.setLength(0);
			setProperty("TIME_YYYYMMDD", __TMP_BUFFER.append(year).append(month).append(day).toString());
			__TMP_BUFFER.setLength(0);
			setProperty("T_DATE", __TMP_BUFFER.append(year).append("-").append(month).append("-").append(day).append(" ").append(time).toString());

			return true;
		}
		catch(Exception e) {
			if(OUT_DEBUG)
				log.debug("date parsing error", e);

			return false;
		}
	}

	private void setValue(String src) {
		// Splits at the first '=' ("a=b=c" gives key "a", value "b=c"); text without '=' is
		// ignored.
		int idx = src.indexOf("=");

		if(idx < 0)
			return;

		setProperty(src.substring(0, idx).trim(), src.substring(idx+1).trim());
	}
}

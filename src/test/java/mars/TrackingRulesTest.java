/*
 * Calls the Apache, Apache A2 and IIS parsers directly with only the script.index rule and checks
 * the fields they decode from tracking tokens. It then runs the IIS record through
 * TrackingLogFilter to get its out-of-date, accepted and invalid-key results.
 */
package mars;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import mars.tracking.filter.TrackingLogFilter;
import mars.tracking.parser.ApacheA2LogParser;
import mars.tracking.parser.ApacheLogParser;
import mars.tracking.parser.IISLogParser;
import moon.logprocess.task.TrackingAnalyzerMainTask;
import pluto.util.convert.TrackingInfoConvertor;

/** Tracking token decoding of the access-log parsers and the tracking filter's checks. */
public class TrackingRulesTest {

	/**
	 * The tokens carry the post, member u1, close 20990131, kind C and CID 4.
	 */
	static final String TOKENS = TrackingInfoConvertor.enc_MAIL_ID("2099010001") + "&" + TrackingInfoConvertor.enc_MEMBER_ID("u1")
			+ "&" + TrackingInfoConvertor.enc_CLOSE("20990131") + "&" + TrackingInfoConvertor.enc_KIND("C") + "&" + TrackingInfoConvertor.enc_CID("4");

	static Properties rules(String script) {
		Properties p = new Properties();
		p.setProperty("script.index", script);
		return p;
	}

	@Test
	void trackingTokenDecoding() throws Exception {
		// Static list; the Android agent gives MOBILE_CODE "Android" only because that name is on
		// it, and the change stays for the rest of the JVM.
		TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST = new ArrayList<Object>(Arrays.asList("Android", "iPhone"));
		ApacheLogParser apache = new ApacheLogParser();
		apache.setParsingRules(rules("tr.html?"));
		// The fields come from the encoded tokens; DT=12345 is expected as "12", and the +0900
		// time stays as logged.
		Properties rec = (Properties) apache.parse("1.2.3.4 - - [05/Feb/2099:07:08:09 +0900] \"GET /tr.html?p_id=1&m_id=u1&" + TOKENS
				+ "&DT=12345 HTTP/1.1\" 200 43 \"-\" \"Mozilla/5.0 (Linux; Android 14)\"");
		assertEquals("2099010001/u1/20990131/C/4/12/Android/20990205/2099-02-05 07:08:09", rec.getProperty("POST_ID") + "/" + rec.getProperty("M_ID") + "/"
				+ rec.getProperty("TC") + "/" + rec.getProperty("KIND") + "/" + rec.getProperty("CID") + "/" + rec.getProperty("DT") + "/"
				+ rec.getProperty("MOBILE_CODE") + "/" + rec.getProperty("TIME_YYYYMMDD") + "/" + rec.getProperty("T_DATE"));
		// A line without the script path parses to null.
		assertNull(apache.parse("1.2.3.4 - - [05/Feb/2099:07:08:09 +0900] \"GET /index.html HTTP/1.1\" 200 43"));

		ApacheA2LogParser a2 = new ApacheA2LogParser();
		a2.setParsingRules(rules("tr.html?"));
		// A common-format line without an agent still gives the member, CID, raw URL and T_HOUR
		// "07".
		rec = (Properties) a2.parse("1.2.3.4 - - [05/Feb/2099:07:08:09 +0900] \"GET /tr.html?" + TOKENS + "&URL=http://x.example.com/a HTTP/1.1\" 200 43");
		assertEquals("u1/4/http://x.example.com/a/07", rec.getProperty("M_ID") + "/" + rec.getProperty("CID") + "/" + rec.getProperty("URL") + "/" + rec.getProperty("T_HOUR"));

		IISLogParser iis = new IISLogParser();
		iis.setParsingRules(rules("tr.html?"));
		// 20:00 on the year's last day shifted nine hours gives 05:00 on the next day, so the date
		// rolls over into the next year.
		rec = (Properties) iis.parse("2099-12-31 20:00:00 10.0.0.1 GET /tr.html " + TOKENS + " 80 - 10.0.0.9 Mozilla 200");
		assertEquals("21000101/2100-01-01 05:00:00/2099010001", rec.getProperty("TIME_YYYYMMDD") + "/" + rec.getProperty("T_DATE") + "/" + rec.getProperty("POST_ID"));

		TrackingLogFilter filter = new TrackingLogFilter();
		// The hit's day lies after the close 20990131, so it is out of date; on the close day
		// itself the filter returns the same record; without POST_ID the key is invalid.
		assertEquals("OUT OF DATE LOG", filter.convert(rec));
		rec.setProperty("TIME_YYYYMMDD", "20990131");
		assertSame(rec, filter.convert(rec));
		rec.remove("POST_ID");
		assertEquals("KEY IS INVALID", filter.convert(rec));
	}
}

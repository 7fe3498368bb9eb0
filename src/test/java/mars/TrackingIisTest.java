/*
 * Runs the tracking process with IISLogParser and checks opens, summary and back log. It writes a
 * copy of conf/tracking_conf.xml that points the var dir to target/iis_var and swaps the parser,
 * starts it and appends a W3C header plus two open hits of u1. It then waits for a hit count of 2.
 */
package mars;

import static moon.logprocess.LogTestSupport.*;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pluto.TestProcess;
import pluto.util.convert.TrackingInfoConvertor;

/**
 * The tracking process with an IIS web server: conf/tracking_conf.xml with parser.class IISLogParser (W3C lines,
 * GMT shifted to local time), files under target/iis_var.
 */
public class TrackingIisTest {

	@Test
	void iisLinesUpdateOpens() throws Exception {
		String post = "2099012" + System.currentTimeMillis() % 100000;
		// The replaced texts must match the configuration exactly; otherwise the copy keeps the
		// Apache parser and the shared var dir.
		Files.write(new File("target/iis_conf.xml").toPath(), read("conf/tracking_conf.xml")
				.replace("value=\"${EMS_HOME}/var\"", "value=\"${EMS_HOME}/target/iis_var\"")
				.replace("mars.tracking.parser.ApacheLogParser", "mars.tracking.parser.IISLogParser").getBytes("UTF-8"));
		dirs("target/iis_var/log/web", "target/iis_var/mars/tracking", "target/iis_var/mars/research");
		TestProcess.start("target/iis_conf.xml");
		String query = TrackingInfoConvertor.enc_MAIL_ID(post) + "&" + TrackingInfoConvertor.enc_SEND_TYPE("MASS") + "&"
				+ TrackingInfoConvertor.enc_MEMBER_ID("u1") + "&" + TrackingInfoConvertor.enc_LIST_TABLE("TMS_EMAIL_LIST_02") + "&"
				+ TrackingInfoConvertor.enc_KIND("O");
		// Fields are space separated as the #Fields line lists them, so the user agent uses +
		// instead of spaces.
		append("target/iis_var/log/web/access_20990101.log", "#Fields: date time s-ip cs-method cs-uri-stem cs-uri-query s-port cs-username c-ip cs(User-Agent) sc-status",
			"2099-01-01 20:30:00 10.0.0.1 GET /tr.html " + query + " 80 - 10.0.0.9 Mozilla/5.0+(Windows+NT+10.0) 200",
			"2099-01-01 20:31:00 10.0.0.1 GET /tr.html " + query + " 80 - 10.0.0.9 Mozilla/5.0+(Windows+NT+10.0) 200");
		waitFor("two hits", () -> "2".equals(val("select HIT_CNT V from TMS_EMAIL_OPEN_02 where POST_ID = '" + post + "'")));
		// The logged 20:30 and 20:31 are moved nine hours ahead, to 05:30 and 05:31 on the next
		// day.
		assertEquals("2099-01-02 05:30:00/2099-01-02 05:31:00", val("select concat(FIRST_DATE, '/', LAST_DATE) V from TMS_EMAIL_OPEN_02 where POST_ID = '" + post + "'"));
		// One member with two hits gives 1 unique and 2 total.
		assertEquals("1/2", val("select concat(UNIQUE_CNT, '/', TOTAL_CNT) V from TMS_TRACKING_SUMMARY where POST_ID = '" + post + "' and KIND = 'O'"));
		// The first back-log line is the header; splitting at the first tab and dropping one more
		// character leaves the header text plus its invalid note.
		assertEquals("#Fields: date time s-ip cs-method cs-uri-stem cs-uri-query s-port cs-username c-ip cs(User-Agent) sc-status\t UPDATE=>invalid log]",
				read("target/iis_var/mars/tracking/tracking_20990101.bak").split("\n")[0].split("\t", 2)[1].substring(1));
	}
}

/*
 * Checks the tracking process on Apache access-log lines: tracking hits update summaries,
 * per-member hit tables and back-log notes, and research hits fill the answer table. The
 * @BeforeAll step creates directories, starts conf/tracking_conf.xml and appends eleven lines for
 * one POST_ID. It then waits until both back logs hold eleven lines, one per appended line, so the
 * tests only read results. hit builds each tracking line from TrackingInfoConvertor tokens.
 */
package mars;

import static moon.logprocess.LogTestSupport.*;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.TestProcess;
import pluto.util.convert.TrackingInfoConvertor;

/**
 * The tracking process (conf/tracking_conf.xml) reads the web server's access logs: hits of the tracking script
 * made by the content producers (TrackingAnalyzerMainTask, ApacheLogParser, TargetSecondCheckSwitchUpdatorPps) and
 * answers of the research form (AnalyzerMainTask, ResearchLogParser, ResearchTestLogUpdator).
 */
public class TrackingConfTest {

	/**
	 * The POST_ID is unique per run, so summaries and hit tables hold only this run's counts.
	 */
	static final String POST = "2099011" + System.currentTimeMillis() % 100000;
	static final String LOG = "var/log/web/access_20990101.log";
	/**
	 * Referer and user agent tails for a PC, an Android and an iPhone client.
	 */
	static final String PC = "\"-\" \"Mozilla/5.0 (Windows NT 10.0; Win64; x64)\"", ANDROID = "\"-\" \"Mozilla/5.0 (Linux; Android 14)\"",
			IPHONE = "\"-\" \"Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)\"";

	/** an access-log line of the tracking URL; agent null gives the common format (no referer/agent) */
	static String hit(String time, String member, String close, String kind, String extra, String agent) {
		// Encoded tokens in a fixed order, with extra appended raw (for example the CID and the
		// target URL of a click).
		String query = TrackingInfoConvertor.enc_MAIL_ID(POST) + "&" + TrackingInfoConvertor.enc_CLOSE(close) + "&"
				+ TrackingInfoConvertor.enc_SEND_TYPE("MASS") + "&" + TrackingInfoConvertor.enc_MEMBER_ID(member) + "&"
				+ TrackingInfoConvertor.enc_LIST_TABLE("TMS_EMAIL_LIST_01") + "&" + TrackingInfoConvertor.enc_KIND(kind) + extra;
		// Apache line: client, local time at +0900, request, status 200, size 43, then the
		// optional referer and agent pair.
		return "10.0.0.9 - - [01/Jan/2099:" + time + " +0900] \"GET /tr.html?" + query + " HTTP/1.1\" 200 43" + (agent == null ? "" : " " + agent);
	}

	@BeforeAll
	static void start() throws Exception {
		dirs("var/log/web", "var/mars/tracking", "var/mars/research", "var/log/mars");
		TestProcess.start("conf/tracking_conf.xml");
		// The u1 opens are PC, common format and Android; u2 and u3 add one open each; u1 also has
		// a click with CID 3 and two read records, one with DT=15000; the index line is not a
		// tracking hit; u4's close date precedes the log day; the last line is a research answer.
		append(LOG, hit("12:00:00", "u1", "20991231", "O", "", PC), hit("12:00:05", "u1", "20991231", "O", "", null),
			hit("12:00:06", "u2", "20991231", "O", "", null), hit("12:01:00", "u1", "20991231", "O", "", ANDROID),
			hit("12:01:01", "u3", "20991231", "O", "", IPHONE),
			hit("12:02:00", "u1", "20991231", "C", "&" + TrackingInfoConvertor.enc_CID("3") + "&URL=http://shop.example.com/a?b=1", PC),
			hit("12:03:00", "u1", "20991231", "D", "", PC), hit("12:04:00", "u1", "20991231", "D", "&DT=15000", PC),
			"10.0.0.9 - - [01/Jan/2099:12:05:00 +0900] \"GET /index.html HTTP/1.1\" 200 512",
			hit("12:06:00", "u4", "20981231", "O", "", PC),
			"10.0.0.9 - - [01/Jan/2099:12:07:00 +0900] \"GET /research.html?POST_ID=" + POST + "&M_ID=u1&emsinfo_1=-1&emsinfo_2=4_q1_a&q1=a&q2=b%20c HTTP/1.1\" 200 10");
		// Both readers take the same access log, so each back log counts all eleven lines.
		waitFor("back logs", () -> lines("var/mars/tracking/tracking_20990101.bak") == 11 && lines("var/mars/research/research_20990101.bak") == 11);
	}

	static String summary(String kind, String cid) throws Exception {
		return val("select concat_ws('/', UNIQUE_CNT, TOTAL_CNT, M_UNIQUE_CNT, M_TOTAL_CNT, ANDROID_CNT, IOS_CNT) V from TMS_TRACKING_SUMMARY"
				+ " where POST_ID = '" + POST + "' and KIND = '" + kind + "' and CID = '" + cid + "'");
	}

	static String hits(String table) throws Exception {
		return val("select group_concat(concat_ws(':', M_ID, KIND, CID, HIT_CNT, DUR_TIME, FIRST_DATE) order by M_ID, KIND) V from " + table
				+ " where POST_ID = '" + POST + "'");
	}

	/** Apache combined and common lines: first and later hits of opens, clicks and read durations, from PC and mobile */
	@Test
	void tracking() throws Exception {
		// PC opens: 2 unique (u1, u2) and 3 in total (u1 twice, counting the common-format line);
		// mobile opens: 2 unique and 2 in total, one Android (u1) and one iPhone (u3).
		assertEquals("2/3/2/2/1/1", summary("O", ""));
		assertEquals("1/1/0/0/0/0", summary("C", "3"));
		// u1's read record sums to 2 hits with duration 15 from DT=15000 and keeps the first hit's
		// time; PC opens of u1 count 2 and mobile opens go to their own table.
		assertEquals("u1:C:3:1:0:2099-01-01 12:02:00,u1:D::2:15:2099-01-01 12:03:00,u1:O::2:0:2099-01-01 12:00:00,u2:O::1:0:2099-01-01 12:00:06",
				hits("TMS_EMAIL_OPEN_01"));
		assertEquals("u1:O::1:0:2099-01-01 12:01:00,u3:O::1:0:2099-01-01 12:01:01", hits("TMS_EMAIL_OPEN_01_MOBILE"));
		String back = read("var/mars/tracking/tracking_20990101.bak");
		// The back log notes the first PC hit, a later PC hit and a first mobile hit.
		assertTrue(back.contains("\t UPDATE=>PC-1st OK]") && back.contains("\t UPDATE=>PC-final OK]") && back.contains("\t UPDATE=>MOBILE-1st OK]"), back);
	}

	/** a line that is not a tracking hit, or a hit after the tracking close date, ends in its back-log note */
	@Test
	void notTrackingHits() throws Exception {
		String back = read("var/mars/tracking/tracking_20990101.bak");
		// The index line is noted as invalid, and u4's hit, dated after its close date, is noted
		// OUT OF DATE and adds no open row.
		assertTrue(back.contains("GET /index.html HTTP/1.1\" 200 512\t UPDATE=>invalid log]"), back);
		assertTrue(back.contains("\t UPDATE=>OUT OF DATE LOG]"), back);
		assertEquals(null, val("select M_ID V from TMS_EMAIL_OPEN_01 where POST_ID = '" + POST + "' and M_ID = 'u4'"));
	}

	/** research answers through AnalyzerMainTask */
	@Test
	void research() throws Exception {
		// ANS01 'a' and ANS02 'b c' come from the query with %20 decoded; concat_ws skips NULLs,
		// so the empty part between them means ANS03 is an empty string.
		waitFor("answer", () -> val("select M_ID V from TMS_RESEARCH_ANSWER where POST_ID = '" + POST + "'") != null);
		assertEquals("a/b c//q1=a&q2=b c/2099-01-01 12:07:00", val("select concat_ws('/', ANS01, ANS02, ANS03, RESEARCH_VARIABLES, ANS_DATE) V"
				+ " from TMS_RESEARCH_ANSWER where POST_ID = '" + POST + "' and M_ID = 'u1'"));
	}
}

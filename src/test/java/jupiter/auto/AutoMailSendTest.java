/*
 * Drives the engine started from send_conf.xml end to end: each test writes schedule, list-query,
 * resend, realtime or test-send rows, then polls the database and the Maildir until the expected
 * mails and states appear. Tests run in @Order and share state: POST's schedule row, made in test
 * 1, is sent again in tests 2 and 3, and later mail counts include the mails of earlier tests. RUN
 * suffixes every member id and address, so mails of other runs in the same Maildir are not
 * counted.
 */
package jupiter.auto;

import static pluto.TestProcess.contentFile;
import static pluto.TestProcess.listQuery;
import static pluto.TestProcess.read;
import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static pluto.TestProcess.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pluto.TestProcess;

/**
 * Auto e-mail jobs through the sending engine: schedule rows picked by ScheduleCheckTask, lists made,
 * mails delivered to the test SMTP host (var/hosts/maildir).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AutoMailSendTest {

	/**
	 * mails() and mailText() scan this directory afresh on each call; a missing directory counts
	 * as no mails.
	 */
	static final File MAILDIR = new File("var/hosts/maildir/new");
	static final String DAY = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
	/**
	 * The last five digits of the clock in milliseconds, so one to five digits long: a clock
	 * ending in 90123 gives "90123", one ending in 00042 gives "42".
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis() % 100000);
	/**
	 * POST has the WORKDAY_SEQNO form that schedule() splits; CAMP pads RUN to five digits with no
	 * '_', so RUN "42" gives DAY + "00042".
	 */
	static final String POST = DAY + "_" + RUN, CAMP = DAY + String.format("%05d", Long.parseLong(RUN));
	/**
	 * Set once in start() and stored in the CONTENT column of every schedule, realtime and test
	 * row.
	 */
	static String content;

	@BeforeAll
	static void start() throws Exception {
		TestProcess.start("conf/send_conf.xml");
		content = template();
		// Removes list queries of these message types left by earlier runs, parks pending R1
		// requests as 'X' so that test 4 lists only its own request, and puts this run's m3 in
		// today's fatigue list, so test 1 (FILTER_USE_YN Y) expects m3 to be filtered out.
		sql("delete from TMS_AUTO_LIST_QUERY where MSG_TYPE in ('T1', 'T2', 'T3', 'T4', 'T5', 'R1')",
			"update TMS_REALTIME_REQUEST set STATUS = 'X' where MSG_TYPE = 'R1' and STATUS = 'N'",
			"replace into TMS_FATIGUE_FILTER values ('EM', 'N', 1, 10)",
			"insert into TMS_FATIGUE_LIST values ('m3" + RUN + "', '" + DAY + "', 2)");
		listQuery("T1", 1, 1, "10", "select concat(x.ID, '" + RUN + "') TMS_M_ID, x.NM TMS_M_NAME, concat(x.ID, '" + RUN + "@test.example') TMS_M_EMAIL,"
				+ " x.MEMO from (select 'm1' ID, 'Kim' NM, 'short' MEMO union all select 'm2', 'Lee', repeat('L', 1200)"
				+ " union all select 'm3', 'Park', 'tired') x");
		// Step 2 (kind "20") runs once per member with @{TMS_M_ID} filled in, and adds the GRADE
		// that the template prints.
		listQuery("T1", 1, 2, "20", "select 'gold' GRADE from dual where '@{TMS_M_ID}' <> ''");
		// T2 gets no list query, and test 6 relies on that.
		listQuery("T3", 1, 1, "10", "select 1 TMS_M_ID");
	}

	@Test
	@Order(1)
	void campaignListMadeFatigueFilteredAndSent() throws Exception {
		schedule(POST, "T1", "Y", "00");
		waitUntil(() -> done(POST), 90);
		// JOB_STATUS can reach 40 before delivery ends, so the mails are awaited separately.
		waitUntil(() -> mails("m1" + RUN) == 1 && mails("m2" + RUN) == 1, 30);
		assertEquals(0, mails("m3" + RUN));
		assertEquals("FF", val("select SEND_STATE V from TMS_AUTO_SEND_LIST_01 where POST_ID = '" + POST + "' and M_ID = 'm3" + RUN + "'"));
		// TARGET_CNT/FILTER_CNT: three members were listed and one (m3) was filtered.
		assertEquals("3/1", val("select concat(TARGET_CNT, '/', FILTER_CNT) V from TMS_AUTO_SCHEDULE where POST_ID = '" + POST + "'"));
		assertTrue(val("select MAPPING V from TMS_AUTO_SEND_LIST_01 where POST_ID = '" + POST + "' and M_ID = 'm2" + RUN + "'").startsWith("isam://"));
		// Both list steps reached the template: the name came from step 1 and the grade from step
		// 2.
		assertTrue(mailText("m1" + RUN).contains("Hello Kim [gold]"));
	}

	/** the auto message, and a mail campaign sent from an auto list (SEND_TYPE CAMP, no '_' in its POST_ID) */
	@Test
	@Order(2)
	void retryAndQueueRetrySendOnlyFailed() throws Exception {
		listQuery("T5", 1, 1, "10", "select concat(x.ID, '" + RUN + "') TMS_M_ID, 'Cho' TMS_M_NAME, concat(x.ID, '" + RUN + "@test.example') TMS_M_EMAIL, 'camp' GRADE"
				+ " from (select 'c1' ID union all select 'c2' union all select 'c3') x");
		// written at a state no task picks (schedule() takes WORKDAY_SEQNO ids), then made the campaign
		schedule(DAY + "_7" + RUN, "T5", "N", "--");
		// A single update turns the parked row into a campaign: a POST_ID without '_', SEND_TYPE
		// CAMP, its own list table, and JOB_STATUS 00 so that the row is picked.
		sql("update TMS_AUTO_SCHEDULE set POST_ID = '" + CAMP + "', SEND_TYPE = 'CAMP', LIST_TABLE = 'TMS_CAMP_SEND_LIST_12', JOB_STATUS = '00' where POST_ID = '" + DAY + "_7" + RUN + "'");
		waitUntil(() -> mails("c1" + RUN) == 1 && mails("c2" + RUN) == 1 && mails("c3" + RUN) == 1 && done(CAMP), 90);
		// First round: of POST's rows still in NY, m2 goes to 20 and m1 to 00, while m3 (FF) is
		// untouched; in CAMP, c1 goes to 00, c2 to 12 and c3 to 22; then both jobs are set to
		// JOB_STATUS 34.
		sql("update TMS_AUTO_SEND_LIST_01 set SEND_STATE = case M_ID when 'm2" + RUN + "' then '20' else '00' end where POST_ID = '" + POST + "' and SEND_STATE = 'NY'",
			"update TMS_CAMP_SEND_LIST_12 set SEND_STATE = case M_ID when 'c1" + RUN + "' then '00' when 'c2" + RUN + "' then '12' else '22' end where POST_ID = '" + CAMP + "'",
			"update TMS_AUTO_SCHEDULE set JOB_STATUS = '34' where POST_ID in ('" + POST + "', '" + CAMP + "')");
		// Rows left at 00 are skipped, so only m2, c2 and c3 get a second mail.
		waitUntil(() -> mails("m2" + RUN) == 2 && mails("c2" + RUN) == 2 && mails("c3" + RUN) == 2 && done(POST) && done(CAMP), 60);
		assertEquals(1, mails("m1" + RUN));
		assertEquals(1, mails("c1" + RUN));
		// Second round: m1 goes to '--' and the other non-FF POST rows to 00, c3 goes to '--' and
		// the other CAMP rows to 00, then both jobs are set to JOB_STATUS 44.
		sql("update TMS_AUTO_SEND_LIST_01 set SEND_STATE = case M_ID when 'm1" + RUN + "' then '--' else '00' end where POST_ID = '" + POST + "' and SEND_STATE <> 'FF'",
			"update TMS_CAMP_SEND_LIST_12 set SEND_STATE = case M_ID when 'c3" + RUN + "' then '--' else '00' end where POST_ID = '" + CAMP + "'",
			"update TMS_AUTO_SCHEDULE set JOB_STATUS = '44' where POST_ID in ('" + POST + "', '" + CAMP + "')");
		// c3 already had two mails, so a count of three means it alone was sent again in CAMP.
		waitUntil(() -> mails("m1" + RUN) == 2 && mails("c3" + RUN) == 3 && done(POST) && done(CAMP), 60);
		assertEquals(2, mails("m2" + RUN));
		assertEquals(0, mails("m3" + RUN));
		// Compared as one string, so a failure shows both counts.
		assertEquals("1/2", mails("c1" + RUN) + "/" + mails("c2" + RUN));
	}

	@Test
	@Order(3)
	void personalResendSendsChosenMember() throws Exception {
		// A personal resend of one member of POST gives m2 its third mail and leaves m1 at two.
		sql("insert into TMS_PERSONAL_RESEND (POST_ID, M_ID) values ('" + POST + "', 'm2" + RUN + "')");
		waitUntil(() -> mails("m2" + RUN) == 3, 60);
		assertEquals("Y", val("select STATUS V from TMS_PERSONAL_RESEND where POST_ID = '" + POST + "'"));
		assertEquals(2, mails("m1" + RUN));
	}

	@Test
	@Order(4)
	void realtimeRequestBecomesMail() throws Exception {
		// Clears R1 schedule rows of earlier runs, so the last assert sees only the row this
		// request creates.
		sql("delete from TMS_AUTO_SCHEDULE where MSG_TYPE = 'R1'");
		sql("replace into TMS_REALTIME_MSG (MSG_TYPE, MSG_TYPE_SEQ, MAIL_ID, SUBJECT, FROM_EMAIL, FROM_NAME, CONTENT)"
				+ " values ('R1', 1, 'RM1', 'welcome', 'ems@test.example', 'EMS', '" + content + "')");
		listQuery("R1", 1, 1, "10", "select M_ID TMS_M_ID, M_NAME TMS_M_NAME, M_EMAIL TMS_M_EMAIL, 'new' GRADE"
				+ " from TMS_REALTIME_REQUEST where MSG_TYPE = 'R1' and STATUS = 'N'");
		// The step of kind "40" marks the listed member's request as Y, which is asserted below.
		listQuery("R1", 1, 2, "40", "update TMS_REALTIME_REQUEST set STATUS = 'Y' where M_ID = '@{TMS_M_ID}' and STATUS = 'N'");
		sql("insert into TMS_REALTIME_REQUEST (MSG_TYPE, MSG_TYPE_SEQ, M_ID, M_NAME, M_EMAIL) values ('R1', 1, 'rt" + RUN + "', 'Choi', 'rt" + RUN + "@test.example')");
		waitUntil(() -> mails("rt" + RUN) == 1, 90);
		assertTrue(mailText("rt" + RUN).contains("Hello Choi [new]"));
		assertEquals("Y", val("select STATUS V from TMS_REALTIME_REQUEST where M_ID = 'rt" + RUN + "'"));
		// coalesce turns "no R1 row" into an empty string, so the assert needs an R1 schedule row
		// with CONTENT_CONF set.
		assertFalse(val("select coalesce(max(CONTENT_CONF), '') V from TMS_AUTO_SCHEDULE where MSG_TYPE = 'R1'").isEmpty());
	}

	@Test
	@Order(5)
	void autoTestSendGoesToTestAddresses() throws Exception {
		// SEND_LIST holds two test addresses split by ':'; the doubled quotes in the SQL literal
		// make TEST_QUERY select 's1', 'Sample' and 'test'.
		sql("insert into TMS_AUTO_TEST (POST_ID, MSG_TYPE, MSG_TYPE_SEQ, SEND_LIST, TEST_QUERY, SUBJECT, FROM_EMAIL, FROM_NAME, CONTENT) values ('T" + POST
				+ "', 'T3', 1, 'ta" + RUN + "@test.example:tb" + RUN + "@test.example', 'select ''s1'' TMS_M_ID, ''Sample'' TMS_M_NAME, ''test'' GRADE',"
				+ " 'test mail', 'ems@test.example', 'EMS', '" + content + "')");
		waitUntil(() -> mails("ta" + RUN) == 1 && mails("tb" + RUN) == 1, 60);
		waitUntil(() -> "40".equals(val("select JOB_STATUS V from TMS_AUTO_TEST where POST_ID = 'T" + POST + "'")), 30);
		assertTrue(mailText("ta" + RUN).contains("Hello Sample [test]"));
	}

	@Test
	@Order(6)
	void missingListQueryEndsInListError() throws Exception {
		// Tests 2, 7 and 6 put 7, 8 and 9 before RUN in their SEQNOs, so none of them equals test
		// 1's: RUN 42 gives 742, 842 and 942 against 42.
		String post = DAY + "_9" + RUN;
		// T2 has no list query (it was deleted in start() and never added), so the job ends at 12
		// with no list rows.
		schedule(post, "T2", "N", "00");
		waitUntil(() -> "12".equals(val("select JOB_STATUS V from TMS_AUTO_SCHEDULE where POST_ID = '" + post + "'")), 60);
		assertEquals("0", val("select count(*) V from TMS_AUTO_SEND_LIST_01 where POST_ID = '" + post + "'"));
	}

	/** TRACKING_YN: the mail carries its open image, and its opening is counted by the tracking process */
	@Test
	@Order(7)
	void trackedMailOpenIsCounted() throws Exception {
		String post = DAY + "_8" + RUN;
		listQuery("T4", 1, 1, "10", "select 'k1" + RUN + "' TMS_M_ID, 'Yoon' TMS_M_NAME, 'k1" + RUN + "@test.example' TMS_M_EMAIL, 'vip' GRADE");
		schedule(post, "T4", "N", "00", "Y");
		waitUntil(() -> mails("k1" + RUN) == 1, 90);
		// openMail gets the decoded mail and waits until POST's tracking summary shows one unique
		// open.
		TestProcess.openMail(() -> "1".equals(val("select UNIQUE_CNT V from TMS_TRACKING_SUMMARY where POST_ID = '" + post + "' and KIND = 'O'")), mailText("k1" + RUN));
	}

	// ---- helpers -------------------------------------------------------------------------

	static String template() throws Exception {
		// ${TMS_M_NAME} and ${GRADE} are filled from list columns; the returned value goes into
		// CONTENT.
		return contentFile("auto_" + RUN + ".html", "<html><body>Hello ${TMS_M_NAME} [${GRADE}]</body></html>");
	}

	static void schedule(String post, String msgType, String filter, String status) throws Exception {
		schedule(post, msgType, filter, status, "N");
	}

	static void schedule(String post, String msgType, String filter, String status, String tracking) throws Exception {
		// post must hold a '_' with digits after it, because k[1] goes in unquoted as SEQNO and
		// MAIL_ID is "M" plus k[1]; for example DAY_742 gives SEQNO 742 and MAIL_ID M742.
		String[] k = post.split("_");
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, MAIL_ID, MSG_TYPE, MSG_TYPE_SEQ, FILTER_USE_YN, JOB_STATUS, SUBJECT, FROM_EMAIL, FROM_NAME, CONTENT,"
				+ " TRACKING_YN) values ('" + k[0] + "', " + k[1] + ", '" + post + "', 'M" + k[1] + "', '" + msgType + "', 1, '" + filter + "', '" + status
				+ "', 'auto " + post + "', 'ems@test.example', 'EMS', '" + content + "', '" + tracking + "')");
	}

	static boolean done(String post) throws Exception {
		return "40".equals(val("select JOB_STATUS V from TMS_AUTO_SCHEDULE where POST_ID = '" + post + "'"));
	}

	/**
	 * Counts files whose raw text contains the address anywhere, so a mail that names the address
	 * twice still counts once; a null listing gives 0.
	 */
	static int mails(String user) {
		int n = 0;
		File[] files = MAILDIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (read(files[i]).contains(user + "@test.example")) n++;
		}
		return n;
	}

	/**
	 * Returns the raw text of the first matching file followed by its base64 body: lines of eight
	 * or more base64 characters are joined and decoded as UTF-8. If decoding fails it returns the
	 * raw text alone, and "" if no file matches.
	 */
	static String mailText(String user) {
		File[] files = MAILDIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String s = read(files[i]);
			if (!s.contains(user + "@test.example")) continue;
			StringBuilder b64 = new StringBuilder();
			for (String line : s.split("\r?\n")) {
				if (line.matches("[A-Za-z0-9+/=]{8,}")) b64.append(line);
			}
			try {
				return s + new String(java.util.Base64.getDecoder().decode(b64.toString()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}
		return "";
	}

}

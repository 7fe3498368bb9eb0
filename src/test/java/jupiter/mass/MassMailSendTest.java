/*
 * Runs mass e-mail campaigns through the engine: schedule() inserts a TMS_TARGET_MEMBER group's
 * list query and a due TMS_CAMP_SCHEDULE row, then tests poll JOB_STATUS, the Maildir (matched on
 * X-RcptTo) and the var/log/smtp result lines. Tests run in @Order and share campaigns: A, made in
 * test 1, is sent again in tests 3 and 5, is reused for a spool line in test 6 and is test-sent in
 * test 8, so later counts include earlier mails (a2 ends with four). Some tests call engine
 * classes directly: DenyFilterTask, a SpoolAnalyzer line dropped into the queue task's directory,
 * the admin listener on port 9001, and a Probe subclass of the SMTP actor run against a scripted
 * socket.
 */
package jupiter.mass;

import static pluto.TestProcess.contentFile;
import static pluto.TestProcess.listQuery;
import static pluto.TestProcess.read;
import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static pluto.TestProcess.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jupiter.common.task.SimpleQueRecycleMailSendTask;
import pluto.TestProcess;
import pluto.common.task.DenyFilterTask;
import pluto.util.Cal;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * Mass e-mail jobs (shared/jobs.md 5-10) through the sending engine as it starts from send_conf:
 * ScheduleCheckTask picks TMS_CAMP_SCHEDULE rows, the mass send tasks make content, list and spool,
 * and the agent pools deliver to the MX of test.example (nsd + aiosmtpd, var/hosts/maildir).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MassMailSendTest {

	static final File MAILDIR = new File("var/hosts/maildir/new");
	/**
	 * From 0 to 999999, the last six digits of the clock; it suffixes ids, groups and post ids and
	 * is added into SEQNOs.
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis() % 1000000);
	static final String LIST = "TMS_EMAIL_LIST_01";

	@BeforeAll
	static void start() throws Exception {
		TestProcess.start("conf/send_conf.xml");
		// Parks campaigns and test sends of other runs still at 00 (every post id here starts with
		// CP01) so that only this run's rows are picked; e4's address is stored through TO_BASE64.
		sql("update TMS_CAMP_SCHEDULE set JOB_STATUS = 'XX' where JOB_STATUS = '00' and POST_ID like 'CP01%'",
			"update TMS_CAMP_TEST set JOB_STATUS = 'XX' where JOB_STATUS = '00' and POST_ID like 'CP01%'",
			"insert into TMS_DENY_LIST (DENY_EMAIL) values (TO_BASE64('e4" + RUN + "@test.example'))");
		// Runs once, directly, after the deny row exists and before any campaign lists e4.
		new DenyFilterTask().internal_execute();
		member("A", "a1", "Kim", "a1" + RUN + "@test.example");
		member("A", "a2", "Lee", "a2" + RUN + "@test.example");
		for (int i = 1; i <= 12; i++) member("B", "b" + i, "Bulk" + i, "b" + i + RUN + "@test.example");
		member("E", "e0", "Good", "e0" + RUN + "@test.example");
		// Each of e1 to e4 carries one kind of mistake: no domain, a host that does not exist, a
		// held address, a denied address; e0 is the good control.
		member("E", "e1", "NoDomain", "e1" + RUN);
		member("E", "e2", "NoHost", "e2" + RUN + "@none.test.example");
		member("E", "e3", "Held", "e3" + RUN + "@hold.test.example");
		member("E", "e4", "Denied", "e4" + RUN + "@test.example");
		// Group S is scheduled and stopped at once in test 7.
		for (int i = 1; i <= 3; i++) member("S", "s" + i, "Stop" + i, "s" + i + RUN + "@test.example");
	}

	@Test
	@Order(1)
	void oneToOneCampaignIsPickedSentAndEnded() throws Exception {
		schedule("A", "SINGLE");
		// JOB_STATUS 40 can come before delivery ends, so the mails are awaited separately.
		waitUntil(() -> "40".equals(jobStatus("A")), 90);
		waitUntil(() -> mails("a1") == 1 && mails("a2") == 1, 30);
		assertTrue(mailText("a1").contains("Hello Kim"), mailText("a1"));
		assertTrue(mailText("a2").contains("Hello Lee"));
		// The third field of a2's last success (54) line.
		assertEquals("10", result("a2", "54")[2]);
		assertEquals("2", val("select count(*) V from " + LIST + " where POST_ID = '" + post("A") + "'"));
	}

	@Test
	@Order(2)
	void bulkCampaignSendsOneMailForTenRecipientsOfADomain() throws Exception {
		schedule("B", "BULK");
		waitUntil(() -> "40".equals(jobStatus("B")), 90);
		java.util.Set<String> messages = new java.util.HashSet<String>();
		for (int i = 1; i <= 12; i++) {
			final String m = "b" + i;
			// The lambda needs an effectively final copy of the id.
			waitUntil(() -> mails(m) == 1, 30);
			messages.addAll(mailFiles(m));
		}
		// mailFiles returns each file's text, so the set holds distinct mails: twelve recipients
		// of one domain at ten per mail make ceil(12/10) = 2.
		assertEquals(2, messages.size());
	}

	@Test
	@Order(3)
	void failOverErrorAndHoldSendOnlyTheFailed() throws Exception {
		String[] states = { "RETRY", "ERROR", "HOLD" };
		for (int i = 0; i < states.length; i++) {
			// fail-over and hold send the members not sent yet (NY), the error spool those that ended in an error code
			String failed = "ERROR".equals(states[i]) ? "81" : "NY";
			// a2 gets the failed state, a1 gets 00 so it is skipped, and JOB_STATUS 00 makes the
			// task pick A again under the round's SEND_STATE.
			sql("update " + LIST + " set SEND_STATE = case M_ID when 'a2" + RUN + "' then '" + failed + "' else '00' end where POST_ID = '" + post("A") + "'",
				"update TMS_CAMP_SCHEDULE set SEND_STATE = '" + states[i] + "', JOB_STATUS = '00' where POST_ID = '" + post("A") + "'");
			// a2 had one mail from test 1, so it reaches 2, 3 and 4 after the RETRY, ERROR and
			// HOLD rounds.
			final int n = i + 2;
			waitUntil(() -> mails("a2") == n && "40".equals(jobStatus("A")), 60);
			assertEquals(1, mails("a1"), states[i]);
		}
	}

	@Test
	@Order(4)
	void mistakesEndInTheirErrorCodes() throws Exception {
		schedule("E", "SINGLE");
		waitUntil(() -> "40".equals(jobStatus("E")), 90);
		// e4's error line shows that the job got past the denied member, and e0's mail shows that
		// the good address still went out.
		waitUntil(() -> mails("e0") == 1 && result("e4", "55") != null, 30);
		// Codes of the error (55) lines: e1 21, e2 20, e3 22, e4 06; neither e3 nor e4 is
		// delivered.
		assertEquals("21", result("e1", "55")[2]);
		assertEquals("20", result("e2", "55")[2]);
		assertEquals("22", result("e3", "55")[2]);
		assertEquals("06", result("e4", "55")[2]);
		assertEquals(0, mails("e4") + mails("e3"));
	}

	/**
	 * resend requests taken together, of this campaign and of an auto message with the same WORKDAY and SEQNO: each member
	 * gets its own campaign once; a resend to a held address ends in its error code
	 */
	@Test
	@Order(5)
	void personalResendsSendTheChosenMembersTheirOwnCampaigns() throws Exception {
		// The SEQNO that schedule("A") used: 'A' is 65, so RUN 123456 gives 65123456.
		int seq = 'A' * 1000000 + Integer.parseInt(RUN);
		String auto = Cal.getDayDate() + "_" + seq;
		// Content of its own, so each member's mails can be told apart below.
		String content = contentFile("mass_auto_" + RUN + ".html", "<html><body>Auto ${TMS_M_NAME}</body></html>");
		listQuery("MA" + RUN, 1, 1, "10", "select 'w3" + RUN + "' TMS_M_ID, 'Gu' TMS_M_NAME, 'w3" + RUN + "@test.example' TMS_M_EMAIL");
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, MAIL_ID, MSG_TYPE, MSG_TYPE_SEQ, FILTER_USE_YN, JOB_STATUS, SUBJECT, FROM_EMAIL, FROM_NAME, CONTENT)"
				+ " values ('" + Cal.getDayDate() + "', " + seq + ", '" + auto + "', 'MW', 'MA" + RUN + "', 1, 'N', '00', 'auto', 'ems@test.example', 'EMS', '" + content + "')");
		waitUntil(() -> mails("w3") == 1, 90);
		// Three resend rows at once: a1 of A, w3 of the auto post, and e3 of E.
		sql("insert into TMS_PERSONAL_RESEND (POST_ID, M_ID) values ('" + post("A") + "', 'a1" + RUN + "'), ('" + auto + "', 'w3" + RUN + "'), ('"
				+ post("E") + "', 'e3" + RUN + "')");
		// AUTORESEND in the first field marks e3's resend line.
		waitUntil(() -> mails("a1") == 2 && mails("w3") == 2 && "AUTORESEND".equals(result("e3", "55")[0]), 60);
		// Waits a while so that any extra mail would show in the counts.
		Thread.sleep(3000);
		// a2 keeps its four mails from test 3, so no resend reached it.
		assertEquals("2 2 4", mails("a1") + " " + mails("w3") + " " + mails("a2"));
		for (String mail : mailFiles("w3")) assertTrue(decoded(mail).contains("Auto Gu"), decoded(mail));
		for (String mail : mailFiles("a1")) assertTrue(decoded(mail).contains("Hello Kim"), decoded(mail));
		// the held address ends in its code under the resend's member id (read by the resend analyzer of log_conf, LogConfTest),
		// the M_ID_SEQ of its own list row: each member of the list has its own, so the line reaches no other member's row
		String held = val("select RESEND_ID V from TMS_PERSONAL_RESEND where POST_ID = '" + post("E") + "'");
		String mIdSeq = val("select M_ID_SEQ V from " + LIST + " where POST_ID = '" + post("E") + "' and M_ID = 'e3" + RUN + "'");
		String[] heldLine = result("e3", "55");
		// Field 4 holds the member id with its M_ID_SEQ and ^RESEND_ID, and field 2 holds code 22.
		assertEquals("e3" + RUN + "_" + mIdSeq + "^" + held + "|22", heldLine[4] + "|" + heldLine[2]);
		// Five members of E give five distinct M_ID_SEQ values.
		assertEquals("5", val("select count(distinct M_ID_SEQ) V from " + LIST + " where POST_ID = '" + post("E") + "'"));
	}

	@Test
	@Order(6)
	void requeuedLinesAreSentByTheQueueTask() throws Exception {
		// Builds a single-recipient line for q1 under A's post and list, with step 1, a limit date
		// of tomorrow and no next spool.
		SpoolAnalyzer spool = SpoolAnalyzer.getSpoolAnalyzer();
		spool.setSendType("MASS");
		spool.setPostID(post("A"));
		spool.setListTable(LIST);
		spool.setMemberID("q1" + RUN);
		spool.setMemberName("Que");
		spool.setTokenID("q1" + RUN + "@test.example");
		spool.setMapping("q1" + RUN + "|Que|q1" + RUN + "@test.example");
		spool.setStep(1);
		spool.setLimitDate(Cal.getAddDayDate(1));
		spool.setNextSpoolGenerate("N");
		// STORE_BASE_DIR is a private static field, read by reflection to find the queue task's
		// directory.
		java.lang.reflect.Field dir = SimpleQueRecycleMailSendTask.class.getDeclaredField("STORE_BASE_DIR");
		dir.setAccessible(true);
		// A .work file holding one composed line and a newline; the task sends it and removes the
		// file, as the last assert checks.
		File work = new File((String) dir.get(null), "Resending" + RUN + ".work");
		Files.write(work.toPath(), (spool.composeSingleRcptSend() + "\n").getBytes(StandardCharsets.UTF_8));
		waitUntil(() -> mails("q1") == 1, 30);
		assertTrue(mailText("q1").contains("Hello Que"));
		assertTrue(!work.exists());
	}

	@Test
	@Order(7)
	void stopRequestOverTheAdminListenerStopsTheSend() throws Exception {
		schedule("S", "SINGLE");
		// The listener greets with OK, takes KEY=VALUE lines ended by CRLF plus an empty line, and
		// answers RESULT=OK.
		try (Socket soc = new Socket(InetAddress.getLoopbackAddress(), 9001)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(soc.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = soc.getOutputStream();
			assertEquals("OK", in.readLine());
			out.write(("ACTOR=MailSendStopActor\r\nPOST_ID=" + post("S") + "\r\nACT=STOP\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals("RESULT=OK", in.readLine());
		}
		// Gives the job time to send, so zero mails shows that the stop held.
		Thread.sleep(3000);
		assertEquals(0, mails("s1") + mails("s2") + mails("s3"));
		// A stopped job must not reach 40.
		assertTrue(!"40".equals(jobStatus("S")));
	}

	@Test
	@Order(8)
	void singleAndBulkTestSendsReachTheTestRecipients() throws Exception {
		// TEST_LIST separates addresses with ':'; A is a single campaign and B a bulk one.
		sql("insert into TMS_CAMP_TEST (POST_ID, TEST_LIST) values ('" + post("A") + "', 't1" + RUN + "@test.example:t2" + RUN + "@test.example')",
			"insert into TMS_CAMP_TEST (POST_ID, TEST_LIST) values ('" + post("B") + "', 't3" + RUN + "@test.example:t4" + RUN + "@test.example')");
		waitUntil(() -> mails("t1") == 1 && mails("t2") == 1 && mails("t3") == 1 && mails("t4") == 1, 60);
		// Expects val to give null, meaning no TMS_CAMP_TEST row of this run is still at 00.
		assertNull(val("select POST_ID V from TMS_CAMP_TEST where JOB_STATUS = '00' and POST_ID like '%" + RUN + "'"));
	}

	/** SMTP replies as the actors read them: codes by step, multi-line replies, temporary errors queued again (level 4) */
	@Test
	@Order(9)
	void smtpRepliesBecomeSendStateCodes() throws Exception {
		String[] replies = { "220 hi", "250 hello", "250 ok", "550 no such user", "452 full", "250-one\r\n250 ok", "354 go", "554 no" };
		// Port 0 picks a free port; the backlog is 1 and only loopback is bound.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					for (int i = 0; i < replies.length; i++) {
						// The greeting (entry 0) is sent unasked; entries 1 to 6 each wait for one
						// command line.
						if (i > 0 && i < 7) in.readLine();
						// Entry 7 waits for the lone "." that ends the body.
						if (i == 7) while (!".".equals(in.readLine())) { }
						s.getOutputStream().write((replies[i] + "\r\n").getBytes(StandardCharsets.US_ASCII));
					}
				} catch (Exception ignore) { }
			}).start();
			Probe p = new Probe(server.getLocalPort());
			String[] codes = { p.step(2, null), p.step(3, "me"), p.step(4, "a@test.example"), p.step(5, "x@test.example"),
					p.step(5, "y@test.example") + p.level(), p.step(5, "z@test.example"), p.step(6, null), p.step(7, "body") };
			assertEquals("00 00 00 11 814 00 00 33", String.join(" ", codes));
		}
	}

	/** a column of the campaign's own target query reaches the content by its name: in the send, a fail-over of its list and a test send */
	@Test
	@Order(10)
	void targetQueryColumnsReachTheContentByName() throws Exception {
		member("L", "l1", "Cha", "l1" + RUN + "@test.example");
		// ", 'GOLD' LEVEL" is appended to the target query's select list, and ${LEVEL} reads that
		// column.
		schedule("L", "SINGLE", ", 'GOLD' LEVEL", "Hi ${TMS_M_NAME}, level ${LEVEL}", "N");
		waitUntil(() -> mails("l1") == 1, 90);
		assertTrue(mailText("l1").contains("Hi Cha, level GOLD"), mailText("l1"));
		// Fail-over of L's list: the row goes to NY and the campaign to RETRY.
		sql("update " + LIST + " set SEND_STATE = 'NY' where POST_ID = '" + post("L") + "'",
			"update TMS_CAMP_SCHEDULE set SEND_STATE = 'RETRY', JOB_STATUS = '00' where POST_ID = '" + post("L") + "'");
		waitUntil(() -> mails("l1") == 2, 60);
		sql("insert into TMS_CAMP_TEST (POST_ID, TEST_LIST) values ('" + post("L") + "', 'tl" + RUN + "@test.example')");
		waitUntil(() -> mails("tl") == 1, 60);
		for (String mail : mailFiles("l1")) assertTrue(decoded(mail).contains("Hi Cha, level GOLD"), decoded(mail));
		assertTrue(mailText("tl").contains("Hi Cha, level GOLD"), mailText("tl"));
	}

	/**
	 * OPEN_YN, CLICK_YN, DUR_YN: the mails carry their open image, tracked link and read-time frame. The tracking process
	 * counts a member's open and corrects the member's failed list row, a personal resend's hits apart from the member's
	 * own, and a bulk mail's open, click and read time by the bulk queries.
	 */
	@Test
	@Order(11)
	void trackedMailHitsAreCounted() throws Exception {
		member("K", "k1", "Yoon", "k1" + RUN + "@test.example");
		member("J", "j1", "Han", "j1" + RUN + "@test.example");
		// K is single and J bulk, both with OPEN_YN, CLICK_YN and DUR_YN set to Y.
		schedule("K", "SINGLE", "", "Hi <a href=\"http://shop.test.example/a\">shop</a>", "Y");
		schedule("J", "BULK", "", "Hi <a href=\"http://shop.test.example/b\">shop</a>", "Y");
		waitUntil(() -> mails("k1") == 1 && mails("j1") == 1, 90);
		String mail = mailText("k1");
		assertTrue(mail.contains("<a href=\"http://localhost:8080/tr.html?") && mail.contains("<iframe src=\"http://localhost:8080/tr.html?"), mail);
		// The original URL is kept in TMS_LINK_INFO.
		assertEquals("http://shop.test.example/a", val("select LINK_URL V from TMS_LINK_INFO where POST_ID = '" + post("K") + "'"));
		sql("insert into TMS_PERSONAL_RESEND (POST_ID, M_ID) values ('" + post("K") + "', 'k1" + RUN + "')");
		waitUntil(() -> mails("k1") == 2, 60);
		// Marks k1's row as failed (80) before the hits; the open is expected to put it back to
		// 00.
		sql("update " + LIST + " set SEND_STATE = '80' where POST_ID = '" + post("K") + "'");
		List<String> k1 = mailFiles("k1");
		// Opens both k1 mails (the send and the resend) and j1's, waiting until J's read-time row
		// has a total of 1.
		TestProcess.openMail(() -> "1".equals(val("select TOTAL_CNT V from TMS_TRACKING_SUMMARY where POST_ID = '" + post("J") + "' and KIND = 'D'")),
				decoded(k1.get(0)), decoded(k1.get(1)), mailText("j1"));
		assertEquals("00", val("select SEND_STATE V from " + LIST + " where POST_ID = '" + post("K") + "'"));
		// KIND:CID:UNIQUE/TOTAL; the RESEND rows count the resend's hits apart from the member's
		// own.
		assertEquals("C:1:1/1,C:RESEND:0/1,D::1/1,O::1/1,O:RESEND:0/1", summary("K", "1 = 1"));
		// J's click CID is a number that can differ between runs, so it is set to 1 before
		// comparing; the trailing "/1/5" is DUR_CNT/DUR_SUM.
		assertEquals("C:1:0/1,D::0/1,O::0/1/1/5", summary("J", "1 = 1").replaceFirst("^C:\\d+", "C:1"));
		// No exception may appear in today's tracking .bak file.
		assertTrue(!read(new File("var/mars/tracking/tracking_" + Cal.getDayDate() + ".bak")).contains("Exception"));
	}

	/** KIND:CID:UNIQUE_CNT/TOTAL_CNT of the campaign's tracking summary rows, with DUR_CNT/DUR_SUM where there are read times */
	static String summary(String group, String where) {
		// DUR_CNT/DUR_SUM appear only where DUR_CNT > 0; rows are ordered by KIND, then CID, and
		// joined by commas.
		return val("select group_concat(concat(KIND, ':', CID, ':', UNIQUE_CNT, '/', TOTAL_CNT, if(DUR_CNT > 0, concat('/', DUR_CNT, '/', DUR_SUM), ''))"
				+ " order by KIND, CID) V from TMS_TRACKING_SUMMARY where POST_ID = '" + post(group) + "' and (" + where + ")");
	}

	/**
	 * Connects in its constructor; step() runs the actor's step for domain test.example with 0 and
	 * reads the RETURN_CODE left in sendState.
	 */
	static class Probe extends jupiter.mass.actor.StandardSingleRcptBufferedCommunicationActor {
		Probe(int port) throws Exception {
			connect(InetAddress.getLoopbackAddress().getHostAddress(), port);
		}

		String step(int step, String extra) {
			step((short) step, extra, "test.example", 0);
			return sendState.getRETURN_CODE();
		}

		short level() {
			return sendState.getLogLevel();
		}
	}

	// ---- helpers ----------------------------------------------

	static String post(String group) {
		// For example, group "A" with RUN 123456 gives "CP01A123456".
		return "CP01" + group + RUN;
	}

	static void member(String group, String id, String name, String email) throws Exception {
		// Both the id and the group carry RUN, so each run has its own groups.
		sql("insert into TMS_TARGET_MEMBER (M_ID, M_NAME, M_EMAIL, GRP) values ('" + id + RUN + "', '" + name + "', '" + email + "', '" + group + RUN + "')");
	}

	/** a campaign of the group's members, due now, its content (from the DB) greeting each member by name */
	static void schedule(String group, String sendType) throws Exception {
		schedule(group, sendType, "", "Hello ${TMS_M_NAME}", "N");
	}

	/** columns: more columns of the target query; track: OPEN_YN, CLICK_YN and DUR_YN */
	static void schedule(String group, String sendType, String columns, String body, String track) throws Exception {
		// The group letter's char code times 1000000, plus RUN: 'B' (66) with RUN 42 gives
		// 66000042; since RUN stays under 1000000, groups never share a SEQNO.
		int seq = group.charAt(0) * 1000000 + Integer.parseInt(RUN);
		// The MASS list query is stored under this SEQNO, which the schedule row also gives as
		// MSG_TYPE_SEQ.
		listQuery("MASS", seq, 1, "10", "select M_ID TMS_M_ID, M_NAME TMS_M_NAME, M_EMAIL TMS_M_EMAIL" + columns + " from TMS_TARGET_MEMBER where GRP = '" + group + RUN + "'");
		// CONTENT_ROOT DB takes the content from CONTENT, and track sets all three tracking flags.
		sql("insert into TMS_CAMP_SCHEDULE (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, JOB_STATUS, LIST_TABLE, WORKDAY, SEQNO, MSG_TYPE, MSG_TYPE_SEQ,"
				+ " SUBJECT, FROM_EMAIL, FROM_NAME, CONTENT_ROOT, OPEN_YN, CLICK_YN, DUR_YN, CONTENT) values ('" + post(group) + "', 'M" + group + "', '" + sendType
				+ "', 'REAL', '00', '" + LIST + "', '" + Cal.getDayDate() + "', " + seq + ", 'MASS', " + seq + ", 'mass " + group + "', 'ems@test.example', 'EMS', 'DB', '"
				+ track + "', '" + track + "', '" + track + "', '<html><body>" + body + "</body></html>')");
	}

	static String jobStatus(String group) {
		return val("select JOB_STATUS V from TMS_CAMP_SCHEDULE where POST_ID = '" + post(group) + "'");
	}

	/** mails in the Maildir addressed to the member (its id with this run's suffix) */
	static int mails(String member) {
		return mailFiles(member).size();
	}

	static String mailText(String member) {
		List<String> files = mailFiles(member);
		// Uses the first match only, decoded, or "" when there is none.
		return files.isEmpty() ? "" : decoded(files.get(0));
	}

	/** the mail with its base64 body decoded */
	static String decoded(String s) {
		// Lines of eight or more base64 characters are joined, decoded as UTF-8 and appended to
		// the raw text; if decoding fails, the raw text is returned alone.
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

	static List<String> mailFiles(String member) {
		List<String> found = new ArrayList<String>();
		File[] files = MAILDIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String s = read(files[i]);
			for (String line : s.split("\r?\n")) {
				// The "@" anchors the end of the id; a file is added once for each matching header
				// line.
				if (line.startsWith("X-RcptTo:") && line.contains(member + RUN + "@")) found.add(s);
			}
		}
		return found;
	}

	/** the last send result log line (var/log/smtp) of the member with the type (54 success, 55 error) */
	static String[] result(String member, String type) {
		String id = member + RUN;
		String[] last = null;
		File[] files = new File("var/log/smtp").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			for (String line : read(files[i]).split("\r?\n")) {
				String[] f = line.split("\\|", -1);
				// Fields are split on '|' keeping empty ones; a line needs over 12 fields, field 4
				// must be the id alone or followed by '^' (resend) or '_' (M_ID_SEQ), field 1 the
				// type, and field 2 anything but 00.
				if (f.length > 12 && (id.equals(f[4]) || f[4].startsWith(id + "^") || f[4].startsWith(id + "_")) && type.equals(f[1]) && !"00".equals(f[2])) last = f;
			}
		}
		// The last match over all files in listing order wins, and the result is null when nothing
		// matches.
		return last;
	}

}

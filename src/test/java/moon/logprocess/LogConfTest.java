/*
 * Runs the send-log analysis process once for the whole class and checks what its three analyzers
 * make of one shared hourly result log. start() clears the working directories and seeds
 * schedules, list rows, flow plans and resend requests whose POST_IDs carry RUN. It then writes
 * eighteen lines to LOG and waits until the mass, auto and resend back logs each hold eighteen
 * entries. The tests poll the database until the expected summaries appear; massSendLog appends
 * further lines to LOG and LOG2 to check resuming, so its later counts depend on the order of its
 * own steps.
 */
package moon.logprocess;

import static moon.logprocess.LogTestSupport.*;
import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.TestProcess;

/**
 * The send-log analysis process (conf/log_conf.xml) reads the result logs the sending engine writes
 * (var/log/smtp/smtp_yyyyMMddHH.log): mass lines (JupiterAnalyzerMainTask), auto lines with their flow plan
 * (AutoAnalyzerMainTask) and personal resend lines (AnalyzerMainTask), each task with its own back logs.
 */
public class LogConfTest {

	/**
	 * Milliseconds modulo 100000, so 0 to 99999 with no padding, appended to every POST_ID so rows
	 * left by earlier runs do not match this run's queries; RUN "4321" gives MASS "20990104321".
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis() % 100000);
	/**
	 * AUTO has the WORKDAY_SEQNO form the auto filter splits: with RUN 4321 it is
	 * "20990101_84321", and start() inserts its schedule row with WORKDAY 20990101 and SEQNO "8" +
	 * RUN, the same 84321. MT is the message type that both flow plans and both auto schedule rows
	 * share.
	 */
	static final String MASS = "2099010" + RUN, BULK = "2099012" + RUN, AUTO = "20990101_8" + RUN, AUTO2 = "20990101_9" + RUN, MT = "FT" + RUN,
		CAMP = "2099013" + RUN;
	/**
	 * The back logs take their names from the same hour part, so LOG's entries go to
	 * mass_2099010112.bak.
	 */
	static final String LOG = "var/log/smtp/smtp_2099010112.log", LOG2 = "var/log/smtp/smtp_2099010113.log";
	/**
	 * Filled in start() after the resend rows are inserted; each one ends the M_ID of a resend
	 * line (member_seq^id) and selects a row that resendLog checks.
	 */
	static String resendId, autoResendId, heldResendId;

	/**
	 * One MASS line of the first campaign: domain example.com, list table TMS_EMAIL_LIST_01, and
	 * an ETC_LOG holding a '|' that the back log must show encoded.
	 */
	static String mass(String type, String code, String mid, String delay) {
		return sendLine("MASS", type, code, MASS, mid, "", "", "", "0", "2099-01-01 12:00:00", "mx.example.com", delay, "",
				"example.com", "W1", "TMS_EMAIL_LIST_01", "", "", "250 a|b");
	}

	/**
	 * A line of any STYPE for a given POST_ID and list table, with no ETC_LOG.
	 */
	static String other(String stype, String post, String type, String code, String mid, String table) {
		return sendLine(stype, type, code, post, mid, "", "", "", "0", "2099-01-01 12:00:00", "mx", "1", "", "example.com",
				"W1", table, "", "", "");
	}

	/** a line of the second campaign (its own domain, so the first one's summaries stay as they are) */
	static String bulk(String stype, String type, String code, String mid) {
		return sendLine(stype, type, code, BULK, mid, "", "", "", "0", "2099-01-01 13:00:00", "mx", "1", "", "bulk.example", "W1",
				"TMS_EMAIL_LIST_01", "", "", "");
	}

	@BeforeAll
	static void start() throws Exception {
		// Emptying the back-log and point directories first keeps files from an earlier run from
		// making the readers skip these lines.
		dirs("var/log/smtp", "var/moon/mass", "var/moon/mass_point", "var/moon/auto", "var/moon/auto_point", "var/moon/resend", "var/log/moon");
		// Starts once per config path per JVM, so every test shares this process.
		TestProcess.start("conf/log_conf.xml");
		// The domain summary is keyed by date and domain rather than POST_ID, so this day's rows
		// are removed and the counts start at zero; the same holds for the hard-bounce rows of m2
		// and m5.
		sql("delete from TMS_DOMAIN_SUMMARY where T_DATE = '20990101'", "delete from TMS_HARDBOUNCE_SUMMARY where M_ID in ('m2', 'm5')",
			"insert into TMS_CAMP_SCHEDULE (POST_ID) values ('" + MASS + "'), ('" + BULK + "')",
			"insert into TMS_EMAIL_LIST_01 (POST_ID, M_ID, M_ID_SEQ) values ('" + BULK + "', 'b1', '1'), ('" + BULK + "', 'b2', '2')",
			"insert into TMS_EMAIL_LIST_01 (POST_ID, M_ID, M_ID_SEQ) values ('" + MASS + "', 'm1', '1'), ('" + MASS + "', 'm2', '2'), ('" + MASS + "', 'm3', '3'), ('" + MASS + "', 'm4', '4'), ('" + MASS + "', 'm5', '5')",
			"insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, MSG_TYPE, MSG_TYPE_SEQ, JOB_STATUS, SEND_TYPE, LIST_TABLE) values ('20990101', 8" + RUN + ", '" + AUTO + "', '"
				+ MT + "', 1, '40', 'AUTO', 'TMS_AUTO_SEND_LIST_01'), ('20990101', 7" + RUN + ", '" + CAMP + "', '" + MT + "', 1, '40', 'CAMP', 'TMS_CAMP_SEND_LIST_01')",
			"insert into TMS_CAMP_SEND_LIST_01 (POST_ID, M_ID, M_ID_SEQ) values ('" + CAMP + "', 'c', '1')",
			"insert into TMS_AUTO_SEND_LIST_01 (POST_ID, M_ID, M_ID_SEQ, WORK_SEQ) values ('" + AUTO + "', 'a', '1', '0'), ('" + AUTO + "', 'b', '2', '0')",
			"insert into TMS_FLOW_PLAN (SRC_MSG_TYPE, SRC_MSG_TYPE_SEQ, MSG_TYPE, MSG_TYPE_SEQ, PLAN_STATUS) values ('" + MT + "', 1, 'NEXT_S', 1, 'S'), ('" + MT + "', 1, 'NEXT_F', 1, 'F')",
			"insert into TMS_PERSONAL_RESEND (POST_ID, M_ID) values ('" + MASS + "', 'm1'), ('" + AUTO2 + "', 'c'), ('" + MASS + "', 'm4')");
		// max() picks this run's row, since the POST_ID carries RUN.
		resendId = val("select max(RESEND_ID) V from TMS_PERSONAL_RESEND where POST_ID = '" + MASS + "' and M_ID = 'm1'");
		autoResendId = val("select max(RESEND_ID) V from TMS_PERSONAL_RESEND where POST_ID = '" + AUTO2 + "'");
		heldResendId = val("select max(RESEND_ID) V from TMS_PERSONAL_RESEND where POST_ID = '" + MASS + "' and M_ID = 'm4'");
		// Eighteen lines in all: six mass lines for m1 to m3, one line that is no send result,
		// four auto lines, five personal resend lines and two campaign lines. Each analyzer writes
		// a back-log entry for every line, including the ones it skips.
		append(LOG, mass("54", "00", "m1", "0"), mass("54", "10", "m1", "3"), mass("54", "00", "m2", "0"), mass("55", "20", "m2", "2"),
			mass("54", "00", "m3", "0"), mass("55", "90", "m3", "5"), "this is not a send result line",
			other("AUTO", AUTO, "54", "00", "a_1^0", "TMS_AUTO_SEND_LIST_01"), other("AUTO", AUTO, "54", "10", "a_1^0", "TMS_AUTO_SEND_LIST_01"),
			other("AUTO", AUTO, "54", "00", "b_2^0", "TMS_AUTO_SEND_LIST_01"), other("AUTO", AUTO, "55", "11", "b_2^0", "TMS_AUTO_SEND_LIST_01"),
			other("AUTORESEND", MASS, "54", "00", "m1_1^" + resendId, "TMS_EMAIL_LIST_01"),
			other("AUTORESEND", MASS, "54", "10", "m1_1^" + resendId, "TMS_EMAIL_LIST_01"),
			other("AUTORESEND", AUTO2, "54", "00", "c_3^" + autoResendId, "TMS_AUTO_SEND_LIST_01"),
			other("AUTORESEND", AUTO2, "54", "10", "c_3^" + autoResendId, "TMS_AUTO_SEND_LIST_01"),
			other("AUTORESEND", MASS, "55", "22", "m4_4^" + heldResendId, "TMS_EMAIL_LIST_01"),
			other("CAMP", CAMP, "54", "00", "c_1", "TMS_CAMP_SEND_LIST_01"), other("CAMP", CAMP, "55", "22", "c_1", "TMS_CAMP_SEND_LIST_01"));
		// Waiting here means every test starts only after all three analyzers have read the first
		// log.
		waitFor("all three back logs", () -> lines("var/moon/mass/mass_2099010112.bak") == 18
				&& lines("var/moon/auto/auto_2099010112.bak") == 18 && lines("var/moon/resend/resend_2099010112.bak") == 18);
	}

	static String massList() throws Exception {
		return val("select group_concat(SEND_STATE order by M_ID) V from TMS_EMAIL_LIST_01 where POST_ID = '" + MASS + "'");
	}

	/**
	 * Schedule PUSHED_CNT/FAIL_CNT, then the day's example.com domain row:
	 * PUSH_CNT/CNT_00/CNT_20/CNT_90/DELAY_00.
	 */
	static String massCounts() throws Exception {
		return val("select concat(s.PUSHED_CNT, '/', s.FAIL_CNT, ' ', d.PUSH_CNT, '/', d.CNT_00, '/', d.CNT_20, '/', d.CNT_90, '/', d.DELAY_00)"
				+ " V from TMS_CAMP_SCHEDULE s, TMS_DOMAIN_SUMMARY d where s.POST_ID = '" + MASS + "' and d.ENGINE = 'MASS' and d.T_DATE = '20990101' and d.DOMAIN = 'example.com'");
	}

	/**
	 * list rows, domain and schedule summaries; each line gets its back-log entry; more lines resume after the last point,
	 * among them the lines of a bulk mail (STYPE BULK) and of an address error (55|21); the personal resend lines, which
	 * the auto analyzer also applies to the list by M_ID_SEQ, reach only the resent members' rows (m1, m4 held)
	 */
	@Test
	void massSendLog() throws Exception {
		// 3/2 means m1 to m3 were pushed and m2 and m3 failed; the domain row has three pushes and
		// one each of 00, 20 and 90.
		waitFor("mass summary", () -> "3/2 3/1/1/1/3".equals(massCounts()));
		// m1 becomes 00 from 54/10, m2 20 and m3 90. m4 becomes 22 from its resend line, applied
		// through M_ID_SEQ 4. m5 has no line yet and keeps the value it was inserted with.
		assertEquals("00,20,90,22,NY", massList());
		// BOUNCE_CNT is 1 because start() removed earlier rows.
		assertEquals("20/HARD/1", val("select concat(T_CODE, '/', ERROR_GROUP, '/', BOUNCE_CNT) V from TMS_HARDBOUNCE_SUMMARY where M_ID = 'm2' and POST_ID = '" + MASS + "'"));
		String back = read("var/moon/mass/mass_2099010112.bak");
		// A back-log entry starts with the point after its line: the line's length plus one for
		// its newline, so a 150-character first line gives [151].
		assertTrue(back.startsWith("[" + (mass("54", "00", "m1", "0").length() + 1) + "]\t[MASS|54|00|"), back);
		// ETC_LOG's '|' shows as %7C, so the entry's fields still split on the delimiter.
		assertTrue(back.contains("250 a%7Cb\t UPDATE=>START]") && back.contains("\t UPDATE=>1ST OK]") && back.contains("\t UPDATE=>FIRST ERROR OK]"), back);
		assertTrue(back.contains("[this is not a send result line\t UPDATE=>invalid log]") && back.contains("\t UPDATE=>SKIP STYPE=AUTO]"), back);

		// Two lines in one argument; append adds the newline after the second, so the hour-12 back
		// log grows from 18 to 20 entries.
		append(LOG, mass("54", "00", "m4", "0") + "\n" + mass("54", "10", "m4", "1"));
		// LOG2 is the next hour's file, and the reader moves on to it after LOG. The BULK line for
		// b1 is still analyzed as a mass line.
		append(LOG2, mass("54", "00", "m5", "0"), mass("55", "20", "m5", "4"), bulk("BULK", "54", "00", "b1"), bulk("BULK", "54", "10", "b1"),
			bulk("MASS", "54", "00", "b2"), bulk("MASS", "55", "21", "b2"));
		// 5/3 comes from m4 and m5 adding two pushes and m5's 20 adding one failure; the
		// bulk.example lines stay out of the example.com row.
		waitFor("resumed", () -> "5/3 5/2/2/1/4".equals(massCounts()) && lines("var/moon/mass/mass_2099010113.bak") == 6);
		// m4 is now 00 from its own 54/10, replacing the resend line's 22, and m5 is 20.
		assertEquals("00,20,90,00,20", massList());
		assertEquals("00,21", val("select group_concat(SEND_STATE order by M_ID) V from TMS_EMAIL_LIST_01 where POST_ID = '" + BULK + "'"));
		// Only m4's two entries are added here, because LOG2's six went to its own back log.
		assertEquals(20, lines("var/moon/mass/mass_2099010112.bak"));
	}

	/** auto list rows and schedule counts, and the flow-plan rows of the first success (S) and failure (F); a campaign sent
	 *  from an auto list (STYPE CAMP) gets its row's code and counts the same way */
	@Test
	void autoSendLog() throws Exception {
		// 2/1 means a and b were pushed and b failed with 11.
		waitFor("auto summary", () -> "2/1".equals(val("select concat(PUSHED_CNT, '/', FAIL_CNT) V from TMS_AUTO_SCHEDULE where POST_ID = '" + AUTO + "'")));
		// Campaign row c ends at 22 from its second line, with one push and one failure on its
		// auto schedule.
		waitFor("campaign", () -> "22 1/1".equals(val("select concat(l.SEND_STATE, ' ', s.PUSHED_CNT, '/', s.FAIL_CNT) V from TMS_CAMP_SEND_LIST_01 l"
				+ " join TMS_AUTO_SCHEDULE s on s.POST_ID = l.POST_ID where l.POST_ID = '" + CAMP + "'")));
		// a_1^0 and b_2^0 split into member, M_ID_SEQ and WORK_SEQ, so the rows are found by seq:
		// a is 00 and b is 11.
		assertEquals("00,11", val("select group_concat(SEND_STATE order by M_ID_SEQ) V from TMS_AUTO_SEND_LIST_01 where POST_ID = '" + AUTO + "'"));
		// a's success takes the S plan NEXT_S, and b's failure takes the F plan NEXT_F.
		assertEquals("NEXT_F:b:F,NEXT_S:a:S", val("select group_concat(concat(MSG_TYPE, ':', M_ID, ':', PLAN_STATUS) order by MSG_TYPE) V from TMS_FLOW_DATA where POST_ID = '" + AUTO + "'"));
		assertTrue(read("var/moon/auto/auto_2099010112.bak").contains("\t UPDATE=>SKIP STYPE=MASS]"));
	}

	/** personal resend results (as the resend spool writes them) through AnalyzerMainTask: each resend request row gets its last state */
	@Test
	void resendLog() throws Exception {
		// m1's and the AUTO2 request's last lines are 54/10, stored as 00; m4's only line is
		// 55/22.
		waitFor("resend", () -> "00,00,22".equals(val("select group_concat(SEND_STATE order by RESEND_ID) V from TMS_PERSONAL_RESEND where RESEND_ID in ("
				+ resendId + ", " + autoResendId + ", " + heldResendId + ")")));
		String back = read("var/moon/resend/resend_2099010112.bak");
		// The resend back log keeps the raw M_ID, with the resend id after '^'.
		assertTrue(back.contains("|m1_1^" + resendId + "|") && back.contains("\t UPDATE=>START]") && back.contains("\t UPDATE=>SUCCESS OK]")
				&& back.contains("\t UPDATE=>ERROR OK]"), back);
	}
}

/*
 * Checks that push results, opens and clicks logged by the push server reach the send lists, the
 * per-member open counts and the campaign summary, and that aged log rows are deleted. The test
 * seeds schedules, lists and log rows, then holds the "push" lock while the update process from
 * conf/update_conf.xml starts, and confirms nothing is copied. It then releases the lock and polls
 * the lists and summary until they settle before checking the rest. Each sql and val call opens
 * its own JDBC connection, so the test shares only database state with the running process.
 */
package jupiter.mass.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import jupiter.mass.log.updator.sync.SwitchingFactory;
import jupiter.mass.log.updator.sync.SwitchingService;
import pluto.TestProcess;

/**
 * The push server's log (push_db TB_SEND_QUE_LOG: results S, opens R, clicks C) is copied by the update process
 * (conf/update_conf.xml, area push) under the "push" lock into TMS_PUSH_SEND_QUE_LOG, and from there into the send lists,
 * the opens/clicks per member and the campaign summary; logs past their age are deleted on both sides.
 */
public class PushUpdateTest {

	/**
	 * Last five digits of the current millis, zero padded (millis ending in 01234 give "01234"),
	 * so every run gets its own POST_IDs, SEQNOs and negative LOG_ID.
	 */
	static final String RUN = String.format("%05d", System.currentTimeMillis() % 100000);
	/**
	 * Both POST_IDs embed RUN, so rows left by earlier runs are never matched by this run's
	 * queries.
	 */
	static final String CAMP = "2099030" + RUN + "7", AUTO = "20990101_7" + RUN;

	@Test
	void pushLogsReachListsOpensAndSummaries() throws Exception {
		// The campaign gets a success for m1 (fail 0, code 00), a failure for m2 (fail 1, code
		// 11), and an open and a click for m1; member a of the auto post has seq "1^9" with a
		// success and an open; OLD is a source row dated 10 days back, and the row with LOG_ID
		// -RUN is an already copied, flagged row dated 40 days back.
		sql("insert into ems.TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, CHANNEL_TYPE, JOB_STATUS) values ('20990301', 7" + RUN + ", '" + CAMP + "', 'PU', '40'),"
				+ " ('20990101', 7" + RUN + ", '" + AUTO + "', 'PU', '40')",
			"insert into ems.TMS_CAMP_SEND_LIST_03 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + CAMP + "', 'm1', '1', 'SD'), ('" + CAMP + "', 'm2', '2', 'SD')",
			"insert into ems.TMS_AUTO_SEND_LIST_02 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + AUTO + "', 'a', '1', 'SD')",
			log(CAMP, "CC" + CAMP + "^m1_1", "m1_1", "", "S", 0, "00", "TMS_CAMP_SEND_LIST_03", 0),
			log(CAMP, "CC" + CAMP + "^m2_2", "m2_2", "", "S", 1, "11", "TMS_CAMP_SEND_LIST_03", 0),
			log(CAMP, "CC" + CAMP + "^m1_1", "m1_1", "", "R", 0, "", "TMS_CAMP_SEND_LIST_03", 0),
			log(CAMP, "CC" + CAMP + "^m1_1", "m1_1", "", "C", 0, "", "TMS_CAMP_SEND_LIST_03", 0),
			log(AUTO, "AA" + AUTO + "^a_1^9|02", "a", "1^9", "S", 0, "00", "TMS_AUTO_SEND_LIST_02", 0),
			log(AUTO, "AA" + AUTO + "^a_1^9|02", "a", "1^9", "R", 0, "", "TMS_AUTO_SEND_LIST_02", 0),
			log("OLD" + RUN, "CCOLD", "o", "", "S", 0, "00", "TMS_CAMP_SEND_LIST_03", 10),
			"insert into ems.TMS_PUSH_SEND_QUE_LOG (LOG_ID, POST_ID, REQ_UID, RTN_TYPE, REG_DATE, CHECK_FLAG, LIST_FLAG) values"
				+ " (-" + RUN + ", 'OLD" + RUN + "', 'CCOLD', 'S', now() - interval 40 day, 'Y', 'Y')");

		// the copy waits while another party holds the lock
		SwitchingService lock = SwitchingFactory.getSwitchingFactory().getInstance("push");
		// Taken before start, so the process's first cycles find the lock held.
		lock.doLock();
		TestProcess.start("conf/update_conf.xml");
		// After 2.5 s no row of the campaign may be copied yet; LOG_ID > 0 excludes the seeded
		// negative row.
		Thread.sleep(2500);
		assertEquals("0", val("select count(*) from ems.TMS_PUSH_SEND_QUE_LOG where POST_ID = '" + CAMP + "' and LOG_ID > 0"));
		lock.unLock();

		// Campaign states joined in M_ID order, then "/" and the auto state; the expected
		// "00,11/00" means m1 got 00, m2 got its error code 11, and a got 00.
		String lists = "select concat((select group_concat(SEND_STATE order by M_ID) from ems.TMS_CAMP_SEND_LIST_03 where POST_ID = '" + CAMP + "'), '/',"
				+ " (select SEND_STATE from ems.TMS_AUTO_SEND_LIST_02 where POST_ID = '" + AUTO + "'))";
		// Expected "2/1": two result rows for the campaign, one of which failed.
		String summary = "select concat(RESULT_CNT, '/', RESULT_FAIL_CNT) from ems.TMS_AUTO_SCHEDULE where POST_ID = '" + CAMP + "'";
		// Polls every 500 ms for up to 40 s; on timeout the message shows the last values read.
		long end = System.currentTimeMillis() + 40000;
		while (!("00,11/00".equals(val(lists)) && "2/1".equals(val(summary)))) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + val(lists) + " " + val(summary));
			Thread.sleep(500);
		}
		// Waits one more second before the remaining checks.
		Thread.sleep(1000);
		// Only m1_1 has an open and a click, so m2 has no row and the result is one entry.
		assertEquals("m1_1:1:1", val("select group_concat(concat(M_ID, ':', OPEN_CNT, ':', CLICK_CNT) order by M_ID) from ems.TMS_PUSH_OPEN where POST_ID = '" + CAMP + "'"));
		assertEquals("1", val("select OPEN_CNT from ems.TMS_PUSH_OPEN where POST_ID = '" + AUTO + "' and M_ID = 'a'"));
		// Six copied rows: four for the campaign (S, S, R, C) and two for the auto post (S, R),
		// each with LIST_FLAG Y.
		assertEquals("6", val("select count(*) from ems.TMS_PUSH_SEND_QUE_LOG where POST_ID in ('" + CAMP + "', '" + AUTO + "') and LIST_FLAG = 'Y' and LOG_ID > 0"));
		// The 40-day-old copied row must be gone.
		assertEquals("0", val("select count(*) from ems.TMS_PUSH_SEND_QUE_LOG where LOG_ID = -" + RUN));
		// The 10-day-old source row must be gone from the push database.
		assertEquals("0", val("select count(*) from push_db.TB_SEND_QUE_LOG where POST_ID = 'OLD" + RUN + "'"));
	}

	/**
	 * Builds one push_db insert; fail and days go in unquoted as numbers, days moves REG_DATE
	 * back, and OS is fixed to 'A'.
	 */
	static String log(String postId, String reqUid, String member, String seq, String type, int fail, String code, String list, int days) {
		return "insert into push_db.TB_SEND_QUE_LOG (POST_ID, REQ_UID, MEMBER_ID, MEMBER_ID_SEQ, OS, RTN_TYPE, FAIL_CNT, ERROR_CODE, DELIVER_TIME, LIST_TABLE, REG_DATE)"
				+ " values ('" + postId + "', '" + reqUid + "', '" + member + "', '" + seq + "', 'A', '" + type + "', " + fail + ", '" + code + "', "
				+ "date_format(now(), '%Y-%m-%d %H:%i:%s'), '" + list + "', now() - interval " + days + " day)";
	}

	static Connection connect() throws Exception {
		// Database ems on the local MariaDB; other schemas are reached by qualified table names.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/ems", "root", "");
	}

	/**
	 * Runs the statements in order on one connection; the first that fails throws and the
	 * remaining ones are skipped.
	 */
	static void sql(String... queries) throws Exception {
		try (Connection con = connect(); Statement st = con.createStatement()) {
			for (String q : queries) st.executeUpdate(q);
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query yields no row.
	 */
	static String val(String query) throws Exception {
		try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}

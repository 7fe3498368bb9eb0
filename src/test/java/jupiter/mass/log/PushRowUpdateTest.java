/*
 * Seeds two schedules, list rows in state 'SD', and six push log rows, then starts the push update
 * process so that its first pass finds all six rows. The test polls until every row's CHECK_FLAG
 * is Y, then checks the list states, the open/click rows, the per-OS counts and the schedule
 * result counts. It uses PushUpdateTest's sql and val, with tables named under the ems schema.
 */
package jupiter.mass.log;

import static jupiter.mass.log.PushUpdateTest.sql;
import static jupiter.mass.log.PushUpdateTest.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pluto.TestProcess;

/**
 * Rows of the copied push log (TMS_PUSH_SEND_QUE_LOG, CHECK_FLAG N) are applied one by one by the push update process
 * (conf/update_push_conf.xml: MmsUpdatorCheckTask -> PushUpdator with PushCampUpdator / PushAutoUpdator): send results
 * into the lists, first open/click times, opens/clicks per OS, schedule summaries; each row ends with CHECK_FLAG Y.
 */
public class PushRowUpdateTest {

	/**
	 * Zero-padded so CAMP keeps 13 characters. CAMP's month 05 matches TMS_CAMP_SEND_LIST_05, and
	 * AUTO's '|03' suffix matches TMS_AUTO_SEND_LIST_03.
	 */
	static final String RUN = String.format("%05d", System.currentTimeMillis() % 100000);
	static final String CAMP = "2099050" + RUN + "9", AUTO = "20990101_9" + RUN;

	@Test
	void logRowsReachListsOpensAndSummaries() throws Exception {
		// negative ids: these rows never came from push_db, so the copy's next id stays untouched
		String id = "-" + RUN + "0";
		// For example, RUN 01234 gives LOG_IDs -0123401 to -0123406, which are numeric because row
		// leaves them unquoted. Rows 1, 2 and 5 have RTN_TYPE S with codes 00, 11 and 00. Row 3 is
		// an iOS R for m1_1, row 4 an Android C for m2, and row 6 an R for the auto member.
		sql("insert into ems.TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, CHANNEL_TYPE, JOB_STATUS) values ('20990501', 9" + RUN + ", '" + CAMP + "', 'PU', '40'),"
				+ " ('20990101', 9" + RUN + ", '" + AUTO + "', 'PU', '40')",
			"insert into ems.TMS_CAMP_SEND_LIST_05 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + CAMP + "', 'm1', '1', 'SD'), ('" + CAMP + "', 'm2', '2', 'SD')",
			"insert into ems.TMS_AUTO_SEND_LIST_03 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + AUTO + "', 'a', '1', 'SD')",
			"insert into ems.TMS_PUSH_SEND_QUE_LOG (LOG_ID, POST_ID, REQ_UID, MEMBER_ID, MEMBER_ID_SEQ, OS, RTN_TYPE, FAIL_CNT, ERROR_CODE, DELIVER_TIME, LIST_TABLE, REG_DATE) values"
				+ row(id + "1", CAMP, "CC" + CAMP + "^m1_1", "m1_1", "", "I", "S", 0, "00", "TMS_CAMP_SEND_LIST_05") + ","
				+ row(id + "2", CAMP, "CC" + CAMP + "^m2", "m2", "", "A", "S", 1, "11", "TMS_CAMP_SEND_LIST_05") + ","
				+ row(id + "3", CAMP, "CC" + CAMP + "^m1_1", "m1_1", "", "I", "R", 0, "", "TMS_CAMP_SEND_LIST_05") + ","
				+ row(id + "4", CAMP, "CC" + CAMP + "^m2", "m2", "", "A", "C", 0, "", "TMS_CAMP_SEND_LIST_05") + ","
				+ row(id + "5", AUTO, "AA" + AUTO + "^a_1^9|03", "a", "1^9", "A", "S", 0, "00", "TMS_AUTO_SEND_LIST_03") + ","
				+ row(id + "6", AUTO, "AA" + AUTO + "^a_1^9|03", "a", "1^9", "A", "R", 0, "", "TMS_AUTO_SEND_LIST_03"));
		// Starting the process only after the inserts lets its first check see every row.
		TestProcess.start("conf/update_push_conf.xml");

		String flags = "select group_concat(CHECK_FLAG order by LOG_ID) from ems.TMS_PUSH_SEND_QUE_LOG where POST_ID in ('" + CAMP + "', '" + AUTO + "')";
		long end = System.currentTimeMillis() + 40000;
		while (!"Y,Y,Y,Y,Y,Y".equals(val(flags))) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + val(flags));
			Thread.sleep(500);
		}
		// The S rows leave m1 at '00' and m2 at '11'.
		assertEquals("00,11", val("select group_concat(SEND_STATE order by M_ID) from ems.TMS_CAMP_SEND_LIST_05 where POST_ID = '" + CAMP + "'"));
		assertEquals("00", val("select SEND_STATE from ems.TMS_AUTO_SEND_LIST_03 where POST_ID = '" + AUTO + "'"));
		// m1_1 gets only an open time from its R row, and m2 only a click time from its C row.
		assertEquals("m1_1:O,m2:C", val("select group_concat(concat(M_ID, ':', if(OPEN_DATE is null, '', 'O'), if(CLICK_DATE is null, '', 'C')) order by M_ID)"
				+ " from ems.TMS_PUSH_OPEN where POST_ID = '" + CAMP + "'"));
		// One iOS open from row 3 and one Android click from row 4.
		assertEquals("1/0/0/1", val("select concat(OPEN_CNT_IOS, '/', OPEN_CNT_ANDROID, '/', CLICK_CNT_IOS, '/', CLICK_CNT_ANDROID) from ems.TMS_PUSH_STAT where POST_ID = '" + CAMP + "'"));
		// The camp schedule has two S results, one of them failed (code 11). The auto schedule has
		// one S result with no failures.
		assertEquals("2/1", val("select concat(RESULT_CNT, '/', RESULT_FAIL_CNT) from ems.TMS_AUTO_SCHEDULE where POST_ID = '" + CAMP + "'"));
		assertEquals("1/0", val("select concat(RESULT_CNT, '/', RESULT_FAIL_CNT) from ems.TMS_AUTO_SCHEDULE where POST_ID = '" + AUTO + "'"));
	}

	/**
	 * Builds one VALUES tuple. The id and fail count go in unquoted, and DELIVER_TIME and REG_DATE
	 * are taken from now().
	 */
	static String row(String id, String postId, String reqUid, String member, String seq, String os, String type, int fail, String code, String list) {
		return " (" + id + ", '" + postId + "', '" + reqUid + "', '" + member + "', '" + seq + "', '" + os + "', '" + type + "', " + fail + ", '" + code + "',"
				+ " date_format(now(), '%Y-%m-%d %H:%i:%s'), '" + list + "', now())";
	}
}

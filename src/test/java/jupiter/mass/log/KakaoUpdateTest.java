/*
 * Starts the Kakao update process and seeds one schedule, three auto-list rows in state '--', and
 * three KKO_SEND rows whose ETC columns point back at the schedule and at each list row. It then
 * runs agent.KakaoAgent against the Kakao database to produce results. The test polls until the
 * list states and the schedule counts reach their expected values, and checks that every KKO_LOG
 * row of the post is flagged Y. After a pause it checks that the counts have not grown.
 */
package jupiter.mass.log;

import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pluto.TestProcess;
import pluto.config.eMsSystem;

/**
 * Kakao results written by the Kakao agent (stand-in agent.KakaoAgent) are copied by the update process
 * (conf/update_kakao_conf.xml: MmsUpdatorCheckTask -> KakaoUpdator/KakaoAutoUpdator, KakaoMsgUpdator) into the auto
 * send list and the schedule summary, with the messages switched to SMS counted.
 */
public class KakaoUpdateTest {

	/**
	 * Not zero-padded, so RUN can be shorter than five digits. It changes per run, giving a fresh
	 * SEQNO and POST_ID.
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis() % 100000);
	static final String POST = "20990102_6" + RUN;

	@Test
	void kakaoResultsAndSwitchesReachListAndSummary() throws Exception {
		TestProcess.start("conf/update_kakao_conf.xml");
		// ETC1 and ETC2 repeat the schedule's WORKDAY and SEQNO. ETC3 to ETC5 give the member, its
		// sequence and the list table.
		String etc = "'20990102', '6" + RUN + "', ";
		// e has RESEND_TYPE NO. f has an empty TEMPLATE_CODE and an SM resend. g has the number
		// '999' and an SM resend. The expected results are e '00', f '31' switched to SM, and g
		// '11', with the schedule at 3 results, 2 failures and 1 switched.
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, CHANNEL_TYPE, JOB_STATUS) values ('20990102', 6" + RUN + ", '" + POST + "', 'SM', '40')",
			"insert into TMS_AUTO_SEND_LIST_02 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + POST + "', 'e', '1', '--'), ('" + POST + "', 'f', '2', '--'), ('" + POST + "', 'g', '3', '--')",
			"insert into kakao_agent.KKO_SEND (POST_ID, MEMBER_ID, TO_NUMBER, TEMPLATE_CODE, CONTENT, RESEND_TYPE, RESEND_MESSAGE, ETC1, ETC2, ETC3, ETC4, ETC5) values"
				+ " ('" + POST + "', 'e_1', '01011112222', 'T01', 'hello', 'NO', '', " + etc + "'e', '1', 'TMS_AUTO_SEND_LIST_02'),"
				+ " ('" + POST + "', 'f_2', '01011113333', '', 'hello', 'SM', 'hello by sms', " + etc + "'f', '2', 'TMS_AUTO_SEND_LIST_02'),"
				+ " ('" + POST + "', 'g_3', '999', 'T01', 'hello', 'SM', 'hello by sms', " + etc + "'g', '3', 'TMS_AUTO_SEND_LIST_02')");
		// The Kakao database URL, user and password come from the properties loaded by the started
		// process.
		agent.KakaoAgent.main(new String[] { eMsSystem.getProperty("kakao.db.url"), eMsSystem.getProperty("kakao.db.id"), eMsSystem.getProperty("kakao.db.pass") });

		// A null SWITCH_TYPE becomes '' so that states without a switch still concatenate.
		String list = "select group_concat(concat(SEND_STATE, coalesce(SWITCH_TYPE, '')) order by M_ID_SEQ) V from TMS_AUTO_SEND_LIST_02 where POST_ID = '" + POST + "'";
		String schd = "select concat(RESULT_CNT, '/', RESULT_FAIL_CNT, '/', SWITCHED_CNT) V from TMS_AUTO_SCHEDULE where POST_ID = '" + POST + "'";
		// Polls every 500 ms for up to 40 seconds. The failure message shows the latest list and
		// schedule values.
		long end = System.currentTimeMillis() + 40000;
		while (!("00,31SM,11".equals(val(list)) && "3/2/1".equals(val(schd)))) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + val(list) + " " + val(schd));
			Thread.sleep(500);
		}
		// Every KKO_LOG row of this post must carry CHECK_FLAG Y.
		assertEquals("0", val("select count(*) V from kakao_agent.KKO_LOG where POST_ID = '" + POST + "' and CHECK_FLAG <> 'Y'"));
		// the next runs of KakaoMsgUpdator (every 5 s) count no switch twice
		Thread.sleep(6000);
		// Still 3/2/1 after at least one more KakaoMsgUpdator run.
		assertEquals("3/2/1", val(schd));
	}
}

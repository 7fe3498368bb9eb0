/*
 * Checks that SMS and LMS results reach the auto and campaign send lists and the schedule
 * summaries, and that the agent's log rows are marked as checked. The first test starts the update
 * process, seeds schedules, lists in state '--' and agent send rows, then runs agent.SmsAgent
 * against the sms.db settings. It polls the list states and finally reads the summaries. The
 * second test calls MmsUpdatorCheckTask.getThreadInfo directly and checks that its chunks cover an
 * id range with no gap or overlap.
 */
package jupiter.mass.log;

import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import jupiter.mass.log.updator.MmsUpdatorCheckTask;
import pluto.TestProcess;
import pluto.config.eMsSystem;

/**
 * SMS/LMS results written by the SMS agent (stand-in agent.SmsAgent) are copied by the update process
 * (conf/update_conf.xml: MmsUpdatorCheckTask -> SmsUpdator, LmsAutoUpdator) into the send lists and schedule summaries.
 */
public class SmsUpdateTest {

	/**
	 * Not zero padded, so RUN has one to five digits.
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis() % 100000);
	static final String AUTO = "20990101_6" + RUN, CAMP = "2099030" + RUN + "6";

	@Test
	void agentResultsReachListsAndSummaries() throws Exception {
		TestProcess.start("conf/update_conf.xml");
		// Members a, b and c of the auto post and d of the campaign start as '--'; b's number
		// '12345' is the one expected to fail, and c has both an LMS row and a personal resend
		// 'c_3^9'.
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, CHANNEL_TYPE, JOB_STATUS) values ('20990101', 6" + RUN + ", '" + AUTO + "', 'SM', '40')",
			"insert into TMS_CAMP_SCHEDULE (POST_ID, CHANNEL_TYPE, JOB_STATUS) values ('" + CAMP + "', 'SM', '40')",
			"insert into TMS_AUTO_SEND_LIST_01 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + AUTO + "', 'a', '1', '--'), ('" + AUTO + "', 'b', '2', '--'), ('" + AUTO + "', 'c', '3', '--')",
			"insert into TMS_CAMP_SEND_LIST_03 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + CAMP + "', 'd', '1', '--')",
			"insert into sms_agent.SMS_SEND (SEND_TYPE, POST_ID, MEMBER_ID, TO_NUMBER, CONTENT, LIST_TABLE) values"
				+ " ('AUTO', '" + AUTO + "', 'a_1', '010-1111-2222', 'hi', 'TMS_AUTO_SEND_LIST_01'),"
				+ " ('AUTO', '" + AUTO + "', 'b_2', '12345', 'hi', 'TMS_AUTO_SEND_LIST_01'),"
				+ " ('CAMP', '" + CAMP + "', 'd_1', '01033334444', 'hi', 'TMS_CAMP_SEND_LIST_03')",
			"insert into sms_agent.MMS_SEND (MSG_TYPE, SEND_TYPE, POST_ID, MEMBER_ID, TO_NUMBER, SUBJECT, CONTENT, LIST_TABLE) values"
				+ " ('LMS', 'AUTO', '" + AUTO + "', 'c_3', '01055556666', 'subject', 'a long text', 'TMS_AUTO_SEND_LIST_01'),"
				// a personal resend read last leaves the summary of the rows before it
				+ " ('LMS', 'AUTO', '" + AUTO + "', 'c_3^9', '01055556666', 'subject', 'a long text', 'TMS_AUTO_SEND_LIST_01')");
		// The database settings come from eMsSystem properties, so this runs after the
		// configuration has been loaded by start.
		agent.SmsAgent.main(new String[] { eMsSystem.getProperty("sms.db.url"), eMsSystem.getProperty("sms.db.id"), eMsSystem.getProperty("sms.db.pass") });

		// In M_ID_SEQ order a, b, c; the target "00,11,00" has only b failed.
		String list = "select group_concat(SEND_STATE order by M_ID_SEQ) V from TMS_AUTO_SEND_LIST_01 where POST_ID = '" + AUTO + "'";
		long end = System.currentTimeMillis() + 40000;
		while (!("00,11,00".equals(val(list)) && "00".equals(val("select SEND_STATE V from TMS_CAMP_SEND_LIST_03 where POST_ID = '" + CAMP + "'")))) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + val(list));
			Thread.sleep(500);
		}
		Thread.sleep(1000);
		// Three results with one failure, although four auto rows were sent, because the resend
		// row is read last.
		assertEquals("3/1", val("select concat(RESULT_CNT, '/', RESULT_FAIL_CNT) V from TMS_AUTO_SCHEDULE where POST_ID = '" + AUTO + "'"));
		assertEquals("1/0", val("select concat(RESULT_CNT, '/', RESULT_FAIL_CNT) V from TMS_CAMP_SCHEDULE where POST_ID = '" + CAMP + "'"));
		// Every SMS_LOG row of both posts must carry CHECK_FLAG 'Y'.
		assertEquals("0", val("select count(*) V from sms_agent.SMS_LOG where POST_ID in ('" + AUTO + "', '" + CAMP + "') and CHECK_FLAG <> 'Y'"));
	}

	/** MmsUpdatorCheckTask splits an id range into at most 10 adjacent chunks, each naming its table and a thread id of its own. */
	@Test
	void threadRangesCoverTheIdsOnce() throws Exception {
		TestProcess.start("conf/update_conf.xml");
		// The range 100 to 25100 is 25000 ids wide and must give 10 chunks.
		Hashtable chunks = MmsUpdatorCheckTask.getThreadInfo("100", "25100", "sms_agent.SMS_LOG", 2);
		assertEquals(10, chunks.size());
		TreeSet<Long> bounds = new TreeSet<Long>();
		TreeSet<String> ids = new TreeSet<String>();
		long covered = 0;
		// The max - min widths must add up to 25000, and 11 distinct bounds for 10 chunks means
		// neighbours share an endpoint, so there is no gap and no overlap.
		for (Object o : chunks.values()) {
			Properties p = (Properties) o;
			assertEquals("sms_agent.SMS_LOG", p.getProperty("SMS_LIST_TABLE"));
			ids.add(p.getProperty("THREAD_ID"));
			long min = Long.parseLong(p.getProperty("MIN_ID")), max = Long.parseLong(p.getProperty("MAX_ID"));
			covered += max - min;
			bounds.add(min);
			bounds.add(max);
		}
		assertEquals(10, ids.size());
		assertEquals(25000, covered);
		assertEquals(100L, (long) bounds.first());
		assertEquals(25100L, (long) bounds.last());
		assertEquals(11, bounds.size());
		// Equal bounds give a single chunk under key "1", with MIN_ID and MAX_ID both 7 and
		// THREAD_ID equal to the passed 3.
		Properties one = (Properties) MmsUpdatorCheckTask.getThreadInfo("7", "7", "t", 3).get("1");
		assertEquals("7/7/3", one.getProperty("MIN_ID") + "/" + one.getProperty("MAX_ID") + "/" + one.getProperty("THREAD_ID"));
	}

}

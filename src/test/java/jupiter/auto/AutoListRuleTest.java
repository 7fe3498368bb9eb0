/*
 * Runs the automatic list-making code against a test database started from the send configuration
 * and checks the results through SQL. Each test inserts list queries and a schedule row, runs
 * BasicListMaker or FatigueFilterCampListMakeTask, then reads JOB_STATUS, list rows and fatigue
 * counts. One test covers the list-query types, one the day and month fatigue limits, and one the
 * schedule states of the camp fatigue filter. Rows are keyed by DAY and RUN so separate runs do
 * not collide.
 */
package jupiter.auto;

import static pluto.TestProcess.listQuery;
import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jupiter.auto.actor.BasicListMaker;
import jupiter.auto.send.task.FatigueFilterCampListMakeTask;
import pluto.TestProcess;
import pluto.db.eMsConnection;

/**
 * Rules the auto list make rests on: list-query types, fatigue limits, the state codes of the camp fatigue filter.
 */
public class AutoListRuleTest {

	/**
	 * DAY and RUN come from AutoMailSendTest so post ids and member ids match that test's scheme.
	 */
	static final String DAY = AutoMailSendTest.DAY;
	static final String RUN = AutoMailSendTest.RUN;
	static String content;

	@BeforeAll
	static void start() throws Exception {
		TestProcess.start("conf/send_conf.xml");
		content = AutoMailSendTest.template();
		// Clears earlier Q-type queries and f-prefixed fatigue rows. It then sets the EM fatigue
		// filter to unused with limits 1 and 3, the day and month limits the fatigue test relies
		// on.
		sql("delete from TMS_AUTO_LIST_QUERY where MSG_TYPE like 'Q%'", "delete from TMS_FATIGUE_LIST where M_ID like 'f%'",
			"replace into TMS_FATIGUE_FILTER values ('EM', 'N', 1, 3)");
	}

	static Properties schedule(String seq, String msgType, String filter) throws Exception {
		// POST_ID is DAY, "_", seq and RUN. Seq "11" gives DAY_11 followed by RUN.
		String post = DAY + "_" + seq + RUN;
		// JOB_STATUS starts at 'XX' so any later value shows the code under test changed it.
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, MSG_TYPE, MSG_TYPE_SEQ, FILTER_USE_YN, LIST_TABLE, JOB_STATUS, SEND_TYPE)"
				+ " values ('" + DAY + "', " + seq + RUN + ", '" + post + "', '" + msgType + "', 1, '" + filter + "', 'TMS_AUTO_SEND_LIST_02', 'XX', 'CAMP')");
		Properties p = new Properties();
		String[] kv = { "POST_ID", post, "WORKDAY", DAY, "SEQNO", seq + RUN, "MAIL_ID", "M" + seq, "MSG_TYPE", msgType, "MSG_TYPE_SEQ", "1",
				"CHANNEL_TYPE", "EM", "LIST_TABLE", "TMS_AUTO_SEND_LIST_02", "FILTER_USE_YN", filter, "CYCLE_TYPE", "01", "SEND_TYPE", "CAMP", "SEND_STATE", "00",
				"SUBJECT", "camp", "FROM_EMAIL", "ems@test.example", "RETURN_PATH", "ems@test.example", "CONTENT", content };
		// kv holds key, value pairs, so the loop steps by two.
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	static String state(Properties p) {
		// val reads the column aliased V.
		return val("select JOB_STATUS V from TMS_AUTO_SCHEDULE where POST_ID = '" + p.getProperty("POST_ID") + "'");
	}

	static String listed(Properties p, String member) {
		return val("select SEND_STATE V from TMS_AUTO_SEND_LIST_02 where POST_ID = '" + p.getProperty("POST_ID") + "' and M_ID = '" + member + "'");
	}

	@Test
	void listQueryTypes() throws Exception {
		// 50 merges its row into the schedule info, 10 makes the list
		listQuery("Q1", 1, 1, "50", "select 'vip' LEVEL_CD");
		// The type-50 query's LEVEL_CD fills ${LEVEL_CD} here, which is why the MAPPING must end
		// with "vip".
		listQuery("Q1", 1, 2, "10", "select 'q1' TMS_M_ID, 'Q' TMS_M_NAME, 'q1@test.example' TMS_M_EMAIL, '${LEVEL_CD}' LEVEL_CD");
		Properties ok = schedule("11", "Q1", "N");
		new BasicListMaker().process(ok);
		assertEquals("19", state(ok));
		assertTrue(val("select MAPPING V from TMS_AUTO_SEND_LIST_02 where POST_ID = '" + ok.getProperty("POST_ID") + "'").endsWith("vip"));
		// no rows: nothing listed, not an error
		listQuery("Q2", 1, 1, "10", "select 'x' TMS_M_ID, 'X' TMS_M_NAME, 'x@test.example' TMS_M_EMAIL from dual where 1 = 0");
		Properties none = schedule("12", "Q2", "N");
		new BasicListMaker().process(none);
		assertEquals("19", state(none));
		assertEquals("0", val("select count(*) V from TMS_AUTO_SEND_LIST_02 where POST_ID = '" + none.getProperty("POST_ID") + "'"));
		// two list queries, or an unknown type: list error 12
		listQuery("Q3", 1, 1, "10", "select 1 TMS_M_ID");
		listQuery("Q3", 1, 2, "10", "select 2 TMS_M_ID");
		Properties two = schedule("13", "Q3", "N");
		// Two type-10 queries for one message type must throw and leave state 12.
		assertThrows(Exception.class, () -> new BasicListMaker().process(two));
		assertEquals("12", state(two));
		// Type 60 is not a known type, which also gives state 12.
		listQuery("Q4", 1, 1, "60", "select 1 TMS_M_ID");
		Properties bad = schedule("14", "Q4", "N");
		assertThrows(Exception.class, () -> new BasicListMaker().process(bad));
		assertEquals("12", state(bad));
	}

	@Test
	void fatigueLimits() throws Exception {
		String month = DAY.substring(0, 6);
		// f1 and f2 have day counts 1 and 2. f3 has a month row, DAY's month plus "00", with count
		// 4.
		sql("insert into TMS_FATIGUE_LIST values ('f1" + RUN + "', '" + DAY + "', 1), ('f2" + RUN + "', '" + DAY + "', 2), ('f3" + RUN + "', '" + month + "00', 4)");
		listQuery("Q5", 1, 1, "10", "select concat(x.ID, '" + RUN + "') TMS_M_ID, x.ID TMS_M_NAME, concat(x.ID, '@test.example') TMS_M_EMAIL"
				+ " from (select 'f1' ID union all select 'f2' union all select 'f3' union all select 'f4') x");
		Properties on = schedule("21", "Q5", "Y");
		new BasicListMaker().process(on);
		// day limit 1: 1 sent today passes, 2 is over; month limit 3: 4 is over
		assertEquals("NY", listed(on, "f1" + RUN));
		assertEquals("FF", listed(on, "f2" + RUN));
		assertEquals("FF", listed(on, "f3" + RUN));
		assertEquals("NY", listed(on, "f4" + RUN));
		// All 4 members are targets, and 2 of them (f2 and f3) are filtered.
		assertEquals("4/2", val("select concat(TARGET_CNT, '/', FILTER_CNT) V from TMS_AUTO_SCHEDULE where POST_ID = '" + on.getProperty("POST_ID") + "'"));
		// members listed to send count one more today, filtered ones do not
		assertEquals("2", val("select SEND_CNT V from TMS_FATIGUE_LIST where M_ID = 'f1" + RUN + "' and SEND_DAY = '" + DAY + "'"));
		assertEquals("2", val("select SEND_CNT V from TMS_FATIGUE_LIST where M_ID = 'f2" + RUN + "' and SEND_DAY = '" + DAY + "'"));
		// filter off: nobody filtered
		Properties off = schedule("22", "Q5", "N");
		new BasicListMaker().process(off);
		assertEquals("NY", listed(off, "f2" + RUN));
		// With FILTER_USE_YN 'N', no member is filtered even though f2 is over the limit.
		assertEquals("0", val("select FILTER_CNT V from TMS_AUTO_SCHEDULE where POST_ID = '" + off.getProperty("POST_ID") + "'"));
	}

	@Test
	void campFatigueFilterStates() throws Exception {
		listQuery("Q6", 1, 1, "10", "select 'c1" + RUN + "' TMS_M_ID, 'C' TMS_M_NAME, 'c1" + RUN + "@test.example' TMS_M_EMAIL");
		// fatigue filter reserved (47): nothing made
		sql("update TMS_FATIGUE_FILTER set FATIGUE_USE_YN = 'Y' where CHANNEL_TYPE = 'EM'");
		Properties reserved = schedule("31", "Q6", "N");
		run(reserved);
		assertEquals("47", state(reserved));
		assertEquals("0", val("select count(*) V from TMS_AUTO_SEND_LIST_02 where POST_ID = '" + reserved.getProperty("POST_ID") + "'"));
		// not reserved: the list of the campaign counts as sent, list and spool made (41: 10 -> 20)
		sql("update TMS_FATIGUE_FILTER set FATIGUE_USE_YN = 'N' where CHANNEL_TYPE = 'EM'");
		Properties camp = schedule("32", "Q6", "N");
		// A pre-existing NY row for member fc is the campaign list the task counts as sent, which
		// gives SEND_CNT 1 below.
		sql("insert into TMS_AUTO_SEND_LIST_02 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + camp.getProperty("POST_ID") + "', 'fc" + RUN + "', '1', 'NY')");
		run(camp);
		// 20: list made (the schedule check may have picked it up for sending already)
		assertTrue(" 20 -- 30 40".contains(" " + state(camp)), state(camp));
		assertEquals("1", val("select SEND_CNT V from TMS_FATIGUE_LIST where M_ID = 'fc" + RUN + "'"));
		assertEquals("NY", listed(camp, "c1" + RUN));
		// A non-empty SPOOL_CONF shows the spool was made.
		assertTrue(val("select coalesce(SPOOL_CONF, '') V from TMS_AUTO_SCHEDULE where POST_ID = '" + camp.getProperty("POST_ID") + "'").length() > 0);
	}

	static void run(Properties p) throws Exception {
		FatigueFilterCampListMakeTask task = new FatigueFilterCampListMakeTask();
		task.setTaskProperty(p);
		task.internal_execute();
		// the task's own fatigue connection is given back at the end of each run
		Field conn = FatigueFilterCampListMakeTask.class.getDeclaredField("EMS_CONNECTION");
		conn.setAccessible(true);
		assertTrue(((eMsConnection) conn.get(task)).isClosed());
	}
}

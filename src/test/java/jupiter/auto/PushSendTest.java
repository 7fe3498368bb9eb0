/*
 * Drives push sends through the engine and reads the push actor's requests off the PUSH_REQUEST
 * ActiveMQ queue, where each message is a protobuf MgsPush.Request. payloads() drains the queue
 * into the static PAYLOADS list as "channel|app key|token|payload id" strings and filters them by
 * a part of the id, so once a request is read, every later test still sees it. Tests run in
 * @Order: a campaign (ids with CC), an auto list with two retry rounds and a personal resend (AA),
 * then realtime, workflow test (AT) and campaign test (CT) sends. Test 1 also switches the actor's
 * static activeMqUseYN to N for one job and checks the TMS_PUSH_QUE rows instead.
 */
package jupiter.auto;

import static pluto.TestProcess.listQuery;
import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static pluto.TestProcess.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.humuson.tms.mq.model.MgsPush;

import jupiter.mass.actor.PushFixedDomainSingleRcptBufferedCommunicationActor;
import pluto.TestProcess;

/**
 * Push sending through the sending engine: schedule rows (SEND_TYPE PUSH) picked by ScheduleCheckTask, lists made, the push
 * actor's requests read off the request queue (PUSH_REQUEST, broker: src/test/hosts/start-broker.sh).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PushSendTest {

	/**
	 * Always four digits, from 1000 to 9999: a clock of 1234567 ms gives 1234567 % 9000 = 1567,
	 * plus 1000 = 2567.
	 */
	static final String RUN = String.valueOf(1000 + System.currentTimeMillis() % 9000);
	static final String APP = "APP" + RUN, MSG = "P" + RUN;
	/**
	 * Both ids have the WORKDAY_SEQNO form that schedule() splits; AUTO's SEQNO is "1" + RUN (e.g.
	 * 12567), and member() tells the two list tables apart by comparing with AUTO.
	 */
	static final String CAMP = "20990717_" + RUN, AUTO = "20990719_1" + RUN;
	/** APNS|GCM, app key, token, payload id of every request read so far */
	static final List<String> PAYLOADS = new ArrayList<String>();
	/**
	 * Opened in start() and closed in stop(); requests is read only inside payloads().
	 */
	static Connection broker;
	static MessageConsumer requests;
	static String content;

	@BeforeAll
	static void start() throws Exception {
		TestProcess.start("conf/send_conf.xml");
		content = TestProcess.contentFile("push_" + RUN + ".txt", "pop ${TMS_M_NAME}/**PUSH_DELIM**/Hello ${TMS_M_NAME}");
		// p1 iOS, p2 Android, p3 notifications off, p4 without token
		sql("insert into TMS_PUSH_APP values ('" + APP + "', 'I', 'KEY-I'), ('" + APP + "', 'A', 'KEY-A')",
			"insert into TMS_PUSH_DEVICE values ('d1" + RUN + "', 'I', 'Y'), ('d2" + RUN + "', 'A', 'Y'), ('d3" + RUN + "', 'A', 'N')");
		// EMS_M_TOKEN packs token^^device id^^a third part; the device ids match the rows above
		// (d1 iOS, d2 Android, d3 with its flag N), and p4's token is empty.
		listQuery(MSG, 1, 1, "10", "select concat(x.ID, '" + RUN + "') TMS_M_ID, x.NM TMS_M_NAME, x.TK EMS_M_TOKEN from (select 'p1' ID, 'Kim' NM,"
				+ " 't1^^d1" + RUN + "^^c1' TK union all select 'p2', 'Lee', 't2^^d2" + RUN + "^^c2' union all select 'p3', 'Park', 't3^^d3" + RUN
				+ "^^c3' union all select 'p4', 'Choi', '') x");
		// Under JMS a consumer receives only after start(); with automatic acknowledgement each
		// message read leaves the queue and lives on only in PAYLOADS.
		broker = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
		broker.start();
		Session session = broker.createSession(false, Session.AUTO_ACKNOWLEDGE);
		requests = session.createConsumer(session.createQueue("PUSH_REQUEST"));
	}

	@AfterAll
	static void stop() throws Exception {
		broker.close();
	}

	@Test
	@Order(1)
	void campaignBecomesRequestsByOsAndQueueRowsWithMqOff() throws Exception {
		schedule(CAMP, "TMS_CAMP_SEND_LIST_07");
		// Only p1 and p2 reach the queue, so two requests are expected.
		waitUntil(() -> "40".equals(job(CAMP)) && payloads("CC" + CAMP).size() == 2, 90);
		List<String> sent = payloads("CC" + CAMP);
		// p1 goes out as APNS with the iOS app key; its id joins, with "&&", the literal
		// PUSH_ID_VALUE, the device, "CC" + post + "^" + spooled member, and the spooled member
		// again.
		assertTrue(sent.contains("APNS|KEY-I|t1|PUSH_ID_VALUE&&d1" + RUN + "&&CC" + CAMP + "^" + member(CAMP, "p1") + "&&" + member(CAMP, "p1")), sent.toString());
		// The two requests may arrive in either order.
		assertTrue(sent.get(0).startsWith("GCM|KEY-A|t2|") || sent.get(1).startsWith("GCM|KEY-A|t2|"), sent.toString());
		String states = "select group_concat(concat(M_ID, ':', SEND_STATE, '/', ERROR_CODE) order by M_ID) V from TMS_CAMP_SEND_LIST_07 where POST_ID = '" + CAMP + "'";
		// a member with notifications off and a member without token end in 49/44, the others are sending (05)
		assertEquals("p1" + RUN + ":SD/05,p2" + RUN + ":SD/05,p3" + RUN + ":49/44,p4" + RUN + ":49/44", val(states));
		// One TMS_INAPP_MSG row for each of the four members, including the two that failed.
		assertEquals("4", val("select count(*) V from TMS_INAPP_MSG where POST_ID = '" + CAMP + "'"));
		// PUSHED_CNT/FAIL_CNT: four pushed, two failed.
		assertEquals("4/2", val("select concat(PUSHED_CNT, '/', FAIL_CNT) V from TMS_AUTO_SCHEDULE where POST_ID = '" + CAMP + "'"));

		// batch.activemq.use.yn N (the actor reads it once into this field): only rows of the push agent's queue
		String off = "20990718_" + RUN;
		// The field is static, so the change affects the engine in this JVM; finally restores Y
		// even if a wait fails, so later tests still go through the queue.
		PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "N";
		try {
			schedule(off, "TMS_CAMP_SEND_LIST_07");
			waitUntil(() -> "40".equals(job(off)), 90);
			// One TMS_PUSH_QUE row per member.
			waitUntil(() -> "4".equals(val("select count(*) V from TMS_PUSH_QUE where POST_ID = '" + off + "'")), 20);
		} finally {
			PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "Y";
		}
		assertEquals("t1/d1" + RUN + "/CC" + off + "^" + member(off, "p1"), val("select concat(TOKEN_ID, '/', DEVICE_ID, '/', REQ_UID) V from TMS_PUSH_QUE where POST_ID = '" + off
				+ "' and MEMBER_ID like 'p1%'"));
		// Nothing of the off job reached the broker.
		assertEquals(0, payloads(off).size());
	}

	@Test
	@Order(2)
	void autoListRetryQueueRetryAndPersonalResendReachTheQueue() throws Exception {
		schedule(AUTO, "TMS_AUTO_SEND_LIST_02");
		waitUntil(() -> "40".equals(job(AUTO)) && payloads("AA" + AUTO).size() == 2, 90);
		// Exactly one payload for p2 has "|02" right after its spooled member id.
		assertEquals(1, payloads("AA" + AUTO + "^" + member(AUTO, "p2") + "|02").size());
		// Format template: the member given first gets the state given second, and every other row
		// of AUTO goes to 00.
		String list = "update TMS_AUTO_SEND_LIST_02 set SEND_STATE = case M_ID when '%s' then '%s' else '00' end where POST_ID = '" + AUTO + "'";
		// the retry takes failed members only: p1, sent and waiting for its result (SD), is not sent again
		sql(String.format(list, "p2" + RUN, "49"), "update TMS_AUTO_SEND_LIST_02 set SEND_STATE = 'SD' where M_ID = 'p1" + RUN + "'",
			"update TMS_AUTO_SCHEDULE set JOB_STATUS = '34' where POST_ID = '" + AUTO + "'");
		// p1 is set back to SD after the 00 update, so only p2 (49) is sent again, reaching two
		// payloads.
		waitUntil(() -> "40".equals(job(AUTO)) && payloads("^" + member(AUTO, "p2")).size() == 2, 60);
		assertEquals(1, payloads("^" + member(AUTO, "p1")).size());
		// Second round: p1 goes to '--' and the rest to 00, with JOB_STATUS 44; p1 then gets its
		// second payload.
		sql(String.format(list, "p1" + RUN, "--"), "update TMS_AUTO_SCHEDULE set JOB_STATUS = '44' where POST_ID = '" + AUTO + "'");
		waitUntil(() -> "40".equals(job(AUTO)) && payloads("^" + member(AUTO, "p1")).size() == 2, 60);
		sql("insert into TMS_PERSONAL_RESEND (POST_ID, M_ID) values ('" + AUTO + "', 'p1" + RUN + "')");
		// The resend gives p1 a third AA payload, and p2 stays at two.
		waitUntil(() -> payloads("AA" + AUTO + "^" + member(AUTO, "p1")).size() == 3, 60);
		assertEquals("Y", val("select STATUS V from TMS_PERSONAL_RESEND where POST_ID = '" + AUTO + "'"));
		assertEquals(2, payloads("^" + member(AUTO, "p2")).size());
	}

	@Test
	@Order(3)
	void realtimeAndTestSendsReachTheQueue() throws Exception {
		// A message type of this run's own, so only this run's request is listed.
		String rt = "Q" + RUN;
		// The realtime message names its list maker class and APP as its group key, with
		// CONTENT_TYPE T as in the schedule rows.
		sql("insert into TMS_REALTIME_MSG (MSG_TYPE, MSG_TYPE_SEQ, MAIL_ID, CHANNEL_TYPE, SEND_TYPE, SMS_TYPE, LIST_MAKER, CONTENT, CONTENT_TYPE, APP_GRP_KEY, PUSH_TITLE, PUSH_MSG)"
				+ " values ('" + rt + "', 1, 'RM', 'PU', 'PUSH', 'PUSH', 'jupiter.auto.actor.PushRealtimeListMaker', '" + content + "', 'T', '" + APP + "', 'hi', 'now')");
		// The token is read from the request's M_EMAIL column.
		listQuery(rt, 1, 1, "10", "select M_ID TMS_M_ID, M_NAME TMS_M_NAME, M_EMAIL EMS_M_TOKEN from TMS_REALTIME_REQUEST where MSG_TYPE = '" + rt + "' and STATUS = 'N'");
		listQuery(rt, 1, 2, "40", "update TMS_REALTIME_REQUEST set STATUS = 'Y' where M_ID = '@{TMS_M_ID}' and STATUS = 'N'");
		// Token tr on device d1, so the request goes out as APNS.
		sql("insert into TMS_REALTIME_REQUEST (MSG_TYPE, MSG_TYPE_SEQ, M_ID, M_NAME, M_EMAIL) values ('" + rt + "', 1, 'rt" + RUN + "', 'Han', 'tr^^d1" + RUN + "^^cr')");
		// workflow test (PushAutoTestSendTask, AT) and campaign test (PushCampTestSendTask, CT: OS of the device, here APNS)
		String wf = "W20990720_" + RUN, ct = "C20990720_" + RUN.substring(1);
		// ct uses only the last three digits of RUN (2567 gives an id ending in _567), so ids can
		// recur across runs; the delete keeps the inserts from meeting earlier rows.
		sql("delete from TMS_AUTO_TEST where POST_ID in ('" + wf + "', '" + ct + "')");
		// wf is a workflow test (M_TYPE AUTO) on d2 (Android), and ct is a campaign test on d1
		// (iOS).
		for (String[] t : new String[][] { { wf, "AUTO", "tw^^d2" + RUN + "^^cw" }, { ct, "CAMP", "tc^^d1" + RUN + "^^cc" } }) {
			sql("insert into TMS_AUTO_TEST (POST_ID, MSG_TYPE, MSG_TYPE_SEQ, CHANNEL_TYPE, M_TYPE, SEND_LIST, TEST_QUERY, SMS_TYPE, APP_GRP_KEY, PUSH_TITLE, PUSH_MSG, CONTENT, CONTENT_TYPE)"
					+ " values ('" + t[0] + "', '" + MSG + "', 1, 'PU', '" + t[1] + "', '" + t[2] + "', 'select ''s1'' TMS_M_ID, ''Sample'' TMS_M_NAME', 'PUSH', '" + APP
					+ "', 'test', 'test msg', '" + content + "', 'T')");
		}
		// "^rt" + RUN + "_" matches the realtime member's spooled id, which is M_ID followed by
		// '_' and its sequence.
		waitUntil(() -> payloads("^rt" + RUN + "_").size() == 1 && payloads("AT" + wf).size() == 1 && payloads("CT" + ct).size() == 1, 90);
		assertEquals("Y", val("select STATUS V from TMS_REALTIME_REQUEST where M_ID = 'rt" + RUN + "'"));
		assertTrue(payloads("AT" + wf).get(0).startsWith("GCM|KEY-A|tw|"), payloads("AT" + wf).toString());
		assertTrue(payloads("CT" + ct).get(0).startsWith("APNS|KEY-I|tc|"), payloads("CT" + ct).toString());
		// group_concat orders by POST_ID ("C..." before "W..."), and the commas become '/', so
		// "40/40" means both test rows ended at 40.
		waitUntil(() -> "40/40".equals(val("select group_concat(JOB_STATUS order by POST_ID) V from TMS_AUTO_TEST where POST_ID in ('" + wf + "', '" + ct + "')").replace(',', '/')), 30);
	}

	// ---- helpers -------------------------------------------------------------------------

	static void schedule(String post, String listTable) throws Exception {
		// post must hold a '_' with digits after it: k[0] is WORKDAY and k[1] goes in unquoted as
		// SEQNO.
		String[] k = post.split("_");
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, MAIL_ID, MSG_TYPE, MSG_TYPE_SEQ, CHANNEL_TYPE, SEND_TYPE, SMS_TYPE, LIST_TABLE, JOB_STATUS,"
				+ " CONTENT, CONTENT_TYPE, APP_GRP_KEY, PUSH_TITLE, PUSH_MSG) values ('" + k[0] + "', " + k[1] + ", '" + post + "', 'PM', '" + MSG + "', 1, 'PU', 'PUSH',"
				+ " 'PUSH', '" + listTable + "', '00', '" + content + "', 'T', '" + APP + "', 'title', 'Dear ${TMS_M_NAME}')");
	}

	static String job(String post) {
		return val("select JOB_STATUS V from TMS_AUTO_SCHEDULE where POST_ID = '" + post + "'");
	}

	/** the spooled member id of a list member: M_ID_M_ID_SEQ (a personal resend adds ^RESEND_ID) */
	static String member(String post, String id) {
		// For example, member(CAMP, "p1") reads TMS_CAMP_SEND_LIST_07 and returns "p1" + RUN + "_"
		// + that row's M_ID_SEQ.
		return val("select concat(M_ID, '_', M_ID_SEQ) V from " + (post.equals(AUTO) ? "TMS_AUTO_SEND_LIST_02" : "TMS_CAMP_SEND_LIST_07")
				+ " where POST_ID = '" + post + "' and M_ID = '" + id + RUN + "'");
	}

	/** the payloads read off the request queue so far whose id contains the text */
	static synchronized List<String> payloads(String part) {
		// Drains every waiting message first, since each receive waits up to 100 ms and a null
		// ends the loop; then it filters everything read since start. The method is synchronized,
		// so draining and filtering of PAYLOADS never interleave.
		try {
			Message m;
			while ((m = requests.receive(100)) != null) {
				// Messages of other types are dropped.
				if (!(m instanceof BytesMessage)) continue;
				byte[] data = new byte[(int) ((BytesMessage) m).getBodyLength()];
				((BytesMessage) m).readBytes(data);
				MgsPush.Request r = MgsPush.Request.parseFrom(data);
				for (MgsPush.PushPayload p : r.getPayloadList()) {
					// One entry per payload, so a request that carries several tokens adds several
					// entries.
					PAYLOADS.add(r.getPushChnType() + "|" + r.getAppKey() + "|" + p.getToken() + "|" + p.getId());
				}
			}
		} catch (Exception e) {
			// Wrapped so that the method declares no checked exception.
			throw new RuntimeException(e);
		}
		List<String> found = new ArrayList<String>();
		for (String p : PAYLOADS) {
			if (p.contains(part)) found.add(p);
		}
		return found;
	}
}

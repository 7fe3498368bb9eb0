/*
 * Runs the sending engine on a copy of conf/send_conf.xml that turns member-info encryption on
 * with KEY, and seeds a list query that returns two members whose phone numbers are AES-encrypted.
 * The tests then check, in the order their @Order values fix, which rows reach the SMS and Kakao
 * agent tables. Test 1 stores the POST_IDs of its SMS and LMS schedules in the static SMS and LMS
 * fields. Tests 2 and 3 read those fields, so they cannot run alone or in another order. Every
 * POST_ID is built from DAY and BASE, so the values change from run to run.
 */
package jupiter.mass.actor;

import static pluto.TestProcess.contentFile;
import static pluto.TestProcess.listQuery;
import static pluto.TestProcess.waitUntil;
import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pluto.TestProcess;

/**
 * SMS-family messages through the sending engine (send_conf.xml with member numbers encrypted): schedule rows with
 * SEND_TYPE SMS are list-made and sent by the agent pools into the SMS and Kakao agents' tables.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SmsSendTest {

	/**
	 * Today's date as yyyyMMdd, used both as WORKDAY and as the prefix of every schedule POST_ID.
	 */
	static final String DAY = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
	/**
	 * Epoch seconds modulo 900, plus 100, times 10, which always lands between 1000 and 9990 in
	 * steps of 10. For example, a time whose seconds give 334 becomes (334 + 100) * 10 = 4340, and
	 * schedule indexes 0..5 then use 4340..4345.
	 */
	static final int BASE = (int) (System.currentTimeMillis() / 1000 % 900 + 100) * 10;
	/**
	 * The same string is written into the config as member.info.encrypt.key and passed to MySQL
	 * aes_encrypt for every phone number these tests supply. The engine therefore has to decrypt
	 * them to produce the plain numbers the assertions expect.
	 */
	static final String KEY = "sms-test-key";
	/**
	 * The second member's name, 87 characters long. The assertions expect it unchanged in the SMS
	 * text, and in the Kakao check its length pushes the fail-over type to LM.
	 */
	static final String LONG = "Seo-Kang-Hyun-Jae-Min-Woo-Jin-Ho-Park-Lee-Choi-Jung-Kang-Yoon-Jang-Lim-Han-Oh-Shin-Kwon";
	/**
	 * Set only after test 1 has seen its agent rows, then reused by tests 2 and 3.
	 */
	static String SMS, LMS;

	@BeforeAll
	static void start() throws Exception {
		// Inserts the two ext parameters directly after the param-area marker. If that marker is
		// missing, replace leaves the text as it is and encryption is never turned on.
		String conf = new String(Files.readAllBytes(new File("conf/send_conf.xml").toPath()), StandardCharsets.UTF_8)
				.replace("<!-- area: param -->", "<!-- area: param -->\n<ext name=\"member.info.encrypt.yn\">Y</ext><ext name=\"member.info.encrypt.key\">" + KEY + "</ext>");
		// The edited config is written under target, so conf/send_conf.xml is not touched. mkdirs
		// creates target/test-conf on a clean build.
		File sms = new File("target/test-conf/send_conf_sms.xml");
		sms.getParentFile().mkdirs();
		Files.write(sms.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		TestProcess.start(sms.getPath());
		// Leaves exactly one attachment for MAIL_ID SMS6M, which schedule gives to index 2. It
		// also moves pending personal resends from N to X, so the only N rows are the ones test 3
		// inserts.
		sql("delete from TMS_ATTACH_CONTENT where MAIL_ID = 'SMS6M'",
			"insert into TMS_ATTACH_CONTENT (MAIL_ID, ATTACH_SEQ, ATTACH_FILE, ATTACH_NAME) values ('SMS6M', 1, '/var/mms/map.jpg', 'map.jpg')",
			"update TMS_PERSONAL_RESEND set STATUS = 'X' where STATUS = 'N'");
		// List query for type S6, built from an inline union of two members, s1 and s2, with
		// phones hex-encoded after aes_encrypt. The first number has dashes and the second does
		// not, and both forms must come back unchanged in the agent rows.
		listQuery("S6", 1, 1, "10", "select concat('s', x.N) TMS_M_ID, x.NM TMS_M_NAME, hex(aes_encrypt(x.PH, '" + KEY + "')) TMS_M_PHONE"
				+ " from (select 1 N, 'Kim' NM, '010-1111-2222' PH union all select 2, '" + LONG + "', '01033334444') x");
	}

	/** SMS, LMS with a subject, MMS with and without its attachment, a broadcast SMS and a Kakao message with fail-over. */
	@Test
	@Order(1)
	void campaignsBecomeAgentRows() throws Exception {
		// Index 2 alone gets MAIL_ID SMS6M, the one with the attachment. Index 3 gets SMS63, which
		// has none.
		String sms = schedule(0, "SMS", "N", "N", "Hello ${TMS_M_NAME}");
		String lms = schedule(1, "LMS", "N", "N", "Long news for ${TMS_M_NAME}");
		String mms = schedule(2, "MMS", "N", "N", "See the map");
		String noAttach = schedule(3, "MMS", "N", "N", "No map");
		// DONGBO_YN Y. The assertion at the end expects ${FIELD2} to become %CHANGEWORD2% in
		// SC_TRAN, with the member's name stored in SC_CLIENT.CHANGE_WORD2.
		String dongbo = schedule(4, "SMS", "Y", "N", "Hi ${FIELD2}!");
		String kakao = schedule(5, "KAKAO", "N", "Y", "Order shipped, ${TMS_M_NAME}/**KAKAO_DELIM**/Shipped: ${TMS_M_NAME}");
		// Each schedule sends to both members: 2 SMS rows, 2 LMS and 2 MMS rows, 2 broadcast rows
		// matched by the prefix dongbo^TC^, and 2 Kakao rows, for 10 in total within 120 seconds.
		waitUntil("select (select count(*) from sms_agent.SMS_SEND where POST_ID = '" + sms + "') + (select count(*) from sms_agent.MMS_SEND where POST_ID in ('"
				+ lms + "', '" + mms + "')) + (select count(*) from sms_agent.SC_CLIENT where POST_ID like '" + dongbo + "^TC^%') + (select count(*) from"
				+ " kakao_agent.KKO_SEND where POST_ID = '" + kakao + "') V", "10", 120);
		// The MMS without an attachment leaves no agent row, so it is waited for through its
		// schedule's JOB_STATUS instead.
		waitUntil("select JOB_STATUS V from TMS_AUTO_SCHEDULE where POST_ID = '" + noAttach + "'", "40", 30);
		SMS = sms;
		LMS = lms;
		// Ordered by TO_NUMBER, '010-1111-2222' sorts before '01033334444' because '-' sorts below
		// '3'. Both numbers come back exactly as they were encrypted.
		assertEquals("010-1111-2222:Hello Kim,01033334444:Hello " + LONG,
				val("select group_concat(concat(TO_NUMBER, ':', CONTENT) order by TO_NUMBER) V from sms_agent.SMS_SEND where POST_ID = '" + sms + "'"));
		// One query returns the message type, the row count and the subject. Both rows carry the
		// schedule's SUBJECT, 'subject ' + POST_ID.
		assertEquals("LMS:2:subject " + lms, val("select concat(MSG_TYPE, ':', count(*), ':', max(SUBJECT)) V from sms_agent.MMS_SEND where POST_ID = '" + lms + "'"));
		// Both MMS rows join to the file path seeded in start().
		assertEquals("/var/mms/map.jpg,/var/mms/map.jpg", val("select group_concat(c.FILE_NAME) V from sms_agent.MMS_SEND s join sms_agent.MMS_CONTENTS c"
				+ " on c.MMS_CONTENTS_SEQ = s.MMS_CONTENTS_SEQ where s.POST_ID = '" + mms + "' and s.MSG_TYPE = 'MMS'"));
		// resultLog joins every file under var/log/smtp. The line for the unattached MMS carries
		// 55 and 99 in the two fields before its POST_ID.
		waitUntil(() -> resultLog().contains("|55|99|" + noAttach + "|"), 30);
		assertEquals("0", val("select count(*) V from sms_agent.MMS_SEND where POST_ID = '" + noAttach + "'"));
		// Only the first member's TR_STATUS '0' row is checked. The template keeps its
		// placeholder, and the name sits in CHANGE_WORD2.
		assertEquals("Hi %CHANGEWORD2%!:Kim", val("select concat(t.CONTENT, ':', c.CHANGE_WORD2) V from sms_agent.SC_TRAN t join sms_agent.SC_CLIENT c"
				+ " on c.TR_NUM = t.TR_NUM where c.POST_ID like '" + dongbo + "^TC^%' and t.TR_STATUS = '0' and c.TO_NUMBER = '010-1111-2222'"));
		// concat_ws drops the null produced by the if, so the second member contributes only its
		// RESEND_TYPE. LM follows from its texts exceeding 90 bytes, for example 'Shipped: ' (9) +
		// LONG (87) = 96.
		assertEquals("SM:Shipped: Kim:Order shipped, Kim:T6,LM",
				val("select group_concat(concat_ws(':', RESEND_TYPE, if(TO_NUMBER like '010-1%', concat(RESEND_MESSAGE, ':', CONTENT, ':', TEMPLATE_CODE), null))"
						+ " order by TO_NUMBER) V from kakao_agent.KKO_SEND where POST_ID = '" + kakao + "'"));
	}

	/** Retry sends the member whose result is an error code, queue retry the member left started. */
	@Test
	@Order(2)
	void retryAndQueueRetrySendTheirMembers() throws Exception {
		// Sets s2 to '11' and s1 to '00', then sets JOB_STATUS '34'. Only 01033334444 should gain
		// a second SMS row.
		sql("update TMS_AUTO_SEND_LIST_03 set SEND_STATE = if(M_ID = 's2', '11', '00') where POST_ID = '" + SMS + "'",
			"update TMS_AUTO_SCHEDULE set JOB_STATUS = '34' where POST_ID = '" + SMS + "'");
		waitUntil("select count(*) V from sms_agent.SMS_SEND where POST_ID = '" + SMS + "' and TO_NUMBER = '01033334444'", "2", 60);
		waitUntil("select JOB_STATUS V from TMS_AUTO_SCHEDULE where POST_ID = '" + SMS + "'", "40", 30);
		// The reverse case: s1 is left at '--' and the job is set to '44', so 010-1111-2222 should
		// reach two rows.
		sql("update TMS_AUTO_SEND_LIST_03 set SEND_STATE = if(M_ID = 's1', '--', '00') where POST_ID = '" + SMS + "'",
			"update TMS_AUTO_SCHEDULE set JOB_STATUS = '44' where POST_ID = '" + SMS + "'");
		waitUntil("select count(*) V from sms_agent.SMS_SEND where POST_ID = '" + SMS + "' and TO_NUMBER = '010-1111-2222'", "2", 60);
		waitUntil("select JOB_STATUS V from TMS_AUTO_SCHEDULE where POST_ID = '" + SMS + "'", "40", 30);
		// Four rows means each member was sent exactly twice, so neither pass also re-sent the
		// other member.
		assertEquals("4", val("select count(*) V from sms_agent.SMS_SEND where POST_ID = '" + SMS + "'"));
	}

	/** A realtime request, an auto and a campaign test send (to numbers given encrypted) and a personal resend. */
	@Test
	@Order(3)
	void realtimeTestAndPersonalResendReachTheAgent() throws Exception {
		// contentFile returns a value that goes into the CONTENT column, the same way schedule
		// uses it.
		String content = contentFile("sms6_rt.txt", "Welcome ${TMS_M_NAME}");
		// replace into overwrites the R6 definition left by an earlier run instead of failing on
		// its key.
		sql("replace into TMS_REALTIME_MSG (MSG_TYPE, MSG_TYPE_SEQ, MAIL_ID, SEND_TYPE, CHANNEL_TYPE, LIST_MAKER, LIST_TABLE, SMS_TYPE, FROM_NUMBER, CONTENT, CONTENT_TYPE)"
				+ " values ('R6', 1, 'RM6', 'SMS', 'SM', 'jupiter.auto.actor.SMSRealtimeListMaker', 'TMS_AUTO_SEND_LIST_03', 'SMS', '0212345678', '"
				+ content + "', 'T')");
		// Step 1 reads pending R6 requests and takes the phone number from M_EMAIL, encrypting it
		// with KEY. Step 2 sets that member's request to Y, so step 1 no longer returns it.
		listQuery("R6", 1, 1, "10", "select M_ID TMS_M_ID, M_NAME TMS_M_NAME, hex(aes_encrypt(M_EMAIL, '" + KEY + "')) TMS_M_PHONE from TMS_REALTIME_REQUEST"
				+ " where MSG_TYPE = 'R6' and STATUS = 'N'");
		listQuery("R6", 1, 2, "40", "update TMS_REALTIME_REQUEST set STATUS = 'Y' where M_ID = '@{TMS_M_ID}' and STATUS = 'N'");
		// Adding BASE to the names 'Choi' and 'Tester' keeps the waits below from matching rows
		// left by earlier runs. The auto test row gets POST_ID 'T' + SMS, and personal resends of
		// s2 are requested for both the SMS and the LMS schedule.
		sql("insert into TMS_REALTIME_REQUEST (MSG_TYPE, MSG_TYPE_SEQ, M_ID, M_NAME, M_EMAIL) values ('R6', 1, 'r6', 'Choi" + BASE + "', '01055556666')",
			"insert into TMS_AUTO_TEST (POST_ID, MSG_TYPE, MSG_TYPE_SEQ, CHANNEL_TYPE, SMS_TYPE, FROM_NUMBER, SEND_LIST, TEST_QUERY, CONTENT, CONTENT_TYPE) values ('T"
				+ SMS + "', 'S6', 1, 'SM', 'SMS', '0212345678', hex(aes_encrypt('01077778888', '" + KEY + "')), 'select ''t1'' TMS_M_ID, ''Tester" + BASE + "'' TMS_M_NAME',"
				+ " '" + content + "', 'T')",
			"insert into TMS_PERSONAL_RESEND (POST_ID, M_ID) values ('" + SMS + "', 's2'), ('" + LMS + "', 's2')");
		// The realtime request reaches SMS_SEND with its name substituted into the 'Welcome
		// ${TMS_M_NAME}' content file.
		waitUntil("select count(*) V from sms_agent.SMS_SEND where TO_NUMBER = '01055556666' and CONTENT = 'Welcome Choi" + BASE + "'", "1", 90);
		waitUntil("select count(*) V from sms_agent.SMS_SEND where TO_NUMBER = '01077778888' and SEND_TYPE = 'TEST' and CONTENT = 'Welcome Tester" + BASE + "'", "1", 60);
		// Copies the auto test row as a campaign test. Its POST_ID becomes 'CT' + SMS, M_TYPE
		// becomes CAMP, and it gets another encrypted number.
		sql("insert into TMS_AUTO_TEST (POST_ID, MSG_TYPE, MSG_TYPE_SEQ, CHANNEL_TYPE, M_TYPE, SMS_TYPE, FROM_NUMBER, SEND_LIST, TEST_QUERY, CONTENT, CONTENT_TYPE) select concat('C', POST_ID),"
				+ " MSG_TYPE, MSG_TYPE_SEQ, CHANNEL_TYPE, 'CAMP', SMS_TYPE, FROM_NUMBER, hex(aes_encrypt('01099990000', '" + KEY + "')), TEST_QUERY, CONTENT, CONTENT_TYPE from TMS_AUTO_TEST where POST_ID = 'T" + SMS + "'");
		// s2's third SMS row after test 1's send and the retry is the personal resend.
		waitUntil("select count(*) V from sms_agent.SMS_SEND where POST_ID = '" + SMS + "' and TO_NUMBER = '01033334444'", "3", 60);
		waitUntil("select count(*) V from sms_agent.MMS_SEND where POST_ID = '" + LMS + "' and TO_NUMBER = '01033334444'", "2", 30); // each resend keeps its own type
		// Concatenates one matching row with the campaign test's JOB_STATUS '40', which gives
		// "140".
		waitUntil("select concat(count(*), (select JOB_STATUS from TMS_AUTO_TEST where POST_ID = 'CT" + SMS + "')) V from sms_agent.SMS_SEND where TO_NUMBER = '01099990000'"
				+ " and SEND_TYPE = 'TEST' and CONTENT = 'Welcome Tester" + BASE + "'", "140", 60); // campaign test (SmsCampTestSendTask)
	}

	/** The Kakao fail-over type by the text's bytes (sms.limit.byte 90): none for no text, SMS up to the limit, LMS above it, Hangul 3 bytes each. */
	@Test
	@Order(4)
	void kakaoFailOverTypeFollowsTheByteLimit() throws Exception {
		// getResendType is reached through getDeclaredMethod and setAccessible, and is called on a
		// freshly built actor.
		java.lang.reflect.Method type = KakaoFixedDomainSingleRcptBufferedCommunicationActor.class.getDeclaredMethod("getResendType", String.class);
		type.setAccessible(true);
		Object actor = new KakaoFixedDomainSingleRcptBufferedCommunicationActor();
		StringBuilder got = new StringBuilder();
		// null and "" give NO. 90 ASCII bytes give SM and 91 give LM. U+AC00 takes 3 bytes in
		// UTF-8, so 30 of them make 90 bytes (SM) and 31 make 93 (LM).
		for (String text : new String[] { null, "", "a".repeat(90), "a".repeat(91), "\uAC00".repeat(30), "\uAC00".repeat(31) })
			got.append(type.invoke(actor, text)).append(',');
		assertEquals("NO,NO,SM,LM,SM,LM,", got.toString());
	}

	/**
	 * Inserts one TMS_AUTO_SCHEDULE row with JOB_STATUS '00', template T6 and its own content
	 * file, and returns the POST_ID DAY_(BASE+i). For example, with BASE 4340 and i 2 it returns
	 * DAY_4342 with SEQNO 4342.
	 */
	static String schedule(int i, String smsType, String dongbo, String switchYn, String text) throws Exception {
		String content = contentFile("sms6_" + (BASE + i) + ".txt", text);
		String post = DAY + "_" + (BASE + i);
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, MAIL_ID, MSG_TYPE, MSG_TYPE_SEQ, SEND_TYPE, CHANNEL_TYPE, LIST_TABLE, JOB_STATUS, SUBJECT,"
				+ " FROM_NUMBER, CONTENT, CONTENT_TYPE, SMS_TYPE, DONGBO_YN, SWITCH_YN, TEMPLATE_CODE) values ('" + DAY + "', " + (BASE + i) + ", '" + post
				+ "', '" + (i == 2 ? "SMS6M" : "SMS6" + i) + "', 'S6', 1, 'SMS', 'SM', 'TMS_AUTO_SEND_LIST_03', '00', 'subject " + post + "', '0212345678', '"
				+ content + "', 'T', '" + smsType + "', '" + dongbo + "', '" + switchYn + "', 'T6')");
		return post;
	}

	/**
	 * listFiles returns null when var/log/smtp does not exist, and the loop condition then yields
	 * an empty string.
	 */
	static String resultLog() throws Exception {
		StringBuilder b = new StringBuilder();
		File[] files = new File("var/log/smtp").listFiles();
		for (int i = 0; files != null && i < files.length; i++) b.append(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
		return b.toString();
	}

}

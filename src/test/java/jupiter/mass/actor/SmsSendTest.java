package jupiter.mass.actor;

import static jupiter.mass.log.SmsUpdateTest.sql;
import static jupiter.mass.log.SmsUpdateTest.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pluto.TestProcess;
import pluto.db.ConnectInfo;
import pluto.db.eMsConnection;

/**
 * SMS/LMS/MMS/broadcast/Kakao messages through the sending engine (send_conf.xml, member numbers encrypted): schedule
 * rows with SEND_TYPE SMS are list-made and sent by the agent pools into the SMS and Kakao agents' tables.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SmsSendTest {

	static final String DAY = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
	static final int BASE = (int) (System.currentTimeMillis() / 1000 % 900 + 100) * 10;
	static final String KEY = "sms-test-key";
	static final String LONG = "Seo-Kang-Hyun-Jae-Min-Woo-Jin-Ho-Park-Lee-Choi-Jung-Kang-Yoon-Jang-Lim-Han-Oh-Shin-Kwon";

	@BeforeAll
	static void start() throws Exception {
		String conf = new String(Files.readAllBytes(new File("conf/send_conf.xml").toPath()), StandardCharsets.UTF_8)
				.replace("<!-- area: param -->", "<!-- area: param -->\n\t\t<ext name=\"member.info.encrypt.yn\">Y</ext>\n\t\t<ext name=\"member.info.encrypt.key\">" + KEY + "</ext>")
				.replace("jupiter.auto.send.task.PersonalResendTask", "jupiter.mass.send.task.SmsPersonalResendTask");
		File sms = new File("target/test-conf/send_conf_sms.xml");
		sms.getParentFile().mkdirs();
		Files.write(sms.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		TestProcess.start(sms.getPath());
		sql("delete from TMS_ATTACH_CONTENT where MAIL_ID like 'SMS6%'",
			"insert into TMS_ATTACH_CONTENT (MAIL_ID, ATTACH_SEQ, ATTACH_FILE, ATTACH_NAME) values ('SMS6M', 1, '/var/mms/map.jpg', 'map.jpg')");
		listQuery("S6", "select concat('s', x.N) TMS_M_ID, x.NM TMS_M_NAME, hex(aes_encrypt(x.PH, '" + KEY + "')) TMS_M_PHONE"
				+ " from (select 1 N, 'Kim' NM, '010-1111-2222' PH union all select 2, '" + LONG + "', '01033334444') x");
	}

	/** SMS, LMS with a subject, MMS with and without its attachment, a broadcast SMS and a Kakao message with fail-over. */
	@Test
	@Order(1)
	void campaignsBecomeAgentRows() throws Exception {
		String sms = schedule(0, "SMS", "N", "N", "Hello ${TMS_M_NAME}");
		String lms = schedule(1, "LMS", "N", "N", "Long news for ${TMS_M_NAME}");
		String mms = schedule(2, "MMS", "N", "N", "See the map");
		String noAttach = schedule(3, "MMS", "N", "N", "No map");
		String dongbo = schedule(4, "SMS", "Y", "N", "Hi ${FIELD2}!");
		String kakao = schedule(5, "KAKAO", "N", "Y", "Order shipped, ${TMS_M_NAME}/**KAKAO_DELIM**/Shipped: ${TMS_M_NAME}");
		waitUntil("select count(*) V from TMS_AUTO_SCHEDULE where POST_ID in ('" + sms + "', '" + lms + "', '" + mms + "', '" + noAttach + "', '" + dongbo
				+ "', '" + kakao + "') and JOB_STATUS = '40'", "6", 120);
		Thread.sleep(3000);
		assertEquals("010-1111-2222:Hello Kim,01033334444:Hello " + LONG,
				val("select group_concat(concat(TO_NUMBER, ':', CONTENT) order by TO_NUMBER) V from sms_agent.SMS_SEND where POST_ID = '" + sms + "'"));
		assertEquals("LMS:2:subject " + lms, val("select concat(MSG_TYPE, ':', count(*), ':', max(SUBJECT)) V from sms_agent.MMS_SEND where POST_ID = '" + lms + "'"));
		assertEquals("/var/mms/map.jpg,/var/mms/map.jpg", val("select group_concat(c.FILE_NAME) V from sms_agent.MMS_SEND s join sms_agent.MMS_CONTENTS c"
				+ " on c.MMS_CONTENTS_SEQ = s.MMS_CONTENTS_SEQ where s.POST_ID = '" + mms + "' and s.MSG_TYPE = 'MMS'"));
		assertEquals("0", val("select count(*) V from sms_agent.MMS_SEND where POST_ID = '" + noAttach + "'"));
		assertTrue(resultLog().matches("(?s).*" + noAttach + ".*ATTACH FILE IS NOT EXIST.*"));
		assertEquals("Hi %CHANGEWORD2%!:Kim", val("select concat(t.CONTENT, ':', c.CHANGE_WORD2) V from sms_agent.SC_TRAN t join sms_agent.SC_CLIENT c"
				+ " on c.TR_NUM = t.TR_NUM where c.POST_ID like '" + dongbo + "^TC^%' and t.TR_STATUS = '0' and c.TO_NUMBER = '010-1111-2222'"));
		assertEquals("SM:Shipped: Kim:Order shipped, Kim:T6,LM",
				val("select group_concat(concat_ws(':', RESEND_TYPE, if(TO_NUMBER like '010-1%', concat(RESEND_MESSAGE, ':', CONTENT, ':', TEMPLATE_CODE), null))"
						+ " order by TO_NUMBER) V from kakao_agent.KKO_SEND where POST_ID = '" + kakao + "'"));
	}

	static String schedule(int i, String smsType, String dongbo, String switchYn, String text) throws Exception {
		File tpl = new File("var/test/sms6_" + (BASE + i) + ".txt").getAbsoluteFile();
		tpl.getParentFile().mkdirs();
		Files.write(tpl.toPath(), text.getBytes(StandardCharsets.UTF_8));
		String post = DAY + "_" + (BASE + i);
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, MAIL_ID, MSG_TYPE, MSG_TYPE_SEQ, SEND_TYPE, CHANNEL_TYPE, LIST_TABLE, JOB_STATUS, SUBJECT,"
				+ " FROM_NUMBER, CONTENT, CONTENT_TYPE, SMS_TYPE, DONGBO_YN, SWITCH_YN, TEMPLATE_CODE) values ('" + DAY + "', " + (BASE + i) + ", '" + post
				+ "', '" + (i == 2 ? "SMS6M" : "SMS6" + i) + "', 'S6', 1, 'SMS', 'SM', 'TMS_AUTO_SEND_LIST_03', '00', 'subject " + post + "', '0212345678', 'file://"
				+ tpl.getPath() + "', 'T', '" + smsType + "', '" + dongbo + "', '" + switchYn + "', 'T6')");
		return post;
	}

	static void listQuery(String msgType, String query) throws Exception {
		ConnectInfo ems = eMsConnection.getConnectInfo("ems");
		sql("replace into TMS_AUTO_LIST_QUERY (MSG_TYPE, MSG_TYPE_SEQ, QUERY_SEQ, QUERY_TYPE, QUERY_SELECT, CONNECT_DRIVER, CONNECT_IP, CONNECT_ID, CONNECT_PWD)"
				+ " values ('" + msgType + "', 1, 1, '10', '" + query.replace("'", "''") + "', '" + ems.getDRIVER() + "', '" + ems.getDB_URL() + "', '"
				+ ems.getDB_UID() + "', '" + ems.getDB_PASS() + "')");
	}

	static String resultLog() throws Exception {
		StringBuilder b = new StringBuilder();
		File[] files = new File("var/log/smtp").listFiles();
		for (int i = 0; files != null && i < files.length; i++) b.append(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
		return b.toString();
	}

	static void waitUntil(String query, String expected, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!expected.equals(val(query))) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + val(query));
			Thread.sleep(500);
		}
	}
}

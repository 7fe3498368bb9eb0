/*
 * The first test starts the update process and runs the push gateway in a daemon thread on the
 * local broker. It sends two protobuf requests as BytesMessages to PUSH_REQUEST, then scans the
 * result-log files until the lines for its POST_IDs appear. The other two tests build
 * MqResponseParseBean directly from response payloads. One checks how payload ids split into send
 * type, post, member, device and list table. The other checks how gateway return codes map to
 * result codes and success.
 */
package jupiter.mass.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.mq.model.MgsPush;

import pluto.TestProcess;
import pluto.net.communicator.MqResponseParseBean;
import pluto.util.StringUtil;

/**
 * Push requests on the request queue are answered by the gateway stand-in (agent.PushGateway); MQConsumer, started by the
 * update process (conf/update_conf.xml, area push), writes each answer as a result-log line with its code.
 * Then the rules it rests on: payload ids, list tables by month, response codes.
 */
public class PushResponseTest {

	/**
	 * Zero-padded to five digits, so CAMP is always 13 characters, for example '2099040' + '01234'
	 * + '8'.
	 */
	static final String RUN = String.format("%05d", System.currentTimeMillis() % 100000);
	static final String CAMP = "2099040" + RUN + "8", AUTO = "20990101_8" + RUN;

	@Test
	void gatewayResponsesBecomeResultLogLines() throws Exception {
		TestProcess.start("conf/update_conf.xml");
		// As a daemon, the gateway thread does not keep the JVM alive. An exception from main ends
		// only that thread.
		Thread gateway = new Thread(() -> {
			try {
				agent.PushGateway.main(new String[] { "tcp://127.0.0.1:61616", "PUSH_REQUEST", "PUSH_RESPONSE" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		gateway.setDaemon(true);
		gateway.start();

		// APNS carries m1 (CC) and m9 (CT). GCM carries a_1 (AA, with list suffix 02) and m2 (CC)
		// with an empty token. Only three result lines are expected, with m9 absent.
		MgsPush.Request apns = MgsPush.Request.newBuilder().setAppKey("KEY-I").setPushChnType(MgsPush.PushChnType.APNS).setSeverId("01")
				.addPayload(payload("tok1", "CC" + CAMP + "^m1", "m1", true))
				.addPayload(payload("tok9", "CT" + CAMP + "^m9-1", "m9", true)).build();
		MgsPush.Request gcm = MgsPush.Request.newBuilder().setAppKey("KEY-A").setPushChnType(MgsPush.PushChnType.GCM).setSeverId("01")
				.addPayload(payload("tok2", "AA" + AUTO + "^a_1^9|02", "a", false))
				.addPayload(payload("", "CC" + CAMP + "^m2", "m2", false)).build();
		// Sending does not need con.start(). The finally block closes the connection along with
		// its session and producer.
		Connection con = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
		try {
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue("PUSH_REQUEST"));
			for (MgsPush.Request request : new MgsPush.Request[] { apns, gcm }) {
				BytesMessage message = session.createBytesMessage();
				message.writeBytes(request.toByteArray());
				producer.send(message);
			}
		} finally {
			con.close();
		}

		// The test waits for at least three lines, then re-reads after one more second, so a late
		// fourth line still fails the size check.
		long end = System.currentTimeMillis() + 30000;
		List<String> lines = lines(CAMP, AUTO);
		while (lines.size() < 3) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + lines);
			Thread.sleep(500);
			lines = lines(CAMP, AUTO);
		}
		Thread.sleep(1000);
		lines = lines(CAMP, AUTO);
		assertEquals(3, lines.size(), lines.toString());
		// The camp month 04 comes from CAMP's fifth and sixth digits. The auto table 02 comes from
		// the '|02' suffix of a_1's request uid. m2 with the empty token gets 55/11 instead of
		// 54/10.
		assertTrue(lines.contains("CAMP|54|10|" + CAMP + "|m1|TMS_CAMP_SEND_LIST_04|01"), lines.toString());
		assertTrue(lines.contains("AUTO|54|10|" + AUTO + "|a_1|TMS_AUTO_SEND_LIST_02|01"), lines.toString());
		assertTrue(lines.contains("CAMP|55|11|" + CAMP + "|m2|TMS_CAMP_SEND_LIST_04|01"), lines.toString());
	}

	static MgsPush.PushPayload payload(String token, String reqUid, String custId, boolean apns) {
		// The id has four &&-separated parts: a prefix, the device id (7 here), the request uid,
		// and the customer id.
		MgsPush.PushPayload.Builder p = MgsPush.PushPayload.newBuilder().setToken(token).setId("PUSH_ID_VALUE&&7&&" + reqUid + "&&" + custId);
		return apns ? p.setApnsMessage(MgsPush.ApnsMessage.newBuilder().setMessage("hi")).build()
				: p.setGcmMessage(MgsPush.GcmMessage.newBuilder().setPushNotiMsg("hi")).build();
	}

	/** STYPE|T_TYPE|T_CODE|POST_ID|M_ID|LIST_TABLE|SERVER_ID of the result-log lines of these POST_IDs */
	static List<String> lines(String... postIds) throws Exception {
		List<String> found = new ArrayList<String>();
		File[] files = new File("var/log/smtp").listFiles();
		// A missing log directory gives an empty array instead of a null-pointer failure.
		for (File f : files == null ? new File[0] : files) {
			for (String line : Files.readAllLines(f.toPath())) {
				// The -1 limit keeps trailing empty fields so field positions stay fixed. Only
				// lines with more than 17 fields are read, taking fields 0-4, 15 and 17.
				String[] v = line.split("\\|", -1);
				for (String id : postIds) {
					if (v.length > 17 && v[3].equals(id)) found.add(String.join("|", v[0], v[1], v[2], v[3], v[4], v[15], v[17]));
				}
			}
		}
		return found;
	}

	@Test
	void payloadIdsGiveSendTypeMemberAndMonthTable() throws Exception {
		// The CC prefix gives CAMP, and the post id is the text after CC up to '^'. The custId c1
		// comes from the fourth part, and TMS_CAMP_SEND_LIST_07 from the post id's month 07. The
		// device id is the second part, 3.
		MqResponseParseBean bean = new MqResponseParseBean(response("PUSH_ID_VALUE&&3&&CC2099071200001^m1&&c1", MgsPush.Response.ReturnCode.SUCCESSFUL));
		assertEquals(CommonType.CAMP, bean.getSendType());
		assertEquals("2099071200001/c1/TMS_CAMP_SEND_LIST_07/3", bean.getPostId() + "/" + bean.getCustId() + "/" + bean.getListTableName() + "/" + bean.getDeviceId());
		assertEquals(StringUtil.getPushTable(bean.getPostId()), bean.getListTableName());

		// For AUTO, custId is a_1 taken from the request uid, not the fourth part 'a'. The table
		// suffix 03 comes from '|03'.
		bean = new MqResponseParseBean(response("PUSH_ID_VALUE&&4&&AA20990101_5^a_1^9|03&&a", MgsPush.Response.ReturnCode.SUCCESSFUL));
		assertEquals(CommonType.AUTO, bean.getSendType());
		assertEquals("20990101_5/a_1/TMS_AUTO_SEND_LIST_03", bean.getPostId() + "/" + bean.getCustId() + "/" + bean.getListTableName());

		// A camp id with only three parts yields a null custId, while an AT prefix gives TEST.
		bean = new MqResponseParseBean(response("PUSH_ID_VALUE&&5&&CC2099071200001^m1", MgsPush.Response.ReturnCode.SUCCESSFUL));
		assertEquals(null, bean.getCustId());
		assertEquals(CommonType.TEST, new MqResponseParseBean(response("PUSH_ID_VALUE&&6&&AT20990101_5^a_1|01-123&&a", MgsPush.Response.ReturnCode.SUCCESSFUL)).getSendType());

		// A two-part id and a five-part id are both rejected in the constructor.
		assertThrows(Exception.class, () -> new MqResponseParseBean(response("PUSH_ID_VALUE&&7", MgsPush.Response.ReturnCode.SUCCESSFUL)));
		assertThrows(Exception.class, () -> new MqResponseParseBean(response("a&&1&&CC2099071200001^m&&c&&x", MgsPush.Response.ReturnCode.SUCCESSFUL)));
	}

	@Test
	void returnCodesMapToResultCodes() throws Exception {
		// Each case lists a return code name, the expected result code, and the expected isSuccess
		// value. Only SUCCESSFUL, SENDING and SENDING_CCS count as success.
		String[][] cases = { { "SUCCESSFUL", "10", "true" }, { "SENDING", "30", "true" }, { "SENDING_CCS", "38", "true" },
				{ "INVALID_TOKEN", "11", "false" }, { "FAILED", "99", "false" } };
		for (String[] c : cases) {
			MqResponseParseBean bean = new MqResponseParseBean(response("PUSH_ID_VALUE&&1&&CC2099071200001^m1&&m1", MgsPush.Response.ReturnCode.valueOf(c[0])));
			assertEquals(c[1] + "/" + c[2], bean.getReturnCode() + "/" + bean.isSuccess(), c[0]);
		}
	}

	/**
	 * Every response uses server id 01.
	 */
	static MgsPush.Response.ResponsePayload response(String id, MgsPush.Response.ReturnCode code) {
		return MgsPush.Response.ResponsePayload.newBuilder().setId(id).setServerId("01").setReturnCode(code).build();
	}
}

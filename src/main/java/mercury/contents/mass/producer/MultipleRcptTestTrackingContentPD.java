/*
 * Specializes the bulk tracking producer for test sends. After the parent's setup, it switches to
 * a "_b_test" work file ID. It then rebuilds the shared tracking URL prefix so that test opens and
 * clicks are tagged BULK_TEST.
 */
package mercury.contents.mass.producer;

import java.util.Properties;

import pluto.util.convert.TrackingInfoConvertor;

public class MultipleRcptTestTrackingContentPD extends MultipleRcptTrackingContentPD{
	protected void initProperty(Properties prop) throws Exception {
		super.initProperty(prop);
		// 발송 아이디 설정
		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
		setName(POST_ID + "_MultipleRcptTestTrackingContentPD");
		WORK_FILE_ID = POST_ID + "_b_test";

		// 고정 추적 트래킹 url 생성
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(BULK_TRACKING_URL);
		// The mail ID is POST_ID, LIST_TABLE and "_T" joined by underscores before encoding; for
		// example, "100" and "LST" give "100_LST_T".
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID.concat("_").concat(SCHEDULE_INFO.getProperty("LIST_TABLE")).concat("_T")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_SEND_TYPE("BULK_TEST"));
		TMP_BUFFER.append("&");
		instance_TRACKING_URL = TMP_BUFFER.toString();
	}
}

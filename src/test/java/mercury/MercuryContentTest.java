/*
 * Checks that the mass one-to-one content producer builds a ContentInfo from a content file with
 * links and that a mail rendered for one member carries the member's values and the tracking URLs.
 * The test starts conf/send_conf.xml, gets a ContentPD from InstanceFactory, processes a schedule
 * and registers the result with ContentInfoManager. It reads it back by POST_ID and renders one
 * mail. It also checks the link row written to TMS_LINK_INFO.
 */
package mercury;

import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import freemarker20.template.SimpleHash;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.producer.ContentPD;
import mercury.contents.common.util.TrackingInfoConvertor;
import pluto.TestProcess;

/**
 * Content job through the program's classes as send_conf creates them: the mass one-to-one ContentPD of the
 * mercury InstanceFactory turns a content file with links into a ContentInfo registered by ContentInfoManager,
 * and its mail rendered for one member carries the member's values and the tracking URLs.
 */
public class MercuryContentTest {

	@Test
	void contentWithLinksIsRegisteredAndRenderedPerMember() throws Exception {
		TestProcess.start("conf/send_conf.xml");
		// The suffix makes the POST_ID, and so its TMS_LINK_INFO row, unique per run.
		String post = "20240398_VC" + System.currentTimeMillis() % 100000;
		Properties schedule = new Properties();
		schedule.setProperty("POST_ID", post);
		schedule.setProperty("SEND_TYPE", "SINGLE");
		schedule.setProperty("SEND_STATE", "REAL");
		schedule.setProperty("CHANNEL_TYPE", "EM");
		schedule.setProperty("LIST_TABLE", "TMS_EMAIL_LIST_03");
		schedule.setProperty("SERVER_ID", "01");
		schedule.setProperty("CLOSE_DATE", "20991231");
		// The content is read from a file URL with an absolute path.
		schedule.setProperty("CONTENT", "file://" + new File("src/test/data/venus-mercury/content.html").getAbsolutePath());
		schedule.setProperty("SUBJECT", "Hello ${TMS_M_NAME}");
		schedule.setProperty("FROM_EMAIL", "news@test.example");
		schedule.setProperty("FROM_NAME", "News");
		schedule.setProperty("MAIL_ENC_TYPE", "4");
		// With both flags Y the rendered mail is expected to carry click links and an open image.
		schedule.setProperty("CLICK_YN", "Y");
		schedule.setProperty("OPEN_YN", "Y");

		// The cast throws unless the factory returns a ContentPD for SINGLE, REAL and 5.
		ContentPD producer = (ContentPD) InstanceFactory.getInstance("SINGLE", "REAL", (short) 5);
		producer.process(schedule);
		// Registered under the schedule's POST_ID, which getContentInfo uses to find it.
		ContentInfoManager.registContentInfo(producer.getContentInfo());
		ContentInfo info = ContentInfoManager.getContentInfo(post);
		assertTrue(new File(info.getContentInfoPath()).isFile());

		// The encoded member id and send type are the member's parts of every tracking URL.
		SimpleHash member = new SimpleHash();
		member.put("TMS_M_NAME", "Kim");
		member.put("enc_mid", TrackingInfoConvertor.enc_MEMBER_ID("m1"));
		member.put("enc_s_type", TrackingInfoConvertor.enc_SEND_TYPE("MASS"));
		// The map supplies GRADE as a second source of values, used in "your grade is gold".
		String mail = info.getResultMailBody(member, Collections.singletonMap("GRADE", "gold"), info.getScheduleInfo());

		// The tracking prefix is rebuilt in the token order the rendered links use; kind and CID
		// follow it.
		String tracking = "http://localhost:8080/tr.html?" + member.get("enc_mid") + "&" + member.get("enc_s_type") + "&"
				+ TrackingInfoConvertor.enc_LIST_TABLE("TMS_EMAIL_LIST_03") + "&" + TrackingInfoConvertor.enc_MAIL_ID(post) + "&"
				+ TrackingInfoConvertor.enc_SERVER_ID("01") + "&" + TrackingInfoConvertor.enc_CLOSE("20991231") + "&";
		assertTrue(mail.contains("Subject: =?UTF-8?B?" + Base64.getEncoder().encodeToString("Hello Kim".getBytes()) + "?="), mail);
		assertTrue(mail.contains("Dear Kim, your grade is gold."), mail);
		// The click link adds kind C and CID 1 and keeps the original URL raw; the link text keeps
		// its inner tags.
		assertTrue(mail.contains("<a href=\"" + tracking + TrackingInfoConvertor.enc_KIND("C") + "&" + TrackingInfoConvertor.enc_CID("1")
				+ "&URL=http://shop.test.example/sale?a=1\">Sale <b>now</b></a>"), mail);
		// The mailto link is not rewritten.
		assertTrue(mail.contains("<a href=\"mailto:help@test.example\">"), mail);
		assertTrue(mail.contains("<img src=\"" + tracking + TrackingInfoConvertor.enc_KIND("O") + "\""), mail);
		// The stored link description is the link text with its tags removed.
		assertEquals("1:Sale now:http://shop.test.example/sale?a=1",
				val("select concat(CLICK_ID, ':', CLICK_DESC, ':', LINK_URL) V from TMS_LINK_INFO where POST_ID = '" + post + "'"));
	}

}

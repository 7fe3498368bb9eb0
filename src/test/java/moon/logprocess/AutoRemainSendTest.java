/*
 * Checks that AutoRemainSendTask resends a stalled auto campaign no more than remain.act.cnt - 1
 * times. The test writes an edited copy of conf/log_conf.xml with its own var dir, wait.time 0,
 * remain.act.cnt 3 and a 300 ms cycle, creates the directories it needs and starts it. It then
 * inserts one schedule whose pushed count is below its target and counts the resends for eight
 * seconds.
 */
package moon.logprocess;

import static moon.logprocess.LogTestSupport.*;
import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import pluto.TestProcess;

/**
 * AutoRemainSendTask (conf/log_conf.xml) sends an auto campaign again (JOB_STATUS 35) when its pushed count has not
 * moved for wait.time minutes, at most remain.act.cnt - 1 times. The test runs the log_conf settings with
 * wait.time 0, remain.act.cnt 3 and a short cycle, its files under target/remain_var.
 */
public class AutoRemainSendTest {

	@Test
	void stalledCampaignIsSentAgainAtMostTwice() throws Exception {
		// Each replaced text must match the configuration exactly, or that setting keeps its
		// configured value.
		String conf = read("conf/log_conf.xml").replace("value=\"${EMS_HOME}/var\"", "value=\"${EMS_HOME}/target/remain_var\"")
				.replace("\"wait.time\" value=\"30\"", "\"wait.time\" value=\"0\"").replace("\"remain.act.cnt\" value=\"2\"", "\"remain.act.cnt\" value=\"3\"")
				.replace("cycle=\"60000\"", "cycle=\"300\"");
		for (String d : new String[] { "log/smtp", "moon/mass", "moon/mass_point", "moon/auto", "moon/auto_point", "moon/resend" })
			new File("target/remain_var/" + d).mkdirs();
		Files.write(new File("target/remain_conf.xml").toPath(), conf.getBytes("UTF-8"));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date()), seq = "9" + System.currentTimeMillis() % 100000;
		String where = " from TMS_AUTO_SCHEDULE where WORKDAY = '" + today + "' and SEQNO = " + seq;
		TestProcess.start("target/remain_conf.xml");
		// Inserted after the start, in status 30 with 4 of 10 pushed and nothing moving it
		// afterwards.
		sql("insert into TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, POST_ID, JOB_STATUS, TARGET_CNT, PUSHED_CNT) values ('" + today + "', " + seq
				+ ", '" + today + "_" + seq + "', '30', 10, 4)");

		int resent = 0;
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			// Each time the task sets 35, the loop counts it and puts 30 back so the task can act
			// again; with remain.act.cnt 3, two resends are expected.
			if ("35".equals(val("select JOB_STATUS V" + where))) {
				resent++;
				sql("update TMS_AUTO_SCHEDULE set JOB_STATUS = '30'" + where.substring(where.indexOf(" where")));
			}
			Thread.sleep(50);
		}
		assertEquals(2, resent);
	}
}

/*
 * Builds by hand the files a stopped mass analyzer leaves behind: four lines in the hour log,
 * back-log entries for the first three, and a summary point after the first only. A copy of the
 * config with its var path under target/restart_var keeps these files apart from LogConfTest's.
 * The database is set as it would be after those three list updates. The test then checks that
 * m2's fourth line is applied and the summaries come out as if every line had been counted once.
 */
package moon.logprocess;

import static moon.logprocess.LogTestSupport.*;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pluto.TestProcess;

/**
 * A restart of the mass send-log analysis after it stopped between the list updates and the summary update
 * (conf/log_conf.xml, files under target/restart_var): the lines between the last summary point (update_point.info)
 * and the last back-log point are counted into the summaries again (MassMissSummary), then reading goes on after
 * the back-log point.
 */
public class MassRestartTest {

	@Test
	void restartCountsTheMissedLinesAndResumes() throws Exception {
		String post = "2099020" + System.currentTimeMillis() % 100000, var = "target/restart_var";
		// Only the var value changes; because TestProcess starts each path once, this copy starts
		// its own process.
		Files.write(new File("target/restart_conf.xml").toPath(),
				read("conf/log_conf.xml").replace("value=\"${EMS_HOME}/var\"", "value=\"${EMS_HOME}/" + var + "\"").getBytes("UTF-8"));
		dirs(var + "/log/smtp", var + "/moon/mass", var + "/moon/mass_point", var + "/moon/auto", var + "/moon/auto_point", var + "/moon/resend");
		String[] lines = new String[4];
		String[][] rec = { { "54", "00", "m1", "0" }, { "54", "10", "m1", "3" }, { "54", "00", "m2", "0" }, { "55", "20", "m2", "2" } };
		StringBuilder back = new StringBuilder();
		long point = 0, first = 0;
		for (int i = 0; i < 4; i++) {
			lines[i] = sendLine("MASS", rec[i][0], rec[i][1], post, rec[i][2], "", "", "", "0", "2099-02-01 12:00:00", "mx", rec[i][3], "",
					"restart.example.com", "W1", "TMS_EMAIL_LIST_02", "", "", "");
			point += lines[i].length() + 1;
			if (i == 0) first = point;
			// The fourth line gets no entry, so reading resumes there.
			if (i < 3) back.append("[").append(point).append("]\t[").append(lines[i]).append("\t UPDATE=>OK]\n");
		}
		append(var + "/log/smtp/smtp_2099020112.log", lines);
		// trim drops the last newline, and append adds it back.
		append(var + "/moon/mass/mass_2099020112.bak", back.toString().trim());
		append(var + "/moon/mass_point/update_point.info", "[" + first + "]\t[smtp_2099020112.log]");

		jdbc("delete from TMS_DOMAIN_SUMMARY where DOMAIN = 'restart.example.com'",
			"insert into TMS_CAMP_SCHEDULE (POST_ID, PUSHED_CNT) values ('" + post + "', 1)",
			"insert into TMS_EMAIL_LIST_02 (POST_ID, M_ID, M_ID_SEQ, SEND_STATE) values ('" + post + "', 'm1', '1', '00'), ('" + post + "', 'm2', '2', '--')");
		TestProcess.start("target/restart_conf.xml");
		waitFor("last line", () -> lines(var + "/moon/mass/mass_2099020112.bak") == 4);
		Thread.sleep(500);
		assertEquals("20", val("select SEND_STATE V from TMS_EMAIL_LIST_02 where POST_ID = '" + post + "' and M_ID = 'm2'"));
		assertEquals("2/1 2/1/1", val("select concat(s.PUSHED_CNT, '/', s.FAIL_CNT, ' ', d.PUSH_CNT, '/', d.CNT_00, '/', d.CNT_20) V"
				+ " from TMS_CAMP_SCHEDULE s, TMS_DOMAIN_SUMMARY d where s.POST_ID = '" + post + "' and d.DOMAIN = 'restart.example.com'"));
	}
}

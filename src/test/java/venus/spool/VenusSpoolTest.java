/*
 * Starts the program from conf/send_conf.xml in this JVM, so spool classes use its config,
 * database and folders. The first test fills a list table and a schedule row for a new post ID. It
 * runs the spool task from InstanceFactory in the calling thread, then checks the SpoolInfo, the
 * schedule columns the task updates, and each spool line read back through Popper and
 * SpoolAnalyzer. The second test lowers StandardSpooler.MAX_STORE_COUNT to 1 and registers two
 * re-send lines. It waits until both lines show up together in a file under var/mqueue whose name
 * no longer starts with ResendQue.
 */
package venus.spool;

import static pluto.TestProcess.sql;
import static pluto.TestProcess.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import freemarker20.template.SimpleHash;
import pluto.TestProcess;
import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.handler.StandardSpooler;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.popper.Popper;
import venus.spool.parallel.task.SpoolControlTask;

/**
 * Spool jobs through the program's classes as send_conf creates them: a mass spool task made by the venus
 * InstanceFactory, the SpoolInfo registered by SpoolInfoManager, the Popper and SpoolAnalyzer of the config,
 * the re-send queue of SpoolingManager.
 */
public class VenusSpoolTest {

	/**
	 * The last five digits of the clock are appended to the post ID, so repeated runs use new rows
	 * and spool files.
	 */
	static final String POST = "20240399_VS" + System.currentTimeMillis() % 100000;

	@BeforeAll
	static void start() throws Exception {
		TestProcess.start("conf/send_conf.xml");
	}

	@Test
	void spoolTaskWritesSpoolAndInfoThatPopperReads() throws Exception {
		// The old list rows are deleted, and replace into resets the schedule row with JOB_STATUS
		// 91. The third row has SEND_STATE '00' and should not be spooled, so only m1 and m2 are
		// expected below.
		sql("delete from TMS_EMAIL_LIST_03 where POST_ID = '" + POST + "'",
			"replace into TMS_CAMP_SCHEDULE (POST_ID, LIST_TABLE, JOB_STATUS, AB_ID, REAL_POST_ID) values ('" + POST + "', 'TMS_EMAIL_LIST_03', '91', '', '')",
			"insert into TMS_EMAIL_LIST_03 (POST_ID, M_ID, M_ID_SEQ, M_NAME, M_TOKEN, MAPPING, SEND_STATE) values"
				+ " ('" + POST + "', 'm1', '1', 'Kim|Jr', 'kim@one.test.example', 'gold|Seoul', 'NY'),"
				+ " ('" + POST + "', 'm2', '2', 'Lee', 'lee@two.test.example', 'silver|Busan', 'NY'),"
				+ " ('" + POST + "', 'm3', '3', 'Park', 'park@two.test.example', 'x|y', '00')");
		Properties prop = new Properties();
		prop.setProperty("POST_ID", POST);
		prop.setProperty("SEND_TYPE", "SINGLE");
		prop.setProperty("SEND_STATE", "REAL");
		prop.setProperty("CHANNEL_TYPE", "EM");
		prop.setProperty("LIST_TABLE", "TMS_EMAIL_LIST_03");
		prop.setProperty("AB_ID", "");
		prop.setProperty("REAL_POST_ID", "");
		prop.setProperty("MAPPINGHEADER", "TMS_M_ID|TMS_M_TOKEN|TMS_M_NAME|SERIAL_MAPPING");

		// Type code 7 together with these properties makes InstanceFactory return a
		// SpoolControlTask.
		SpoolControlTask task = (SpoolControlTask) InstanceFactory.getInstance(prop, (short) 7);
		task.setTaskProperty(prop);
		// internal_execute runs the spool in this thread, so the SpoolInfo and table updates can
		// be checked right after it returns.
		task.internal_execute();

		SpoolInfo info = SpoolInfoManager.getSpoolInfo(POST);
		assertEquals(1, info.getSpoolFilesInfo().size());
		assertTrue(new File(info.getSpoolInfoPath()).isFile());
		assertEquals(info.getSpoolInfoPath(), val("select SPOOL_CONF V from TMS_CAMP_SCHEDULE where POST_ID = '" + POST + "'"));
		// After spooling, the task writes the SpoolInfo path to SPOOL_CONF and sets JOB_STATUS to
		// 30.
		assertEquals("30", val("select JOB_STATUS V from TMS_CAMP_SCHEDULE where POST_ID = '" + POST + "'"));

		Popper popper = Popper.getInstance();
		// Popper reads the listed spool files in turn, and next returns null after the last line.
		popper.init(null, info.getSpoolFilesInfo());
		SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
		List<String> seen = new ArrayList<String>();
		SimpleHash hash = new SimpleHash();
		Object line;
		while ((line = popper.next()) != null) {
			analyzer.parse(line.toString());
			seen.add(analyzer.getMemberID() + "@" + analyzer.pickupDomain(line.toString()));
			assertEquals(analyzer.getMemberID(), line.toString().split("\\|")[11]);
			// The same hash is refilled for every line, so after the loop it holds the second
			// row's values. Its mapping "silver|Busan" lands whole under SERIAL_MAPPING, the last
			// header column.
			new SpoolHashParser().parse(hash, analyzer.getMapping(), info.getHEADER_KEY_MAP("|"), info.getDefaultSimpleHashMapping());
		}
		assertEquals("[m1@one.test.example, m2@two.test.example]", seen.toString());
		assertEquals("Lee", hash.getAsString("TMS_M_NAME"));
		assertEquals("silver|Busan", hash.getAsString("SERIAL_MAPPING"));
	}

	@Test
	void failedLineGoesToResendQueueAndIsHandedOn() throws Exception {
		// MAX_STORE_COUNT is static, so the value 1 stays for the rest of this JVM.
		StandardSpooler.MAX_STORE_COUNT = 1;
		// Each line follows the SpoolAnalyzer layout: step 1, a limit date in the past and member
		// ID at index 11. The second line differs only in q1 becoming q2.
		String line1 = "q1@test.example|MASS|" + POST + "|TMS_EMAIL_LIST_03|1|19000101|Y||||||q1|||";
		String line2 = line1.replace("q1", "q2");
		SpoolingManager.registSpool(line1);
		SpoolingManager.registSpool(line2);
		// past store.limit the queue file becomes a Resending file, which the resend task takes over later
		String handed = null;
		// The folder is polled up to 50 times, 100 ms apart, which is about five seconds, and the
		// sleep runs after each failed check.
		for (int i = 0; i < 50 && handed == null; i++, Thread.sleep(100)) handed = find(new File("var/mqueue"), line1, line2);
		// A file that still starts with ResendQue has not yet been handed on, so it does not
		// count.
		assertTrue(handed != null && !handed.startsWith("ResendQue"), String.valueOf(handed));
	}

	/**
	 * The folder tree is searched depth first, and the name of the first file that holds both
	 * texts[0] and texts[1] is returned. A folder that cannot be listed gives null.
	 */
	static String find(File dir, String... texts) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) return null;
		for (File f : files) {
			String content = f.isDirectory() ? null : read(f);
			if (f.isDirectory()) {
				String found = find(f, texts);
				if (found != null) return found;
			} else if (content.contains(texts[0]) && content.contains(texts[1])) {
				return f.getName();
			}
		}
		return null;
	}

	static String read(File f) throws Exception {
		// Anything that is not a regular file reads as an empty string.
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

}

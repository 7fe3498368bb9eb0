package pluto.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.TestProcess;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.TaskManager;

/**
 * Job 1 (start from a config) and job 3 (system check): the sending engine's config started as the
 * program starts it, behind the licence check.
 */
public class ActivatorTest {

	private static String lockedOutput;
	private static int lockedExit;

	@BeforeAll
	static void start() throws Exception {
		// the real send_conf, before anything listens: no licence key ships, so the start is
		// refused (exit 0 before LOCALE)
		Process locked = java("conf/send_conf.xml");
		lockedExit = locked.exitValue();
		lockedOutput = new String(locked.getInputStream().readAllBytes());
		TestProcess.start("conf/send_conf.xml");
	}

	@Test
	void startAppliesEverySectionAndRunsTasks() throws Exception {
		// TASKs registered with the TaskManager
		String tasks = TaskManager.getTaskNames();
		assertTrue(tasks.contains("SystemCheck"), tasks);

		// the admin listener greets OK
		try (Socket soc = new Socket("127.0.0.1", 9001);
				BufferedReader in = new BufferedReader(new InputStreamReader(soc.getInputStream()))) {
			assertEquals("OK", in.readLine());
		}

		// system check: disk and DB space read and written at init
		eMsConnection conn = ConnectionPool.getConnection();
		try {
			eMsStatement stmt = conn.createStatement();
			eMsResultSet rs = stmt.executeQuery("select CURRENT_HDD, CURRENT_DB from TMS_SYSTEM_SERVER_INFO where SERVER_ID = 'SEND01'");
			assertTrue(rs.next());
			assertTrue(Double.parseDouble(rs.getString(1)) > 0);
			assertTrue(Double.parseDouble(rs.getString(2)) >= 0);
			stmt.close();
		} finally {
			conn.recycle();
		}
	}

	@Test
	void secondStartExitsAndSendConfWithoutKeyIsRefused() throws Exception {
		// the same config while its listener answers OK: the second process exits with -1
		Process second = java("target/test-conf/send_test.xml");
		assertEquals(255, second.exitValue());

		assertEquals(0, lockedExit);
		assertTrue(lockedOutput.contains("Engine is Locked"), lockedOutput);
	}

	private static Process java(String conf) throws Exception {
		String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(javaBin, "-Dorg.slf4j.simpleLogger.defaultLogLevel=debug", "-cp",
				System.getProperty("java.class.path"), "pluto.init.Activator", conf).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "process did not end: " + conf);
		return p;
	}
}

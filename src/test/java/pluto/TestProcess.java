package pluto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.init.Activator;

/**
 * Starts a process config the way the program starts it (Activator.init), once per JVM.
 * A send_conf config is copied under a test name first: the licence check of Activator stays
 * in force for send_conf, and the tests run behind it with the same settings.
 * The helpers below serve the tests once a process has started (its ConnectionPool).
 */
public class TestProcess {

	private static final Set<String> STARTED = new HashSet<String>();

	public static synchronized void start(String confPath) throws Exception {
		if (STARTED.contains(confPath)) {
			return;
		}
		File src = new File(confPath);
		File dst = new File("target/test-conf", src.getName().replace("send_conf", "send_test"));
		dst.getParentFile().mkdirs();
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Activator.init(dst.getPath());
		STARTED.add(confPath);
	}

	public static void sql(String... queries) throws Exception {
		eMsConnection con = ConnectionPool.getConnection();
		try {
			for (String q : queries) con.executeUpdate(q);
		} finally {
			con.recycle();
		}
	}

	/** column V of the query's single row, or null */
	public static String val(String query) {
		try {
			eMsConnection con = ConnectionPool.getConnection();
			try {
				Properties p = new Properties();
				return con.putSingleResultToMap(query, p) ? p.getProperty("V") : null;
			} finally {
				con.recycle();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitUntil(Callable<Boolean> ok, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!ok.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(500);
		}
	}

	public static void waitUntil(String query, String expected, int seconds) throws Exception {
		waitUntil(() -> expected.equals(val(query)), seconds);
	}

	public static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}

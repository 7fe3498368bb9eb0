package pluto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moon.logprocess.LogTestSupport;

import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.init.Activator;
import pluto.util.Cal;

/**
 * Starts a process config the way the program starts it (Activator.init), once per JVM.
 * A send_conf config is copied under a test name first: the licence check of Activator stays
 * in force for send_conf, and the tests run behind it with the same settings.
 * The helpers below serve the tests once a process has started (its ConnectionPool).
 */
public class TestProcess {

	private static final Set<String> STARTED = new HashSet<String>();
	/** a tracking URL of a mail (tag, path of tr.html with its query) */
	private static final Pattern TRACKING_URL = Pattern.compile("(?i)<(img|a|iframe)[^>]*(?:src|href)=\"http://[^/\"]+(/tr\\.html\\?[^\"]+)\"");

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

	/** a message's content file (var/test/name), as the CONTENT of a schedule: its file:// URL */
	public static String contentFile(String name, String text) throws Exception {
		File f = new File("var/test/" + name).getAbsoluteFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return "file://" + f.getPath();
	}

	/** a target list query of a message (TMS_AUTO_LIST_QUERY), run on the ems database */
	public static void listQuery(String msgType, int msgTypeSeq, int querySeq, String queryType, String select) throws Exception {
		ConnectInfo ems = eMsConnection.getConnectInfo("ems");
		sql("replace into TMS_AUTO_LIST_QUERY (MSG_TYPE, MSG_TYPE_SEQ, QUERY_SEQ, QUERY_TYPE, QUERY_SELECT, CONNECT_DRIVER, CONNECT_IP, CONNECT_ID, CONNECT_PWD)"
				+ " values ('" + msgType + "', " + msgTypeSeq + ", " + querySeq + ", '" + queryType + "', '" + select.replace("'", "''") + "', '" + ems.getDRIVER()
				+ "', '" + ems.getDB_URL() + "', '" + ems.getDB_UID() + "', '" + ems.getDB_PASS() + "')");
	}

	public static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The web server's access-log lines of the tracking URLs of delivered mails (open image, links, read-time frame
	 * with 5 s), read by the tracking process (conf/tracking_conf.xml, started in a JVM of its own as the program
	 * starts it) until counted.
	 */
	public static void openMail(Callable<Boolean> counted, String... mails) throws Exception {
		LogTestSupport.dirs("var/log/web", "var/mars/tracking");
		String time = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date());
		for (String mail : mails) {
			Matcher url = TRACKING_URL.matcher(mail);
			Set<String> hits = new LinkedHashSet<String>();
			while (url.find()) {
				hits.add("127.0.0.1 - - [" + time + "] \"GET " + url.group(2) + ("iframe".equalsIgnoreCase(url.group(1)) ? "&DT=5000" : "") + " HTTP/1.1\" 200 43");
			}
			assertTrue(!hits.isEmpty(), mail);
			LogTestSupport.append("var/log/web/access_" + Cal.getDayDate() + ".log", hits.toArray(new String[0]));
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"pluto.init.Activator", "conf/tracking_conf.xml").redirectErrorStream(true).redirectOutput(new File("target/tracking.out")).start();
		try {
			waitUntil(counted, 60);
		} finally {
			p.destroy();
			p.waitFor();
		}
	}
}

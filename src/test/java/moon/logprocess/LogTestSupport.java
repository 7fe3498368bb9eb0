/*
 * Helpers the process tests share: they build result lines as the sending engine writes them,
 * append lines to logs, clear directories and read back logs. They also run SQL before the
 * process's pool exists and poll until a condition holds.
 */
package moon.logprocess;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.Callable;

import pluto.common.log.DefaultComposer;
import pluto.log.Composer;

/** DB, file and wait helpers of the moon/mars process tests. */
public class LogTestSupport {

	/** one send-result line as the sending engine writes it: the fields of DefaultComposer.FIELDS in order */
	public static String sendLine(String... values) {
		Composer c = Composer.getComposerInstance();
		// Values fill FIELDS from the start; more values than fields throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++) c.setProperty(DefaultComposer.FIELDS[i], values[i]);
		return c.generate_full();
	}

	public static void append(String path, String... lines) throws Exception {
		StringBuilder b = new StringBuilder();
		// Every line, the last included, ends with '\n', so readers see whole lines and the
		// back-log points count this newline.
		for (String l : lines) b.append(l).append('\n');
		new File(path).getParentFile().mkdirs();
		// Append mode lets a running analyzer see the file grow.
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** empties and creates the directories */
	public static void dirs(String... paths) throws Exception {
		for (String p : paths) {
			File d = new File(p);
			File[] files = d.listFiles();
			// Only the files directly inside are deleted; a subdirectory that still has content
			// stays.
			if (files != null) for (File f : files) f.delete();
			d.mkdirs();
		}
	}

	public static String read(String path) throws Exception {
		File f = new File(path);
		// A missing file reads as "", so a poll on a back log not yet written sees 0 lines instead
		// of failing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	public static int lines(String path) throws Exception {
		String s = read(path);
		// split drops trailing empty strings, so "a\nb\n" counts 2; the empty string needs its own
		// case because its split has length 1.
		return s.isEmpty() ? 0 : s.split("\n").length;
	}

	/** before the process starts: plain JDBC with the main database of conf/db.properties */
	public static void jdbc(String... queries) throws Exception {
		Properties db = new Properties();
		db.load(new java.io.StringReader(read("conf/db.properties")));
		// Reads the ems.url, ems.id and ems.pass keys.
		try (Connection con = DriverManager.getConnection(db.getProperty("ems.url"), db.getProperty("ems.id"), db.getProperty("ems.pass"))) {
			for (String q : queries) con.createStatement().executeUpdate(q);
		}
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Polls every 200 ms for up to 30 seconds; an exception thrown by the condition ends the
		// wait at once.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
			Thread.sleep(200);
		}
	}
}

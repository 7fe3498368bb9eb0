/*
 * Builds CHANNEL elements in memory, the way a config would supply them, and hands them to
 * LogChannel.getInstance. Each channel names its file as DIRECTORY plus PREFIX plus the current
 * time formatted with TIMESTAMP plus SURFIX. With subdir="true" it adds yyyy/MM/dd folders under
 * the directory, and with TIME-ECHO it puts a time in front of each line. The second test
 * registers a channel under ErrorSpoolLogger.CHANNEL_ID and checks that ErrorSpoolLogger.put
 * writes into that channel's file.
 */
package pluto.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pluto.common.log.TimeStampLogChannel;

/**
 * LOGCHANNEL entries as Activator builds them (LogChannel.getInstance of a CHANNEL element) and the
 * line loggers that write to them.
 */
class LogChannelTest {

	/**
	 * Each setting is a child element whose value attribute holds the setting, and the subdir
	 * attribute is set only on DIRECTORY.
	 */
	private static Element channel(String dir, boolean subdir, boolean timeEcho) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element ch = doc.createElement("CHANNEL");
		String[][] subs = { { "SYS-ECHO", "false" }, { "THREAD-ECHO", "false" }, { "TIME-ECHO", String.valueOf(timeEcho) },
				{ "DIRECTORY", dir }, { "PREFIX", "t_" }, { "SURFIX", ".log" }, { "TIMESTAMP", "yyyyMMddHH" } };
		for (String[] s : subs) {
			Element e = doc.createElement(s[0]);
			e.setAttribute("value", s[1]);
			if (subdir && s[0].equals("DIRECTORY")) e.setAttribute("subdir", "true");
			ch.appendChild(e);
		}
		return ch;
	}

	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	@Test
	void timeStampChannelNamesFilesByStampAndSubdir() throws Exception {
		File base = Files.createTempDirectory("logch").toFile();
		Date now = new Date();
		// The expected file name uses the hour taken here, so a stamp of ten digits (year, month,
		// day, hour) gives a file such as flat/t_ followed by that stamp and .log.
		String stamp = new SimpleDateFormat("yyyyMMddHH").format(now);

		// The test never creates the flat folder, so the channel must create it before writing.
		LogChannel flat = LogChannel.getInstance(channel(base.getPath() + "/flat", false, false));
		assertTrue(flat instanceof TimeStampLogChannel);
		flat.write("line one");
		// Writing a Throwable adds a line after the earlier text, and the check below only needs
		// that line to hold the exception class and its message.
		flat.write(new IllegalStateException("boom"));
		List<String> written = lines(new File(base, "flat/t_" + stamp + ".log"));
		assertEquals("line one", written.get(0));
		assertTrue(written.get(1).contains("IllegalStateException: boom"));

		LogChannel dated = LogChannel.getInstance(channel(base.getPath() + "/sub", true, true));
		dated.write("line two");
		File sub = new File(base, "sub/" + new SimpleDateFormat("yyyy/MM/dd").format(now) + "/t_" + stamp + ".log");
		String line = lines(sub).get(0);
		// With TIME-ECHO the line starts with yyyy-MM-dd HH:mm:ss and a tab, followed by the text.
		assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tline two"), line);
	}

	@Test
	void lineLoggersWriteToTheirChannel() throws Exception {
		File base = Files.createTempDirectory("logch").toFile();
		String stamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());
		// Registering under the logger's CHANNEL_ID is what sends ErrorSpoolLogger output to this
		// file, here written directly into base with no subfolder.
		LogChannelContainer.regist(ErrorSpoolLogger.CHANNEL_ID, LogChannel.getInstance(channel(base.getPath(), false, false)));

		ErrorSpoolLogger.put("spool line =>reason");

		// TIME-ECHO is off, so the text comes back unchanged as the only line.
		assertEquals(List.of("spool line =>reason"), lines(new File(base, "t_" + stamp + ".log")));
	}
}

/*
 * Checks, without a running process, the pieces the send-log analysis combines. Naming rules
 * choose which log files are read and in what order, and name patches map a log name to its
 * back-log name and back. The back log's last line gives the resume offset, the parser splits a
 * result line, and two filters remap codes and split ids. Each test builds its objects directly
 * and feeds them fixed names, files or lines.
 */
package moon.logprocess;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import jupiter.auto.log.filter.SendLogFilter;
import jupiter.mass.log.filter.MassSendLogFilter;
import moon.logprocess.module.HeadTailLogFileNamingRule;
import moon.logprocess.module.LineReadLogFileReader;
import moon.logprocess.module.LogFileFilter;
import moon.logprocess.module.LogFileNamePatch;
import moon.logprocess.module.LogFileReader;
import moon.logprocess.module.LogFileReaderPps;
import moon.logprocess.module.ZeusHeadOnlyLogFileNamingRule;
import moon.logprocess.parser.SendLogParser;

/** The rules the send-log analysis rests on: file naming, name patches, the resume point, parsing and code remapping. */
public class LogRulesTest {

	/**
	 * Takes key/value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	void namingRulesAndNamePatches() {
		HeadTailLogFileNamingRule rule = new HeadTailLogFileNamingRule();
		rule.init(props("log.head", "smtp_", "log.tail", ".log"));
		// A name must carry both head and tail; only the name is given here.
		assertTrue(rule.accept(null, "smtp_2099010112.log"));
		assertFalse(rule.accept(null, "smtp_2099010112.bak") || rule.accept(null, "mass_2099010112.log"));
		// Once a last file is set, only a later name passes: the same hour or an earlier one is
		// refused.
		rule.setLastFile("smtp_2099010112.log");
		assertFalse(rule.accept(null, "smtp_2099010111.log") || rule.accept(null, "smtp_2099010112.log"));
		assertTrue(rule.accept(null, "smtp_2099010113.log"));

		ZeusHeadOnlyLogFileNamingRule zeus = new ZeusHeadOnlyLogFileNamingRule();
		zeus.init(props("log.head", "z_"));
		// As these names show, the order follows the trailing number, not the letters: after
		// abcd0007, abce0006 is refused and aaaa0008 passes.
		zeus.setLastFile("z_abcd0007");
		assertFalse(zeus.accept(null, "z_abce0006"));
		assertTrue(zeus.accept(null, "z_aaaa0008"));

		LogFileNamePatch target = new LogFileNamePatch(), back = new LogFileNamePatch();
		target.init(props("log.head", "smtp_", "log.tail", ".log"));
		back.init(props("log.head", "mass_", "log.tail", ".bak"));
		// getInfo strips head and tail and getInverseInfo wraps a middle part in them, so the two
		// patches turn a log name into its back-log name and back.
		assertEquals("2099010112", target.getInfo("smtp_2099010112.log"));
		assertEquals("mass_2099010112.bak", back.getInverseInfo(target.getInfo("smtp_2099010112.log")));
		assertEquals("smtp_2099010112.log", target.getInverseInfo(back.getInfo("mass_2099010112.bak")));
	}

	/** the last back-log line gives the point after the line last done; the reader reopens the target there */
	@Test
	void resumePoint() throws Exception {
		// Emptied first so getLastFilename sees only the files written here.
		File dir = new File("target/rules_logs");
		dir.mkdirs();
		for (File f : dir.listFiles()) f.delete();
		Files.write(new File(dir, "smtp_01.log").toPath(), "line one\nline two\n".getBytes());
		Files.write(new File(dir, "smtp_02.log").toPath(), "line three\n".getBytes());
		Files.write(new File(dir, "other.txt").toPath(), "x\n".getBytes());
		// The point 9 is the length of "line one\n", the offset where the next line starts.
		Files.write(new File(dir, "back_01.bak").toPath(), "[9]\t[line one\t UPDATE=>OK]\n".getBytes());
		Files.write(new File(dir, "empty.bak").toPath(), new byte[0]);

		String last = LogFileReader.getLastLine(dir + "/back_01.bak");
		assertEquals("[9]\t[line one\t UPDATE=>OK]", last);
		assertEquals(9, LogFileReader.getFileID(last));
		// An empty back log gives null, leaving no point to resume from.
		assertNull(LogFileReaderPps.getLastLine(dir + "/empty.bak"));
		// The point is -1 both with no brackets and with a non-number inside them.
		assertEquals(-1, LogFileReader.getFileID("no point"));
		assertEquals(-1, LogFileReader.getFileID("[x]\t[y]"));
		// Reads the file name from the second bracket, the form update_point.info uses.
		assertEquals("smtp_02.log", LogFileReaderPps.getFileName("[120]\t[smtp_02.log]"));

		HeadTailLogFileNamingRule rule = new HeadTailLogFileNamingRule();
		rule.init(props("log.head", "smtp_", "log.tail", ".log"));
		LogFileFilter filter = new LogFileFilter();
		filter.setTargetDir(dir.getPath());
		filter.setNameRule(rule);
		// Only smtp_*.log names pass the rule, and of the two the later one is the last file.
		assertEquals("smtp_02.log", filter.getLastFilename());
		LineReadLogFileReader reader = new LineReadLogFileReader();
		reader.setFileFilter(filter);
		reader.openFile("smtp_01.log", 9);
		assertEquals("line two", reader.readLine());
		// null marks the end of the current file only; next() then opens the following accepted
		// file, and it returns false once none is left.
		assertNull(reader.readLine());
		assertTrue(reader.next());
		assertEquals("smtp_02.log", reader.getWorkingFileName());
		assertEquals("line three", reader.readLine());
		assertFalse(reader.next());
		reader.close();
	}

	/** a result line read back field by field, and the filters' code remapping (54/10 success, 54/00 start, 55 code groups) */
	@Test
	void sendLineParsingAndCodeRemapping() throws Exception {
		SendLogParser parser = new SendLogParser();
		// Only these STYPEs are parsed; any other comes back as a skip message.
		parser.setParsingRules(props("send.type", "MASS, MASSRESEND"));
		String line = LogTestSupport.sendLine("MASSRESEND", "54", "10", "P1", "m1^7", "", "", "", "0", "2099-01-02 03:04:05", "mx",
				"3", "", "example.com", "W1", "TMS_EMAIL_LIST_01", "", "", "250 ok|queued\tid");
		// The line parses here with a leading time stamp and tab, and below without one. ETC_LOG
		// keeps its '|' and tab.
		Properties rec = (Properties) parser.parse("2099-01-02 03:04:05\t" + line);
		assertEquals("250 ok|queued\tid", rec.getProperty("ETC_LOG"));
		assertEquals("SKIP STYPE=AUTO", parser.parse(line.replace("MASSRESEND|", "AUTO|")));
		// Too few fields give null.
		assertNull(parser.parse("MASS|54|00|P1"));

		// Static setup shared by every MassSendLogFilter, so it must run before convert:
		// ERROR_GROUP is the column to fill, and code 20 maps to HARD.
		MassSendLogFilter.init(props("TARGET_INFO_COLUMN_INDEX", "ERROR_GROUP", "20", "HARD"));
		rec = (Properties) new MassSendLogFilter().convert(parser.parse(line));
		// 54/10 becomes 00, T_DATE is cut to 20990102, and m1^7 splits into member m1 and WORK_SEQ
		// 7.
		assertEquals("00/20990102/m1/7", rec.getProperty("T_CODE") + "/" + rec.getProperty("T_DATE_YYYYMMDD") + "/" + rec.getProperty("M_ID") + "/" + rec.getProperty("WORK_SEQ"));
		assertEquals("--", ((Properties) new MassSendLogFilter().convert(parser.parse(line.replace("|54|10|", "|54|00|")))).getProperty("T_CODE"));
		rec = (Properties) new MassSendLogFilter().convert(parser.parse(line.replace("|54|10|", "|55|20|")));
		assertEquals("20/HARD", rec.getProperty("T_CODE") + "/" + rec.getProperty("ERROR_GROUP"));
		// a failure code with no group is converted without one
		assertNull(((Properties) new MassSendLogFilter().convert(parser.parse(line.replace("|54|10|", "|55|91|")))).getProperty("ERROR_GROUP"));

		SendLogFilter.init(props("TARGET_INFO_COLUMN_INDEX", "ERROR_GROUP"));
		rec = (Properties) new SendLogFilter().convert(props("T_DATE", "2099-01-02 03:04:05", "POST_ID", "20990102_3", "T_TYPE", "54",
				"T_CODE", "00", "M_ID", "kim_lee_5^2"));
		// POST_ID 20990102_3 gives WORKDAY and SEQNO. kim_lee_5^2 splits at the last '_' before
		// '^', so the member keeps its own underscore: kim_lee, seq 5, work seq 2.
		assertEquals("20990102/3/kim_lee/5/2/--", rec.getProperty("WORKDAY") + "/" + rec.getProperty("SEQNO") + "/" + rec.getProperty("M_ID") + "/"
				+ rec.getProperty("M_ID_SEQ") + "/" + rec.getProperty("WORK_SEQ") + "/" + rec.getProperty("T_CODE"));
		assertNull(((Properties) new SendLogFilter().convert(props("T_DATE", "2099-01-02", "POST_ID", "20990102_3", "T_TYPE", "55",
				"T_CODE", "91", "M_ID", "kim_5"))).getProperty("ERROR_GROUP"));
		// With '^' before '_' the id cannot be split, and convert returns a message instead of
		// Properties.
		assertEquals("INVALID MEMBER_ID SEP : a^1_2", new SendLogFilter().convert(props("T_DATE", "2099-01-02", "POST_ID", "P",
				"T_TYPE", "54", "T_CODE", "00", "M_ID", "a^1_2")));
	}
}

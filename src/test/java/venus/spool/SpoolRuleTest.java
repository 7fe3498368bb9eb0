/*
 * Checks the text rules the spool jobs depend on. A spool line is made by SpoolAnalyzer and read
 * back, with field order, percent escaping of member fields, the step counter, a token prefixed
 * with an encryption marker, and the multi-recipient form. MultiSpoolTokenizer splits lines joined
 * with <*>. The second test writes two mappings with LongMappingSpooler and reads one back through
 * its isam reference. It then writes a SpoolInfo to XML against the DTD and reads it back.
 */
package venus.spool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import freemarker20.tm.TemplateHashModelData;
import freemarker20.tm.TemplateHashModelListTM;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.handler.LongMappingSpoolReader;
import venus.spool.common.handler.LongMappingSpooler;
import venus.spool.common.parser.MultiSpoolTokenizer;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * Rules the spool jobs rest on: the spool line (field order, escaping, encrypted tokens, retry and multi-recipient
 * forms), long mapping references, the SpoolInfo file.
 */
public class SpoolRuleTest {

	@Test
	void spoolLineFormatAndEscaping() throws Exception {
		SpoolAnalyzer a = SpoolAnalyzer.getSpoolAnalyzer();
		a.setTokenID("kim@one.test.example");
		a.setSendType("MASS");
		a.setPostID("P1");
		a.setListTable("TMS_EMAIL_LIST_03");
		a.setStep(0);
		a.setLimitDate("20991231");
		a.setNextSpoolGenerate("Y");
		a.setMemberID("m|1");
		a.setMemberName("Kim [Jr]\n");
		a.setMapping("a%7Cb|c");
		// Fields are joined with a pipe in this order: token, send type, post, list table, step,
		// limit date, next-spool flag, four empty fields, member ID at index 11, one empty field,
		// name, then mapping. Pipe, brackets and LF in member ID and name become %7C, %5B, %5D and
		// %0A, but the mapping is added as it is, so it must always be the last field.
		String line = a.composeSingleRcptSend();
		assertEquals("kim@one.test.example|MASS|P1|TMS_EMAIL_LIST_03|0|20991231|Y|||||m%7C1||Kim %5BJr%5D%0A|a%7Cb|c", line);
		assertEquals("m%7C1", line.split("\\|")[11]);

		SpoolAnalyzer b = SpoolAnalyzer.getSpoolAnalyzer().parse(line);
		assertEquals("m|1", b.getMemberID());
		assertEquals("Kim [Jr]\n", b.getMemberName());
		assertEquals("a%7Cb|c", b.getMapping());
		// The domain is the part of the token after @.
		assertEquals("one.test.example", b.getDomain());
		assertTrue(b.isNextSpoolValid());
		b.setStep(b.getIntStep() + 1);
		// The step goes from 0 to 1, and once composed and parsed again it reads as "1".
		assertEquals("1", SpoolAnalyzer.getSpoolAnalyzer().parse(b.compose()).getStep());

		// Text before <TMS_DECRYPT> is kept as property TOKEN_ENCRYPT, while the token is read
		// from the line after the marker. compose puts the prefix in the token slot, and
		// composeSingleRcptSend writes the prefix, the marker and the line.
		b.parse("ENC" + "<TMS_DECRYPT>" + line);
		assertEquals("kim@one.test.example", b.getTokenID());
		assertEquals("ENC", b.getProperty("TOKEN_ENCRYPT"));
		assertTrue(b.compose().startsWith("ENC|MASS|"));
		assertTrue(b.composeSingleRcptSend().startsWith("ENC<TMS_DECRYPT>kim@one.test.example|MASS|"));
		// The multi-recipient form ends with the escaped member ID and three empty fields, and
		// pickupDomain can still find the domain in it.
		assertTrue(b.composeMultiRcptSend().endsWith("|m%7C1|||"));
		assertEquals("one.test.example", b.pickupDomain(b.composeMultiRcptSend()));

		MultiSpoolTokenizer multi = new MultiSpoolTokenizer("<*>");
		// The domain comes from the first line, and nextToken returns each line as it was given.
		multi.parse(line + "<*>" + line.replace("kim@", "lee@"));
		assertEquals("one.test.example", multi.getDomain());
		assertEquals(line, multi.nextToken());
		assertTrue(multi.nextToken().startsWith("lee@"));
		assertTrue(!multi.hasMoreTokens());

		// A line with only three fields gives a null domain, and parsing a two-field line throws.
		assertNull(a.pickupDomain("kim@one.test.example|MASS|P1"));
		assertThrows(Exception.class, () -> a.parse("kim@one.test.example|MASS"));
	}

	@Test
	void longMappingReferencesAndSpoolInfoFile() throws Exception {
		// The time in the file name keeps each run writing to a new mapping file.
		LongMappingSpooler spooler = new LongMappingSpooler("vm_rule_" + System.nanoTime() + ".mapping");
		String first = spooler.put("first|mapping");
		String second = spooler.put("둘째|값");
		spooler.close();
		assertTrue(first.startsWith("isam://0,13@"), first);
		int comma = second.indexOf(','), at = second.indexOf('@');
		assertEquals("13", second.substring(7, comma));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The reader is looked up by the file part after @ and given the start and length, which
		// here are 13 and the byte length of the UTF-8 value.
		LongMappingSpoolReader.getInstance(second.substring(at + 1)).inner_get(13, Long.parseLong(second.substring(comma + 1, at)), out);
		assertEquals("둘째|값", out.toString("UTF-8"));

		SpoolInfo info = new SpoolInfo();
		info.setID("20240399_RULE");
		info.setSendState("REAL");
		// The plain names map to map_N keys in order, so CITY is map_2. The bracketed group
		// becomes rap_1, a map whose second entry rap_2 is PRICE.
		info.setMappingHeader("NAME|CITY[ITEM|PRICE]");
		info.setSpoolFilesInfo(new Vector(Collections.singletonList("var/spool/a.spool")));
		info.setDefaultMapping(Collections.singletonMap("FOOTER", "<b>\"A&B\"</b>\r\nline2"));
		TemplateHashModelData row = new TemplateHashModelData();
		row.put("rap_1", "pen");
		TemplateHashModelListTM rows = new TemplateHashModelListTM();
		rows.addEntry(row);
		info.setDefaultHashMapping(Collections.singletonMap("rap_9", rows));
		// The DTD location is set before the XML file is written and read back.
		SpoolInfo.setDTDLocation("conf/venus_spoolinfo.dtd");
		File file = File.createTempFile("spoolinfo", ".xml");
		SpoolInfo.toXmlFile(file.getPath(), info);
		SpoolInfo back = SpoolInfo.XmlToSpoolInfo(file.getPath());
		file.delete();
		assertEquals("[var/spool/a.spool]", back.getSpoolFilesInfo().toString());
		assertEquals("CITY", back.getHEADER_KEY_MAP("|").get("map_2"));
		assertEquals("PRICE", ((Map) back.getHEADER_KEY_MAP("|").get("rap_1")).get("rap_2"));
		Map defaults = (Map) back.getDefaultSimpleHashMapping();
		// Markup, quotes, the ampersand and CRLF in a default value must come back unchanged after
		// the XML round trip.
		assertEquals("<b>\"A&B\"</b>\r\nline2", defaults.get("FOOTER"));
		// A list default returns as a TemplateHashModelListTM whose entries read as maps.
		assertEquals("pen", ((Map) ((TemplateHashModelListTM) defaults.get("rap_9")).get(0)).get("rap_1"));
	}
}

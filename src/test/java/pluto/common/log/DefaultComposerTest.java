/*
 * Sets plain, null and delimiter-holding values on the default composer and checks the generated
 * line field by field after a split and a decode.
 */
package pluto.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pluto.log.Composer;
import pluto.util.convert.DelimConvertor;

/**
 * The send result line of the default composer: fixed field order, '|' delimiter, values that
 * hold delimiters come back whole after a split and one decode per field.
 */
class DefaultComposerTest {

	@Test
	void resultLineRoundTrip() {
		Composer composer = Composer.getComposerInstance();
		assertTrue(composer instanceof DefaultComposer);

		composer.setProperty("STYPE", "MASS");
		composer.setProperty("T_TYPE", "55");
		composer.setProperty("T_CODE", "90");
		composer.setProperty("POST_ID", "20240101");
		// Encoded by the caller; the check below decodes it back to m|1.
		composer.setProperty("M_ID", DelimConvertor.encode("m|1"));
		composer.setProperty("T_DATE", "2024-01-01 10:00:00");
		// A null value comes back as NULL.
		composer.setProperty("DELAY", null);
		composer.setProperty("TOKEN_ID", "a@example.com");
		// Set raw, so generate_full must encode its '|', CR and LF itself.
		composer.setProperty("ETC_LOG", "550 user|unknown\r\n 100%");

		String line = composer.generate_full();
		assertTrue(line.indexOf('\n') < 0 && line.indexOf('\r') < 0);
		// The -1 keeps trailing empty fields, so the count equals FIELDS.length.
		String[] fields = line.split("\\|", -1);
		assertEquals(DefaultComposer.FIELDS.length, fields.length);

		String[] expected = { "MASS", "55", "90", "20240101", "m|1", "", "", "", "", "2024-01-01 10:00:00", "", "NULL",
				"a@example.com", "", "", "", "", "", "550 user|unknown\r\n 100%" };
		for (int i = 0; i < fields.length; i++) {
			StringBuffer value = new StringBuffer();
			// Each field is decoded once; fields never set give "".
			DelimConvertor.decodeToBuffer(value, fields[i]);
			assertEquals(expected[i], value.toString(), DefaultComposer.FIELDS[i]);
		}
	}
}

/*
 * Checks the content rules directly, with no running process. These are link splitting and
 * rewriting in HTML, tag stripping inside ${} mappings, Freemarker rendering with lists and
 * statics, a MIME mail with an attachment, and the research and web-poll modifiers that add hidden
 * emsinfo fields and closing tokens.
 */
package mercury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import freemarker20.ext.beans.StaticModels;
import freemarker20.template.SimpleHash;
import freemarker20.tm.TemplateHashModelData;
import freemarker20.tm.TemplateHashModelListTM;
import mercury.contents.common.body.AttachableMailBody;
import mercury.contents.common.message.SimpleMessage;
import mercury.contents.common.parser.FreemarkerBodyParser;
import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.util.LinkContent;
import mercury.contents.common.util.MappingImgStripper;
import mercury.contents.common.util.TrackingInfoConvertor;
import mercury.contents.mass.research.ResearchModifier;
import mercury.contents.mass.webpoll.WebPollModifier;

/**
 * Rules the content jobs rest on: link parsing, mapping clean-up, template rendering, attachment parts,
 * research and web-poll form rewriting.
 */
public class ContentRuleTest {

	@Test
	void linkParsingAndMappingStripper() {
		// Mixes an uppercase tag with single quotes, an anchor with no href, an unquoted href and
		// a mailto link.
		String html = "<p>x</p><A HREF='http://a.test.example/1'>One <i>1</i></A> <a name=top>none</a>"
				+ "<a class=\"b\" href=http://b.test.example/2>Two</a><a href=\"mailto:m@test.example\">M</a>";
		LinkParser parser = new LinkParser();
		parser.parse(html);
		StringBuilder joined = new StringBuilder();
		List<LinkContent> links = new ArrayList<LinkContent>();
		// The parser yields text pieces and LinkContent elements in order, so joining them must
		// rebuild the input exactly.
		for (Object element : parser) {
			joined.append(element);
			if (element instanceof LinkContent) links.add((LinkContent) element);
		}
		assertEquals(html, joined.toString());
		// The anchor without href is not a link, so the ids are 1 to 3 in order; getContent drops
		// the inner tags ("One <i>1</i>" gives "One 1").
		assertEquals(3, links.size());
		assertEquals("1|http://a.test.example/1|One 1", links.get(0).getID() + "|" + links.get(0).getUrl() + "|" + links.get(0).getContent());
		assertEquals("3|mailto:m@test.example", links.get(2).getID() + "|" + links.get(2).getUrl());
		// Only the href value changes; the other attributes and the unquoted style stay.
		assertEquals("<a class=\"b\" href=T>Two</a>", links.get(1).getLinkConvert("T"));

		// Inside ${...} the formatting tags are removed but an img tag is kept, and ${IMG} in an
		// attribute is left untouched.
		assertEquals("${TMS_M_NAME} <img src=\"${IMG}\"> ${A<img src=x>}",
				MappingImgStripper.process("${<span>TMS_M_NAME</span>} <img src=\"${IMG}\"> ${<b>A</b><img src=x>}"));
	}

	@Test
	void templateAndAttachmentParts() throws Exception {
		FreemarkerBodyParser parser = new FreemarkerBodyParser();
		// ${missing} renders empty, the list prints each row's rap_1, and the statics model calls
		// Math.max, giving 2.
		parser.setContents("Hi ${TMS_M_NAME}${missing}! <#list rap_1 as r>[${r.rap_1}]</#list> ${statics[\"java.lang.Math\"].max(1, 2)}");
		SimpleHash member = new SimpleHash();
		member.put("TMS_M_NAME", "Kim");
		TemplateHashModelListTM rows = new TemplateHashModelListTM();
		for (String v : new String[] { "a", "b" }) {
			TemplateHashModelData row = new TemplateHashModelData();
			row.put("rap_1", v);
			rows.addEntry(row);
		}
		member.put("rap_1", rows);
		member.put("statics", StaticModels.INSTANCE);
		assertEquals("Hi Kim! [a][b] 2", parser.convert(member, null, null));

		// Static flag; it stays on for the rest of the JVM.
		AttachableMailBody.ATTACH_USE = true;
		AttachableMailBody body = new AttachableMailBody();
		body.setFromEmail("news@test.example");
		// The recipient is a template resolved per member, so TMS_M_TOKEN is put into member
		// later, before getMailBody.
		body.setToEmail("${TMS_M_TOKEN}");
		body.setSubject("News");
		SimpleMessage message = new SimpleMessage();
		message.setContent(parser);
		message.setContentType(Short.valueOf((short) 2));
		message.setCharSet("UTF-8");
		message.setContentEncoding(Short.valueOf((short) 4));
		body.setMessage(message);
		member.put("TMS_M_TOKEN", "kim@test.example");
		// The path is relative to the working directory; the file's content is expected as
		// "attached report\n".
		member.put("ATTACH1", "src/test/data/venus-mercury/report.txt");
		member.put("ATTACH1_NAME", "report.txt");
		String mail = body.getMailBody(member, null, new Properties());
		assertTrue(mail.contains("To: <kim@test.example>\r\n"), mail);
		assertTrue(mail.contains("Content-Type: multipart/mixed;"), mail);
		assertTrue(mail.contains("Hi Kim! [a][b] 2"), mail);
		// The file name is B-encoded UTF-8 in the form =?UTF-8?B?...?=.
		assertTrue(mail.contains("filename=\"=?UTF-8?B?" + Base64.getEncoder().encodeToString("report.txt".getBytes()) + "?=\""), mail);
		assertTrue(mail.contains(Base64.getEncoder().encodeToString("attached report\n".getBytes())), mail);
	}

	@Test
	void researchAndWebPollFormRewriting() throws Exception {
		String research = "<html><body><form action=x>Q <input type=radio name=q1 value=a><input type=radio name=q1 value=b>"
				+ " <input type=\"text\" name=\"q2\"> <select name=q3><option value=1>one<option>two</select>${map_re}</form></body></html>";
		ResearchModifier r = new ResearchModifier(new Properties());
		assertTrue(r.process(research, 0));
		String out = r.getModify();
		// emsinfo_1 holds -1, then one field per choice as code_name_value: radio 4, text 1 with
		// an empty value, select 5; an option without a value uses its text "two".
		for (String field : new String[] { "1\" value=\"-1", "2\" value=\"4_q1_a", "3\" value=\"4_q1_b", "4\" value=\"1_q2_",
				"5\" value=\"5_q3_1", "6\" value=\"5_q3_two" })
			assertTrue(out.contains("<input type=\"hidden\" name=\"emsinfo_" + field + "\">"), out);
		// The form's action is dropped and a submit button is added before </form>.
		assertTrue(out.contains("submit button\r\n</form>") && !out.contains("action=x"), out);
		// Five entries, one per choice field from emsinfo_2 to emsinfo_6.
		assertEquals(5, r.size());
		assertFalse(new ResearchModifier(new Properties()).process("<p>no form</p>", 0));
		// a later form without its closing tag is kept as it is
		r = new ResearchModifier(new Properties());
		// A second form without its closing tag is left unchanged at the end.
		assertTrue(r.process(research.replace("</body>", "<form action=y>last</body>"), 0));
		assertTrue(r.getModify().endsWith("<form action=y>last</body></html>"), r.getModify());

		Properties schedule = new Properties();
		schedule.setProperty("CLOSE_DATE", "20991231");
		schedule.setProperty("SEND_STATE", "REAL");
		// A checkbox becomes "3_c_x"; ${map_link} and ${enc_p_close} are replaced depending on
		// SEND_STATE.
		String poll = "<body>Vote <input type=checkbox name=c value=x>${map_link} ${enc_p_close}</body>";
		WebPollModifier w = new WebPollModifier(schedule);
		assertTrue(w.process(poll, 0));
		assertTrue(w.getModify().contains("name=\"emsinfo_2\" value=\"3_c_x\""), w.getModify());
		// With REAL the submit button is followed by the encoded close date.
		assertTrue(w.getModify().contains("submit button " + TrackingInfoConvertor.enc_CLOSE("20991231")), w.getModify());
		schedule.setProperty("SEND_STATE", "TEST");
		w = new WebPollModifier(schedule);
		w.process(poll, 0);
		// With TEST the test-close placeholder is written instead.
		assertTrue(w.getModify().contains("${enc_t_close}"), w.getModify());
	}
}

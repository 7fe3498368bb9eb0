/*
 * Builds one recipient's complete MIME message text from header templates and an ordered list of
 * Message parts. getMailBody first writes the headers through setHeaderString. It then writes
 * either a single part's own headers and body directly, or a multipart/mixed wrapper with one
 * boundary-delimited section per part. Every part fills its placeholders from the same info1,
 * info2 and schedule. All output goes into one in-memory buffer, which is decoded to a String once
 * at the end.
 */
package mercury.contents.common.body;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.MimeConvertor;

/**
 * 기본 메일 본문: 헤더(From, To, Subject, 기타) 뒤에 파트가 하나면 그 파트, 여럿이면 multipart/mixed.
 * 헤더 값의 ${..} 는 수신자 정보(info1), 기본 매핑(info2) 순으로 채운다.
 */
public class SimpleMailBody implements MailBody
{
	private static final Logger log = LoggerFactory.getLogger(SimpleMailBody.class);

	/**
	 * CRLF, which separates MIME header lines and sections.
	 */
	public static final byte[] NEW_LINE = "\r\n".getBytes();

	protected String FROM_EMAIL = null;
	protected String FROM_NAME = null;
	protected String TO_EMAIL = null;
	protected String TO_NAME = null;
	protected String SUBJECT = null;
	protected String ETC_HEADER = null;

	/**
	 * Parts in insertion order. getMessages returns this same list, so changes made through it
	 * affect the output.
	 */
	protected List myMessages = new ArrayList();

	public SimpleMailBody()
	{
	}

	@Override public void setFromEmail(String value) { FROM_EMAIL = value; }
	@Override public void setFromName(String value) { FROM_NAME = value; }
	@Override public void setToEmail(String value) { TO_EMAIL = value; }
	@Override public void setToName(String value) { TO_NAME = value; }
	@Override public void setSubject(String value) { SUBJECT = value; }
	@Override public void setEtcHeader(String value) { ETC_HEADER = value; }
	@Override public String getFromEmail() { return FROM_EMAIL; }
	@Override public String getFromName() { return FROM_NAME; }
	@Override public String getToEmail() { return TO_EMAIL; }
	@Override public String getToName() { return TO_NAME; }
	@Override public String getSubject() { return SUBJECT; }
	@Override public String getEtcHeader() { return ETC_HEADER; }

	@Override
	public void setMessage(Message message)
	{
		myMessages.add(message);
	}

	@Override
	public List getMessages()
	{
		return myMessages;
	}

	@Override
	public String getMailBody(Object info1, Object info2, Properties schedule) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		setHeaderString(info1, info2, schedule, out);
		// Exactly one part is written without a wrapper. Zero parts falls into the multipart
		// branch and produces a wrapper containing only the closing delimiter.
		if (myMessages.size() == 1) {
			Message message = (Message) myMessages.get(0);
			message.putHeaderToStream(out);
			out.write(NEW_LINE);
			message.putStringMessageToStream(info1, info2, schedule, out);
		} else {
			// Computed once per call and reused for every delimiter of this message.
			String boundary = getBoundaryString();
			out.write(("Content-Type: multipart/mixed;\r\n\tboundary=\"" + boundary + "\"\r\n\r\n").getBytes());
			out.write("This is a multi-part message in MIME format.\r\n".getBytes());
			for (int i = 0; i < myMessages.size(); i++) {
				Message message = (Message) myMessages.get(i);
				// Each section is CRLF, "--" and the boundary, then the part's headers, a blank
				// line and its body.
				out.write(("\r\n--" + boundary).getBytes());
				out.write(NEW_LINE);
				message.putHeaderToStream(out);
				out.write(NEW_LINE);
				message.putStringMessageToStream(info1, info2, schedule, out);
				out.write(NEW_LINE);
			}
			// The closing delimiter has "--" after the boundary.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes());
		}
		// Header and part bytes written above are decoded together with a single file-system
		// charset.
		return out.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
	}

	/**
	 * Date, From, To, Subject, MIME-Version, 기타 헤더(ETC_HEADER, 스케줄의 TEST_ATTACH_HEADER)를 쓴다.
	 */
	protected void setHeaderString(Object info1, Object info2, Properties schedule, OutputStream out) throws Exception
	{
		String charset = eMsLocale.HEADER_MIME_CHAR_SET;
		out.write(("Date: " + Cal.getHeaderDate() + "\r\n").getBytes());
		out.write("From: ".getBytes());
		putAddress(out, convert(FROM_NAME, info1, info2), convert(FROM_EMAIL, info1, info2), charset);
		out.write("To: ".getBytes());
		putAddress(out, convert(TO_NAME, info1, info2), convert(TO_EMAIL, info1, info2), charset);
		out.write("Subject: ".getBytes());
		MimeConvertor.putSubjectToStream(out, convert(SUBJECT, info1, info2), charset, charset, true);
		out.write(NEW_LINE);
		out.write("MIME-Version: 1.0\r\n".getBytes());
		putHeaderLine(out, ETC_HEADER);
		// TEST_ATTACH_HEADER is read only when a schedule is given, and it is written after
		// ETC_HEADER.
		if (schedule != null)
			putHeaderLine(out, schedule.getProperty("TEST_ATTACH_HEADER"));
	}

	private static void putAddress(OutputStream out, String name, String email, String charset) throws Exception
	{
		// An empty name, including a null template that convert turned into "", writes only
		// <email>.
		if (name.length() > 0) {
			MimeConvertor.putHeaderToStream(out, name, charset, charset, (short) 1);
			out.write(' ');
		}
		out.write(("<" + email + ">\r\n").getBytes(charset));
	}

	private static void putHeaderLine(OutputStream out, String header) throws Exception
	{
		// Null, empty or blank values write nothing. Otherwise the value is trimmed and ends with
		// exactly one CRLF, so a multi-line ETC_HEADER must carry its own inner line breaks.
		if (header == null || header.trim().length() == 0) return;
		out.write(header.trim().getBytes(eMsLocale.CHAR_SET));
		out.write(NEW_LINE);
	}

	/** ${key} 를 수신자 정보, 기본 매핑 순으로 채우고 남은 치환자는 지운다. */
	protected static String convert(String src, Object info1, Object info2)
	{
		if (src == null) return "";
		// Skipped when there is no recipient, as in bulk sending, so only the default mapping is
		// applied.
		if (info1 != null) {
			StringBuffer buffer = new StringBuffer(src.length() + 64);
			StringConvertUtil.ConvertString(buffer, src, info1, "${", "}", false, true);
			src = buffer.toString();
		}
		StringBuffer buffer = new StringBuffer(src.length() + 64);
		// A null default mapping becomes an empty map, so this second pass always runs over the
		// text.
		StringConvertUtil.ConvertString(buffer, src, info2 == null ? Collections.EMPTY_MAP : info2, "${", "}", false, false);
		return buffer.toString();
	}

	protected String getBoundaryString()
	{
		// The time plus this object's identity hash makes boundaries from different calls or
		// instances unlikely to collide.
		return "----=_NextPart_" + Cal.getBoundaryDate() + "_" + Integer.toHexString(System.identityHashCode(this));
	}
}

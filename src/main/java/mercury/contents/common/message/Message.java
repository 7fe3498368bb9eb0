package mercury.contents.common.message;

import java.io.OutputStream;
import java.util.Properties;

import mercury.contents.common.parser.BodyParser;

/**
 * 메일 본문의 MIME 파트 하나.
 * ContentType: 1 text, 2 html, 3 text 첨부, 4 html 첨부, 5 binary, 6 jpeg.
 * ContentEncoding: 1 base64, 2 quoted-printable, 3 uuencode, 4 8bit, 5 7bit.
 */
public interface Message {

	public void setContentType(Short type);
	public Short getContentType();

	public void setCharSet(String charset);
	public String getCharSet();

	public void setContentEncoding(Short enc_type);
	public Short getContentEncoding();

	public void setContent(BodyParser content);
	public BodyParser getContent();

	public void setMessageID(String id);
	public String getMessageID();

	public void setContentName(String name);
	public String getContentName();

	/** 수신자 정보(info1), 기본 매핑(info2)으로 만든 파트 본문 */
	public String getStringMessage(Object info1, Object info2, Properties prop) throws Exception;
	public void putStringMessageToStream(Object info1, Object info2, Properties prop, OutputStream out) throws Exception;

	public String getHeader();
	public void putHeaderToStream(OutputStream out) throws Exception;
}

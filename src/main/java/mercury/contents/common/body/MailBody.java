package mercury.contents.common.body;

import java.util.List;
import java.util.Properties;

import mercury.contents.common.message.Message;

/**
 * 한 메일의 헤더(보내는 이, 받는 이, 제목)와 MIME 파트들. 값에는 ${..} 치환자를 쓸 수 있다.
 */
public interface MailBody {

	public void setFromEmail(String value);
	public void setFromName(String value);
	public void setToEmail(String value);
	public void setToName(String value);
	public void setSubject(String value);
	public void setEtcHeader(String value);

	public String getFromEmail();
	public String getFromName();
	public String getToEmail();
	public String getToName();
	public String getSubject();
	public String getEtcHeader();

	/** 파트를 하나 덧붙인다: 본문이 먼저, 첨부가 뒤. */
	public void setMessage(Message message);
	public List getMessages();

	/** info1 수신자 정보, info2 기본 매핑으로 만든 메일 전체(헤더 + 본문) */
	public String getMailBody(Object info1, Object info2, Properties schedule) throws Exception;
}

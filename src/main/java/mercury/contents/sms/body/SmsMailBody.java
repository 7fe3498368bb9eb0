package mercury.contents.sms.body;

import java.util.Properties;

import mercury.contents.common.body.SimpleMailBody;
import mercury.contents.common.message.Message;

/**
 * SMS/LMS/MMS/알림톡 본문: 메일 헤더나 MIME 인코딩 없이, 수신자에 맞춘 각 메시지 본문을 이어 붙인 글이다.
 */
public class SmsMailBody extends SimpleMailBody {

	@Override
	public String getMailBody(Object info1, Object info2, Properties schedule) throws Exception {
		StringBuilder text = new StringBuilder(256);
		for (int i = 0; i < myMessages.size(); i++)
			text.append(((Message) myMessages.get(i)).getContent().convert(info1, info2, schedule));
		return text.toString();
	}
}

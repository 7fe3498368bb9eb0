package jupiter.common.task;

import com.humuson.tms.constrants.ChannelType;

/**
 * DB 연결을 잡지 않는 자동발송 테스트 발송 Task 의 기반 (SmsAutoTestSendTask, PushAutoTestSendTask).
 * AbstractNoDBMailSendTask 의 발송 루프를 쓴다. 이메일 외 채널(SMS, 푸시)은 SMS_TYPE 을 도메인(동보 발송
 * SMS/LMS 는 접미사 d)으로 하고, 수신처를 getDecryptMsgTo 로 바꾸며, 메일 도메인 확인은 하지 않는다.
 */
public abstract class SmsAbstractNoDBMailSendTask extends AbstractNoDBMailSendTask {

	public SmsAbstractNoDBMailSendTask() throws Exception {
		super();
	}

	/**
	 * 수신처(암호화된 값)를 발송용 값으로 돌려준다.
	 */
	public abstract String getDecryptMsgTo(String msgTo) throws Exception;

	private boolean isEmail() {
		return ChannelType.EMAIL.getCode().equals(CHANNEL_TYPE);
	}

	protected String getSecureRecipient(String spool) {
		return isEmail() ? super.getSecureRecipient(spool) : getSecureSms(spool);
	}

	protected String getDecryptRecipient(String recipient) throws Exception {
		return isEmail() ? super.getDecryptRecipient(recipient) : getDecryptMsgTo(recipient);
	}

	/**
	 * SMS, 푸시 : SMS_TYPE 의 소문자 (동보 발송 SMS/LMS 는 접미사 d), SMS_TYPE 이 없으면 null.
	 */
	protected String getSpoolDomain(String spool) throws Exception {
		if (isEmail()) {
			return super.getSpoolDomain(spool);
		}
		String smsType = TASK_PROPERTY.getProperty("SMS_TYPE", "");
		if ("".equals(smsType)) {
			return null;
		}
		boolean dongbo = ("SMS".equalsIgnoreCase(smsType) || "LMS".equalsIgnoreCase(smsType)) && "Y".equals(TASK_PROPERTY.getProperty("DONGBO_YN", "N"));
		return dongbo ? smsType.toLowerCase() + "d" : smsType.toLowerCase();
	}

	protected boolean checksMailDomain() {
		return isEmail();
	}
}

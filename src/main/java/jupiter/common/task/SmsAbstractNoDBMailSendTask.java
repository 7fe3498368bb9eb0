package jupiter.common.task;

/**
 * DB 연결을 잡지 않는 자동발송 테스트 발송 Task 의 기반 (SmsAutoTestSendTask, PushAutoTestSendTask).
 * 발송 루프는 AbstractNoDBMailSendTask 의 것을 쓴다.
 */
public abstract class SmsAbstractNoDBMailSendTask extends AbstractNoDBMailSendTask {

	public SmsAbstractNoDBMailSendTask() throws Exception {
		super();
	}

	/**
	 * 수신처(암호화된 값)를 발송용 값으로 돌려준다.
	 */
	public abstract String getDecryptMsgTo(String msgTo) throws Exception;
}

package jupiter.common.actor;

import java.util.Properties;

/**
 * 발송 대상 리스트 생성기.
 * MailSendingInstanceFactory (6) 또는 LIST_MAKER 클래스 이름으로 생성되므로 인자 없는 생성자가 필요하다.
 */
public interface ListMaker {

	/**
	 * 스케쥴 정보로 대상 리스트를 만든다.
	 */
	public void process(Properties prop) throws Exception;

	/**
	 * 만든 리스트의 ID
	 */
	public String getID();

	/**
	 * 만든 리스트의 Mapping Header
	 */
	public String getMAPPING_HEADER();

	/**
	 * 만든 리스트 (파일 경로 등)
	 */
	public Object getTargetList();
}

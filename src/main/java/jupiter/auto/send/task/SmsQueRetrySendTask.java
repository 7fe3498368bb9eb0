package jupiter.auto.send.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

/**
 * SMS 발송스케쥴러에서 queue쪽 리트라이 워밍
 */
public class SmsQueRetrySendTask extends SmsAutoBaseSendTask {

	private static final Logger log = LoggerFactory.getLogger(SmsQueRetrySendTask.class);

	private static List QUERY_UPDATE_STATE_INFO = null;

	static {
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");

		} catch (Exception ignore) {
			// A load failure is only logged. The query list then stays null and is copied as null
			// into each task.
			log.error(ignore.getMessage());
		}
	}

	public SmsQueRetrySendTask() throws Exception {
		super();
	}

	/**
	 * TASK 에서 사용할 설정정보를 지정합니다. 이 객체는 FACTORY INTERFACE 로 생성 되어야 하는데 이를 위하여
	 * 반드시 호출해야 하는 메소드 입니다.
	 * 
	 * @param prop
	 *            설정정보를 담고 있는 properties 객체
	 */
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// For POST_ID "P1" this gives "P1_real_one_" plus the serial date.
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);

		setName(new StringBuilder(String.valueOf(POST_ID))
				.append("_SmsQueRetrySendTask")
				.toString());

		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

	}

	/**
	 * 받아야할 스풀 파일 정보를 가져온다.
	 */
	@Override
	protected void execute_ListLoad() throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory
				.getInstance(TASK_PROPERTY,
						(short) 7);

		// SpoolInfoManager must already hold spool info for POST_ID. Its mapping header goes into
		// the properties before they reach the target task.
		TASK_PROPERTY.setProperty("MAPPINGHEADER",SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());
		
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		// 가져온다.
		targetTask.internal_execute();
		// 스풀 파일 정보를 가져온다.
		mailSpoolInfo = targetTask.getSpoolInfo();
	}

	protected void execute_RegistContents() throws Exception {

		// Fails the task when no content info was set.
		if (SEND_CONTENT_INFO == null)
			throw new RuntimeException("CONTENT INFO NOT FOUND");

	}

	/**
	 * 실행전 처리(STATE UPDATE)
	 */
	@Override
	protected void execute_Startup() throws Exception {
		// Start state "90" with "46". Finish uses "40" in its place.
		updateTaskState("90", "46");
	}

	@Override
	protected void execute_Finish() throws Exception {
		updateTaskState("90", "40"); 
	}

	@Override
	protected boolean execute_StopCheck() {
		// 중단여부 확인하는 구간..
		return false;
	}

}

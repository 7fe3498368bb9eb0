package jupiter.auto.send.task;

import java.util.List;
import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolInfoManager;

/**
 * 자동발송 기본 발송 Task
 *
 * ScheduleCheckTask 가 자동발송 스케쥴의 SEND_TYPE/SEND_STATE 로 생성한다.
 * 기본 동작은 리스트 생성 Task(ListMakeTask)가 등록해 둔 Content 와 Spool 정보를 읽어 메일을 발송한다.
 * 상태 : 시작 ("90","30"), 종료 ("90","40")
 */
public class AutoBaseSendTask extends CommonStepMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(AutoBaseSendTask.class);

	public static List QUERY_UPDATE_STATE_INFO = null;
	public static String QUERY_CHECK_STOP_FLAG = null;

	static {
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
			QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
		} catch (Exception e) {
			log.error("query init error", e);
			System.exit(1);
		}
	}

	/** 발송 Content 정보 */
	protected ContentInfo SEND_CONTENT_INFO = null;

	/** ListMaker 가 만든 Mapping Header (ID 별) */
	protected Properties MAPPING_HEADER_INFO = null;

	public AutoBaseSendTask() throws Exception {
		super();
	}

	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID + "_AutoBaseSendTask");

		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;
	}

	/**
	 * 처리 가능 여부를 먼저 확인하고 단계별 작업을 수행한다.
	 */
	public void execute() throws Exception {
		if (!isPossibleProcessing()) {
			log.info("{} is not possible processing. so skip", getName());
			return;
		}
		super.execute();
	}

	/**
	 * 처리 가능 여부. 하위 Task(적합도 필터 등)가 재정의한다.
	 */
	protected boolean isPossibleProcessing() {
		return true;
	}

	protected void execute_Startup() throws Exception {
		updateTaskState("90", "30");
	}

	/**
	 * 등록된 Content 정보를 읽는다. 없으면 execute_RegistContents 에서 생성, 등록한다.
	 */
	protected void execute_ContentLoad() throws Exception {
		if (ContentInfoManager.checkContentInfo(POST_ID)) {
			SEND_CONTENT_INFO = ContentInfoManager.getContentInfo(POST_ID);
		}
		execute_RegistContents();
	}

	protected void execute_RegistContents() throws Exception {
		if (SEND_CONTENT_INFO != null) {
			return;
		}
		ContentPD targetContentPD = (ContentPD) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
		targetContentPD.process(TASK_PROPERTY);
		SEND_CONTENT_INFO = targetContentPD.getContentInfo();
		ContentInfoManager.registContentInfo(SEND_CONTENT_INFO);
	}

	/**
	 * 스케쥴 유형에 ListMaker 가 설정되어 있으면 발송 리스트를 만든다.
	 */
	protected void execute_ListMake() throws Exception {
		ListMaker targetMaker = (ListMaker) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
		if (targetMaker == null) {
			return;
		}
		targetMaker.process(TASK_PROPERTY);

		if (targetMaker.getID() != null && targetMaker.getMAPPING_HEADER() != null) {
			if (MAPPING_HEADER_INFO == null) {
				MAPPING_HEADER_INFO = new Properties();
			}
			MAPPING_HEADER_INFO.setProperty(targetMaker.getID(), targetMaker.getMAPPING_HEADER());
		}
	}

	/**
	 * 리스트 생성 Task 가 등록한 Spool 정보를 읽는다.
	 */
	protected void execute_ListLoad() throws Exception {
		if (SpoolInfoManager.checkSpoolInfo(POST_ID)) {
			mailSpoolInfo = SpoolInfoManager.getSpoolInfo(POST_ID);
		}
	}

	protected void execute_SendStartUpdate() throws Exception {
	}

	protected void execute_Finish() throws Exception {
		updateTaskState("90", "40");
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}
}

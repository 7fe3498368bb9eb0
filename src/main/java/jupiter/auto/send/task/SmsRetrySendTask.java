/*
 * Retries an automatic SMS send. setTaskProperty builds the work file id
 * "<POST_ID>_real_retry_<serial date>" and plugs the inherited QUERY_UPDATE_STATE_INFO into the
 * state updates. execute_ListLoad copies the stored mapping header for POST_ID into MAPPINGHEADER
 * before a spool control task loads mailSpoolInfo.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class SmsRetrySendTask extends SmsAutoBaseSendTask {

	public SmsRetrySendTask() throws Exception {
		super();
	}

	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);

		setName(new StringBuilder(String.valueOf(POST_ID)).append(
				"_AutoSmsRetrySendTask").toString());

		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
	}

	/**
	 * 받아야할 스풀 파일 정보를 가져온다.
	 **/
	protected void execute_ListLoad() throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory
				.getInstance(TASK_PROPERTY,
						(short) 7);

		// Spool info for POST_ID must already exist, or getMappingHeader throws a
		// NullPointerException.
		TASK_PROPERTY.setProperty("MAPPINGHEADER",SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());
		// 모든 파라미터를 그대로 작업객체에 전달다.
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		// 가져온다.
		targetTask.internal_execute();
		// 스풀 파일 정보를 가져온다.
		mailSpoolInfo = targetTask.getSpoolInfo();
	}

	protected void execute_Startup() throws Exception { 
		// The retry task sets state 90 with 36 at startup.
		updateTaskState("90", "36"); 
	}

}

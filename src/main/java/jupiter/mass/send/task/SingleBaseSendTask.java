/*
 * Runs one send as a series of steps, all driven by TASK_PROPERTY, which setTaskProperty fills.
 * Startup records a start state and runs the start queries. The list step either builds a list
 * through a ListMaker or, when there is none, copies the mapping header of an existing spool. The
 * load step spools the targets, the content step builds and registers the message content, and
 * finish records the end state. Optional start and end reports depend on a class-wide flag set by
 * init.
 */
package jupiter.mass.send.task;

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
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.parallel.task.SpoolControlTask;

public class SingleBaseSendTask extends CommonStepMailSendTask {

	private static final Logger log = LoggerFactory.getLogger(SingleBaseSendTask.class);

	/**
	 * Query lists are loaded once per class. If loading fails, the error is only logged and the
	 * fields stay null.
	 */
	protected static List QUERY_UPDATE_STATE_INFO = null;
	protected static List QUERY_UPDATE_STATE_START = null;
	protected static List QUERY_UPDATE_STATE_END = null;
	protected static String QUERY_CHECK_STOP_FLAG = null;

	/**
	 * Shared by every instance. It is true only when "process.notify.flag" equals "true" in any
	 * letter case, and false when the key is absent.
	 */
	protected static boolean PROCESS_ALAM = false;

    /**
     *
     * @param obj Object
     * @throws Exception
     */
    public static final void init(Object obj) throws Exception {
        Properties prop = (Properties)obj;
        PROCESS_ALAM = prop.getProperty("process.notify.flag", "false").equalsIgnoreCase("true");

        return;
    }

	public SingleBaseSendTask() throws Exception {
		super();
	}

	static {
		try {
			QUERY_UPDATE_STATE_INFO   = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_INFO");
			QUERY_UPDATE_STATE_START  = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_START");
			QUERY_UPDATE_STATE_END    = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_END");
			QUERY_CHECK_STOP_FLAG     = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_CHECK_STOP_FLAG");
		} catch (Exception ignore) {
			log.error(ignore.getMessage());
		}
	}



    /**
     * Copies the identifying properties, names the task after POST_ID and builds a work file id.
     * For POST_ID "P1", that id is "P1_real_one_" followed by the serial date.
     */
    public void setTaskProperty(Properties prop) {

 		TASK_PROPERTY = prop;

	    POST_ID       = TASK_PROPERTY.getProperty("POST_ID");
	    CHANNEL_TYPE  = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
	    LIST_TABLE    = TASK_PROPERTY.getProperty("LIST_TABLE");
	    WORK_FILE_ID  = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
	    setTaskID(POST_ID);
	    setName(POST_ID + "_SingleBaseSendTask");

		// The class-wide state and stop-flag queries are copied into the inherited per-instance
		// fields.
		INSTANCE_QUERY_UPDATE_STATE_INFO       = QUERY_UPDATE_STATE_INFO;
		INSTANCE_QUERY_CHECK_STOP_FLAG         = QUERY_CHECK_STOP_FLAG;
	}


	/**
	 * Records the start state, then runs each start query with its ${...} placeholders filled from
	 * TASK_PROPERTY. A failure is rethrown, which stops the step.
	 */
	protected void execute_Startup() throws Exception {

            if(PROCESS_ALAM == true){
                Reporter.report(TASK_PROPERTY, TASK_PROPERTY.getProperty("USER_ID") +"/"+ TASK_PROPERTY.getProperty("POST_NAME") + " Start");
            }

            updateTaskState("90", "30");
    		eMsConnection emsConnection = null;

    		try {
    			emsConnection = ConnectionPool.getConnection();
    			emsConnection.executeUpdateList(QUERY_UPDATE_STATE_START, TASK_PROPERTY, "${", "}", false);

    		} catch (Exception se) {
    			log.error(getName(), se);
    			throw new Exception(se);
    		} finally {
    			if (emsConnection != null) emsConnection.recycle();
    		}

	}


	/**
	 * 작업 실행 마지막단에 작업 종료를 알리기 위해 호출된다.<br>
	 * @throws Exception <code>Exception</code>
	 */
	protected void execute_Finish() throws Exception {

            if(PROCESS_ALAM == true){
                Reporter.report(TASK_PROPERTY, TASK_PROPERTY.getProperty("USER_ID") +"/"+ TASK_PROPERTY.getProperty("POST_NAME") + " End");
            }

            updateTaskState("90", "40");
    		eMsConnection emsConnection = null;

    		try {
    			emsConnection = ConnectionPool.getConnection();
    			emsConnection.executeUpdateList(QUERY_UPDATE_STATE_END, TASK_PROPERTY, "${", "}", false);

    		} catch (Exception se) {
    			log.error(getName(), se);
    		} finally {
    			if (emsConnection != null) emsConnection.recycle();
    		}
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

	/**
	 * 발송에 필요한 TO LIST를 생성한다 <br>
	 * @throws Exception <code>Exception</code>
	 */
	protected void execute_ListMake() throws Exception {

		// 응용Logic에 따라 Bean을 가져온다.
	    ListMaker targetMaker = null;
	    // Factory code 6 picks the ListMaker for this task.
	    targetMaker = (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
	    // 재발송(RETRY, ERROR, HOLD)에는 만들 리스트가 없어 ListMaker 가 설정되지 않는다.
	    if (targetMaker != null) targetMaker.process(TASK_PROPERTY);
	    else setListMappingHeader(TASK_PROPERTY);
	}

	/**
	 * 리스트를 만든 발송의 스풀 헤더(ListMaker 가 만든 MAPPING 의 컬럼 이름)를 MAPPINGHEADER 로 둔다.
	 * 그 스풀 정보가 없으면 두지 않는다 (스풀 Task 의 기본 헤더).
	 */
	static void setListMappingHeader(Properties prop) throws Exception {
		SpoolInfo made = SpoolInfoManager.getSpoolInfo(prop.getProperty("POST_ID"));
		if (made != null) prop.setProperty("MAPPINGHEADER", made.getMappingHeader());
	}

    /**
     * 대상 고객을 DB로 부터 추출후 SPOOL FILE을 생성한다.<br>
     * @throws Exception <code>Exception</code>
     */
    protected void execute_ListLoad() throws Exception {
    	// TASK_ID and TASK_NAME are set to POST_ID plus "_SPOOLING" before the spool task is
    	// created, so it runs under those names.
    	TASK_PROPERTY.setProperty("TASK_ID", TASK_PROPERTY.getProperty("POST_ID")+"_SPOOLING");
    	TASK_PROPERTY.setProperty("TASK_NAME", TASK_PROPERTY.getProperty("POST_ID")+"_SPOOLING");
    	SpoolControlTask task = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
    	task.setTaskProperty(TASK_PROPERTY);
        try {
    		task.internal_execute();
        } catch (Throwable error) {
    	    log.error(getName(), error);
            error.printStackTrace();
        }

        mailSpoolInfo = task.getSpoolInfo();
        SpoolInfoManager.putSpoolInfo(mailSpoolInfo, false);
    }

	/**
	 * 발송 컨텐츠를 생성하여 등록한다.<br>
	 * @throws Exception <code>Exception</code>
	 */
	protected void execute_ContentLoad() throws Exception {

		updateTaskState("91", "91", "Start ContentMake");
		TASK_PROPERTY.setProperty("TASK_ID", TASK_PROPERTY.getProperty("POST_ID")+"_CONTENTS");
		TASK_PROPERTY.setProperty("TASK_NAME", TASK_PROPERTY.getProperty("POST_ID")+"_CONTENTS");

		String send_state = TASK_PROPERTY.getProperty("SEND_STATE");
		String send_type  = TASK_PROPERTY.getProperty("SEND_TYPE");

		ContentPD targetContentPD = (ContentPD)mercury.contents.common.basic.InstanceFactory.getInstance(send_type, send_state, (short) 5);
		targetContentPD.process(TASK_PROPERTY);

		ContentInfo sendContentInfo = targetContentPD.getContentInfo();
		ContentInfoManager.registContentInfo(sendContentInfo);
		if (log.isDebugEnabled()) {
			log.debug("call execute_ContentLoad");
		}

	}
}

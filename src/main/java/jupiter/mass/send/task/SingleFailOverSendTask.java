/*
 * A retry variant of the single send task that reuses the parent's list and spool steps. It
 * changes the naming so that work files read "_real_retry_" and the task name ends in
 * "_SingleFailOverSendTask". Startup records a retry state and runs retry start queries without
 * sending a start report. Content loading records its own state and renames only TASK_ID.
 */
package jupiter.mass.send.task;

import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.util.Cal;

public class SingleFailOverSendTask extends SingleBaseSendTask {

	private static final Logger log = LoggerFactory.getLogger(SingleFailOverSendTask.class);

	protected static List QUERY_UPDATE_STATE_RETRY_START = null;

    public SingleFailOverSendTask() throws Exception {
        super();
    }

    static {
        try {
        	// If this query fails to load, the error is only logged and the list stays null.
        	QUERY_UPDATE_STATE_RETRY_START = SqlManager.getMultiQuery( "WINDFORCE_COMMON", "QUERY_UPDATE_STATE_RETRY_START");
        } catch (Exception ignore) {
            log.error(ignore.getMessage());
        }
    }

    /**
    *
    * @param prop Properties
    */
    public void setTaskProperty(Properties prop) {

       TASK_PROPERTY = prop;

	   POST_ID       = TASK_PROPERTY.getProperty("POST_ID");
	   CHANNEL_TYPE  = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
	   LIST_TABLE    = TASK_PROPERTY.getProperty("LIST_TABLE");

	   setTaskID(POST_ID);
	   setName(POST_ID + "_SingleFailOverSendTask");

       // For POST_ID "P1", the work file id is "P1_real_retry_" followed by the serial date.
       WORK_FILE_ID  = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());

	   INSTANCE_QUERY_UPDATE_STATE_INFO       = QUERY_UPDATE_STATE_INFO;
	   INSTANCE_QUERY_CHECK_STOP_FLAG         = QUERY_CHECK_STOP_FLAG;
    }

    /**
     * Failures in the retry start queries are logged and not rethrown, so the task carries on
     * after them.
     */
    protected void execute_Startup() throws Exception {
		updateTaskState("90", "36");
		eMsConnection emsConnection = null;

		try {
			emsConnection = ConnectionPool.getConnection();
			emsConnection.executeUpdateList(QUERY_UPDATE_STATE_RETRY_START, TASK_PROPERTY, "${", "}", false);
		} catch (Exception se) {
			log.error(getName(), se);
		} finally {
			if (emsConnection != null) emsConnection.recycle();
		}
	}

    /**
     * 재발송용 컨텐츠를 생성하여 등록한다.<br>
     * @throws Exception <code>Exception</code>
     */
    protected void execute_ContentLoad() throws Exception {

    	// Only TASK_ID is renamed here, so TASK_NAME keeps the value it already had.
    	updateTaskState("34", "34", "Start ContentMake");
    	TASK_PROPERTY.setProperty("TASK_ID", TASK_PROPERTY.getProperty("POST_ID")+"_CONTENTS");

    	String send_state = TASK_PROPERTY.getProperty("SEND_STATE");
    	String send_type  = TASK_PROPERTY.getProperty("SEND_TYPE");

    	ContentPD targetContentPD = (ContentPD)InstanceFactory.getInstance(send_type, send_state, (short) 5);
    	targetContentPD.process(TASK_PROPERTY);

    	ContentInfo sendContentInfo = targetContentPD.getContentInfo();
    	ContentInfoManager.registContentInfo(sendContentInfo);

    }
}

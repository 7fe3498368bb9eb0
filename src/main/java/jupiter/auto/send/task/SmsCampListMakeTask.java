/*
 * Prepares the content and target list of a campaign SMS post without sending it.
 * execute_ContentLoad builds and registers the content and stores its config path through
 * QUERY_UPDATE_CONTENT_CONF. execute_ListLoad runs a SpoolControlTask and keeps its spool info in
 * mailSpoolInfo. Startup and finish both set state 41, passing 10 and 20. execute_ListSend is
 * empty here, and the stop-check and pool methods throw.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;

import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.task.SpoolControlTask;

public class SmsCampListMakeTask extends AutoBaseSendTask {
	private static final Logger log = LoggerFactory.getLogger(SmsCampListMakeTask.class);
	
	/**
	 * Loaded once in the static block; if loading fails, the process exits.
	 */
	public static String QUERY_UPDATE_CONTENT_CONF = null;
	
    static {
    	try{
    			QUERY_UPDATE_CONTENT_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_CONTENT_CONF");
    	}catch(Exception e) {
    		log.error(e.getMessage());
    		System.exit(1);
    	}
	}
	
	public SmsCampListMakeTask() throws Exception {
		super();
	}
	
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
		// Adding the millisecond clock makes each run for the same POST_ID get its own task id.
		setTaskID(POST_ID + System.currentTimeMillis());
		setName(POST_ID + "_SmsCampListMakeTask");
		// Only the state-update query is set; no stop-flag query is needed, because
		// execute_StopCheck is not used here.
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
	}
	
	protected void execute_ContentLoad() throws Exception {
		ContentPD targetContentPD = (ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
		targetContentPD.process(TASK_PROPERTY);
		SEND_CONTENT_INFO = targetContentPD.getContentInfo();
		ContentInfoManager.registContentInfo(SEND_CONTENT_INFO);
 
		// Looks up the content just registered by POST_ID to get the config path it was written
		// to.
		String content_conf = ContentInfoManager.getContentInfo(POST_ID).getContentInfoPath();
		eMsStatement  stmt = null;
		eMsConnection emsConnection = null;
		
		try{
			emsConnection = ConnectionPool.getConnection();
			stmt = emsConnection.createStatement();
			
			// The query can only fill placeholders for these three keys. A missing POST_ID or
			// MSG_TYPE makes setProperty throw NullPointerException, which the catch below logs.
			Properties prop = new Properties();
			prop.setProperty("CONTENT_CONF", content_conf);
			prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
			prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));
			// TMP_STRING_BUFFER is a shared buffer, so it is cleared before reuse.
			TMP_STRING_BUFFER.setLength(0);
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_CONTENT_CONF, prop, "${", "}", true, false);
			stmt.executeUpdate(TMP_STRING_BUFFER.toString());
		}catch(Exception e) {
			// The update error is only logged, so the content stays registered and the task goes
			// on.
			log.error(getName(), e);
		}finally{
			if (emsConnection != null) {
				emsConnection.recycleStatement(stmt);
				emsConnection.recycle();
			}
		}
	}

	protected void execute_ListLoad() throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		targetTask.internal_execute();
		mailSpoolInfo = targetTask.getSpoolInfo();
	}

	protected void execute_Startup() throws Exception{
		// Passes 41 and 10 to updateTaskState.
		updateTaskState("41", "10");
	}
	
	protected void execute_SendStartUpdate() throws Exception{
	}
	
	protected void execute_Finish() throws Exception{
		// Passes 41 and 20 to updateTaskState.
		updateTaskState("41", "20");
	}
	
	/**
	 * These two methods serve only the sending loop; since execute_ListSend below does nothing,
	 * the shown code never calls them.
	 */
	protected boolean execute_StopCheck(){
		throw new RuntimeException("NOT IMPLEMENT METHOD");
	}
	
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		throw new RuntimeException("NOT IMPLEMENT METHOD");
	}

	/**
	 * Left empty: this task only prepares content and list spools.
	 */
	protected synchronized void execute_ListSend() throws Exception {}
}

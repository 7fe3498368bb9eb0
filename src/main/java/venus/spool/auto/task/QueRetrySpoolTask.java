/*
 * Configures an AutoBaseSpoolTask subclass whose list load runs the COMMON
 * QUERY_SELECT_QUE_RETRY_LIST query; setTaskProperty adopts the caller's properties, names the
 * task after its POST_ID and presets the shared spool analyzer.
 */
package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class QueRetrySpoolTask extends AutoBaseSpoolTask
{
	private static final Logger log = LoggerFactory.getLogger(QueRetrySpoolTask.class);
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SQL QUERYS
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	static protected String QUERY_SELECT_QUE_RETRY_LIST = null;

	
	/**
	 * Unlike the other tasks, a failed lookup is only logged. The query stays null, the class
	 * still loads, and setTaskProperty then refuses to configure the task.
	 */
	static
	{
		try
		{
			QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_QUE_RETRY_LIST");			
		}
		catch(Exception ignore)
		{
		    log.error(ignore.getMessage());
		}
	}
	

	public QueRetrySpoolTask() 	throws Exception { super(); }

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 작업 정보를 설정한다..
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	public void setTaskProperty(Properties prop) 
	{
		if (QUERY_SELECT_QUE_RETRY_LIST == null) {
			throw new IllegalStateException("QUERY_SELECT_QUE_RETRY_LIST is not configured");
		}
		// Keeps the caller's Properties object itself rather than merging into an existing one, so
		// later changes by either side are visible to both.
		TASK_PROPERTY = prop;

		// SCHEDULE INFORMATION
		POST_ID 		= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE	= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE		= TASK_PROPERTY.getProperty("LIST_TABLE");
		// POST_ID must be present or concat throws NullPointerException; P100 gives
		// P100_real_error_ followed by Cal.getSerialDate().
		WORK_FILE_ID 	= POST_ID.concat("_real_error_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID + "_AutoErrorSendTask");
		
		SELECT_TARGET_LIST_QUERY 	= QUERY_SELECT_QUE_RETRY_LIST;		
		// No list state update query is set, while the state-info update uses the inherited
		// QUERY_UPDATE_STATE_INFO.
		UPDATE_TARGET_LIST_QUERY 	= null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		
		SPOOL_ANALYZER.setSendType("AUTO");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// The limit date is QUE_CLOSE_DATE when that property is given, otherwise
		// Cal.getAddDayDate(1).
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",Cal.getAddDayDate(1)));
		
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		
		// rowid, os and notiflag are inherited fields that are not read from prop here, so the
		// analyzer gets whatever values they already hold.
		SPOOL_ANALYZER.setRowid(rowid);
		SPOOL_ANALYZER.setOs(os);
		SPOOL_ANALYZER.setNotiflag(notiflag);
	
		// The step starts at 1 here, where the other spool tasks start at 0.
		SPOOL_ANALYZER.setStep(1);
	}
}

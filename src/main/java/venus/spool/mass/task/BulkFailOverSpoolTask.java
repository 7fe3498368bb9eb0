/*
 * Spools a bulk post again for the targets picked by the retry query, keeping the base task's
 * addSpool. Its setup matches the base task except for three things: the select query, a work-file
 * id prefixed "_real_re_bulk_", and its own state codes. Those codes are 34 at start, 35 on
 * success and 41 on failure. Step 0 and next-spool generation "Y" stay as in the base.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class BulkFailOverSpoolTask extends  BulkBaseSpoolTask{

	private static final Logger log = LoggerFactory.getLogger(BulkFailOverSpoolTask.class);
	/**
     * 재시도 대상자 추출 쿼리
     */
    protected static String QUERY_SELECT_BULK_RETRY_LIST                                    	= null;
    
	static{
		try{
    		// Loaded at class initialisation; if the lookup fails, the error message is logged and
    		// the query stays null.
    		QUERY_SELECT_BULK_RETRY_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_BULK_RETRY_LIST");
    	}
    	catch(Exception e){
    		log.error(e.getMessage());
    	}
	};
    	    
    public BulkFailOverSpoolTask() throws Exception{
        super();         
        
        log.isDebugEnabled();
    }

    public void setTaskProperty(Properties task_property){
        
        TASK_PROPERTY                               = task_property;
        POST_ID			                            = TASK_PROPERTY.getProperty("POST_ID");        
        CHANNEL_TYPE	                            = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE                                  = TASK_PROPERTY.getProperty("LIST_TABLE");        

        // The distinct "_real_re_bulk_" prefix keeps this task's work files apart from the base
        // and error tasks; for POST_ID "P1" it gives "P1_real_re_bulk_" plus the serial date.
        WORK_FILE_ID                                = POST_ID.concat("_real_re_bulk_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);

        setName(new StringBuilder(String.valueOf(POST_ID)).append("_BulkFailOverSpoolTask").toString());
        
        SELECT_TARGET_LIST_QUERY                    = QUERY_SELECT_BULK_RETRY_LIST;
        UPDATE_TARGET_LIST_QUERY                    = null;       
        INSTANCE_QUERY_UPDATE_STATE_INFO            = QUERY_UPDATE_STATE_INFO;  
        
        SPOOL_ANALYZER.setSendType("BULK");
        // Keeps next-spool generation on, like the base task, so this pass behaves as a regular
        // send, not as a repost.
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",Cal.getAddDayDate(1)));
        SPOOL_ANALYZER.setPostID(POST_ID);
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        SPOOL_ANALYZER.setStep(0);//0기본,
        

        // Only the start and success codes differ from the error and hold tasks; the failure code
        // 41 is shared with them.
        startTaskState = "34";
        endSuccessTaskState = "35";
        endFailTaskState = "41";
    }   
    
}

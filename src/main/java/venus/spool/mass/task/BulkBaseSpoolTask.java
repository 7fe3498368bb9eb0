/*
 * Configures a bulk send task from task properties and writes one multi-recipient spool record per
 * target row. setTaskProperty reads POST_ID, CHANNEL_TYPE and LIST_TABLE, derives the work-file id
 * and task name, and selects the bulk-list query with no update query. It then primes
 * SPOOL_ANALYZER with send type BULK, next-spool generation "Y", step 0 and a limit date. addSpool
 * copies each row's token and member id into the analyzer and appends the composed record.
 * Subclasses override setTaskProperty to swap the query, step and state codes.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class BulkBaseSpoolTask extends SingleBaseSpoolTask{

	private static final Logger log = LoggerFactory.getLogger(BulkBaseSpoolTask.class);
	/**
	 *	대량 발송 대상자 추출 쿼리.
	 */
	protected static String QUERY_SELECT_BULK_LIST                                   = null;

	static{
		try{
    		// A load failure is only logged, so the class still initialises with the query left
    		// null.
    		QUERY_SELECT_BULK_LIST 		                = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_BULK_LIST");
    	}
    	catch(Exception e){
    		log.error(e.getMessage());
    	}
	};
    	    
    public BulkBaseSpoolTask() throws Exception{
        super();         
        
        log.isDebugEnabled();
    }
    
    public void setTaskProperty(Properties task_property){
        
        TASK_PROPERTY                               = task_property;
        POST_ID			                            = TASK_PROPERTY.getProperty("POST_ID");        
        CHANNEL_TYPE	                            = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE                                  = TASK_PROPERTY.getProperty("LIST_TABLE");        

        // POST_ID must be present, since concat is called on it; for "P1" the id is
        // "P1_real_bulk_" followed by Cal.getSerialDate().
        WORK_FILE_ID                                = POST_ID.concat("_real_bulk_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);

        setName(new StringBuilder(String.valueOf(POST_ID)).append("_BulkBaseSpoolTask").toString());
        
        SELECT_TARGET_LIST_QUERY                     = QUERY_SELECT_BULK_LIST;
        UPDATE_TARGET_LIST_QUERY                     = null;       
        INSTANCE_QUERY_UPDATE_STATE_INFO             = QUERY_UPDATE_STATE_INFO;  
        
        APPEND_TOTAL_SPOOL                           = false;

        SPOOL_ANALYZER.setSendType("BULK");
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        // When QUE_CLOSE_DATE is absent, the limit date falls back to Cal.getAddDayDate(1).
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",Cal.getAddDayDate(1)));
        SPOOL_ANALYZER.setPostID(POST_ID);
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        SPOOL_ANALYZER.setStep(0);//0기본,
    }    
    
    /**
     *	대량 발송에서는 별도 로그를 찍지 않는다. 
     */
    protected void  addSpool(Properties value_info)throws Exception{

        // Each row must carry TMS_M_TOKEN and TMS_M_ID; the analyzer is shared, so these values
        // overwrite the previous row's before composing.
        SPOOL_ANALYZER.setTokenID(value_info.getProperty("TMS_M_TOKEN"));
        
    	SPOOL_ANALYZER.setMemberID(value_info.getProperty("TMS_M_ID"));

        appendSpooler(SPOOL_ANALYZER.composeMultiRcptSend());                                   
    }
    
}

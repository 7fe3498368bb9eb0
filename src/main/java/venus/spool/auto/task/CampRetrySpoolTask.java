package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

/**
 * <pre>
 * Service Name : CampRetrySpoolTask
 * Description  : 캠페인 재발송 스풀 생성 TASK 클래스 
 * </pre>
 */
public class CampRetrySpoolTask extends CampBaseSpoolTask {
    private final static Logger   log                                    = LoggerFactory.getLogger(CampRetrySpoolTask.class);

    protected  static String      QUERY_SELECT_RETRY_SEND_LIST           = null;
    
    static {
        // A lookup failure is only logged; the class still loads, the select query stays null and
        // setTaskProperty then refuses to configure the task.
        try {
            QUERY_SELECT_RETRY_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_RETRY_SEND_LIST");
        }catch(Exception ignore) {
            log.error(ignore.getMessage());
        }
    }
    
	public CampRetrySpoolTask() throws Exception {
		super();
	}
	
	/**
	 * 전달받은 속성을 TASK_PROPERTY에 병합하고 
	 * 현재 TASK의 설정 내용을 맵핑한다.
	 */
	@Override
	public void setTaskProperty(final Properties prop) {
		if (QUERY_SELECT_RETRY_SEND_LIST == null) {
			throw new IllegalStateException("QUERY_SELECT_RETRY_SEND_LIST is not configured");
		}
						
		// Like the queue-error retry, this does not call super.setTaskProperty, so the stop-flag
		// query is not assigned here.
		if(TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}
        
		if(prop != null) {
		    TASK_PROPERTY.putAll(prop);
		}
		// 메일 전송 작업의 post_id 
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        // 메일 전송 작업의 유형 
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
        		
        // "_real_retry_" keeps this spool file apart from the base and queue-error files of the
        // same POST_ID.
        WORK_FILE_ID           = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());
		setTaskID(POST_ID);  
		
		setName(POST_ID + "_CampRetrySendTask");

        // Only the select query is replaced; the filter update queries and the divide query are
        // not assigned here.
        SELECT_TARGET_LIST_QUERY      = QUERY_SELECT_RETRY_SEND_LIST;
        
        UPDATE_TARGET_LIST_QUERY      = null;
      
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
        
        APPEND_TOTAL_SPOOL            = true; 
        
        SPOOL_ANALYZER.setSendType("CAMP");

        // Unlike the queue-error retry, a follow-up spool is requested and step stays 0.
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        
        // If QUE_CLOSE_DATE is absent, the next day's date is used.
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",Cal.getAddDayDate(1)));
        
        SPOOL_ANALYZER.setPostID(POST_ID);
        
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        
        SPOOL_ANALYZER.setRowid(rowid); 
        
        SPOOL_ANALYZER.setStep(0);
        
	}

}

package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

/**
 * <pre>
 * Service Name : CampQueRetrySpoolTask
 * Description  : 큐 에러 자동 재발송 스풀 생성 TASK 클래스 
 * </pre>
 */
public class CampQueRetrySpoolTask extends CampBaseSpoolTask {
    private final static Logger   log                                    = LoggerFactory.getLogger(CampQueRetrySpoolTask.class);

    protected  static String      QUERY_SELECT_QUE_RETRY_LIST            = null;
    
    static {
        // Unlike the base class, a lookup failure here is only logged; the class still loads, the
        // query stays null and setTaskProperty then refuses to configure the task.
        try {
            QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_QUE_RETRY_LIST");
        } catch (Exception ignore) {
            log.error(ignore.getMessage());
        }
    }
    
	public CampQueRetrySpoolTask() throws Exception {
		super();
	}
	
	/**
	 * 전달받은 속성을 TASK_PROPERTY에 병합하고 
	 * 현재 TASK의 설정 내용을 맵핑한다.
	 */
	@Override
	public void setTaskProperty(final Properties prop) {
		if (QUERY_SELECT_QUE_RETRY_LIST == null) {
			throw new IllegalStateException("QUERY_SELECT_QUE_RETRY_LIST is not configured");
		}
						
		// super.setTaskProperty is not called, so INSTANCE_QUERY_CHECK_STOP_FLAG and the divide
		// query are not assigned here.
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

        // "_real_error_" keeps this spool file apart from the base and retry files of the same
        // POST_ID.
        WORK_FILE_ID           = POST_ID.concat("_real_error_").concat(Cal.getSerialDate());
		setTaskID(POST_ID);
		
        setName(POST_ID + "_CampErrorSendTask");
		
		SELECT_TARGET_LIST_QUERY      = QUERY_SELECT_QUE_RETRY_LIST;
		
        UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER; 
        
        UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET; 
        
		UPDATE_TARGET_LIST_QUERY      = null;
        
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
        
        APPEND_TOTAL_SPOOL            = true; 
          
        SPOOL_ANALYZER.setSendType("CAMP");
        
        // Queue-error retries are final, so no follow-up spool is requested.
        SPOOL_ANALYZER.setNextSpoolGenerate("N");            // Next Spool 생성 안함 
        
        // QUE_CLOSE_DATE 값이 없으면 다음 날짜를 사용한다.
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",Cal.getAddDayDate(1)));
        
        SPOOL_ANALYZER.setPostID(POST_ID);
        
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        
        // rowid is passed as it stands when this runs.
        SPOOL_ANALYZER.setRowid(rowid); 
        
        // Step 1 marks this run apart from the step 0 base and retry runs.
        SPOOL_ANALYZER.setStep(1);
    
	}  

}

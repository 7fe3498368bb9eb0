/*
 * Builds the real campaign spool from a database target list. The static block loads the shared
 * SQL texts once. setTaskProperty then points the inherited query slots and SPOOL_ANALYZER at
 * those texts for one POST_ID. addSpool turns each target row it receives into one spool line.
 * execute_Finish writes the registered spool info path back to the database through
 * QUERY_UPDATE_SPOOL_CONF.
 */
package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

/**
 * <pre>
 * Service Name : CampBaseSpoolTask
 * Description  : 캠페인 BASE 스풀 생성 TASK 클래스 
 * </pre>
 */
public class CampBaseSpoolTask extends AbstractDbSpoolTask {
    private final static Logger   log                                    = LoggerFactory.getLogger(CampBaseSpoolTask.class);

    /**
     * These query texts are shared by every instance and all come from the COMMON group; the List
     * fields hold multi-statement queries from getMultiQuery.
     */
    public  static List           QUERY_UPDATE_STATE_START               = null;
    public  static List           QUERY_UPDATE_STATE_END                 = null;
    public  static List           QUERY_UPDATE_STATE_INFO                = null;
    public  static String         QUERY_SELECT_BASE_SEND_LIST            = null;
    public  static String         QUERY_SELECT_BASE_DIVIDE_SEND_LIST     = null;
    public  static String         QUERY_UPDATE_MKT_N_FILTER              = null; 
    public  static String         QUERY_UPDATE_SCHD_FILTERED_TARGET      = null; 
    public  static String         QUERY_CHECK_STOP_FLAG                  = null;
    protected   static String     QUERY_UPDATE_SPOOL_CONF                = null;
    
    static {
        // Any lookup failure logs the message and ends the JVM with status 1, so the class is
        // never used with a partially loaded set of queries.
        try {
            QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");
            QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");
            QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
            QUERY_UPDATE_STATE_INFO  = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
            QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");
            QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");
            QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON", "QUERY_UPDATE_MKT_N_FILTER");
            QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
            QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");
        } catch (Exception e) {
            log.error(e.getMessage());
            System.exit(1);
        }
    }
    
	/**
	 * These are per-instance references to the stop-flag and state-info queries, filled from the
	 * static values in setTaskProperty.
	 */
	protected String       INSTANCE_QUERY_CHECK_STOP_FLAG            = null;
    protected List         INSTANCE_QUERY_UPDATE_STATE_INFO          = null;
    
	public CampBaseSpoolTask() throws Exception {
		super();
	}
	
	/**
	 * 전달받은 속성을 TASK_PROPERTY에 병합하고 
	 * 현재 TASK의 설정 내용을 맵핑한다.
	 */
	@Override
	public void setTaskProperty(final Properties prop) {
		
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
        
        // 스풀 생성 쿼리를 날리는 LIST TABLE 값
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

        // POST_ID is required here; for POST_ID P1 the work file id is P1_real_one_ followed by
        // Cal.getSerialDate().
        WORK_FILE_ID           = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
		
		setTaskID(POST_ID);

        setName(POST_ID + "_CampBaseSpoolTask");
		
		// The inherited slots point at the base-send select and divide queries and at the two
		// filter updates, UPDATE_TARGET_LIST_QUERY is left null, and APPEND_TOTAL_SPOOL is
		// enabled.
		SELECT_TARGET_LIST_QUERY        = QUERY_SELECT_BASE_SEND_LIST; 
		
        SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;

        UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER; 
        
        UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET; 
        
        UPDATE_TARGET_LIST_QUERY        = null;
        
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
        
        APPEND_TOTAL_SPOOL              = true; 
        
        INSTANCE_QUERY_CHECK_STOP_FLAG  = QUERY_CHECK_STOP_FLAG;
           
        // SPOOL_ANALYZER is configured once per task with send type CAMP, next-spool generation Y
        // and step 0; addSpool later fills in only the per-recipient fields.
        SPOOL_ANALYZER.setSendType("CAMP");
        
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        
        // QUE_CLOSE_DATE 값이 없으면 다음 날짜를 사용한다.
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",Cal.getAddDayDate(1)));

        SPOOL_ANALYZER.setPostID(POST_ID);
        
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        
        SPOOL_ANALYZER.setStep(0);

	}
		
	
    /**
     * @param prop 대상자 한 건의 정보
     * @throws Exception
     */
    @Override
    protected void addSpool(Properties prop) throws Exception {
        // The analyzer holds only the current row, so every field is overwritten before
        // composeSingleRcptSend reads it; TOTAL_SPOOL_LINE supplies the mapping data for the
        // composed line.
        SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
        SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
        SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
        SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
        SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
        SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
        
        SPOOL_ANALYZER.setMapping(prop.getProperty("TOTAL_SPOOL_LINE"));
        appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
    }

    /* (non-Javadoc)
     * @see venus.spool.common.task.AbstractDbSpoolTask#execute_Startup()
     */
    @Override
    protected void execute_Startup() throws Exception {
    }
    
    /* (non-Javadoc)
     * @see venus.spool.common.task.AbstractDbSpoolTask#execute_Finish(boolean)
     */
    @Override
    protected void execute_Finish(boolean success) throws Exception {
        // This runs whether or not the spool succeeded: it fills POST_ID, MSG_TYPE and this
        // POST_ID's registered spool info path into QUERY_UPDATE_SPOOL_CONF and executes the
        // resulting update.
        eMsStatement stmt = null;
        
        try {
            stmt = EMS_CONNECTION.createStatement();
            
            Properties prop = new Properties();
            
            // Properties rejects null values, so a missing POST_ID or MSG_TYPE raises
            // NullPointerException, which the catch below logs.
            prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
            prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));
            
            prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(
                    TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());
            
            // TMP_STRING_BUFFER is a shared buffer, so it is emptied before the ${name}
            // placeholders in the template are replaced with values from prop.
            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, 
                    QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);
            
            stmt.executeUpdate(TMP_STRING_BUFFER.toString());
            
        } catch (Exception e) {
            // Errors are logged and not rethrown, so execute_Finish never fails its caller, and
            // the finally block recycles the statement in every case.
            log.error(getName(), e);
        } finally {
            EMS_CONNECTION.recycleStatement(stmt);
        }
    }
    
    
}

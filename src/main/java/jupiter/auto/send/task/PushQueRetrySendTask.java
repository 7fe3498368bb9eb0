/*
 * Retries push sends on top of SmsAutoBaseSendTask. setTaskProperty copies ids from the properties
 * and installs the shared QUERY_UPDATE_STATE_INFO list as the instance's state-update queries.
 * execute_ListLoad rebuilds the spool using the mapping header that SpoolInfoManager holds for
 * POST_ID. Startup and finish record state pairs through updateTaskState, and the stop check
 * always returns false.
 */
package jupiter.auto.send.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;


public class PushQueRetrySendTask extends SmsAutoBaseSendTask {
    private static final Logger log = LoggerFactory.getLogger(PushQueRetrySendTask.class);
    
    private static List QUERY_UPDATE_STATE_INFO = null;
    
    static {
        try {
            // A failed lookup is only logged, which leaves the list null for every instance's
            // state updates.
            QUERY_UPDATE_STATE_INFO     = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
        
        } catch(Exception ignore) {
            log.error(ignore.getMessage());
        }
    }

    public PushQueRetrySendTask() throws Exception {
    }

    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY   = prop;
        POST_ID         = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE    = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE      = TASK_PROPERTY.getProperty("LIST_TABLE");

        WORK_FILE_ID    = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
        
        setTaskID(POST_ID);
        setName(POST_ID + "_SmsQueRetrySendTask");
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

    }
    
    

    
    protected void execute_ListLoad() throws Exception {
        SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
        // SpoolInfoManager must already hold spool info for POST_ID. Its header is copied into
        // MAPPINGHEADER before the target task reads TASK_PROPERTY.
        TASK_PROPERTY.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        targetTask.internal_execute();
        
        mailSpoolInfo = targetTask.getSpoolInfo();
    }

    protected void execute_RegistContents() throws Exception {

        // Fails the task when no content info was loaded for this send.
        if(SEND_CONTENT_INFO == null) {
            throw new RuntimeException("CONTENT INFO NOT FOUND");
        }
    }
    
    protected void execute_Startup() throws Exception {
        updateTaskState("90", "46");
    } 
  
    
    protected void execute_Finish() throws Exception {
        updateTaskState("90", "40");
    }
    
    protected boolean execute_StopCheck() {
        
        return false;
    }
    
}

/*
 * Retries push sends on top of SmsAutoBaseSendTask, using the inherited QUERY_UPDATE_STATE_INFO as
 * the instance's state-update queries. It rebuilds the spool from the mapping header that
 * SpoolInfoManager holds for POST_ID, and it writes state 90/36 at startup. Finish and stop
 * handling come from the superclass.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;


public class PushRetrySendTask extends SmsAutoBaseSendTask {
  public PushRetrySendTask() throws Exception {
    super();
  }
  
  public void setTaskProperty(Properties prop) {
		
		  TASK_PROPERTY = prop;
      POST_ID = TASK_PROPERTY.getProperty("POST_ID");
      CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
      LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
      // For example, POST_ID "P1" yields "P1_real_retry_" plus the serial date; POST_ID must be
      // present, or concat throws.
      WORK_FILE_ID = POST_ID.concat("_real_retry_")
                            .concat(Cal.getSerialDate());
      
      setTaskID(POST_ID);
      setName(POST_ID + "_AutoSmsRetrySendTask");
      INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
  }

 protected void execute_ListLoad() throws Exception {
      SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7); 
      // SpoolInfoManager must already hold spool info for POST_ID, or getMappingHeader is called
      // on null.
      TASK_PROPERTY.setProperty("MAPPINGHEADER",SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());
      targetTask.setTaskProperty(TASK_PROPERTY);
      targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
      targetTask.internal_execute();
      
      mailSpoolInfo = targetTask.getSpoolInfo();
  }

  protected void execute_Startup() throws Exception {
      
      updateTaskState("90", "36");
  }
}

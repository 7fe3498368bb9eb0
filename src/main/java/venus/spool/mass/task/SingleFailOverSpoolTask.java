/*
 * Reruns a one-to-one send with the base task's target list query, changing the work file ID and
 * the state codes. The work file ID uses _real_retry_ in place of _real_one_, and startup requires
 * this task's start code instead of the base one.
 */
package venus.spool.mass.task;

import java.util.Properties;

import pluto.util.Cal;

	public class SingleFailOverSpoolTask  extends SingleBaseSpoolTask{
		
		public SingleFailOverSpoolTask() throws Exception {
			super();
		}
		
		public void setTaskProperty(Properties prop) {
			TASK_PROPERTY = prop;
			POST_ID = TASK_PROPERTY.getProperty("POST_ID");
			CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
			LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
			WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());
			REAL_POST_ID = prop.getProperty("REAL_POST_ID");
			AB_ID = prop.getProperty("AB_ID");
			setTaskID(POST_ID);
			setName(POST_ID+"_SingleFailOverSpoolTask");
			SELECT_TARGET_LIST_QUERY = QUERY_SELECT_ONE_TO_ONE_LIST;
			UPDATE_TARGET_LIST_QUERY = null;
			INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
			APPEND_TOTAL_SPOOL = true;
			SPOOL_ANALYZER.setSendType("MASS");
			SPOOL_ANALYZER.setNextSpoolGenerate("Y");
			SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
			SPOOL_ANALYZER.setPostID(POST_ID);
			SPOOL_ANALYZER.setListTable(LIST_TABLE);
			SPOOL_ANALYZER.setStep(0);
			
			// These replace the base codes, so execute_Startup checks the start code and
			// execute_Finish writes the end codes; the fail code matches the error and hold tasks.
			startTaskState = "34";
			endSuccessTaskState = "36";
			endFailTaskState = "41";
		}
	}

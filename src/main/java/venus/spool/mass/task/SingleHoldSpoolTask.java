/*
 * Spools one-to-one rows picked by a hold-retry query loaded at class load, reusing the base
 * task's startup, row and finish steps. Unlike the error task, it sets next-spool generation to N.
 * It also always uses the limit date 19000101, whatever QUE_CLOSE_DATE holds.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

	public class SingleHoldSpoolTask  extends SingleBaseSpoolTask{
		private static final Logger log = LoggerFactory.getLogger(SingleHoldSpoolTask.class);
		protected static String QUERY_SELECT_QUE_RETRY_LIST = null;

		static {
			QUERY_SELECT_QUE_RETRY_LIST = null;
			// A failed lookup is logged and leaves the select query null.
			try {
				QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_ONE_TO_ONE_HOLD_RETRY_LIST");
			} catch (Exception ignore) {
				log.error(ignore.getMessage());
			}
		}
		
		public SingleHoldSpoolTask() throws Exception {
			super();
		}
		
		public void setTaskProperty(Properties prop) {
			TASK_PROPERTY = prop;
			POST_ID = TASK_PROPERTY.getProperty("POST_ID");
			CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
			LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
			setTaskID(POST_ID);
			setName(POST_ID+"_SingleErrorSpoolTask");
			SELECT_TARGET_LIST_QUERY = QUERY_SELECT_QUE_RETRY_LIST;
			UPDATE_TARGET_LIST_QUERY = null;
			INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
			APPEND_TOTAL_SPOOL = true;
			WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
			SPOOL_ANALYZER.setSendType("MASS");
			SPOOL_ANALYZER.setNextSpoolGenerate("N");
			SPOOL_ANALYZER.setLimitDate("19000101");
			SPOOL_ANALYZER.setPostID(POST_ID);
			SPOOL_ANALYZER.setListTable(LIST_TABLE);
			SPOOL_ANALYZER.setStep(1);
			
			
			// The start code is the same as the error task's, while the success code differs.
			startTaskState = "44";
			endSuccessTaskState = "45";
			endFailTaskState = "41";
		}
	}

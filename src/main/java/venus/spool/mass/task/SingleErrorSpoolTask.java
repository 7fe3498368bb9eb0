/*
 * Re-sends one-to-one rows through the base task's flow, selecting them with a queue-retry query
 * loaded here instead of the base list query. Its setTaskProperty sets analyzer step 1 and a limit
 * date that defaults to 19000101 when QUE_CLOSE_DATE is absent. It also sets its own start,
 * success and fail state codes, so startup accepts only jobs already in its start code.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

	public class SingleErrorSpoolTask  extends SingleBaseSpoolTask{
		private static final Logger log = LoggerFactory.getLogger(SingleErrorSpoolTask.class);
		protected static String QUERY_SELECT_QUE_RETRY_LIST;

		static {
			QUERY_SELECT_QUE_RETRY_LIST = null;
			// A failed lookup is only logged, leaving the select query null.
			try {
				QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_ONE_TO_ONE_QUE_RETRY_LIST");
			} catch (Exception ignore) {
				log.error(ignore.getMessage());
			}
		}
		
		public SingleErrorSpoolTask() throws Exception {
			super();
		}
		
		public void setTaskProperty(Properties prop) {
			TASK_PROPERTY = prop;
			POST_ID = TASK_PROPERTY.getProperty("POST_ID");
			CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
			LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
			REAL_POST_ID = prop.getProperty("REAL_POST_ID");
			AB_ID = prop.getProperty("AB_ID");
			setTaskID(POST_ID);
			setName(POST_ID+"_SingleErrorSpoolTask");
			SELECT_TARGET_LIST_QUERY = QUERY_SELECT_QUE_RETRY_LIST;
			UPDATE_TARGET_LIST_QUERY = null;
			INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
			APPEND_TOTAL_SPOOL = true;
			WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
			SPOOL_ANALYZER.setSendType("MASS");
			SPOOL_ANALYZER.setNextSpoolGenerate("Y");
			SPOOL_ANALYZER.setLimitDate(prop.getProperty("QUE_CLOSE_DATE", "19000101"));
			SPOOL_ANALYZER.setPostID(POST_ID);
			SPOOL_ANALYZER.setListTable(LIST_TABLE);
			SPOOL_ANALYZER.setStep(1);
			
			
			startTaskState = "44";
			endSuccessTaskState = "46";
			endFailTaskState = "41";
		}
	}

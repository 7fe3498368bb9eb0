/*
 * Configures the inherited SMS campaign spool task to re-send from the retry list. setTaskProperty
 * first requires the query loaded at class load, then fills the base-class fields, selects targets
 * with that query and no update query, and primes SPOOL_ANALYZER for a mass send at step 0. The
 * task ID is POST_ID alone, and the work file ID carries "_real_retry_" plus the serial date.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.auto.task.SmsCampBaseSpoolTask;

public class SmsRetrySpoolTask extends SmsCampBaseSpoolTask
{
	private static final Logger	log	= LoggerFactory.getLogger(SmsRetrySpoolTask.class);
    protected static String QUERY_SELECT_RETRY_SEND_LIST = null;

    /**
     * A load failure is only logged here; the resulting null is caught later, when setTaskProperty
     * throws IllegalStateException before touching any field.
     */
    static
    {
        try
        {
            QUERY_SELECT_RETRY_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_RETRY_SEND_LIST");
        }
        catch (Exception ignore)
        {
        	log.error(ignore.getMessage());
        }
    }

	public SmsRetrySpoolTask() throws Exception
	{
		super();
	}
	
    public void setTaskProperty(Properties prop)
    {
    	if (QUERY_SELECT_RETRY_SEND_LIST == null) {
    		throw new IllegalStateException("QUERY_SELECT_RETRY_SEND_LIST is not configured");
    	}
    	TASK_PROPERTY = prop;
   	
    	POST_ID      = TASK_PROPERTY.getProperty("POST_ID");
    	CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
    	LIST_TABLE   = TASK_PROPERTY.getProperty("LIST_TABLE");

    	WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());
    	
    	// SuperClass's Method.
    	setTaskID(POST_ID); 
    	setName(POST_ID + "_AutoRetrySendTask"); 
    		
    	SELECT_TARGET_LIST_QUERY = QUERY_SELECT_RETRY_SEND_LIST;
    	UPDATE_TARGET_LIST_QUERY = null;
    	
    	INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
    	
    	SPOOL_ANALYZER.setSendType("MASS");
    	SPOOL_ANALYZER.setNextSpoolGenerate("Y");
    	// QUE_CLOSE_DATE overrides the limit date; without it, the limit is Cal.getAddDayDate(1).
    	SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
    	SPOOL_ANALYZER.setPostID(POST_ID);
    	SPOOL_ANALYZER.setListTable(LIST_TABLE);
    	SPOOL_ANALYZER.setStep(0);
    }   
}

/*
 * Writes a test spool file for a bulk post, addressed to the entries in the TEST_LIST property
 * rather than to rows from a table query. setTaskProperty makes the task id unique per run, sets
 * the sequence, and primes SPOOL_ANALYZER with send type MTEST, a fixed limit date, step 0 and
 * next-spool generation "N". makeSpoolFile builds a path under a per-day subdirectory and opens
 * the spooler. It then appends one multi-recipient record per usable entry, with member id
 * "testID", and closes the spooler.
 */
package venus.spool.mass.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.FileElement;
import pluto.util.Cal;
import pluto.util.StringUtil;

public class BulkTestSpoolTask extends  SingleTestSpoolTask{    

	private static final Logger log = LoggerFactory.getLogger(BulkTestSpoolTask.class);
    public BulkTestSpoolTask() throws Exception{
        super();
    }

    public void setTaskProperty(Properties task_property){
        
        TASK_PROPERTY                               = task_property;

        POST_ID			                            = TASK_PROPERTY.getProperty("POST_ID");        
        CHANNEL_TYPE	                            = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE                                  = TASK_PROPERTY.getProperty("LIST_TABLE");        

        // Appending the current millisecond count gives repeated tests of one post different task
        // ids; POST_ID "P1" at 12345 ms gives "P112345".
        setTaskID(POST_ID.concat(String.valueOf(System.currentTimeMillis())));

        setName(new StringBuilder(String.valueOf(POST_ID)).append("_BulkTestSpoolTask").toString());		        

        //순번설정
        setSeq(TASK_PROPERTY.getProperty("SEQ"));
        
        // POST_ID must be present, since concat is called on it.
        WORK_FILE_ID                                = POST_ID.concat("_bulk_test_").concat(Cal.getSerialDate());
        
        SPOOL_ANALYZER.setSendType("MTEST");
        SPOOL_ANALYZER.setNextSpoolGenerate("N");
        // A constant is used instead of QUE_CLOSE_DATE, so test sends ignore the task's close
        // date.
        SPOOL_ANALYZER.setLimitDate("19000101");
        SPOOL_ANALYZER.setPostID(POST_ID);
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        SPOOL_ANALYZER.setStep(0);//0기본,1repost
    }    
    
    public void makeSpoolFile()throws Exception{

        String this_day			                    = Cal.getDayDate();

        // CheckSubDirectory supplies the per-day folder under SPOOL_WORKING_DIRECTORY; the file
        // name is WORK_FILE_ID followed by "_test.spool".
        String __WORK_FILE_NAME__                   = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY,this_day)+"/"+WORK_FILE_ID+"_test.spool";

		if(log.isDebugEnabled())
			log.debug("spool filename:"+__WORK_FILE_NAME__);
        
        //오픈
        openSpooler(__WORK_FILE_NAME__);        
        
        String _TARGET_EMAIL_                       = null;
        
        /**
         * set value
         */
        List __TARGET_EMAILS__                       = StringUtil.toStringList(TASK_PROPERTY.getProperty("TEST_LIST"), ":", new LinkedList());
        
        // TEST_LIST is split on ":", so "a:b" yields two entries. An empty or missing list throws
        // after the spooler has already been opened.
        if(__TARGET_EMAILS__ == null 
           || __TARGET_EMAILS__.size() < 1){
            
            throw new RuntimeException("NO TEST LIST...");
        }

        //set value
        for(Iterator iter = __TARGET_EMAILS__.iterator();iter.hasNext();){
            
            _TARGET_EMAIL_                          = iter.next().toString();
            
            // Entries that StringUtil.isError rejects are skipped, so they produce no record.
            if(StringUtil.isError(_TARGET_EMAIL_)){
                continue;
            }
            
            // The test entry itself serves as the token id, the role TMS_M_TOKEN plays in bulk
            // sends.
            SPOOL_ANALYZER.setTokenID(_TARGET_EMAIL_);
            
            SPOOL_ANALYZER.setMemberID("testID");
            
            // Each entry gets its own record from the shared analyzer, composed right after its
            // token is set.
            appendSpooler(SPOOL_ANALYZER.composeMultiRcptSend());            
        }        

        /*********************************************
        * Spool File Close
        *********************************************/
        closeSpooler();
    }
    
}

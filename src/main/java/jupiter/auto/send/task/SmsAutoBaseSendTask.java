/*
 * Sends the SMS records of a post's spool to the agent pools. setTaskProperty copies ids from the
 * task properties. execute_ListSend then reads each spool line from the Popper and checks for a
 * stop signal at intervals. It stops once an optional budget is passed. When ENC_YN is "Y" it adds
 * the encrypted and decrypted phone to the line, and it drops lines the reject filter catches.
 * Each remaining line goes to the BufferedAgentPool named by the SMS type, which comes from the
 * SMS_TYPE property or, when that is empty, from a database query.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;
import pluto.util.Cal;
import pluto.util.convert.StringConvert;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

/**
 * 자동 실연동 발송 Task
 */
public class SmsAutoBaseSendTask extends AutoBaseSendTask {
	private static final Logger log = LoggerFactory.getLogger(SmsAutoBaseSendTask.class);
	
	/**
	 * Loaded once by the static block below and shared by all instances; getSmstype fills its
	 * ${...} placeholders from TASK_PROPERTY.
	 */
	private static String QUERY_CHECK_SMS_TYPE = null;
	
	protected Properties MAPPING_HEADER_INFO = null;
		
    static {
    	try{
    		QUERY_CHECK_SMS_TYPE = SqlManager.getQuery("COMMON", "QUERY_CHECK_SMS_TYPE");
    	}catch(Exception e) {
    		log.error("query init error", e);
    		// If loading the query fails, the whole process exits, so the class is never used with
    		// a null query.
    		System.exit(1);
    	}
	}
	
	public SmsAutoBaseSendTask() throws Exception {
		super();
	}
	
	/**
	 * Must run before execute_ListSend, which reads TASK_PROPERTY and POST_ID; a missing POST_ID
	 * throws NullPointerException at the concat below.
	 */
	public void setTaskProperty(Properties prop){
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// For example, POST_ID "P1" gives "P1_real_one_" followed by Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
				
		setTaskID(POST_ID);
		setName(POST_ID + "_SmsAutoBaseSendTask");

		// Points the per-instance queries at the shared state-update and stop-flag queries that
		// execute_StopCheck and state updates use.
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		INSTANCE_QUERY_CHECK_STOP_FLAG   = QUERY_CHECK_STOP_FLAG;  
	}
	
	protected synchronized void execute_ListSend() throws Exception {
		// Without spool info, list loading produced nothing, so the method returns before creating
		// a popper.
		if(mailSpoolInfo != null) {
			SPOOL_POPPER = Popper.getInstance();
		}else{
			log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
			return;			
		}

		if(mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
			log.info(getName()+" No Real Data.... So Skip");
			return;
		}

		try{
			SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
			SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
		}catch(Exception ex) {
			log.error("spool poper error", ex);
			throw ex;
		}		
		
		if(SPOOL_POPPER == null) {
			log.error(getName() + " No Real Data.... So Skip");
			return;
		}
		
		// Checked once before the loop so that a task already stopped sends no records.
		if(execute_StopCheck()) {
			throw new SendStopException(getName() + " receive stop signal");
		}
		
		RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);		
		
		String nextSpool = null;
		String domain = null;
		int spoolPatchCount = 0;
		BufferedAgentPool pool = null;
		String phoneStr = null;  
		String phoneEn = null; 
		String ori_Spool = null;

		StringBuffer strBuffer = new StringBuffer(1024);
		
		// A missing SMS_TYPE property throws NullPointerException here; an empty one falls back to
		// the database lookup.
		domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase();
		if("".equals(domain)) domain = getSmstype();
		
		// The value may come from the database unlowered, so the comparison ignores case; with
		// DONGBO_YN "Y", "sms" becomes "smsd" and "lms" becomes "lmsd", which selects a different
		// pool.
		if(("SMS".equalsIgnoreCase(domain) || "LMS".equalsIgnoreCase(domain)) && TASK_PROPERTY.getProperty("DONGBO_YN","N").equals("Y")){
			domain += "d";
		}
		// A BUDGET that is absent, 0 or negative leaves the limit off; a non-numeric value throws
		// NumberFormatException.
		int budget = Integer.parseInt(TASK_PROPERTY.getProperty("BUDGET", "0"));
		boolean flagBudget = false;
		if(budget > 0) {			
			flagBudget = true;
		}
		
		while((nextSpool = (String)SPOOL_POPPER.next()) != null) {
			if(nextSpool == null || nextSpool.length() < 1) {
				continue;	
			}
			
			// The count is compared before it is incremented, so with a recycle value of 100 the
			// stop flag is read on the 1st, 101st, 201st record and so on.
			if((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0) {
				if(execute_StopCheck())
					throw new SendStopException(getName() + " receive stop signal");
			}
			
			// The count already includes the current record, so with budget 3 the fourth record
			// gives 4 > 3 and ends the loop after three records. Empty lines are not counted, but
			// filtered records are.
			if(flagBudget && spoolPatchCount > budget) {
				log.error("POST_ID : "+TASK_PROPERTY.getProperty("POST_ID") +" / TOTAL CAMPAIGN SMS budget : "+budget+" / spoolPatchCount : "+spoolPatchCount);
				break;
			}
			
			try{
				// The untouched line is kept so it can be put back into spooling if memory runs
				// out.
				ori_Spool = nextSpool;
				
				// The encrypted phone is taken as the start of the line, and the rest of the line
				// follows it. For the "PU" channel the encrypted value also stands in as the plain
				// value.
				if("Y".equals(ENC_YN)){
					phoneEn = getSecureSms(nextSpool);

					if(!"PU".equals(TASK_PROPERTY.getProperty("CHANNEL_TYPE"))) {
						phoneStr = getDecryptSms(phoneEn);	
					} else {
						phoneStr = phoneEn;
					}

					strBuffer.setLength(0);
					// For example, if phoneEn is 10 characters long, the line becomes phoneEn +
					// "<TMS_DECRYPT>" + phoneStr + the line from index 10 on.
					strBuffer.append(phoneEn).append("<TMS_DECRYPT>").append(phoneStr).append(nextSpool.substring(phoneEn.length())).toString();
					nextSpool = strBuffer.toString();
				}

				// domain is null only when the database lookup returned no SMS_TYPE; the record
				// then goes to processSyntaxErrorSpool and is skipped.
				if(domain == null) {
					processSyntaxErrorSpool(nextSpool);
					continue;
				}
				
				// The line is parsed into SPOOL_ANALYZER. A filtered line is dropped; otherwise it
				// is rebuilt as a single-recipient spool line.
				if(instanceRejectFilter != null){
					SPOOL_ANALYZER.parse(nextSpool);
					if(instanceRejectFilter.isFiltered(SPOOL_ANALYZER)){
						continue;
					}
					nextSpool =SPOOL_ANALYZER.composeSingleRcptSend();
				}
				
				pool = getBufferedObjectPool(domain);
				log.debug("registSpool... domain: {} spool: {}", domain, nextSpool);
				pool.registSpool(domain, nextSpool);
			}catch(OutOfMemoryError outError) {
				log.error(getName(), outError);
				System.gc();
				
				try{ Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);}catch(Exception ex1){}
				
				try{
					SpoolingManager.registSpool(ori_Spool);
				}catch(Exception ex) {}
			}catch(Throwable err){
				log.error(getName(), err);
				ErrorSpoolLogger.put(new StringBuilder(String.valueOf(nextSpool)).append(" => send : ").append(err.toString()).toString());
			}
		}

		if(log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");
		// Reached when the popper runs dry or the budget ends the loop; a stop signal throws past
		// this flush.
		BufferedAgentPool.flushAll();
		
		if(log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");
	}

	/**
	 * Fills the query's ${...} placeholders from TASK_PROPERTY and reads the SMS_TYPE column of
	 * the single result row. The connection is recycled in every case, and errors are logged and
	 * wrapped in a new Exception.
	 */
	private String getSmstype() throws Exception{					
		eMsConnection emsConnection = null;
		try{		
			emsConnection = ConnectionPool.getConnection();
			StringBuffer buffer = new StringBuffer(256);
			StringConvert.ConvertStringUseMap(buffer,QUERY_CHECK_SMS_TYPE, TASK_PROPERTY, "${", "}", false, true);

			Properties m = new Properties();

			emsConnection.putSingleResultToMap(buffer.toString(), m);
			return m.getProperty("SMS_TYPE");
		}catch(Exception e) {
			log.error(getName(), e);
			throw new Exception(e);
		}finally{
			if(emsConnection != null) emsConnection.recycle();
		}
	}	
}

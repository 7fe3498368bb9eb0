/*
 * Sends the SMS spools that the real-time load step collected. Each SpoolInfo in spoolInfoList
 * gets a Popper over its spool files. Every record may be rebuilt with its decrypted text, run
 * through the reject filter, and handed to the single buffered pool for the SMS_TYPE domain. A
 * failure on one record is logged and the loop moves on, while an out-of-memory error puts the
 * original record back through SpoolingManager. Pools are flushed after each spool and once more
 * at the end.
 */
package jupiter.auto.send.task;

import java.util.Iterator;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

public class SMSRealTimeSendTask extends RealTimeSendTask
{
	private static final Logger log = LoggerFactory.getLogger( SMSRealTimeSendTask.class );
	public SMSRealTimeSendTask() throws Exception {}
	
	/**
	 * 태스크 설정 및 정보 변경 
	 * 
	 * @param 	sendInfo	태스크 Properties 
	 */
	@Override
	public void setTaskProperty(Properties sendInfo) 
	{
		TASK_PROPERTY = sendInfo ;
		LIST_MAKER_CLASS_NAME = TASK_PROPERTY.getProperty("LIST_MAKER", "");
		/* Thread Name Setting */
		String task_seq = String.valueOf(System.nanoTime());
		String msg_type = TASK_PROPERTY.getProperty( "MSG_TYPE" );
        String msg_type_seq = TASK_PROPERTY.getProperty( "MSG_TYPE_SEQ" );
        setName( new StringBuilder("SmsRealTimeSendTask_").append(msg_type).append("_").append(msg_type_seq).append("_").append(task_seq).toString() );
        setTaskID( new StringBuilder("SmsRealTimeSendTask_").append(msg_type).append("_").append(msg_type_seq).toString() );
	}
	

	/**
	 *  생성된 Spool LIST 처리 수행 
	 */
	@Override
	protected synchronized void execute_ListSend() throws Exception
	{
	    update_thread_status("E0");

	    if( spoolInfoList == null || spoolInfoList.isEmpty()){
	        log.debug("{} Loading get spoolInfoList is empty", getTaskID()); 
	    }else{
	        log.info("{} Loading get spoolInfoList is {}", getTaskID(),  spoolInfoList.toString()); 
	    }

	    Iterator<Object> it = spoolInfoList.iterator();
	    while(it.hasNext()){
	        mailSpoolInfo = (SpoolInfo)it.next();

	        if(mailSpoolInfo == null) {
	            /* 처리할 스풀 정보가 없을경우 로그를 남기고 메세지 처리를 하지 않는다. */
	            log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
	            continue ;
	        }
	    
	        // A fresh Popper is taken for each spool; a failed init is only logged, and the record
	        // loop below still runs on it.
	        SPOOL_POPPER = Popper.getInstance(); 

	        if( mailSpoolInfo.getSpoolFilesInfo().isEmpty()){ 
	            log.debug("No Real Data.... So Skip");
	            continue ; 
	        }
	    
	        try{SPOOL_POPPER.init( SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo()); }catch(Exception ex){ log.error(ex.getMessage());}

	        if ( SPOOL_POPPER == null ){ 
	            log.error("No Real Data.... So Skip");
	            return ; 
	        }

	        /* 중단 신호가 수신된 경우 즉시 중단 */
	        if( execute_StopCheck() ){
	    	    throw new SendStopException( getName()+ " receive stop signal");
	    	}

		    RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance( TASK_PROPERTY );

		    String nextSpool = null;
		    int spoolPatchCount = 0;
		    BufferedAgentPool pool = null;
		    String smsStr = null;
		    String smsEn = null;
		    String ori_Spool = null;
		    String smsType = TASK_PROPERTY.getProperty("SMS_TYPE");
		    // A missing SMS_TYPE leaves domain null, which sends every record of the spool to
		    // processSyntaxErrorSpool.
		    String domain = smsType == null ? null : smsType.toLowerCase();

		    StringBuilder strBuffer = new StringBuilder(1024);

		    while( (nextSpool=(String)SPOOL_POPPER.next()) != null ){
		        if (nextSpool == null || nextSpool.length() < 1) continue;

		        /* 일정 건수마다 중단 신호 확인 */
		        if (spoolPatchCount++ % instance_STOP_CHECK_RECYCLE == 0 && execute_StopCheck()) {
		            throw new SendStopException( getName() + " receive stop signal");
		        }
	
		        try {
					// Kept unchanged so the out-of-memory path can re-register the record as it
					// was read.
					ori_Spool = nextSpool;
					if ("Y".equals(ENC_YN)) {
						smsEn = getSecureSms(nextSpool);
						smsStr = getDecryptSms(smsEn);
	
						strBuffer.setLength(0);
	
						// Rebuilds the record as the encrypted text, the marker, the decrypted
						// text, then the rest after the encrypted prefix. For a record ABC|rest
						// where getSecureSms yields ABC and decryption yields xyz, the result is
						// ABC<TMS_DECRYPT>xyz|rest.
						nextSpool = strBuffer.append(smsEn).append("<TMS_DECRYPT>").append(smsStr)
								.append(nextSpool.substring(smsEn.length())).toString();
					} else {
						smsStr = getSecureSms(nextSpool);
					}
	
					if (domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}
					if (instanceRejectFilter != null) {
						SPOOL_ANALYZER.parse( nextSpool);
	
						/*
						 * 사용자 Reject 처리된 내용을 필터링 수행. 필터된 내용에 대해서 처리하지 않을 수 있도록 true 수신시
						 * 무시 수행
						 */
						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						}
						// With a filter present, the record is parsed and recomposed from
						// SPOOL_ANALYZER; without one, it goes to the pool as read.
						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
					}
					
					// The getBufferedObjectPool inherited from RealTimeSendTask asks for the
					// single pool of this domain.
					pool = getBufferedObjectPool(domain);
					pool.registSpool(domain, nextSpool);

				} catch (OutOfMemoryError outError) {
					log.error("OOM error", outError);
					System.gc();
					try {
						Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
					} catch (Exception e) {
					}
					/* OOM error 에서도 항상 spool 은 살아 남아야 한다. */
					try {
						SpoolingManager.registSpool(ori_Spool);
					} catch (Exception e) {
					}
				} catch (Throwable err) {
					log.error("error", err);
					// Any other failure drops only this record, saving it with the error text
					// through ErrorSpoolLogger.
					ErrorSpoolLogger.put(new StringBuilder(String.valueOf(nextSpool)).append(" => send : ").append(err.toString()).toString());
				}
			}
			if (log.isDebugEnabled())
				log.debug("EXEC BufferedAgentPool.flushAll()");
			BufferedAgentPool.flushAll();
			if (log.isDebugEnabled())
				log.debug("EXEC execute_ListSend [OK]");
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		BufferedAgentPool.flushAll();
    }

    /**
     * 스풀의 마지막 '|' 뒤에 있는 메세지 유형(SMS, LMS, MMS)을 추출한다. 그 외의 값은 SMS 로 처리한다.
     * @param 	spool  스풀
     * @throws	Exception
     */
    public String pickupMsgType(String spool) throws Exception
    {           
        // For example, a|b|LMS gives LMS, a|b|XYZ or a trailing | gives SMS, and a spool with no |
        // gives null.
        if (spool == null) return null;
        int idx1 = spool.lastIndexOf("|");
        if (idx1 < 0) return null;
        String msgType = spool.substring(idx1 + 1, spool.length());

        if ("SMS".equals(msgType)) {
            msgType = "SMS";
        } else if ("LMS".equals(msgType)) {
            msgType = "LMS";
        } else if ("MMS".equals(msgType)) {
            msgType = "MMS";
        } else {
            msgType = "SMS";
        }
        return msgType;
    }

}

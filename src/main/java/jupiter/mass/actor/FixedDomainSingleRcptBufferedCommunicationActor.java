/*
 * Drains a buffer of mail jobs and sends each parsed recipient in its own SMTP transaction on a
 * fresh connection. For every recipient taken from PARSED_RCPT_INFO it calls start_process, then
 * connects and sends HELO, an optional message id, MAIL FROM, RCPT TO, DATA and the body. It then
 * reports success or failure for that recipient alone. Connect, HELO and MAIL FROM failures go to
 * _error_process; failures from RCPT TO on go to error_process with the recipient's fields.
 */
package jupiter.mass.actor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * 고정 도메인 기준으로 1:1 (메일 1건당 회원 1명) 을 보내는 서버
 * 
 */
public class FixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor
{
	private static final Logger log = LoggerFactory.getLogger(FixedDomainSingleRcptBufferedCommunicationActor.class);
	
	public FixedDomainSingleRcptBufferedCommunicationActor() throws Exception{}
	
	@Override
	protected void work()throws Exception
	{	
		CURR_STEP	=	(short) -1;
		boolean __RSET_SUCCESS_FLAG__	=	true;
		boolean __RECONNECT_FLAG__		=	false;		
		
		while(true)
		{
			// A job already held in RCPT_TO is used first; when the buffer returns nothing, work()
			// returns.
			if(RCPT_TO == null)RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
			if(RCPT_TO == null)return;
			
			if(log.isDebugEnabled())log("pop up:"+RCPT_TO.toString());
			// When splitRcptInfo returns null, the loop starts over without sending anything.
			if(splitRcptInfo() == null)
			{
				if(log.isDebugEnabled())log("split fail continue");
				continue;
			}
			
			// resetsize keeps the recipient count from before the loop below drains the list, and
			// it is only logged.
			int resetsize = PARSED_RCPT_INFO.size();	
			Object NEXT_SPOOL = null;	
			
			while(PARSED_RCPT_INFO.size()>0)
			{
				// Recipients are removed from the front as they are handled, so the list is empty
				// when this loop ends, whatever the outcomes.
				NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
				
				// A recipient whose fields cannot be parsed is dropped here without any result
				// being reported.
				if(!parseRcptInfo(NEXT_SPOOL))
				{
					if(log.isDebugEnabled())log("parseRcptInfo fail continue");
					continue;
				}			
				
				if(log.isDebugEnabled())log.debug("reset size Fixed Domain :"+RCPT_ARRAY[INDEX_OF_DOMAIN]+" resetsize cnt ["+resetsize+"]");
				
				//직접서비스 지연 처리
				if(connection_delay>0 && isConnect())
				{
					if(log.isDebugEnabled())log.debug("connection close and into sleep....");					
					// With a delay configured, an open connection is closed and the thread sleeps
					// connection_delay milliseconds before this recipient; an exception from sleep
					// is ignored.
					closeConnection();
					try{Thread.currentThread().sleep(connection_delay);}catch(Exception e){}
					if(log.isDebugEnabled())log.debug("wake up....");
				}
				
				super.resetConnectionTime();				
				
				start_process(RCPT_ARRAY);		
				
				//건마다 항상 재접속
				__RECONNECT_FLAG__=true;
				// Both flags are set for every recipient, so the else branch runs and each
				// recipient gets its own connection and HELO.
				__RSET_SUCCESS_FLAG__ = true;	
				
				if(!__RECONNECT_FLAG__&&__RSET_SUCCESS_FLAG__) 			
	            {
					if(eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(RCPT_ARRAY[INDEX_OF_DOMAIN]) >= 0) 
					{					
						step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
						if(sendState.isError())
						{
							error_process(RCPT_ARRAY);
							continue;
						}
					}
				}
				else
				{
					// Any session still open from the previous recipient is closed before
					// connecting to this recipient's domain.
					if(isConnect()) closeConnection();
                    				
					connect(RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
									
					if(sendState.isError()) 
					{
						_error_process();
						continue;   //SMTP Step관련 실패시 모두 실패
					}
					
					//HELO
					step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
					if(sendState.isError()) 
					{
						_error_process();
						continue;   //SMTP Step관련 실패시 모두 실패
					}					
				}					
				
				if(eMsLocale.MGS_FLAG) step((short) 97, RCPT_ARRAY[INDEX_OF_MAIL_FROM], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);//MSGID 전송
				
				//MAIL FROM
				step((short) 4, RCPT_ARRAY[INDEX_OF_MAIL_FROM], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
	                    
	            if(sendState.isError())
	            {
					_error_process();	                    				
	                continue;   //SMTP Step관련 실패시 모두 실패
	        	}	
	            
	            //RCPT TO
	            step((short) 5, RCPT_ARRAY[INDEX_OF_TOKEN_ID], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
	                
	            // From RCPT TO onward, failures are reported through error_process with this
	            // recipient's fields.
	            if(sendState.isError())
	            {
	            	error_process(RCPT_ARRAY);
	            	continue;
	            }	            
	                        
				//DATA
				step((short) 6,null,RCPT_ARRAY[INDEX_OF_DOMAIN],RCPT_ARRAY[INDEX_OF_STEP]);
	                        
				if(sendState.isError())
	            {
					error_process(RCPT_ARRAY);
					continue;
	        	}					
				
				//본문 및 종료
				step((short) 7,RCPT_ARRAY[INDEX_OF_CONTENT],RCPT_ARRAY[INDEX_OF_DOMAIN],RCPT_ARRAY[INDEX_OF_STEP]);
				
				if(sendState.isError())
	            {
					error_process(RCPT_ARRAY);
					continue;
	            }		 
				
				success_process(RCPT_ARRAY);
				
			} //end while		
			
		} //main end loop	
	}	
	
	/**
	 * 실패시 에러 처리
	 * 
	 */
	@Override
	protected void all_error_process()
	{
		// Reports the current recipient first, then calls parsedListAllErrorProcess for the parsed
		// list.
		error_process(RCPT_ARRAY);
        
		parsedListAllErrorProcess();
	}
}

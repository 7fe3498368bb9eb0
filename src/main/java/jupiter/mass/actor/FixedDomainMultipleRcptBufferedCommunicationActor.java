/*
 * Drains a buffer of mail jobs, each carrying several recipients on one domain, and delivers each
 * job in a single SMTP transaction. work() reuses the open session with RSET when the previous
 * transaction reached MAIL FROM or later and no RSET has failed. Otherwise it closes the session,
 * reconnects and sends HELO. Every recipient of the job is then offered with RCPT TO; those
 * refused individually are reported and dropped from PARSED_RCPT_INFO, and DATA and the body go
 * out only if some remain. A session-level failure goes through all_error_process, and the loop
 * moves on to the next job.
 */
package jupiter.mass.actor;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * 고정 도메인 기준으로 1:N (메일 1건당 다수 수신자) 을 보내는 서버
 */
public class FixedDomainMultipleRcptBufferedCommunicationActor extends AbstractMultipleRcptCommunicationActor
{
    private static final Logger log = LoggerFactory.getLogger(FixedDomainMultipleRcptBufferedCommunicationActor.class);
	
	public FixedDomainMultipleRcptBufferedCommunicationActor() throws Exception{}
	
	@Override
	protected void work()throws Exception
	{	
		// A CURR_STEP of -1 means no SMTP step has run yet, so the first job skips RSET and takes
		// the connect path.
		CURR_STEP	=	(short) -1;
		// RSET stays allowed until one fails. The success branch that would set this back to true
		// is only reached while it is already true, so after a failed RSET every later job in this
		// call reconnects.
		boolean __RSET_SUCCESS_FLAG__	=	true;
		boolean __RECONNECT_FLAG__		=	false;
		String	__NOW_DOMAIN			=	null;			
		int __RSET_SUCCESS_COUNT__		=	0;
		while(true)
		{           		
			// A job still held in RCPT_TO is processed before a new one is taken; when popupNoWait
			// returns nothing, work() returns.
			if(RCPT_TO == null)
				RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
			if(RCPT_TO == null)
				return;	
			
			//직접서비스 지연 처리
			if(connection_delay>0 && isConnect())
			{
				if(log.isDebugEnabled())log(" into connection delay sleep....");
				// With a delay configured, the open session is closed and the thread sleeps
				// connection_delay milliseconds before this job; an exception from sleep is
				// ignored.
				super.closeConnection();
				try{Thread.currentThread().sleep(connection_delay);}catch(Exception e){}				
				if(log.isDebugEnabled())log(" out connection delay sleep....");
			}
						
			sendState.reset();
			
			// The returned domain is the one used below for RSET, connect, HELO and MAIL FROM.
			__NOW_DOMAIN = super.splitRcptInfo();
			
			// Step 99 is RSET. It is tried only when CURR_STEP is above 3, sendState's log level
			// is not 4 and no earlier RSET failed; otherwise the reconnect flag is raised.
			if(CURR_STEP > 3 && sendState.getLogLevel() != 4	&& __RSET_SUCCESS_FLAG__ )
			{
				//RSET
				step((short) 99,null ,__NOW_DOMAIN,RCPT_ARRAY[INDEX_OF_STEP]);
				
				//RSET 실패시 Counter Reconnect	
				if(sendState.isError())
				{
					// A failed RSET makes the check below false, so this same job goes through the
					// reconnect path.
					__RSET_SUCCESS_FLAG__ = false;
				}
				else
				{
					__RSET_SUCCESS_FLAG__ = true;
					__RECONNECT_FLAG__ = false;
					__RSET_SUCCESS_COUNT__++;
				}											
			}
			else
			{
				__RECONNECT_FLAG__=true;
			}
			
			if(!__RECONNECT_FLAG__&&__RSET_SUCCESS_FLAG__) 			
            {
				// Domains found in eMsLocale.RSET_HELO_RESEND_DOMAIN get HELO again after RSET; a
				// HELO failure fails the whole job.
				if(eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(__NOW_DOMAIN) >= 0) 
				{
					super.resetConnectionTime();
					step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0],__NOW_DOMAIN,RCPT_ARRAY[INDEX_OF_STEP]);
					if(sendState.isError())
					{
						all_error_process();
						continue;
					}
				}
				else{
					super.resetConnectionTime();	
				}										
			}
			else
			{
				// On the reconnect path any open session is closed first, then connect and HELO
				// follow; failure of either fails every recipient of the job.
				__RSET_SUCCESS_COUNT__ = 0;
				
				if(super.isConnect()) 
				{
					super.closeConnection();
				}		
				
				if(log.isDebugEnabled())log("step connect DOMAIN:"+__NOW_DOMAIN);
				
                connect(__NOW_DOMAIN,RCPT_ARRAY[INDEX_OF_STEP]);
								
				if(sendState.isError()) 
				{
					all_error_process();
					
					continue;   //SMTP Step관련 실패시 모두 실패
				}
				
				//HELO
				step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0],__NOW_DOMAIN,RCPT_ARRAY[INDEX_OF_STEP]);
				
				if(sendState.isError()) 
				{
					all_error_process();
					
					continue;   //SMTP Step관련 실패시 모두 실패
				}					
			}
			
			// With MGS_FLAG set, step 97 sends a message id before MAIL FROM; its result is not
			// checked before MAIL FROM is sent.
			if(eMsLocale.MGS_FLAG) step((short) 97, RCPT_ARRAY[INDEX_OF_MAIL_FROM], RCPT_ARRAY[INDEX_OF_DOMAIN],RCPT_ARRAY[INDEX_OF_STEP]);//MSGID 전송
			
			//MAIL FROM
			step((short) 4, RCPT_ARRAY[INDEX_OF_MAIL_FROM],__NOW_DOMAIN,RCPT_ARRAY[INDEX_OF_STEP]);
                        
            if(sendState.isError())
            {            	
            	all_error_process();
				
				continue;   //SMTP Step관련 실패시 모두 실패
        	}
            
			Iterator iter = PARSED_RCPT_INFO.iterator();			
			Object __NEXT_SPOOL__ = null;
			
			while(iter.hasNext())			
            {
				__NEXT_SPOOL__ = iter.next();
				
				// A spool entry whose member data cannot be parsed is removed from
				// PARSED_RCPT_INFO, so it is left out of the emptiness check after the loop.
				if(!parseMemberInfoOnly(__NEXT_SPOOL__))
				{
					log("work.parseMemberInfoOnly fail spool:" + __NEXT_SPOOL__); 
					 
					iter.remove();
					
					continue;
				}			            		            	
            	    
				//RCPT TO
				step((short) 5, RCPT_ARRAY[INDEX_OF_TOKEN_ID], RCPT_ARRAY[INDEX_OF_DOMAIN],RCPT_ARRAY[INDEX_OF_STEP]);
				
				if(log.isDebugEnabled())log("step rcpt done:"+RCPT_ARRAY[INDEX_OF_TOKEN_ID]);
				
				// Level 2 keeps the recipient for DATA. Levels 4 and 6 call all_error_process, but
				// the loop still goes on to the next recipient. Any other level reports only this
				// recipient and removes it; with three recipients and one refused at level 3, DATA
				// goes out for the remaining two.
				switch(sendState.getLogLevel())
            	{
            		case 	2: 
            			 continue;
            		case 4:
            		case 		6:
            			all_error_process();
            			continue;
            		default:
            			//개별 수신자 실패는 분리
            			error_process(RCPT_ARRAY);
            						
            			iter.remove();
            			continue;
            	}	       		
            }
			
			// If every recipient was removed, DATA is skipped and the next job is taken.
			if(PARSED_RCPT_INFO.size() == 0)
            {
				continue;
            }
			            	
			//DATA
			step((short) 6,null,RCPT_ARRAY[INDEX_OF_DOMAIN],RCPT_ARRAY[INDEX_OF_STEP]);
                        
			if(sendState.isError())
            {
				all_error_process();				
				
				continue;   //SMTP Step관련 실패시 모두 실패
        	}					
			
			//본문 및 종료
			step((short) 7,RCPT_ARRAY[INDEX_OF_CONTENT],RCPT_ARRAY[INDEX_OF_DOMAIN],RCPT_ARRAY[INDEX_OF_STEP]);
			
			if(sendState.isError()) 
            {
				all_error_process();
				
				continue;   //SMTP Step관련 실패시 모두 실패
            }
			
			// Reached only when DATA and the body both succeeded.
			all_success_process();
			
			if(log.isDebugEnabled())log("step success done:"+__NOW_DOMAIN);
		}
	}	
}

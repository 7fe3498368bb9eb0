/*
 * Delivers notification-talk messages by inserting rows into a separate database instead of
 * speaking SMTP. work() takes a pooled connection built from the kakao.db.* settings and prepares
 * QUERY_INSERT_KAKAO_SEND with ${...} placeholders. It then drains the job buffer. For each job it
 * turns off auto-commit and maps every parsed recipient to a parameter map through setMapping. It
 * executes the insert, reports success or error per recipient and commits in finally. The
 * statement and connection live in instance fields for the whole call and are released when it
 * ends. setMapping also decides whether an SMS or LMS fallback is queued, from the schedule's
 * SWITCH_YN and the byte size of the SMS part.
 */
package jupiter.mass.actor;

import com.humuson.tms.common.util.StringUtils;
import com.humuson.tms.constrants.ChannelType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**  
 * 알림톡 발송
 */
public class KakaoFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor
{
	private static final Logger log = LoggerFactory.getLogger(KakaoFixedDomainSingleRcptBufferedCommunicationActor.class);
	/**
	 * Marker that splits the stored body into the talk part and the SMS fallback part when
	 * SWITCH_YN is Y.
	 */
	private static final String KAKAO_DELIM = "/**KAKAO_DELIM**/";
	private static String QUERY_INSERT_KAKAO_SEND = null;
	/**
	 * Connection settings are read once from the kakao.db.* system properties in the static block
	 * and shared by every instance.
	 */
	private static ConnectInfo TARGET_CONNECT_INFO	= null;
	private eMsConnection TMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;
	/**
	 * Static counter raised on each work() call across all instances; it is only used in log
	 * output.
	 */
	private static int th_cnt = 0;
    private static final int SMS_LIMIT_BYTE;

    static{
        // Fallback limit in bytes, 90 unless sms.limit.byte is set; a longer fallback text is
        // queued as LMS. A non-numeric setting makes parseInt throw during class initialization.
        SMS_LIMIT_BYTE = Integer.parseInt(eMsSystem.getProperty("sms.limit.byte", "90"));
    }
	
	public KakaoFixedDomainSingleRcptBufferedCommunicationActor() throws Exception{}
	
	static
	{
		QUERY_INSERT_KAKAO_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_KAKAO_SEND");
					
		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
        TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
        TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}	
	
	@Override
	protected void work()throws Exception
	{
		try
		{			
			TMS_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);             
            // The ${ and } arguments mark the named placeholders that executeUpdate fills from the
            // map that setMapping returns.
            PSTMT = TMS_CONNECTION.prepareStatement(QUERY_INSERT_KAKAO_SEND,"${","}"); 
            th_cnt++;
			CURR_STEP	=	(short) -1;
			
			while(true)
			{				
				if(RCPT_TO == null)RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				if(RCPT_TO == null)return;
					
				if(log.isDebugEnabled())log("pop up:"+RCPT_TO.toString());
				if(splitRcptInfo() == null)
				{
					if(log.isDebugEnabled())log("split fail continue");
					continue;
				}		
				
				log.debug("START : [th_cnt] => {} / [size] => {}", th_cnt, PARSED_RCPT_INFO.size());
				
				try
                {					
					// Auto-commit is off for each job so its inserts are committed together in the
					// finally below.
					TMS_CONNECTION.setAutoCommit(false);
					
					long time = System.currentTimeMillis();
					Object NEXT_SPOOL = null;	
					Map<String, String> kakaoSendHash = null;
					
					while(PARSED_RCPT_INFO.size()>0)
					{
						NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
						
						if(!parseRcptInfo(NEXT_SPOOL))
						{
							if(log.isDebugEnabled())log("parseRcptInfo fail continue");
							continue;
						}							
						
						//직접서비스 지연 처리
						if(connection_delay>0)
						{							
							// There is no session to close here; the delay is only a sleep before
							// each recipient, and an exception from sleep is ignored.
							try{Thread.currentThread().sleep(connection_delay);}catch(Exception e){}							
						}
						
						start_process(RCPT_ARRAY);
										
						try
						{
							kakaoSendHash = setMapping(RCPT_ARRAY);
							// A positive update count marks the row as queued; a count of zero is
							// reported as an error with a fixed message.
							if( (PSTMT.executeUpdate(kakaoSendHash)) > 0 )
							{
								success_process(RCPT_ARRAY);
								continue;
							}
							
							error_process(RCPT_ARRAY, "KAKAO QUE INSERT CNT IS 0");
						}
						catch(Exception e)
						{
							// A mapping or insert failure is reported for this recipient only, and
							// the loop goes on with the next one.
							log.error("KAKAO Sender ERROR", e);
							error_process(RCPT_ARRAY, e.getMessage());
						}
					}
					
					log.debug("END : [th_cnt] => {} / [size] => {} / [loop_time] => {} ms", th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time));
				} 
                catch (Exception e) 
                {
                	
                	// Reached by exceptions from outside the per-recipient try, such as from
                	// parseRcptInfo, start_process or setAutoCommit; the rollback comes before the
                	// finally's commit.
                	TMS_CONNECTION.rollback();
                    log.error("KAKAO ERROR.", e);
                    log.error("KAKAO 1TO1 - ROLLBACK!!! KAKAO 등록 오류. {}", RCPT_ARRAY.toString());
                }
				finally
				{
					// The commit runs after every job, including after a rollback, and auto-commit
					// is then turned back on.
					if( TMS_CONNECTION != null )
					{
						log.debug("COMMIT TRUE : [th_cnt] {} / [size] {}", th_cnt, PARSED_RCPT_INFO.size());
						TMS_CONNECTION.commit();
					    TMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		}
		finally
		{
			// Runs when the buffer is empty and work() returns, or when an exception leaves the
			// loop; recycle is called on the connection and the statement is closed.
			if(TMS_CONNECTION != null) TMS_CONNECTION.recycle();			
			if( PSTMT != null ) PSTMT.close();
		}
	}			
	
	@Override
	protected void success_process(String[] _AGENT_ARRAY_) {
		// Success is logged with the fixed codes 54 and 10, while error_process below uses 55
		// together with sendState's return code and log level.
		resultLog(_AGENT_ARRAY_, "54", "10", "250 KAKAO Message accepted for send" , LOG_LEVEL_SUCCESS);//성공 , success
	}

	protected void error_process(String[] _AGENT_ARRAY_, String errorMessage) {
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "KAKAO fail " + errorMessage, sendState.getLogLevel());
	}

	/**
	 * Builds the insert parameters for one recipient from RCPT_ARRAY fields, the post's schedule
	 * properties and the member hash; any failure is logged and rethrown to work().
	 */
	public Map<String, String> setMapping(String[] array) throws Exception{       
        
		Map<String, String> sendHash = new HashMap<String, String>();
        
		String send_type = "";
		String post_id = "";
		String member_id = "";
		String from_number = "";
		String to_number   = "";
		String content = ""; // 내용
		String list_table = ""; // 대상table
		String rowId = "";
		
		try{
		
			send_type = array[INDEX_OF_SEND_KIND]; // 발송구분
			post_id = array[INDEX_OF_POST_ID]; // POST_ID
			member_id = array[INDEX_OF_MEMBER_ID]; // MEMBER_ID
			from_number = array[INDEX_OF_MAIL_FROM]; // 발신번호
			to_number   = array[INDEX_OF_TOKEN_ID]; // 수신번호
			content = array[INDEX_OF_CONTENT]; // 내용
			list_table = array[INDEX_OF_LIST_TABLE]; // 대상table
			rowId = array[INDEX_OF_ROWID]; // ROWID
			
	        sendHash.put("MEMBER_ID", member_id );
	        sendHash.put("TO_NUMBER", to_number ); 			// 수신번호
	        sendHash.put("POST_ID", post_id ); 				// POST_ID
	        sendHash.put("CONTENT", content );
	        // POST_ID and MEMBER_ID must each contain an underscore and are split at the first
	        // one, so "12_7" gives ETC1 "12" and ETC2 "7". Without one, indexOf returns -1 and
	        // substring throws, and the catch below rethrows the exception.
	        sendHash.put("ETC1", post_id.substring(0, post_id.indexOf("_")) ); // POST_ID 의 "_" 앞부분
	        sendHash.put("ETC2", post_id.substring(post_id.indexOf("_") + 1) ); // POST_ID 의 "_" 뒷부분
	        sendHash.put("ETC3", member_id.substring(0, member_id.indexOf("_")) ); // MEMBER_ID 의 "_" 앞부분
	        sendHash.put("ETC4", member_id.substring(member_id.indexOf("_") + 1) ); // MEMBER_ID 의 "_" 뒷부분
	        sendHash.put("ETC5", list_table ); // 대상table
	        sendHash.put("ETC6", "N" );
	        sendHash.put("ROW_ID", rowId); // ROWID
							
			/*------------------------------------------------------------------
			 * 스케줄 정보를 읽어서 치환 후 매핑한다
			 ------------------------------------------------------------------*/
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);			
			// The post's schedule properties supply extra columns, and each property value has its
			// ${...} tokens replaced from _MEMBER_HASH_.
			Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();				
			StringBuffer buffer = new StringBuffer(512);				
			Enumeration<?> eNum = scheduleInfoProp.propertyNames();
			
			while(eNum.hasMoreElements())
			{
				String key = eNum.nextElement().toString();
				String value = scheduleInfoProp.getProperty(key);
				buffer.setLength(0);	
				
				StringConvertUtil.ConvertString(buffer,value,_MEMBER_HASH_,"${","}",true,false);						
						
				// Keys already set above take priority over schedule properties of the same name,
				// and CONTENT is never taken from the schedule, so the recipient's own body stays
				// in place.
				if(!key.equals("CONTENT") && !sendHash.containsKey(key)) //CONTENT는 제외
				{						
					sendHash.put(key,StringUtil.trimNull(buffer));
				}
			}					
			
			// BILL_CODE and TEMPLATE_CODE are put again from the raw schedule values, replacing
			// any substituted copy from the loop, and default to empty.
			sendHash.put("BILL_CODE", scheduleInfoProp.getProperty("BILL_CODE", ""));                     	
			sendHash.put("TEMPLATE_CODE", scheduleInfoProp.getProperty("TEMPLATE_CODE", ""));
			
			String swichYn = scheduleInfoProp.getProperty("SWITCH_YN", "N");
			if( "Y".equals(swichYn) )
			{
				// 본문은 알림톡 본문과 SMS 본문이 구분자로 나뉘어 있다
				String kakaoContent = "";
				String smsContent = "";
				
				if( content.length() > 0 )
				{
					int idx1 = content.indexOf(KAKAO_DELIM);
		            int idx2 = KAKAO_DELIM.length();
		            kakaoContent = content.substring( 0, idx1 ).trim();
					smsContent = content.substring( idx1 + idx2, content.length() ).trim();
				}
				
				sendHash.put("RESEND_TYPE", this.getResendType(smsContent) );			// Fail-over 메시지 구분 (LMS, SMS, NO)
				sendHash.put("RESEND_CALLBACK", scheduleInfoProp.getProperty("FROM_NUMBER") );	// 발신번호
				sendHash.put("RESEND_TITLE", _MEMBER_HASH_.getAsString("SUBJECT") );	         				// 메시지 제목
				sendHash.put("RESEND_MESSAGE", smsContent );
				sendHash.put("KAKAO_CONTENT", kakaoContent ); // 알림톡 본문
			}
			else // Fail-over 미사용시
			{
				// Without fail-over the resend fields are blanked and the whole body becomes the
				// talk text.
				sendHash.put("RESEND_TYPE", "NO" ); 
				sendHash.put("RESEND_CALLBACK", "" );
				sendHash.put("RESEND_TITLE", "" );
				sendHash.put("RESEND_MESSAGE", "" );
				sendHash.put("KAKAO_CONTENT", content );
			}
			
			sendHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));   
			sendHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
			
			log.debug("============================ SEND HASH START ============================");
			log.debug("{}", sendHash);
			log.debug("============================ SEND HASH END ============================");
			
		}catch(Exception e){
			log.error("KAKAO __KAKAO_SEND_HASH__ put Exception", e);
			log("KAKAO __KAKAO_SEND_HASH__ put Exception is " + e.getMessage() );
			throw e;
		}
		
		return sendHash;
	}		
	
	/**
	 * 실패시 에러 처리
	 * 
	 */
	@Override
	protected void all_error_process()
	{
		// Reports the current recipient with the message ALL ERROR, then calls
		// parsedListAllErrorProcess for the parsed list.
		error_process(RCPT_ARRAY, "ALL ERROR");
        
		parsedListAllErrorProcess();
	}	
	
	/**
	 * SMS 본문의 BYTE 크기로 재발송 구분(NO, SMS, LMS)을 정한다
	 * @param smsContent
	 * @return String
	 */
	private String getResendType(String smsContent)
	{
		if( StringUtils.isNull(smsContent) )
		{
			return "NO";
		}
		
		// With the default limit of 90, a text of 80 bytes gives the SMS code, 120 bytes the LMS
		// code, and exactly 90 still gives SMS because the test is strictly greater.
		int bytes = this.getBytes(smsContent);
		
		if( bytes == 0 )
		{
			return "NO";
		}
		else if( bytes > SMS_LIMIT_BYTE )
		{
			return ChannelType.LMS.getCode();
		}
		else
		{
			return ChannelType.SMS.getCode();
		}
	}
	/**
	 * 본문의 BYTE 계산
	 * @param content
	 * @return int
	 */
	private int getBytes( String content )
	{
		try
		{
			// Bytes are counted in eMsLocale.CHAR_SET, so a multi-byte character adds more than
			// one toward the limit; an encoding failure yields 0, which getResendType turns into
			// NO.
			return content.getBytes(eMsLocale.CHAR_SET).length;
		}
		catch(Exception e)
		{
			return 0;
		}
		
		
	}
}

package jupiter.mass.actor;

import freemarker20.ext.beans.StaticModels;
import freemarker20.template.SimpleHash;

import java.io.ByteArrayOutputStream;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.convert.TrackingInfoConvertor;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.handler.LongMappingSpoolReader;
import venus.spool.common.parser.SpoolHashParser;

/**
 * 
 * 단일 수신자 발송 Actor.
 * 수신자 분석 및 메일 본문에 치환될 내용을 정재 한다.
 *
 */
public abstract class AbstractSingleRcptCommunicationActor 
								  extends 
								  		AbstractBufferedCommunicationActor
{
    
	private final static Logger log = LoggerFactory.getLogger(AbstractSingleRcptCommunicationActor.class);
	/**
	 * spool 파싱용 파서이다.
	 */
	protected SpoolHashParser SPOOL_TO_HASH_PARSER = new SpoolHashParser("|");
	/**
	 * 기본 해쉬.
	 */
	protected SimpleHash _DEFAULT_HASH_ = new SimpleHash();
	/**
	 * 생성자.
	 */
	public AbstractSingleRcptCommunicationActor() throws Exception
	{
		super(); 
	}
	/**
	 * spool 저장 정보를 통한 개인화 정보 parsing 내부 호출.
	 * @param target
	 * @return parsing 성공 여부
	 */
	protected boolean parseRcptInfo(Object target)
	{   
		try {

			
			// All slots are cleared first, so a failed parse leaves no values from the previous
			// recipient.
			RCPT_ARRAY[INDEX_OF_SEND_KIND] = null;
			RCPT_ARRAY[INDEX_OF_POST_ID] = null;
			RCPT_ARRAY[INDEX_OF_MEMBER_ID] = null;
			RCPT_ARRAY[INDEX_OF_TOKEN_ID] = null;
			RCPT_ARRAY[INDEX_OF_DOMAIN] = null;
			RCPT_ARRAY[INDEX_OF_MAIL_FROM] = null;
			RCPT_ARRAY[INDEX_OF_STEP] = null;
			RCPT_ARRAY[INDEX_OF_LIST_TABLE] = null;
			RCPT_ARRAY[INDEX_OF_SPOOL] = null;
			RCPT_ARRAY[INDEX_OF_CONTENT] = null;
			RCPT_ARRAY[INDEX_OF_ROWID] = null;
			RCPT_ARRAY[INDEX_OF_OS] = null;
			RCPT_ARRAY[INDEX_OF_NOTI_FLAG] = null;
			RCPT_ARRAY[INDEX_OF_EMAIL_ENCRYPT] = null;

			this.SPOOL_ANALYZER.parse(target.toString());
			RCPT_ARRAY[INDEX_OF_SEND_KIND] = SPOOL_ANALYZER.getSendType();
			RCPT_ARRAY[INDEX_OF_POST_ID] = SPOOL_ANALYZER.getPostID();
			RCPT_ARRAY[INDEX_OF_MEMBER_ID] = SPOOL_ANALYZER.getMemberID();
			RCPT_ARRAY[INDEX_OF_TOKEN_ID] = SPOOL_ANALYZER.getTokenID();
			RCPT_ARRAY[INDEX_OF_DOMAIN] = SPOOL_ANALYZER.getDomain(); 
			RCPT_ARRAY[INDEX_OF_STEP] = SPOOL_ANALYZER.getStep();
			RCPT_ARRAY[INDEX_OF_LIST_TABLE] = SPOOL_ANALYZER.getListTable();
			RCPT_ARRAY[INDEX_OF_ROWID] = SPOOL_ANALYZER.getRowid();
			RCPT_ARRAY[INDEX_OF_OS] = SPOOL_ANALYZER.getOs();
			RCPT_ARRAY[INDEX_OF_NOTI_FLAG] = SPOOL_ANALYZER.getNotiflag(); 
			RCPT_ARRAY[INDEX_OF_EMAIL_ENCRYPT] = SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT");

			String _POST_ID_ = SPOOL_ANALYZER.getPostID();
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(_POST_ID_);
			SpoolInfo sendSpoolInfo = SpoolInfoManager.getSpoolInfo(_POST_ID_);
			if (sendContentInfo == null) { 
				RCPT_ARRAY[INDEX_OF_MAIL_FROM] = PARSING_RESULT_CONTENT_INFO_FAIL;
				ErrorSpoolLogger.put(target.toString().concat(" =>").concat(AbstractBufferedCommunicationActor.PARSING_RESULT_CONTENT_INFO_FAIL).concat(":").concat(_POST_ID_));

				// A missing content info is reported as a start result plus an error result for
				// this recipient, and false is returned.
				this.sendState.set("900 CANNOT FIND CONTENT INFO", "99");
				// 시작 및 에러 결과를 여기서 바로 남긴다.
				start_process(this.RCPT_ARRAY);
				error_process(this.RCPT_ARRAY);
				return false;
			} // end if
	
			RCPT_ARRAY[INDEX_OF_MAIL_FROM] = sendContentInfo.getReturnPath();
			
			String MEMBER_TOKEN = SPOOL_ANALYZER.getTokenID();
			String MEMBER_ID = (SPOOL_ANALYZER.getMemberID());
			String MEMBER_NAME = (SPOOL_ANALYZER.getMemberName());
			String MAPPING = SPOOL_ANALYZER.getMapping(); 
			
			// These return values are discarded. Slots 12 to 14 were already filled above.
			SPOOL_ANALYZER.getRowid();
			SPOOL_ANALYZER.getOs();
			SPOOL_ANALYZER.getNotiflag();
			
			// A non-numeric step throws here and goes to the catch below as a 900 error.
			int STEP = Integer.parseInt(SPOOL_ANALYZER.getStep());
			//MultiThread 환경에서의 파일 내용 읽기 보장을 위해서 아래와 같이 로컬 처리 한다.
			ByteArrayOutputStream INNER_BYTE_ARRAY =  new ByteArrayOutputStream(18000);
			if( MAPPING != null && MAPPING.startsWith("isam://") ){
				INNER_BYTE_ARRAY.reset();
				
				int idx_of_comma = MAPPING.indexOf(",",7);
				int idx_of_at = MAPPING.indexOf("@",idx_of_comma);
				long start = Long.parseLong(MAPPING.substring(7 , idx_of_comma) );
				long end = Long.parseLong(MAPPING.substring(idx_of_comma + 1 ,idx_of_at) );
				
				// The lookup and the read hold the class lock, so no other lookup points the reader at another file in between.
				synchronized(LongMappingSpoolReader.class){
					LongMappingSpoolReader.getInstance(MAPPING.substring(idx_of_at + 1).replace('\\','/') ).inner_get(start,end,INNER_BYTE_ARRAY);
				}
				MAPPING = INNER_BYTE_ARRAY.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
				
			}else if( MAPPING != null && MAPPING.startsWith("file://") ){
				synchronized(INNER_BYTE_ARRAY){
					INNER_BYTE_ARRAY.reset();
					FileElement.putFileBodyToStream(MAPPING.substring(7),INNER_BYTE_ARRAY); 
					MAPPING = INNER_BYTE_ARRAY.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
				}
				
			} // end if
			this._MEMBER_HASH_.clear();
			
			// A null MAPPING throws here and is reported through the catch below.
			if (MAPPING.startsWith("#P#:")) {
				StringConvertUtil.ConvertStringToSimpleHash(this._MEMBER_HASH_ ,MAPPING );
			} else {
			       // 개인화에서 지정한 구분자를 사용한다.
	                SPOOL_TO_HASH_PARSER.setDelim(sendSpoolInfo.getSpoolDelimit());
	                
	                SPOOL_TO_HASH_PARSER.parse( _MEMBER_HASH_, MAPPING, sendSpoolInfo.getHEADER_KEY_MAP("|"), sendSpoolInfo.getDefaultSimpleHashMapping() ) ;

			}

			
			  // SERIAL_MAPPING is expanded only after the base mapping has been parsed into the
			  // hash.
			  if(this._MEMBER_HASH_.containsKey("SERIAL_MAPPING")) {
                  SPOOL_TO_HASH_PARSER.parseSerialMapping(this._MEMBER_HASH_, this._MEMBER_HASH_.getAsString("SERIAL_MAPPING"), sendSpoolInfo.getSerialDelimit());
              } 
			 
			// 이메일 속성(EMS_M_SECURE) 및 추가 헤더 정보 지정. "^" 로 구분된다.
			String sAdditionalInfo = SPOOL_ANALYZER.getSecureFlag();
			// The literal text "null" counts as absent. For example, "Y^X-Hdr" sets EMS_M_SECURE
			// to "Y" and TEST_ATTACH_HEADER to "X-Hdr". A leading "^" (index 0) puts the whole
			// string into EMS_M_SECURE. The header of an earlier recipient is removed first.
			sendContentInfo.getScheduleInfo().remove("TEST_ATTACH_HEADER");
			if(!StringUtil.isNull(sAdditionalInfo) && !sAdditionalInfo.equalsIgnoreCase("null")){
				
				int idxAdditionalInfo = sAdditionalInfo.indexOf("^");
				if((idxAdditionalInfo > 0)){
					
					// setup "Secure FLAG"
					_MEMBER_HASH_.put("EMS_M_SECURE", sAdditionalInfo.substring(0, idxAdditionalInfo));
					
					// setup "Additional Info"
					sendContentInfo.getScheduleInfo().setProperty("TEST_ATTACH_HEADER", sAdditionalInfo.substring(idxAdditionalInfo+1));
				}else{
					// setup "Secure FLAG"
					_MEMBER_HASH_.put("EMS_M_SECURE", sAdditionalInfo);
				} 
			} 
			
			// These are written after the mapping parse, so they overwrite mapping keys with the
			// same names.
			this._MEMBER_HASH_.put("m_id", MEMBER_ID);
			this._MEMBER_HASH_.put("m_email", MEMBER_TOKEN);
			this._MEMBER_HASH_.put("m_name", MEMBER_NAME);
			this._MEMBER_HASH_.put("p_id", _POST_ID_);
			
			this._MEMBER_HASH_.put("TMS_M_ID", MEMBER_ID);
			this._MEMBER_HASH_.put("EMS_M_ID", MEMBER_ID);
			
			this._MEMBER_HASH_.put("TMS_M_TOKEN", MEMBER_TOKEN);
			this._MEMBER_HASH_.put("TMS_M_EMAIL", MEMBER_TOKEN);
			this._MEMBER_HASH_.put("TMS_M_PHONE", MEMBER_TOKEN);
			
			this._MEMBER_HASH_.put("EMS_M_TOKEN", MEMBER_TOKEN);
			this._MEMBER_HASH_.put("EMS_M_EMAIL", MEMBER_TOKEN);
			this._MEMBER_HASH_.put("EMS_M_PHONE", MEMBER_TOKEN);
				
			this._MEMBER_HASH_.put("TMS_M_NAME", MEMBER_NAME);
			this._MEMBER_HASH_.put("EMS_M_NAME", MEMBER_NAME); 
			
			// For example, "abc_3" gives TMS_M_ID "abc" and TMS_M_ID_SEQ "3". A single leading "_"
			// leaves TMS_M_ID as the full ID.
			int idx_member_sep = MEMBER_ID.lastIndexOf("_");

			if(idx_member_sep > 0){
				this._MEMBER_HASH_.put("TMS_M_ID", MEMBER_ID.substring(0,idx_member_sep));
				this._MEMBER_HASH_.put("TMS_M_ID_SEQ", MEMBER_ID.substring(idx_member_sep + 1));
				
			} // end if else
			 
			/* enc_p_id, enc_mid ,enc_s_type ,enc_t_close 추가_____________________________________ */
			this._MEMBER_HASH_.put("enc_p_id", TrackingInfoConvertor
					.enc_MAIL_ID(_POST_ID_));
			this._MEMBER_HASH_.put("enc_mid",
					TrackingInfoConvertor.enc_MEMBER_ID(MEMBER_ID));
			this._MEMBER_HASH_.put("enc_s_type", TrackingInfoConvertor
					.enc_SEND_TYPE(SPOOL_ANALYZER.getSendType()));
			this._MEMBER_HASH_.put("enc_t_close", TrackingInfoConvertor
					.enc_CLOSE(SPOOL_ANALYZER.getLimitDate()));
			this._MEMBER_HASH_.put("statics", StaticModels.INSTANCE);
			String s_type = SPOOL_ANALYZER.getSendType();
			// Only the "s_type" key sees CAMP as MASS. enc_s_type above keeps the original send
			// type.
			if(s_type.equals("CAMP"))
			    s_type = "MASS";
			
			this._MEMBER_HASH_.put("s_type", s_type);
			
			// Unlike parseMemberInfoOnly, the step is raised only when a valid next spool exists.
			if (SPOOL_ANALYZER.isNextSpoolValid()) {
				SPOOL_ANALYZER.setStep(STEP + 1);
				RCPT_ARRAY[INDEX_OF_SPOOL] = SPOOL_ANALYZER.compose();
			} else {
				RCPT_ARRAY[INDEX_OF_SPOOL] = null;
			} // end if else
			
			// The body is built last, once the member hash is complete.
			RCPT_ARRAY[INDEX_OF_CONTENT] = sendContentInfo.getResultMailBody(this._MEMBER_HASH_ ,sendSpoolInfo.getDefaultMapping(),sendContentInfo.getScheduleInfo() );
		
			return true;
		} catch (Throwable thw) {
			log.error(getName(),thw);
			this.log("error=>".concat(StringConvertUtil.exToString(thw)));

			RCPT_ARRAY[INDEX_OF_MAIL_FROM] = thw.toString();
			ErrorSpoolLogger.put(target.toString().concat(" =>").concat(
					thw.toString()));
			this.sendState.set(
					new StringBuilder(256).append("900 MAIL INFO MAKE ERROR=>")
							.append(thw.toString()).toString(), "99");
			// 시작 및 에러 결과를 여기서 바로 남긴다.
			start_process(this.RCPT_ARRAY);
			error_process(this.RCPT_ARRAY);
			return false;
		} // end try catch
	} // end parseRcptInfo()
	/**
	 * 실제 발송 처리 부분.<br>
	 * 모든 대화 프로토콜은 전부 이 부분에서 구현 되어야 한다.
	 */
	abstract protected void work() throws Exception;

	/**
	 * 개별 메시지 발송 용 변수 이므로 전체 적용 메소드 사용 하지 않도록 한다.
	 */
	protected void all_success_process(){ }	;
	/**
	 * 개별 메시지 발송 용 변수 이므로 전체 적용 메소드 사용 하지 않도록 한다.
	 */
	protected void all_start_process(){ };
	/**
	 * 개별 에러 시에 처리용으로 사용한다.
	 */
	protected void all_error_process(){ };
	/**
	 * 개별 메시지 발송용의 에러 처리용
	 */
	protected void _error_process() {
		// Level 6 calls all_error_process, which does nothing in this class.
		switch (this.sendState.getLogLevel()) {
		case 6:
			this.all_error_process();
			break;
		default:
			error_process(this.RCPT_ARRAY);
			break;
		}
	} // end _error_process()

	protected void parsedListAllErrorProcess(){
        Object NEXT_SPOOL;
        while (this.PARSED_RCPT_INFO.size() > 0) {
            NEXT_SPOOL = this.PARSED_RCPT_INFO.removeFirst();
            // Entries that fail to parse are dropped with no start or error result.
            // parseMemberInfoOnly sends them to the error spool.
            if( ! this.parseMemberInfoOnly(NEXT_SPOOL) ) {
                continue;
            } 
            start_process(this.RCPT_ARRAY);
            error_process(this.RCPT_ARRAY);
        } // end while
    } // end parsedListAllErrorProcess()
    
	
} // end class

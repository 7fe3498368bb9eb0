/*
 * Builds the mail body for automatic sends. The source goes through MappingImgStripper. For HTML
 * content with tracking enabled, each http link is rewritten into a click-tracking URL and stored
 * in the DB, and a hidden open-tracking image is placed before the closing body tag. The static
 * block loads the insert query and the base tracking URL once per class. initProperty then builds
 * INSTANCE_TR_URL from SCHEDULE_INFO, and later processing reuses it. TMP_BUFFER is shared by
 * initProperty and the parsing steps and is reset before each use, so initProperty must run before
 * any content is processed.
 */
package mercury.contents.auto.producer;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.producer.CommonContentPD;
import mercury.contents.common.util.LinkContent;
import mercury.contents.common.util.MappingImgStripper;
import mercury.contents.common.util.TrackingInfoConvertor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsPreparedStatement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringUtil;

/**
 * <p>Description: 자동 발송 메일 컨텐츠 Producer</p>
 */
public class BasicContentPD extends CommonContentPD {
	/**
	 * Constant <code>log</code>
	 */
	private static final Logger log = LoggerFactory.getLogger(BasicContentPD.class);

	/**
	 * Constant <code>CONTENT_STORE_DIRECTORY</code>
	 */
	protected static  String CONTENT_STORE_DIRECTORY = null;
	/**
	 * Constant <code>TR_URL</code>
	 */
	protected static  String TR_URL = null;
	/**
	 * Constant <code>QUERY_INSERT_LINK_INFO=null</code>
	 */
	protected static  String QUERY_INSERT_LINK_INFO = null;
	
	static{
		try{
			QUERY_INSERT_LINK_INFO = SqlManager.getQuery("COMMON","QUERY_INSERT_LINK_INFO");
			CONTENT_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");
			// TR_URL = tracking.url + "?${enc_mid}&${enc_s_type}&p_id=${p_id}&m_id=${m_id}&s_tp=${s_type}&"
			TR_URL =  eMsSystem.getProperty("tracking.url").concat("?${enc_mid}&${enc_s_type}&p_id=${p_id}&m_id=${m_id}&s_tp=${s_type}&");
		}catch(Exception e){
			log.error(e.getMessage());
			// Every instance depends on these values, so a failure ends the JVM. A missing
			// tracking.url makes concat throw and also ends up here.
			System.exit(1);
		}
	}
	
	/**
	 * Holds TR_URL followed by the encoded list table, mail id, server id and close date, joined
	 * with '&'. initProperty sets it, and every click link and the open image start with it.
	 */
	protected String INSTANCE_TR_URL = null;

	/** {@inheritDoc} */
	protected void initProperty(Properties prop) throws Exception  {
		super.initProperty(prop);
		

		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
		setName(POST_ID+" 's BasicContentPD");
		// For example, POST_ID "P1" gives "P1_real_" followed by Cal.getSerialDate().
		WORK_FILE_ID=POST_ID+"_real_"+Cal.getSerialDate();
	    
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(TR_URL);
		TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_SERVER_ID(SCHEDULE_INFO.getProperty("SERVER_ID")));
		TMP_BUFFER.append("&");
		// If SCHEDULE_INFO has no CLOSE_DATE, the close value is Cal.getAddDayDate(7). That
		// default is computed even when the key exists.
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE",Cal.getAddDayDate(7))));
		INSTANCE_TR_URL = TMP_BUFFER.toString();
		
		// QUERY_SELECT_ATTACH_CONTENT을 SCHEDULE_INFO로 Set 해준다.
		instance_ATTACH_CONTENT_SELECT_QUERY = StringUtil.ConvertString(
			SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_ATTACH_CONTENT"),
			SCHEDULE_INFO,
			"${",
			"}"
			);
	}
	
	/**
	 * <p>execute_ContentProcess.</p>
	 *
	 * @param src mail source
	 * @return mail content result
	 * @throws java.lang.Exception if any.
	 */
	protected String execute_ContentProcess(String src) throws Exception {
		
		if(log.isDebugEnabled()) log.debug("src=>{}",src);
		// 영문 매핑기능(이미지 태그 보존)	
		String result = MappingImgStripper.process(src);
		if(log.isDebugEnabled()) log.debug("result=>{}",src);

		// Both TRACKING_YN=Y and CONTENT_TYPE=H are required, compared ignoring case. Because the
		// defaults are N and T, a schedule without these keys gets the stripped text back
		// unchanged.
		if ((!SCHEDULE_INFO.getProperty("TRACKING_YN","N").equalsIgnoreCase("Y"))||(
			!SCHEDULE_INFO.getProperty("CONTENT_TYPE","T").equalsIgnoreCase("H"))
			) return result;		

		StringBuffer buffer = null;
		try{
			buffer = new StringBuffer(1024);
			// The fresh buffer is scratch space for building each click URL, kept apart from
			// TMP_BUFFER, which collects the rebuilt output.
			return execute_ContentTrackingParsing(result,buffer);
		}finally{
			buffer = null;
		}
		
	}

	
	
	protected String getMappingHeader() throws Exception {
        
		// Returns a single space when MAPPINGHEADER is absent.
		return SCHEDULE_INFO.getProperty("MAPPINGHEADER"," ");
	}
	
	/**
	 * <p>execute_ContentTrackingParsing.</p>
	 *
	 * @param src mail source
	 * @param tmpBuffer a {@link java.lang.StringBuffer} object.
	 * @return mail content result
	 * @throws java.lang.Exception if any.
	 */
	protected String execute_ContentTrackingParsing(String src,StringBuffer tmpBuffer) throws Exception {
		String __FINAL_OUTPUT__ = src;
		
		// Links are rewritten only when CLICK_YN=Y. Otherwise only the open-tracking image is
		// added.
		if (SCHEDULE_INFO.getProperty("CLICK_YN","N").equalsIgnoreCase("Y")){
					
			LinkParser __LINK_PARSER__ = new LinkParser();
			__LINK_PARSER__.parse(__FINAL_OUTPUT__);
	
			LinkContent __LINK_CONTENT__ = null;
			Object __LINK_ELEMENT__ = null;

			TMP_BUFFER.setLength(0);
			Iterator __ITERATOR__ = __LINK_PARSER__.iterator();
			// The parser's elements are walked in document order and each one's text is appended,
			// which rebuilds the whole body. Elements that are not LinkContent, and links not
			// starting with "http", are copied unchanged and removed from the parser. This leaves
			// only rewritten links for StroreTrackingInfoToDB, which casts every element to
			// LinkContent.
			while(__ITERATOR__.hasNext()){
				__LINK_ELEMENT__ = __ITERATOR__.next();
				if(__LINK_ELEMENT__ instanceof LinkContent){
					__LINK_CONTENT__ = (LinkContent) __LINK_ELEMENT__;
					// This prefix test also matches https, while mailto and relative links stay
					// untouched.
					if(__LINK_CONTENT__.getUrl().startsWith("http")){
						tmpBuffer.setLength(0);
						// The result is
						// INSTANCE_TR_URL&enc_KIND("C")&enc_CID(id)&c_id=id&URL=original-url, with
						// the original URL appended raw as the last parameter. getLinkConvert
						// receives this string, and its result goes into the output.
						tmpBuffer.append(INSTANCE_TR_URL);
						tmpBuffer.append("&");
						tmpBuffer.append(TrackingInfoConvertor.enc_KIND("C"));
						tmpBuffer.append("&");
						tmpBuffer.append(TrackingInfoConvertor.enc_CID(__LINK_CONTENT__.getID()));
						tmpBuffer.append("&c_id=");
						tmpBuffer.append(__LINK_CONTENT__.getID());
						tmpBuffer.append("&URL=");
						tmpBuffer.append(__LINK_CONTENT__.getUrl());
						TMP_BUFFER.append(__LINK_CONTENT__.getLinkConvert(tmpBuffer.toString()));
					}else{
						TMP_BUFFER.append(__LINK_ELEMENT__.toString());
						__ITERATOR__.remove();
					}					
				}else{
					TMP_BUFFER.append(__LINK_ELEMENT__.toString());
					__ITERATOR__.remove();
				}			
			}
			__FINAL_OUTPUT__ = TMP_BUFFER.toString();
			
			// This has to follow the removals above so that only tracked links are inserted. The
			// parser is cleared afterwards.
			StroreTrackingInfoToDB(__LINK_PARSER__);
			
            __LINK_PARSER__.clear();
		}
		
		
		//tracking 추가
		
		String head = null;
		String tail = null;
		
		// Lowercasing lets the search find "</BODY" too. A match at index 0 or no match takes the
		// else branch, so the image goes after the whole text.
		int idxBodyEnd = __FINAL_OUTPUT__.toLowerCase().indexOf("</body");
		if(idxBodyEnd > 0){
			head = __FINAL_OUTPUT__.substring(0, idxBodyEnd);
			tail = __FINAL_OUTPUT__.substring(idxBodyEnd);
		}else{
			head = __FINAL_OUTPUT__;
			tail = "";		
		}
		
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(head);
		// 스팸메일로 분류 방지용 및 화면에 안보이게
		TMP_BUFFER.append("<div style=\"display:none\">");
		// The zero-size image points at the tracking URL with enc_KIND("O"). For example,
		// "abc</body>" becomes "abc<div style=\"display:none\"><IMG ...></div></body>".
		TMP_BUFFER.append("<IMG width=0 height=0 src=\"");
		TMP_BUFFER.append(INSTANCE_TR_URL);
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("O"));
		TMP_BUFFER.append("\">");
		TMP_BUFFER.append("</div>");
		TMP_BUFFER.append(tail);
		
		return TMP_BUFFER.toString();
	}
	
	
	/**
	 * <p>StroreTrackingInfoToDB.</p>
	 *
	 * @param __LINK_INFOS__ List contains Link informations
	 * @throws java.lang.Exception if any.
	 */
	protected void StroreTrackingInfoToDB(List __LINK_INFOS__) throws Exception {
		
		// Refreshed before the insert statement is attached to EMS_CONNECTION.
		refreshDBConnection();
		eMsPreparedStatement __PS_INSERT_LINK_INFO__ = null;
		try{
			__PS_INSERT_LINK_INFO__ = new eMsPreparedStatement(QUERY_INSERT_LINK_INFO,"${","}");
			__PS_INSERT_LINK_INFO__.connectTo(EMS_CONNECTION);
			
			LinkContent __LINK_CONTENT__ = null;
			String __TMP_CONTENT__ = null;
			
			Properties __LINK_UPDATE_PROPERTIES__ = new Properties();
			// A copy of SCHEDULE_INFO supplies the ${...} placeholders. CLICK_ID, CLICK_DESC and
			// LINK_URL are overwritten on each loop pass without touching the schedule itself.
			__LINK_UPDATE_PROPERTIES__.putAll(SCHEDULE_INFO);
			
			Iterator __ITERATOR__ = __LINK_INFOS__.iterator();
			while(__ITERATOR__.hasNext()){				
				__LINK_CONTENT__ = (LinkContent) __ITERATOR__.next();
				
				__TMP_CONTENT__ = __LINK_CONTENT__.getContent();
				// Link text longer than eMsLocale.LINK_LENGTH_LIMIT characters is cut to that
				// length before insert.
				if(__TMP_CONTENT__.length() > eMsLocale.LINK_LENGTH_LIMIT )
					__TMP_CONTENT__ = __TMP_CONTENT__.substring(0,eMsLocale.LINK_LENGTH_LIMIT);
				
				__LINK_UPDATE_PROPERTIES__.setProperty("CLICK_ID",__LINK_CONTENT__.getID());
				__LINK_UPDATE_PROPERTIES__.setProperty("CLICK_DESC",__TMP_CONTENT__);
				__LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL",__LINK_CONTENT__.getUrl());
				
				if(log.isDebugEnabled()) log.debug("ID: "+__LINK_CONTENT__.getID());
				if(log.isDebugEnabled()) log.debug("Content: "+__TMP_CONTENT__);
				if(log.isDebugEnabled()) log.debug("URL:  "+__LINK_CONTENT__.getUrl());					
				try{
					// An SQLException on one link is logged and the loop goes on to the next link.
					// Other failures propagate.
					__PS_INSERT_LINK_INFO__.executeUpdate(__LINK_UPDATE_PROPERTIES__);
				}catch(SQLException sqe){
					log.error(getName()+sqe);
				}	
			}		
		}catch(Exception e){
			throw e;
		}catch(Throwable sqlE){
			// A Throwable that is not an Exception is rethrown as an Exception carrying only its
			// text.
			throw new Exception(sqlE.toString());
		}finally{
			try{
				// Close errors are ignored, including the case where the statement was never
				// created.
				__PS_INSERT_LINK_INFO__.close();
			}catch(Exception e){
				
			}			
		}
	}	

}

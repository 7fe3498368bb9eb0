/*
 * Prepares SMS message content for one scheduled post. Class loading reads the link-insert query,
 * the store directory and the tracking base URL, and initProperty turns schedule fields into a
 * per-post tracking URL. execute_ContentProcess strips mapped images and, for tracked HTML, passes
 * the text to execute_ContentTrackingParsing, which rewrites http links into click URLs, stores
 * them through StroreTrackingInfoToDB and adds a hidden open-tracking image.
 * execute_createContentInfo builds the parser, message and body, records attachment rows into
 * SCHEDULE_INFO and publishes the result in SEND_CONTENT_INFO. TMP_BUFFER is shared by these
 * methods, so each clears it before writing, and initProperty must run before tracking parsing.
 */
package mercury.contents.auto.producer;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;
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
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringUtil;

public class SmsBasicContentPD extends CommonContentPD {

	private static final Logger log = LoggerFactory.getLogger(SmsBasicContentPD.class);

	protected static String CONTENT_STORE_DIRECTORY = null;

	protected static String TR_URL = null;


	protected static String QUERY_INSERT_LINK_INFO = null;

	/**
	 * Per-post tracking prefix: TR_URL followed by the encoded list table, post id, server id and
	 * close date, joined by "&"; set in initProperty and reused for every click and open URL.
	 */
	protected String INSTANCE_TR_URL = null;

	static {

		// If the query or either property cannot be read, the message is logged and the process
		// exits with status 1 instead of running without these settings.
		try {

			QUERY_INSERT_LINK_INFO  = SqlManager.getQuery("COMMON", "QUERY_INSERT_LINK_INFO");
			CONTENT_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");
			// The base already ends in "&" after the ${enc_mid} and ${enc_s_type} placeholders, so
			// initProperty appends the encoded list table directly.
			TR_URL                  = eMsSystem.getProperty("tracking.url").concat("?${enc_mid}&${enc_s_type}&");

		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	@Override
	protected void initProperty(Properties prop) throws Exception {

		super.initProperty(prop);

		// POST_ID feeds the thread name, the work file id, the tracking URL and the message id, so
		// it must be read before any of them.
		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");

		setName(POST_ID + " 's SmsBasicContentPD");

		// For POST_ID "P1" this gives "P1_real_" followed by the value of Cal.getSerialDate().
		WORK_FILE_ID = POST_ID + "_real_" + Cal.getSerialDate();

		// TMP_BUFFER is shared with the parsing methods, so it is emptied before the tracking
		// prefix is composed.
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(TR_URL);
		TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_SERVER_ID(SCHEDULE_INFO.getProperty("SERVER_ID")));
		TMP_BUFFER.append("&");
		// When CLOSE_DATE is absent, the value of Cal.getAddDayDate(7) is encoded instead.
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE", Cal.getAddDayDate(7))));
		INSTANCE_TR_URL = TMP_BUFFER.toString();
		// The ${...} placeholders in the attachment query are filled from SCHEDULE_INFO here;
		// execute_createContentInfo runs the result.
		instance_ATTACH_CONTENT_SELECT_QUERY = StringUtil.ConvertString(SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_ATTACH_CONTENT"),
																		SCHEDULE_INFO, "${", "}");
	}

	/////////////////////////////////////////////////////
	//       Contents  Parsing Process Method
	/////////////////////////////////////////////////////

	@Override
	protected String execute_ContentProcess(String source) throws Exception {

		if (log.isDebugEnabled()) log.debug("src=>{}", source);

		// Image stripping applies to all content, whether or not tracking follows.
		String strip_img_source = MappingImgStripper.process(source); 

		if (log.isDebugEnabled()) log.debug("result=>{}", strip_img_source);

		//링크트래킹이 필요한 경우
		if (SCHEDULE_INFO.getProperty("TRACKING_YN", "N").equalsIgnoreCase("Y") &&
			SCHEDULE_INFO.getProperty("CONTENT_TYPE", "T").equalsIgnoreCase("H") ) {

      // Tracking runs only when TRACKING_YN is Y and CONTENT_TYPE is H, ignoring case; a missing
      // CONTENT_TYPE counts as T here and skips tracking, although execute_createContentInfo
      // treats a missing type as HTML.
      StringBuffer buffer = null;

		  try {

			  buffer = new StringBuffer(1024);

		    // The buffer is scratch space for building each click URL, separate from TMP_BUFFER,
		    // which holds the rewritten document.
		    return execute_ContentTrackingParsing(strip_img_source, buffer);

			} finally { 

				buffer = null;

			}

		} else {

		  return strip_img_source;

		}
	}

	//맵핑을 위한 헤더 정보 셋팅
	@Override
	protected String getMappingHeader() throws Exception {

		// A single space is the default, so the mapping header is never null.
		return SCHEDULE_INFO.getProperty("MAPPINGHEADER", " ");
	}


	@Override
	protected void execute_createContentInfo() throws Exception {

		String send_type       = SCHEDULE_INFO.getProperty("SEND_TYPE");
		String send_state      = SCHEDULE_INFO.getProperty("SEND_STATE");
		String mail_enc_type   = SCHEDULE_INFO.getProperty("MAIL_ENC_TYPE", "");
		String header_mime_char_set  = SCHEDULE_INFO.getProperty("HEADER_MIME_CHAR_SET", eMsLocale.HEADER_MIME_CHAR_SET);

		// An empty MAIL_ENC_TYPE falls back to the locale default; a non-numeric value makes the
		// Short constructor throw NumberFormatException.
		Short  nMailEncType  = mail_enc_type.equals("") ? new Short(eMsLocale.MAIL_ENC_TYPE) : new Short(mail_enc_type);

		// The third factory argument picks the object built for this send type and state: 1 for
		// the body parser, 2 for the message, 3 for the mail body.
		BodyParser __BODY_PARSER__ = (BodyParser) InstanceFactory.getInstance(send_type, send_state, (short) 1);
		__BODY_PARSER__.setContents(SCHEDULE_INFO.getProperty("CONTENT"));

		Message myMessage = (Message) InstanceFactory.getInstance(send_type, send_state, (short) 2);
		myMessage.setContent(__BODY_PARSER__);

		//CONTENT_TYPE 을 지원하지 않으면...
		//HTML 로 셋팅.
		if (SCHEDULE_INFO.getProperty("CONTENT_TYPE", "H").equals("H")) {

			// HTML, which is also the default for a missing CONTENT_TYPE, is coded 2; any other
			// type is coded 1.
			myMessage.setContentType(new Short((short) 2));

		} else {

			myMessage.setContentType(new Short((short) 1));

		}

		// A missing property takes HEADER_MIME_CHAR_SET from the locale, while an empty one takes
		// MAIL_MIME_CHAR_SET.
		myMessage.setCharSet(header_mime_char_set.equals("") ? eMsLocale.MAIL_MIME_CHAR_SET : header_mime_char_set);
		myMessage.setContentEncoding(nMailEncType);
		myMessage.setMessageID(POST_ID);

		MailBody __MAILBODY__ = (MailBody) InstanceFactory.getInstance(send_type, send_state, (short) 3);

		// The sender address slot holds FROM_NUMBER; recipient fields default to the
		// ${TMS_M_TOKEN} and ${TMS_M_NAME} placeholders.
		__MAILBODY__.setFromEmail(SCHEDULE_INFO.getProperty("FROM_NUMBER"));
		__MAILBODY__.setFromName(SCHEDULE_INFO.getProperty("FROM_NAME"));
		__MAILBODY__.setToEmail(SCHEDULE_INFO.getProperty("TO_EMAIL", "${TMS_M_TOKEN}"));
		__MAILBODY__.setToName(SCHEDULE_INFO.getProperty("TO_NAME", "${TMS_M_NAME}"));
		__MAILBODY__.setSubject(SCHEDULE_INFO.getProperty("SUBJECT"));
		__MAILBODY__.setEtcHeader(eMsLocale.DEFAULT_HEADER);
		__MAILBODY__.setMessage(myMessage);

		// Attachments are looked up only when the locale flag is on and initProperty produced a
		// query.
		if (eMsLocale.ATTACH_LOGIC_EXECUTE_FLAG &&
			instance_ATTACH_CONTENT_SELECT_QUERY != null) {

			eMsStatement stmt = null;
			eMsResultSet  rs = null;

			//멀티 첨부 파일에 대한 값을 셋팅해준다.
			refreshDBConnection();
			try {
				stmt = EMS_CONNECTION.createStatement();
				rs = stmt.executeQuery(instance_ATTACH_CONTENT_SELECT_QUERY);

				Properties prop = new Properties();
				String aAttachFileUrl = null;
				String aAttachFileName = null;
				int file_cnt = 0;

				while (rs.next()) {	
					// Numbering starts at 1: two rows give MMS_ATTACH_PATH_1 and MMS_ATTACH_PATH_2
					// with MMS_ATTACH_CNT "2"; no rows give a count of "0".
					file_cnt++;

					rs.putToMap(prop, false);

					aAttachFileUrl = prop.getProperty("ATTACH_FILE"); 
					aAttachFileName = prop.getProperty("ATTACH_NAME"); 

					SCHEDULE_INFO.setProperty("MMS_ATTACH_PATH_"+file_cnt, aAttachFileUrl);
				}

				// 파일 문서 총갯수 저장
				SCHEDULE_INFO.setProperty("MMS_ATTACH_CNT", Integer.toString(file_cnt));

			} finally {
				EMS_CONNECTION.recycleStatement(stmt);
				if (rs != null) {
					try {
						rs.close();
					} catch(Exception ignore) {}
				}
			}
		}

		// Built last, so the schedule info it receives already holds the attachment entries.
		SEND_CONTENT_INFO = new ContentInfo();
		SEND_CONTENT_INFO.setID(POST_ID);
		SEND_CONTENT_INFO.setScheduleInfo(SCHEDULE_INFO);
		SEND_CONTENT_INFO.setMappingHeader(getMappingHeader());
		SEND_CONTENT_INFO.setMailBody(__MAILBODY__);

		SEND_CONTENT_INFO.setReturnPath(SCHEDULE_INFO.getProperty("RETURN_PATH"));
		SEND_CONTENT_INFO.setSendType(SCHEDULE_INFO.getProperty("SEND_TYPE"));
	}


	protected String execute_ContentTrackingParsing(String source, StringBuffer tmpBuffer) throws Exception {

		//링크트래킹이 필요한 경우
		String __FINAL_OUTPUT__ = source;

		//링크 추출 Logic
		if (SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y"))
		{

			LinkParser       __LINK_PARSER__  = new LinkParser();
			LinkContent      __LINK_CONTENT__ = null;
			Object           __LINK_ELEMENT__ = null;

			__LINK_PARSER__.parse(__FINAL_OUTPUT__);

			// TMP_BUFFER collects the rewritten document element by element.
			TMP_BUFFER.setLength(0);
			for (Iterator __ITERATOR__=__LINK_PARSER__.iterator(); __ITERATOR__.hasNext(); ) {

				__LINK_ELEMENT__ = __ITERATOR__.next();

				if (LinkContent.class.isInstance(__LINK_ELEMENT__)) {

					__LINK_CONTENT__   = (LinkContent) __LINK_ELEMENT__;

					// http 링크만 트래킹 링크로 변환한다.
					if (__LINK_CONTENT__.getUrl().startsWith("http")) {

						// Click URL layout: tracking prefix, "&", encoded kind C, "&", encoded
						// link id, then "&URL=" and the original URL appended as is.
						tmpBuffer.setLength(0);
						tmpBuffer.append(INSTANCE_TR_URL); 
						tmpBuffer.append("&"); 
						tmpBuffer.append(TrackingInfoConvertor.enc_KIND("C"));
						tmpBuffer.append("&"); 
						tmpBuffer.append(TrackingInfoConvertor.enc_CID(__LINK_CONTENT__.getID()));
						tmpBuffer.append("&URL="); 
						tmpBuffer.append(__LINK_CONTENT__.getUrl());

						TMP_BUFFER.append(__LINK_CONTENT__.getLinkConvert(tmpBuffer.toString()));

					} else {

						// Non-http links are copied unchanged and removed from the parser, so only
						// rewritten links reach the database.
						TMP_BUFFER.append(__LINK_ELEMENT__.toString());
						__ITERATOR__.remove();

					}

				} else {

					// Elements that are not links are copied through and removed for the same
					// reason.
					TMP_BUFFER.append(__LINK_ELEMENT__.toString());
					__ITERATOR__.remove();

				}

			}

			__FINAL_OUTPUT__ = TMP_BUFFER.toString();

			//링크정보를 DB 에 저장
			StroreTrackingInfoToDB(__LINK_PARSER__);

			// Cleared only after the links have been stored, since the parser itself is the list
			// that is saved.
			__LINK_PARSER__.clear();

		} //end if


		// OPEN
		String head = null;
		String tail = null;
		// The search ignores case; a match at index 0 is handled like no match, so the image is
		// appended at the end.
		int idxBodyEnd = __FINAL_OUTPUT__.toLowerCase().indexOf("</body");


		if (idxBodyEnd > 0) {

			head = __FINAL_OUTPUT__.substring(0, idxBodyEnd);
			tail = __FINAL_OUTPUT__.substring(idxBodyEnd);

		} else {

			head = __FINAL_OUTPUT__;
			tail = "";

		}

		//  HTML BODY END 태그가 존재하면 그 직전에 추가 링크를 넣음

		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(head);
		//오픈 테그 추가해줌.
		TMP_BUFFER.append("<div style=\"display:none\">");
		// A hidden zero-size image whose URL carries kind O, so fetching it records an open.
		TMP_BUFFER.append("<IMG width=0 height=0 src=\"");
		TMP_BUFFER.append(INSTANCE_TR_URL);

		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("O"));

		TMP_BUFFER.append("\">");
		TMP_BUFFER.append("</div>");


		TMP_BUFFER.append(tail);
		__FINAL_OUTPUT__ = TMP_BUFFER.toString();

		return __FINAL_OUTPUT__;

	}

	/////////////////////////////////////////////////////
	//       LINK INFO STORE
	/////////////////////////////////////////////////////
	protected void StroreTrackingInfoToDB(List __LINK_INFOS__) throws Exception {

		// The connection is refreshed before the prepared statement is bound to it.
		refreshDBConnection();

		eMsPreparedStatement  __PS_INSERT_LINK_INFO__ = null;

		try {

			__PS_INSERT_LINK_INFO__  = new eMsPreparedStatement(QUERY_INSERT_LINK_INFO, "${", "}");
			__PS_INSERT_LINK_INFO__.connectTo(EMS_CONNECTION);

			LinkContent      __LINK_CONTENT__ = null;
			String           __TMP_CONTENT__ = null;

			Properties __LINK_UPDATE_PROPERTIES__ = new Properties();
			// Per-link keys go into a copy, so CLICK_ID, CLICK_DESC and LINK_URL never reach
			// SCHEDULE_INFO.
			__LINK_UPDATE_PROPERTIES__.putAll(SCHEDULE_INFO);


			for (Iterator __ITERATOR__=__LINK_INFOS__.iterator(); __ITERATOR__.hasNext(); ) {

				__LINK_CONTENT__   = (LinkContent) __ITERATOR__.next();
				__TMP_CONTENT__ = __LINK_CONTENT__.getContent();

				// Long link text is cut to LINK_LENGTH_LIMIT characters; with a limit of 100, a
				// 150-character text keeps its first 100.
				if(__TMP_CONTENT__.length() > eMsLocale.LINK_LENGTH_LIMIT)
					__TMP_CONTENT__ = __TMP_CONTENT__.substring(0, eMsLocale.LINK_LENGTH_LIMIT);

				__LINK_UPDATE_PROPERTIES__.setProperty("CLICK_ID", __LINK_CONTENT__.getID());
				__LINK_UPDATE_PROPERTIES__.setProperty("CLICK_DESC", __TMP_CONTENT__);
				__LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL", __LINK_CONTENT__.getUrl());

				if (log.isDebugEnabled()) log.debug("ID: " + __LINK_CONTENT__.getID());

				if (log.isDebugEnabled()) log.debug("Content: " + __TMP_CONTENT__);

				if (log.isDebugEnabled()) log.debug("URL:  " + __LINK_CONTENT__.getUrl());

				try {
					// An SQLException on one link is logged and the loop goes on with the next
					// one.
					__PS_INSERT_LINK_INFO__.executeUpdate(__LINK_UPDATE_PROPERTIES__);
				} catch (SQLException e) {
					// 에러가 나도 나머지 링크는 계속 처리한다.
					log.error(getName() + e);
				}

			}//end for

		} catch (Exception e) {

			throw e;

		} catch (Throwable e) {

			// Throwables that are not Exceptions are wrapped to fit the declared throws clause.
			throw new Exception(e.toString());

		} finally {

			try {

				// Close errors are ignored so they cannot hide an exception from the loop.
				__PS_INSERT_LINK_INFO__.close();

			} catch (Exception ignore){}
		}

	}//end method
}//end class

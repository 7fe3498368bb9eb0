/*
 * Base content producer for mail sends: it turns a schedule's Properties into a saved content file
 * and a ContentInfo ready for sending. initProperty stores the schedule, initResource opens a
 * pooled connection and a scratch buffer, and exec_close releases both. process_main loads the
 * template named by CONTENT, optionally wraps it in safemail tags and hands it to the subclass's
 * execute_ContentProcess. It then saves the result, which repoints CONTENT at the saved file, and
 * only afterwards builds the parser, message, mail body and attachments. Subclasses supply the
 * content transformation and the mapping header.
 */
package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.convert.BASE64;

public abstract class CommonContentPD extends ContentPD {
	private static final Logger log = LoggerFactory.getLogger(CommonContentPD.class);

	/**
	 * At most one pooled connection is held; it is recycled before being replaced or dropped.
	 */
	protected eMsConnection EMS_CONNECTION = null;
	protected String WORK_FILE_ID = null;
	protected String POST_ID = null;
	protected ContentInfo SEND_CONTENT_INFO = null;
	protected Properties SCHEDULE_INFO = null;

	/**
	 * SQL for attachment rows; while it is null, no attachments are added.
	 */
	protected String instance_ATTACH_CONTENT_SELECT_QUERY = null;
	
	
	/**
	 * Always leaves a fresh pooled connection in place; an existing one is recycled first.
	 */
	protected final void refreshDBConnection() throws Exception {
		if( EMS_CONNECTION == null) {
			EMS_CONNECTION = ConnectionPool.getConnection();
		} else {
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = ConnectionPool.getConnection();
		}		
		
	}
	protected final void closeDBConnection() {
		if( EMS_CONNECTION != null) {
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = null;
		}
	}
	

	@Override
	protected void initResource() throws Exception {
		TMP_BUFFER = new StringBuffer(2048);
		refreshDBConnection();
	}

	@Override
	protected void initProperty( java.util.Properties info) throws Exception {
		SCHEDULE_INFO = info;
	}

	@Override
	protected void initError( Throwable thw) {
		;
	}
	@Override
	protected void mainError( Throwable thw) {
		;
	}

	/**
	 * Releases the connection and the buffer; initResource must run again before the buffer is
	 * used.
	 */
	@Override
	protected void exec_close() {
		closeDBConnection();
		TMP_BUFFER.setLength(0);
		TMP_BUFFER = null;
	}

	@Override
	protected void process_main() throws Exception {
		// ---- 캠페인 데이타로부터 단폼 BASE_MESSAGE의 내용을 가져오는 작업

		String __DB_CONTENT__ = SCHEDULE_INFO.getProperty("CONTENT");

		String __CONTENT_URL_ = null;
		// Absolute URLs with these schemes are used as is. Anything else is a path relative to
		// CONTENTS_BASE_URL, so camp/a.html becomes CONTENTS_BASE_URL followed by camp/a.html.
		if( __DB_CONTENT__.startsWith("http://") || __DB_CONTENT__.startsWith("https://") || __DB_CONTENT__.startsWith("ftp://") || __DB_CONTENT__.startsWith("file://")) {
			__CONTENT_URL_ = __DB_CONTENT__;
		} else {
			__CONTENT_URL_ = new StringBuilder( String.valueOf(CONTENTS_BASE_URL)).append( __DB_CONTENT__).toString();
		}
		String __CONTENT__ = null;
		try {
			__CONTENT__ = FileElement.getFileBody( __CONTENT_URL_);
		} catch( Exception e) {
			// Load failures are logged with the URL and rethrown, which ends process_main before
			// anything is saved.
			log.error(__CONTENT_URL_ ,e );
			throw e;
		}
		if( log.isDebugEnabled()) {
			log.debug("CONTENT {}", __CONTENT__);
		}

		// Only a case-insensitive Y turns the flag on; a missing value counts as N.
		boolean SAFEMAIL_YN = SCHEDULE_INFO.getProperty("SAFEMAIL_YN", "N").equalsIgnoreCase("Y") ? true : false;

		if( SAFEMAIL_YN) {
			__CONTENT__ = addSafeMailSource(__CONTENT__);  // safemail tag setting
		}
		if(SCHEDULE_INFO.getProperty("CONTENT_MAPPING_SERIALIZE_FLAG", "N").equalsIgnoreCase("Y")) {
			__CONTENT__ = StringUtil.GeneralizeContents( __CONTENT__, "${", "}", "map_");
		}
		log.debug(" pass get contents ");

		// The locale's default header and tail surround the content before the subclass processes
		// it.
		__CONTENT__ = execute_ContentProcess( new StringBuilder(String.valueOf(eMsLocale.CONTENT_DEFAULT_HEADER)).append(__CONTENT__).append(eMsLocale.CONTENT_DEFAULT_TAIL).toString());

		// 처리된 내용을 저장한다
		execute_ContentSave(__CONTENT__);

		log.debug(" pass result contents ");

		// Must come after execute_ContentSave, because the body parser is fed CONTENT, which now
		// points at the saved file.
		execute_createContentInfo();

		log.debug(" pass regist contensts infomation ");
	}
	/**
	 * Inserts SAFEMAIL_TAG_START, with @{ENC_CID}, @{ENC_PID} and @{TMS_M_WIDTH} filled in, right
	 * after the opening body tag. SAFEMAIL_TAG_END goes before the last closing body tag. For
	 * <html><BODY a=1>Hi</body></html> the result is <html><BODY a=1>, newline, start tag, Hi,
	 * newline, end tag, then </body></html>. Without a body tag the whole source is wrapped.
	 */
	protected String addSafeMailSource( String source) {
		String result = "";
		StringBuffer sbuffer = new StringBuffer();
		String SAFEMAIL_TAG_START = eMsSystem.getProperty("safemail.tag.start");
		String SAFEMAIL_TAG_END = eMsSystem.getProperty("safemail.tag.end");
		String CUST_ID = eMsSystem.getProperty("cust.id");
		String width = SCHEDULE_INFO.getProperty("TMS_M_WIDTH", "800");

		// The IDs are BASE64 of the text CUST_ID=... and POST_ID=...; the width defaults to 800.
		String enc_cid = BASE64.encode(new StringBuilder("CUST_ID=").append(CUST_ID).toString());
		String enc_pid = BASE64.encode(new StringBuilder("POST_ID=").append(POST_ID).toString());

		Properties prop = new Properties();
		prop.setProperty("ENC_CID", enc_cid);
		prop.setProperty("ENC_PID", enc_pid);
		prop.setProperty("TMS_M_WIDTH", width);

		String SAFEMAIL_TAG_START_ENC_PID = StringUtil.ConvertString(SAFEMAIL_TAG_START, prop, "@{", "}");

		int sStart = 0;
		int sEnd = 0;
		int eStart = 0;
		int eEnd = 0;
		
		// Body tags are found case-insensitively by searching a lowercased copy.
		sStart = source.toLowerCase().indexOf("<body");
		if( sStart < 0) {
			sEnd = 0;
			eStart = source.length();
		} else {
			sEnd = source.toLowerCase().indexOf(">", sStart) + 1;
			eStart = source.toLowerCase().lastIndexOf("</body");
			// 닫는 body 태그가 없으면 끝까지 감싼다
			if( eStart < sEnd) {
				eStart = source.length();
			}
		}
		sbuffer.append( source.substring( 0, sEnd)).append("\n");
		sbuffer.append( SAFEMAIL_TAG_START_ENC_PID);
		sbuffer.append( source.substring( sEnd, eStart)).append("\n");
		sbuffer.append( SAFEMAIL_TAG_END);
		sbuffer.append( source.substring( eStart, source.length()));
		result = sbuffer.toString();
		return result;
	}

	@Override
	public ContentInfo getContentInfo() {
		return SEND_CONTENT_INFO;
	}
	protected void execute_ContentSave( String source) throws Exception {
		String __THIS_DATE__ = Cal.getDayDate();
		// The file is saved as CONTENTS_STORE_DIRECTORY, then the day subdirectory from
		// Cal.getDayDate, then WORK_FILE_ID with the .contents extension.
		String __CONTENT_SAVE_FILE_NAME__ = new StringBuilder(String.valueOf(FileElement.CheckSubDirectory( CONTENTS_STORE_DIRECTORY, __THIS_DATE__))).append("/").append( WORK_FILE_ID).append(".contents").toString();
		eMsFileWriter wt = new eMsFileWriter ( __CONTENT_SAVE_FILE_NAME__);
		try {
			// A missing CHANNEL_TYPE is saved generalized, the same as "EM".
			Object __CHANNEL_TYPE__ = SCHEDULE_INFO.get("CHANNEL_TYPE");
			if ( __CHANNEL_TYPE__ == null || "EM".equals(__CHANNEL_TYPE__.toString().trim()))  {
				wt.write ( StringConvertUtil.GeneralizeMailContents(source));
			} else  {
				wt.write ( source);
			}
			wt.flush();
		} finally {
			if ( wt != null ) {
				wt.close();
			}
		}
		SCHEDULE_INFO.setProperty("CONTENT", new StringBuilder("file://").append(__CONTENT_SAVE_FILE_NAME__).toString());
	}
	
	protected void execute_createContentInfo() throws Exception {
		String send_type = SCHEDULE_INFO.getProperty("SEND_TYPE");
		String send_state = SCHEDULE_INFO.getProperty("SEND_STATE");
		String mail_enc_type = SCHEDULE_INFO.getProperty("MAIL_ENC_TYPE", "");
		String header_mime_char_set = SCHEDULE_INFO.getProperty("HEADER_MIME_CHAR_SET", eMsLocale.HEADER_MIME_CHAR_SET);

		// An empty MAIL_ENC_TYPE falls back to the locale default; a non-numeric value throws
		// NumberFormatException from the Short constructor.
		Short nMailEncType = mail_enc_type.equals("") ? new Short(eMsLocale.MAIL_ENC_TYPE) : new Short(mail_enc_type);

		// The third argument of InstanceFactory.getInstance selects the role, as the casts show: 1
		// for the body parser, 2 for the message and 3 for the mail body, each picked by send type
		// and state.
		BodyParser __BODY_PARSER__ = (BodyParser) InstanceFactory.getInstance( send_type, send_state, (short)1);
		__BODY_PARSER__.setContents( SCHEDULE_INFO.getProperty("CONTENT"));

		Message myMessage  = (Message)InstanceFactory.getInstance(send_type, send_state, (short)2);
		myMessage.setContent(__BODY_PARSER__);

		// Only H, which is also the default, gives content type 2; any other value gives 1.
		if ( SCHEDULE_INFO.getProperty("CONTENT_TYPE","H").equals("H")) {
			myMessage.setContentType( new Short((short)2));
		} else {
			myMessage.setContentType( new Short((short)1));
		}

		// An empty HEADER_MIME_CHAR_SET falls back to MAIL_MIME_CHAR_SET, while a missing one
		// falls back to the locale's HEADER_MIME_CHAR_SET.
		myMessage.setCharSet( header_mime_char_set.equals("") ? eMsLocale.MAIL_MIME_CHAR_SET : header_mime_char_set);
		myMessage.setContentEncoding( nMailEncType);
		//MESSAGE_ID 를 POST_ID 로 처리
		myMessage.setMessageID( POST_ID);	

		MailBody __MAILBODY__ = (MailBody)InstanceFactory.getInstance(send_type, send_state, (short)3);

		__MAILBODY__.setFromEmail( SCHEDULE_INFO.getProperty("FROM_EMAIL"));
		__MAILBODY__.setFromName( SCHEDULE_INFO.getProperty("FROM_NAME"));
		// The recipient defaults are the ${TMS_M_TOKEN} and ${TMS_M_NAME} placeholders.
		__MAILBODY__.setToEmail( SCHEDULE_INFO.getProperty("TO_EMAIL", "${TMS_M_TOKEN}"));
		__MAILBODY__.setToName( SCHEDULE_INFO.getProperty("TO_NAME", "${TMS_M_NAME}"));
		__MAILBODY__.setSubject( SCHEDULE_INFO.getProperty("SUBJECT"));
		__MAILBODY__.setEtcHeader( eMsLocale.DEFAULT_HEADER);

		__MAILBODY__.setMessage( myMessage);
		
		// Attachments are read only when the locale flag is on and a query is set; the connection
		// is refreshed first.
		if( eMsLocale.ATTACH_LOGIC_EXECUTE_FLAG && instance_ATTACH_CONTENT_SELECT_QUERY != null) {

			refreshDBConnection();
			
			eMsStatement stmt = null;
			eMsResultSet rs = null;
			try {
				stmt = EMS_CONNECTION.createStatement();
				rs = stmt.executeQuery( instance_ATTACH_CONTENT_SELECT_QUERY);
				
				Properties prop = new Properties();
				while( rs.next()) {
					rs.putToMap( prop, false);
					// ATTACH_TYPE, default O, selects the ATTACH parser and message. CONTENT_TYPE
					// T, H or anything else maps to 3, 4 or 5. CONTENT_ENCODE N, Q or anything
					// else maps to 4, 2 or 1. So the defaults B and B give type 5 with encoding 1.
					String sAttachState = prop.getProperty("ATTACH_TYPE", "O");
					String aAttachFileUrl = prop.getProperty("ATTACH_FILE");
					String aAttachFileName = prop.getProperty("ATTACH_NAME");
					// Every attachment uses the schedule's CHAR_SET rather than a per-row value.
					String aAttachCharset = SCHEDULE_INFO.getProperty("CHAR_SET", eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
					String aAttachContentType = prop.getProperty("CONTENT_TYPE", "B");
					String aAttachContentEncode = prop.getProperty("CONTENT_ENCODE", "B");
					
					BodyParser aBodyParser = (BodyParser) InstanceFactory.getInstance( "ATTACH", sAttachState, (short)1);
					aBodyParser.setContents( aAttachFileUrl);
		
					Message mMessage = (Message)InstanceFactory.getInstance("ATTACH", sAttachState, (short)2);
					mMessage.setContent( aBodyParser);
					mMessage.setCharSet( aAttachCharset);
		
					if( aAttachContentType.equalsIgnoreCase("T")) {
						mMessage.setContentType( new Short((short)3));
					} else if( aAttachContentType.equalsIgnoreCase("H")) {
						mMessage.setContentType( new Short((short)4));
					} else {
						mMessage.setContentType( new Short((short)5));
					}
					if( aAttachContentEncode.equalsIgnoreCase("N")) {
						mMessage.setContentEncoding( new Short((short)4));
					} else if( aAttachContentEncode.equalsIgnoreCase("Q")) {
						mMessage.setContentEncoding( new Short((short)2));
					} else {
						mMessage.setContentEncoding( new Short((short)1));
					}
					mMessage.setContentName( aAttachFileName);

					// Each attachment message is passed to the same mail body after the main
					// message.
					__MAILBODY__.setMessage( mMessage);
				}

			} finally {
				// The statement goes back to the connection even when the query or a row fails.
				EMS_CONNECTION.recycleStatement( stmt);
				if( rs != null) {
					try {
						rs.close();
					} catch(Exception e) {;}
				}
			}
		}

		// The ContentInfo carries POST_ID as its ID, plus the schedule, whose CONTENT now names
		// the saved file.
		SEND_CONTENT_INFO = new ContentInfo();
		SEND_CONTENT_INFO.setID( POST_ID);
		SEND_CONTENT_INFO.setScheduleInfo( SCHEDULE_INFO);
		SEND_CONTENT_INFO.setMappingHeader( getMappingHeader());
		SEND_CONTENT_INFO.setMailBody( __MAILBODY__);
		SEND_CONTENT_INFO.setReturnPath(SCHEDULE_INFO.getProperty("RETURN_PATH"));
		SEND_CONTENT_INFO.setSendType(SCHEDULE_INFO.getProperty("SEND_TYPE"));
	}

	/**
	 * Subclass hook: it receives the header-wrapped template and returns the text to save.
	 */
	protected abstract String execute_ContentProcess( String content) throws Exception;
	protected abstract String getMappingHeader() throws Exception;
}

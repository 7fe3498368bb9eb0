/*
 * Writes LMS recipients into a separate SMS database, one bundle at a time. work() takes buffered
 * bundles and draws one sequence value per bundle. It inserts one client row per recipient, then
 * one master row and a master update, all in one transaction that is committed when the bundle
 * ends. setMapping and setMasterMapping fill two shared parameter maps from the recipient array
 * and the post's schedule properties, and a null return from either marks a failure. Each
 * recipient gets a savepoint, and results are reported through resultLog by the success and error
 * helpers.
 */
package jupiter.mass.actor;

import java.sql.Savepoint;
import java.util.Hashtable;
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
import pluto.db.eMsResultSet;
import pluto.ioutil.FileUtil;
import pluto.util.StringUtil;

public class LmsBroadcastDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	public LmsBroadcastDomainSingleRcptBufferedCommunicationActor() throws Exception {}

	private static final Logger LOGGER = LoggerFactory.getLogger(LmsBroadcastDomainSingleRcptBufferedCommunicationActor.class);

	// master INSERT query
	private static String QUERY_INSERT_LMS_DONGBO_SEND = null;

	// per-recipient INSERT query
	private static String QUERY_INSERT_LMS_CLIENT_SEND = null;

	// sequence SELECT query
	private static String QUERY_SELECT_LMS_DONGBO_SEQ = null;

	// master UPDATE query
	private static String QUERY_UPDATE_LMS_DONGBO_SEND = null;

	/**
	 * The failure of the current bundle, which the error result lines of this actor report.
	 */
	public String ERROR_MESSAGE = null;

	/**
	 * The connection and statements are opened at the start of work() and closed or recycled in
	 * its finally block, so they live for one call.
	 */
	private eMsConnection EMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement PSTMT_SUB = null;
	private eMsPreparedStatement PSTMT_UPDATE = null;
	private eMsPreparedStatement PSTMT_SEQ = null;
	private eMsResultSet RS_SEQ = null;
	/**
	 * Parameter map for the sequence query, the master insert and the master update; Hashtable
	 * rejects null values, so putting a null into it throws.
	 */
	private Map __LMS_SEND_HASH__ = new Hashtable();
	/**
	 * Parameter map for the per-recipient insert; it is cleared after every recipient, so keys
	 * such as CHANGE_WORD1 to CHANGE_WORD5 never carry over to the next one.
	 */
	private Map __LMS_SEND_CLINET_HASH__ = new Hashtable();

	/**
	 * Incremented on each work() call across all instances and used only in debug logs.
	 */
	private static int th_cnt = 0;

	private static ConnectInfo TARGET_CONNECT_INFO = null;

	static {
		// Runs once at class load, so the query texts and the sms.db.* connection settings are
		// fixed for the life of the process.
		QUERY_INSERT_LMS_DONGBO_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_LMS_DONGBO_SEND");
		QUERY_INSERT_LMS_CLIENT_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_LMS_CLIENT_SEND");
		QUERY_SELECT_LMS_DONGBO_SEQ = SqlManager.getQuery("COMMON", "QUERY_SELECT_LMS_DONGBO_SEQ");
		QUERY_UPDATE_LMS_DONGBO_SEND = SqlManager.getQuery("COMMON", "QUERY_UPDATE_LMS_DONGBO_SEND");

		// SMS DB connection settings
		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("sms.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("sms.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
	}

	@Override
	protected void work() throws Exception {
		try {
			log("1000 db connection start");
			EMS_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);
			// The ${ and } arguments are the placeholder delimiters of the statement text.
			PSTMT_SEQ = EMS_CONNECTION.prepareStatement(QUERY_SELECT_LMS_DONGBO_SEQ, "${", "}");
			PSTMT = EMS_CONNECTION.prepareStatement(QUERY_INSERT_LMS_DONGBO_SEND, "${", "}");
			PSTMT_SUB = EMS_CONNECTION.prepareStatement(QUERY_INSERT_LMS_CLIENT_SEND, "${", "}");
			PSTMT_UPDATE = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_LMS_DONGBO_SEND, "${", "}");
			log("1000 db connection end");
			th_cnt++;

			//prepared statement 에 한번씩만 mapping master data가 적용 되는것을 재차 차단하기 위해 선언
			boolean insertYn = false;
			CURR_STEP = -1;

			while (true) {

				// A recipient still held in RCPT_TO is processed first; otherwise the buffer is
				// polled without blocking, and an empty buffer ends work(), whose finally block
				// then closes the statements.
				if (RCPT_TO == null)
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();

				if (RCPT_TO == null)
					return;

				if (LOGGER.isDebugEnabled()) {
					log("pop up:" + RCPT_TO.toString());
				}

				if (splitRcptInfo() == null) {
					if (LOGGER.isDebugEnabled()) {
						log("split fail continue");
					}
					continue;
				}

				LOGGER.debug("LMS DONGBO - START : [th_cnt]" + th_cnt + "[size]" + PARSED_RCPT_INFO.size());

				//parsing 번들의 카운트 체크
				int i = 0;
	
				//성공한 로우수 리턴리턴
				int insResult = 0;
				
				//번들 전체에서 공통으로 사용하는 시퀀스
				String sms_seq = "";
				// One sequence value is shared by every row of the bundle as TR_NUM; if the query
				// fails, every parsed recipient is reported as failed and nothing is inserted.
				// With no row returned, sms_seq stays empty.
				try {
					RS_SEQ = PSTMT_SEQ.executeQuery(__LMS_SEND_HASH__);
					if(RS_SEQ.next())
						sms_seq = RS_SEQ.getString(1);
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					ERROR_MESSAGE = e.toString();
					parsedListAllErrorProcess();
					continue;
				}
			
				// insertYn is reset for each bundle, so the master insert below runs once per
				// bundle.
				insertYn = false;
				ERROR_MESSAGE = null;
				try {
					// Auto-commit is off so that all rows of the bundle are committed together in
					// the finally block below.
					EMS_CONNECTION.setAutoCommit(false);
					long time = System.currentTimeMillis();
					while (PARSED_RCPT_INFO.size() > 0) {
						// i counts every entry taken from the list, including entries that fail to
						// parse, so TR_SEQ can have gaps: with three entries and the second
						// unparsable, the rows get TR_SEQ 1 and 3.
						i++;
						try {
							Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();

							if (!parseRcptInfo(NEXT_SPOOL)) {
								if (LOGGER.isDebugEnabled()) {
									log("parseRcptInfo fail continue");
								}
								continue;
							}

							if (connection_delay > 0) {
								try {
									Thread.currentThread().sleep(connection_delay);
								} catch (Exception e) {
									log("1001=" + e.getMessage());
								}
							}
						} catch (Exception e) {
							log("1002=" + e.getMessage());
						}

						// The savepoint is set on the underlying JDBC connection before each
						// recipient.
						Savepoint recipientStart = EMS_CONNECTION.getPureConnection().setSavepoint();
						try {
							start_process(RCPT_ARRAY);
							try {

								// Mapping or insert failures are caught just below and reported
								// for this recipient only; no rollback is done for them.
								if (setMapping(RCPT_ARRAY, sms_seq, i) == null) {
									throw new Exception("LMS client mapping fail");
								}
								int cnt = PSTMT_SUB.executeUpdate(__LMS_SEND_CLINET_HASH__);
								LOGGER.debug("cnt:" + cnt + " SC_CLIENT Insert");

								// A zero update count is reported as an error with the reason "no
								// row inserted".
								if (cnt > 0) {
									success_process(RCPT_ARRAY, __LMS_SEND_CLINET_HASH__.get("TR_NUM").toString());
								} else {
									ERROR_MESSAGE = "no row inserted";
									error_process(RCPT_ARRAY, __LMS_SEND_CLINET_HASH__.get("TR_NUM").toString());
								}
								
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
								ERROR_MESSAGE = e.toString();
								error_process(RCPT_ARRAY);
							}
				
						} catch (Exception e) {
							// This catch handles failures outside the inner one, such as from
							// start_process or from the result helpers.
							LOGGER.error(getName(), e);
							ERROR_MESSAGE = e.toString();
							error_process(RCPT_ARRAY);
							// Only this recipient's work is undone; the rows of earlier recipients stay.
							EMS_CONNECTION.getPureConnection().rollback(recipientStart);
							e.printStackTrace();
							log("LMS Sender Exception is" + e.getMessage());
						} finally {
							// Clearing both maps here also leaves the master map empty before
							// setMasterMapping fills it.
							__LMS_SEND_HASH__.clear();
							__LMS_SEND_CLINET_HASH__.clear();
						}

					} //while end

					// LOOP 처리 후 결과 업데이트.
					if (!insertYn) {

						// The master row is built from RCPT_ARRAY as the last recipient left it,
						// plus the shared sequence; a null mapping throws into the catch below.
						if (setMasterMapping(RCPT_ARRAY, sms_seq) == null) {
							throw new Exception("LMS master mapping fail");
						}
						insResult = PSTMT.executeUpdate(__LMS_SEND_HASH__);
						insertYn = true;
						LOGGER.debug("insResult:" + insResult + " MMS_MSG Insert:");
			
				        if(insResult > 0) {
				              //MMS_MSG INSERT 성공 log
				        	master_success_process(RCPT_ARRAY,__LMS_SEND_HASH__.get("TR_NUM").toString());
				        } else {
				              //MMS_MSG INSERT 실패 log
				        	master_error_process(RCPT_ARRAY,__LMS_SEND_HASH__.get("TR_NUM").toString());
				        }

						// The master update uses the same parameter map as the master insert.
						PSTMT_UPDATE.executeUpdate(__LMS_SEND_HASH__);
					}
					LOGGER.debug("LMS DONGBO - END : [th_cnt]" + th_cnt + "[size]" + PARSED_RCPT_INFO.size() + "[loop_time]:"
							+ (System.currentTimeMillis() - time) + "ms");
				} catch (Exception e) {
					// This undoes everything since auto-commit was switched off, including rows of
					// recipients already reported as successful.
					EMS_CONNECTION.rollback();
					e.printStackTrace();
					LOGGER.error("LMS DONGBO - ROLLBACK!!! LMS 등록 오류" + RCPT_ARRAY.toString(), e);
				} finally {
					if (EMS_CONNECTION != null) {

						LOGGER.debug("LMS DONGBO - COMMIT TRUE : [th_cnt]" + th_cnt + "[size]" + PARSED_RCPT_INFO.size());
						// The commit runs after success and after a rollback alike, and
						// auto-commit is restored before the next bundle.
						EMS_CONNECTION.commit();
						EMS_CONNECTION.setAutoCommit(true);
					}
				}

			} //while end
		} finally {
			if (PSTMT != null) {
				PSTMT.close();
			}
			if (PSTMT_SEQ != null) {
				PSTMT_SEQ.close();
			}
			if (PSTMT_SUB != null) {
				PSTMT_SUB.close();
			}
			if(PSTMT_UPDATE != null){
				PSTMT_UPDATE.close();
			}
			if (EMS_CONNECTION != null) {
				EMS_CONNECTION.recycle();
			}
		}
	}
	
	/**
	 * Fills the master parameter map and returns null instead of throwing on any failure, such as
	 * a bad array index, a missing content info or a missing schedule property.
	 */
	public Map setMasterMapping(String[] array, String seq) throws Exception {
		String post_id = "";
		String member_id = "";
		String from_number = "";
		String to_number = "";
		String content = "";
		
	
		try {

			post_id = array[INDEX_OF_POST_ID];
			member_id = array[INDEX_OF_MEMBER_ID];
			// FROM_NUMBER from the array is overwritten below by the schedule's FROM_NUMBER, or by
			// an empty string when the schedule has none.
			from_number = array[INDEX_OF_MAIL_FROM];
			to_number = array[INDEX_OF_TOKEN_ID];
			

			__LMS_SEND_HASH__.put("TR_NUM", seq);
			__LMS_SEND_HASH__.put("MEMBER_ID", member_id);
			__LMS_SEND_HASH__.put("FROM_NUMBER", from_number);
			__LMS_SEND_HASH__.put("TO_NUMBER", to_number);
			__LMS_SEND_HASH__.put("POST_ID", post_id);
			
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
			Properties prop = sendContentInfo.getScheduleInfo();
			
			// The first seven characters of the CONTENT property are dropped before the local file
			// is read; a shorter value throws, and the method returns null.
			content = FileUtil.readLocal(prop.getProperty("CONTENT").substring(7));
			
			// 본문의 ${FIELDn} 치환어를 %CHANGEWORDn% 형태로 변경
			content = content.replaceAll("\\$\\{FIELD1\\}", "\\%CHANGEWORD1\\%");
			content = content.replaceAll("\\$\\{FIELD2\\}", "\\%CHANGEWORD2\\%");
			content = content.replaceAll("\\$\\{FIELD3\\}", "\\%CHANGEWORD3\\%");
			content = content.replaceAll("\\$\\{FIELD4\\}", "\\%CHANGEWORD4\\%");
			content = content.replaceAll("\\$\\{FIELD5\\}", "\\%CHANGEWORD5\\%");
			
			// The stored content already carries the new markers, so "Hi ${FIELD2}!" becomes "Hi
			// %CHANGEWORD2%!"; FIELD6 and above are left as they are.
			__LMS_SEND_HASH__.put("CONTENT", content);
			__LMS_SEND_HASH__.put("USER_ID", prop.getProperty("USER_ID",""));
			// SUBJECT is read with get and no default, so a schedule without it puts null into the
			// Hashtable, which throws, and the method returns null.
			__LMS_SEND_HASH__.put("SUBJECT", prop.get("SUBJECT"));
			__LMS_SEND_HASH__.put("USER_DEPT", prop.getProperty("USER_DEPT",""));
			__LMS_SEND_HASH__.put("FROM_NUMBER", prop.getProperty("FROM_NUMBER",""));
		
			
			return __LMS_SEND_HASH__;
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Logs the recipient with codes 54 and 10 at success level; msg carries the bundle's TR_NUM.
     */
    protected void success_process(String[] _AGENT_ARRAY_ , String msg ){
    	resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS Message accepted for send TR_NUM :" + msg , LOG_LEVEL_SUCCESS);
    }
    
    /**
     * Logs code 55 with the return code and log level from sendState and the current
     * ERROR_MESSAGE, so ERROR_MESSAGE must be set before this is called.
     */
    protected void error_process(String[] _AGENT_ARRAY_ , String msg) {
    	resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE() , "LMS fail " + ERROR_MESSAGE + " TR_NUM :" +msg ,sendState.getLogLevel());
    }
    
    protected void master_success_process(String[] _AGENT_ARRAY_ , String msg){
    	resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS MMS_MSG Insert for send TR_NUM :" + msg , LOG_LEVEL_SUCCESS);
    }

    /**
     * Same as error_process but for the master row; ERROR_MESSAGE here still holds whatever the
     * last recipient set, possibly null.
     */
    protected void master_error_process(String[] _AGENT_ARRAY_ , String msg) {
    	resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE() , "LMS MMS_MSG Insert fail " + ERROR_MESSAGE + " TR_NUM :" + msg ,sendState.getLogLevel());
    }
	
    /**
     * Fills the per-recipient map, with cnt as TR_SEQ; any exception, such as a missing SEND_STATE
     * or a post id shorter than 13 characters outside test mode, makes it return null.
     */
    public Map setMapping(String[] array, String seq , long cnt) throws Exception {
		String send_type = "";
		String post_id = "";
		String member_id = "";
		String to_number = "";
		String spool = "";
		String list_table = "";
		int spoolMaxLen = 18;
		try {

			send_type = array[INDEX_OF_SEND_KIND];
			post_id = array[INDEX_OF_POST_ID];
			member_id = array[INDEX_OF_MEMBER_ID];
			to_number = array[INDEX_OF_TOKEN_ID];
			spool = array[INDEX_OF_SPOOL];
			list_table = array[INDEX_OF_LIST_TABLE];
			String[] arrMapping = StringUtil.split(spool,"|");

			__LMS_SEND_CLINET_HASH__.put("TR_NUM", seq);
			__LMS_SEND_CLINET_HASH__.put("TR_SEQ", cnt);
			__LMS_SEND_CLINET_HASH__.put("MEMBER_ID", member_id);
			__LMS_SEND_CLINET_HASH__.put("TO_NUMBER", to_number);
			__LMS_SEND_CLINET_HASH__.put("POST_ID", post_id);
			
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
			Properties prop = sendContentInfo.getScheduleInfo();
			
			// POST_ID is replaced: in test mode P1 with member M9 becomes P1^TT^M9; otherwise only
			// the first 13 characters of the id are kept, followed by ^TC^M9.
			if(prop.getProperty("SEND_STATE").equals("TEST")){
				__LMS_SEND_CLINET_HASH__.put("POST_ID",post_id+"^TT^"+member_id);
			}else
				__LMS_SEND_CLINET_HASH__.put("POST_ID",post_id.substring(0, 13)+"^TC^"+member_id);
			
			// spool에 치환어 항목이 모두 있을 경우만 각각의 치환어를 설정함...
			if(arrMapping.length > spoolMaxLen){
				// Fields 14 to 18 of the |-separated spool become CHANGE_WORD1 to CHANGE_WORD5
				// only when the spool splits into at least 19 parts; with 18 parts no change words
				// are set.
				__LMS_SEND_CLINET_HASH__.put("CHANGE_WORD1",arrMapping[14]);
				__LMS_SEND_CLINET_HASH__.put("CHANGE_WORD2",arrMapping[15]);
				__LMS_SEND_CLINET_HASH__.put("CHANGE_WORD3",arrMapping[16]);
				__LMS_SEND_CLINET_HASH__.put("CHANGE_WORD4",arrMapping[17]);
				__LMS_SEND_CLINET_HASH__.put("CHANGE_WORD5",arrMapping[18]);
			}
			
			return __LMS_SEND_CLINET_HASH__;
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Returns false only for table names that start with TMS_SMS_LIST; a null name throws.
     */
    public static boolean isAuto(String table)
    {
      if (table.startsWith("TMS_SMS_LIST"))
        return false;

      return true;
    }

    @Override
    protected void all_error_process()
    {
      // Reports the current recipient and then every entry still in the parsed list as failed.
      error_process(RCPT_ARRAY);
      parsedListAllErrorProcess();
    }

}

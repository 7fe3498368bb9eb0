/*
 * Moves queued SMS recipients into an external SMS database, one group at a time. work() takes
 * each buffered entry from the inner bin and splits it into a parsed list. It draws one sequence
 * value from the database, used as TR_NUM for the whole group. Each parsed recipient gets a detail
 * insert built by setMapping, and the group then gets one master insert and one update built by
 * setMasterMapping, all in one transaction. The two Hashtable fields act as parameter maps shared
 * by these steps, and they are cleared after every recipient.
 */
package jupiter.mass.actor;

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

public class SmsBroadcastDomainSingleRcptBufferedCommunicationActor extends
		AbstractSingleRcptCommunicationActor {
	private static final Logger log = LoggerFactory
			.getLogger(SmsBroadcastDomainSingleRcptBufferedCommunicationActor.class);

	/**
	 * SQL texts from the "COMMON" query group, loaded once when the class is loaded; every
	 * instance uses the same statements.
	 */
	private static String QUERY_INSERT_SMS_DONGBO_SEND = null;
	private static String QUERY_INSERT_SMS_CLIENT_SEND = null;
	private static String QUERY_SELECT_SMS_DONGBO_SEQ = null;
	private static String QUERY_UPDATE_SMS_DONGBO_SEND = null;

	/**
	 * The failure of the current group, which the error result lines of this actor report.
	 */
	public String ERROR_MESSAGE = null;

	/**
	 * These handles live only for one work() call: they are opened at its start and released in
	 * its outer finally block.
	 */
	private eMsConnection EMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement PSTMT_SUB = null;
	private eMsPreparedStatement PSTMT_UPDATE = null;
	private eMsPreparedStatement PSTMT_SEQ = null;
	private eMsResultSet RS_SEQ = null;

	/**
	 * Parameter maps for the master statements (sequence, master insert, update) and for the
	 * detail insert. Hashtable rejects null values, so a null field makes the mapping methods fail
	 * and return null.
	 */
	private Map __SMS_SEND_HASH__ = new Hashtable();
	private Map __SMS_SEND_CLINET_HASH__ = new Hashtable();

	/**
	 * Counts work() calls across all instances and is used only in debug logs.
	 */
	private static int th_cnt = 0;

	/**
	 * Built once from the sms.db.* system properties, so every actor connects to the same SMS
	 * database.
	 */
	private static ConnectInfo TARGET_CONNECT_INFO = null;

	static {
		QUERY_INSERT_SMS_DONGBO_SEND = SqlManager.getQuery("COMMON",
				"QUERY_INSERT_SMS_DONGBO_SEND");

		QUERY_INSERT_SMS_CLIENT_SEND = SqlManager.getQuery("COMMON",
				"QUERY_INSERT_SMS_CLIENT_SEND");

		QUERY_SELECT_SMS_DONGBO_SEQ = SqlManager.getQuery("COMMON",
				"QUERY_SELECT_SMS_DONGBO_SEQ");

		QUERY_UPDATE_SMS_DONGBO_SEND = SqlManager.getQuery("COMMON",
				"QUERY_UPDATE_SMS_DONGBO_SEND");

		TARGET_CONNECT_INFO = new ConnectInfo();

		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("sms.db.driver"));

		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("sms.db.url"));

		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("sms.db.id"));

		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));

		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem
				.getProperty("sms.db.init"));

		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem
				.getProperty("sms.db.base.charset"));

		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem
				.getProperty("sms.db.out.charset"));

		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem
				.getProperty("sms.db.in.charset"));
	}

	public SmsBroadcastDomainSingleRcptBufferedCommunicationActor()
			throws Exception {
	}

	protected void work() throws Exception {
		try {
			// The four statements bind ${name} placeholders from the map given to each execute
			// call.
			EMS_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);
			this.PSTMT_SEQ = this.EMS_CONNECTION.prepareStatement(
					QUERY_SELECT_SMS_DONGBO_SEQ, "${", "}");
			this.PSTMT = this.EMS_CONNECTION.prepareStatement(
					QUERY_INSERT_SMS_DONGBO_SEND, "${", "}");

			this.PSTMT_SUB = this.EMS_CONNECTION.prepareStatement(
					QUERY_INSERT_SMS_CLIENT_SEND, "${", "}");

			this.PSTMT_UPDATE = this.EMS_CONNECTION.prepareStatement(
					QUERY_UPDATE_SMS_DONGBO_SEND, "${", "}");

			th_cnt += 1;
			boolean insertYn = false;
			this.CURR_STEP = -1;
			while (true) {
				// A recipient already held in RCPT_TO is processed before anything new is popped.
				// popupNoWait does not block, so an empty bin ends the loop and work() returns.
				if (this.RCPT_TO == null)
					this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait();
				if (this.RCPT_TO == null)
					break;
				if (log.isDebugEnabled())
					log("pop up:" + this.RCPT_TO.toString());
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) {
						log("split fail continue");
					}

				} else {
					log.debug("[" + "this.PARSED_RCPT_INFO.size()]"
							+ this.PARSED_RCPT_INFO.size());
					long i = 0L;
					int insResult = 0;
					String sms_seq = "";
					try {
						// The sequence query binds from the master map, which still holds the
						// previous group's master values; column one of the first row becomes
						// TR_NUM, or "" if there is no row.
						this.RS_SEQ = this.PSTMT_SEQ.executeQuery(__SMS_SEND_HASH__);

						if (this.RS_SEQ.next()) {
							sms_seq = this.RS_SEQ.getString(1);
						}
					} catch (Exception e) {
						log.error("seq generate error", e);
						// A group whose sequence cannot be read is reported as failed in full, and
						// no transaction is opened for it.
						parsedListAllErrorProcess();
						continue;
					} finally {
						if (this.RS_SEQ != null) {
							this.RS_SEQ.close();
						}
					}

					log.debug("SMS DONGBO - START : [th_cnt]" + th_cnt
							+ "[size]" + this.PARSED_RCPT_INFO.size());
					insertYn = false;
					ERROR_MESSAGE = null;
					try {
						// Auto-commit is turned off so that the detail rows, the master row and
						// the update of one group commit or roll back together.
						this.EMS_CONNECTION.setAutoCommit(false);

						long time = System.currentTimeMillis();
						while (true) {
							if (this.PARSED_RCPT_INFO.size() <= 0) {
								break;
							}
							// i counts every dequeued entry, including ones that fail to parse, so
							// TR_SEQ can skip numbers: if the second entry fails, the third gets
							// TR_SEQ 3.
							i += 1L;
							Object NEXT_SPOOL = this.PARSED_RCPT_INFO
									.removeFirst();
							putFormNumber(NEXT_SPOOL.toString());
							if (!(parseRcptInfo(NEXT_SPOOL))) {
								// The outcome is the same with debug on or off; only the log line
								// differs.
								if (!(log.isDebugEnabled())) {
									continue;
								}
								log("parseRcptInfo fail continue");
							} else {
								// Optional per-recipient pause in milliseconds; an interruption of
								// the sleep is ignored.
								if (this.connection_delay > 0)
									try {
										Thread.currentThread();
										Thread.sleep(this.connection_delay);
									} catch (Exception e) {
									}
								start_process(this.RCPT_ARRAY);
								try {
									if (setMapping(this.RCPT_ARRAY, sms_seq, i) == null)
										throw new Exception("SMS detail mapping failed");
									int cnt = this.PSTMT_SUB
											.executeUpdate(__SMS_SEND_CLINET_HASH__);

									log.debug("cnt:" + cnt
											+ " SC_CLIENT Insert");

									if (cnt > 0)
										success_process(this.RCPT_ARRAY,
												__SMS_SEND_CLINET_HASH__.get(
														"TR_NUM").toString());
									else {
										ERROR_MESSAGE = "no row inserted";
										error_process(this.RCPT_ARRAY,
												__SMS_SEND_CLINET_HASH__.get(
														"TR_NUM").toString());
									}
								} catch (Exception e) {
									log.error("SMS INSERT ERROR : ", e);
									ERROR_MESSAGE = e.toString();
									// sms_seq is passed directly because the detail map may not
									// hold TR_NUM when mapping failed.
									error_process(this.RCPT_ARRAY, sms_seq);
								} finally {
									// Clearing the master map also removes the FROM_NUMBER that
									// putFormNumber stored, so setMasterMapping later fills the
									// map from empty.
									this.__SMS_SEND_HASH__.clear();
									this.__SMS_SEND_CLINET_HASH__.clear();
								}
							}
						}
						// Each group has its own TR_NUM, so each gets its master insert and update.
						if (!insertYn) {
							// The master row uses RCPT_ARRAY of the last parsed recipient, plus
							// the group's shared sequence. A null result throws, and the whole
							// group rolls back.
							if (setMasterMapping(this.RCPT_ARRAY, sms_seq) == null)
								throw new Exception("SMS master mapping failed");

							insResult = this.PSTMT.executeUpdate(__SMS_SEND_HASH__);
							insertYn = true;

							log.debug("insResult:" + insResult
									+ " SC_TRAN Insert");

							if (insResult > 0) {
								master_success_process(this.RCPT_ARRAY,
										__SMS_SEND_HASH__.get("TR_NUM")
												.toString());
							} else {
								master_error_process(this.RCPT_ARRAY,
										__SMS_SEND_HASH__.get("TR_NUM")
												.toString());
							}

							// The update runs with the same master map whether or not the master
							// insert added a row.
							this.PSTMT_UPDATE.executeUpdate(__SMS_SEND_HASH__);
						}

						log.debug("SMS DONGBO - END : [th_cnt]" + th_cnt
								+ "[size]" + this.PARSED_RCPT_INFO.size()
								+ "[loop_time]:"
								+ (System.currentTimeMillis() - time) + "ms");
					} catch (Exception e) {
						ERROR_MESSAGE = e.toString();
						// Rollback discards every detail row of the group; result lines already
						// logged for its recipients remain.
						this.EMS_CONNECTION.rollback();
						log.error("SMS DONGBO - ROLLBACK!!! SMS 등록 오류", e);
					} finally {
						if (this.EMS_CONNECTION != null) {
							log.debug("SMS DONGBO - COMMIT TRUE : [th_cnt]"
									+ th_cnt + "[size]"
									+ this.PARSED_RCPT_INFO.size());
							// This runs on both paths, and after a rollback nothing is left to
							// commit. Restoring auto-commit matters because the next group's
							// sequence query runs outside this transaction.
							this.EMS_CONNECTION.commit();
							this.EMS_CONNECTION.setAutoCommit(true);
						}
					}
				}
			}
		} finally {
			// Statements are closed before the connection is handed to recycle, even when the loop
			// exits through an exception.
			if (this.PSTMT != null)
				this.PSTMT.close();
			if (this.PSTMT_SEQ != null)
				this.PSTMT_SEQ.close();
			if (this.PSTMT_SUB != null)
				this.PSTMT_SUB.close();
			if (this.PSTMT_UPDATE != null)
				this.PSTMT_UPDATE.close();
			if (this.EMS_CONNECTION != null)
				this.EMS_CONNECTION.recycle();
		}
	}

	/**
	 * Takes the text after the last '|', or the whole line when there is none; for example
	 * "a|b|010" gives "010". The fixed fallback number is used only if this throws.
	 */
	public void putFormNumber(String line) {
		try {
			this.__SMS_SEND_HASH__.put("FROM_NUMBER",
					line.substring(line.lastIndexOf("|") + 1));
		} catch (Exception e) {
			log.error(e.getMessage());
			this.__SMS_SEND_HASH__.put("FROM_NUMBER", "02-0000-0000");
		}
	}

	/**
	 * Logs one recipient as accepted with codes "54" and "10", quoting the group's TR_NUM.
	 */
	protected void success_process(String[] _AGENT_ARRAY_, String msg) {
		resultLog(_AGENT_ARRAY_, "54", "10",
				new StringBuilder().append("250 SMS Message accepted for send TR_NUM :").append(msg).toString(), 
					LOG_LEVEL_SUCCESS);
	}

	/**
	 * Uses the return code and log level of the current sendState, and embeds ERROR_MESSAGE, so
	 * ERROR_MESSAGE must be set before this is called.
	 */
	protected void error_process(String[] _AGENT_ARRAY_, String msg) {
		resultLog(_AGENT_ARRAY_, "55", this.sendState.getRETURN_CODE(),
				new StringBuilder().append("SMS fail ").append(ERROR_MESSAGE)
						.append(" TR_NUM :").append(msg).toString(),
				this.sendState.getLogLevel());
	}

	protected void master_success_process(String[] _AGENT_ARRAY_, String msg) {
		resultLog(_AGENT_ARRAY_, "54", "10",
				new StringBuilder().append("250 SMS SC_TRAN Insert for send TR_NUM :")
						.append(msg).toString(), LOG_LEVEL_SUCCESS);
	}

	/**
	 * Builds its text from ERROR_MESSAGE alone.
	 */
	protected void master_error_process(String[] _AGENT_ARRAY_, String msg) {
		resultLog(
				_AGENT_ARRAY_,
				"55",
				this.sendState.getRETURN_CODE(),
				new StringBuilder().append("SMS SC_TRAN Insert fail ")
						.append(ERROR_MESSAGE).toString(),
				this.sendState.getLogLevel());
	}

	/**
	 * Returns null if any step throws, leaving the map partly filled; work() then rolls the
	 * group back.
	 */
	public Map setMasterMapping(String[] array, String seq) throws Exception {
		// CONTENT in the schedule info carries a seven-character prefix, which is dropped before
		// the local file is read. ${FIELD1} to ${FIELD5} become %CHANGEWORD1% to %CHANGEWORD5%;
		// for example, "Hi ${FIELD1}" becomes "Hi %CHANGEWORD1%". FROM_NUMBER is put twice, and
		// the schedule value, defaulting to "", wins.
		String post_id = "";
		String member_id = "";
		String from_number = "";
		String to_number = "";
		String content = "";
		try {
			post_id = array[INDEX_OF_POST_ID];
			member_id = array[INDEX_OF_MEMBER_ID];
			from_number = array[INDEX_OF_MAIL_FROM];
			to_number = array[INDEX_OF_TOKEN_ID];

			__SMS_SEND_HASH__.put("TR_NUM", seq);
			__SMS_SEND_HASH__.put("MEMBER_ID", member_id);
			__SMS_SEND_HASH__.put("FROM_NUMBER", from_number);
			__SMS_SEND_HASH__.put("TO_NUMBER", to_number);
			__SMS_SEND_HASH__.put("POST_ID", post_id);
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
	    	Properties prop = sendContentInfo.getScheduleInfo();
	    	
	    	content = FileUtil.readLocal(prop.getProperty("CONTENT").substring(7));
	    	
	    	content = content.replaceAll("\\$\\{FIELD1\\}", "\\%CHANGEWORD1\\%");
	    	content = content.replaceAll("\\$\\{FIELD2\\}", "\\%CHANGEWORD2\\%");
	    	content = content.replaceAll("\\$\\{FIELD3\\}", "\\%CHANGEWORD3\\%");
	    	content = content.replaceAll("\\$\\{FIELD4\\}", "\\%CHANGEWORD4\\%");
	    	content = content.replaceAll("\\$\\{FIELD5\\}", "\\%CHANGEWORD5\\%");
	    	
			__SMS_SEND_HASH__.put("CONTENT", content);
			__SMS_SEND_HASH__.put("USER_ID", prop.getProperty("USER_ID", ""));
			__SMS_SEND_HASH__.put("USER_DEPT", prop.getProperty("USER_DEPT", ""));
			__SMS_SEND_HASH__.put("FROM_NUMBER", prop.getProperty("FROM_NUMBER", ""));

			return __SMS_SEND_HASH__;
		} catch (Exception e) {
			log.error("setMasterMapping error", e);
		}
		return null;
	}

	public Map setMapping(String[] array, String seq, long seq_int)
			throws Exception {
		// In TEST state POST_ID becomes post_id^TT^member_id; otherwise it is the first 13
		// characters plus ^TC^member_id, and a shorter post_id throws, giving null. A missing
		// SEND_STATE also gives null.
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
			
			String[] arrMapping = StringUtil.split(spool, "|");

			__SMS_SEND_CLINET_HASH__.put("TR_NUM", seq);
			__SMS_SEND_CLINET_HASH__.put("TR_SEQ", Long.valueOf(seq_int));
			__SMS_SEND_CLINET_HASH__.put("MEMBER_ID", member_id);
			__SMS_SEND_CLINET_HASH__.put("TO_NUMBER", to_number);
			__SMS_SEND_CLINET_HASH__.put("POST_ID", post_id);
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
	    	Properties prop = sendContentInfo.getScheduleInfo();
	    	
			if (prop.getProperty("SEND_STATE").equals("TEST"))
				__SMS_SEND_CLINET_HASH__.put("POST_ID", post_id + "^TT^"
						+ member_id);
			else {
				__SMS_SEND_CLINET_HASH__.put("POST_ID", post_id.substring(0, 13)
						+ "^TC^" + member_id);
			}
			
			// Change words are filled only when the '|'-split spool has at least 19 fields; fields
			// 14 to 18 map to CHANGE_WORD1 to CHANGE_WORD5, and shorter spools leave them unset.
			if (arrMapping.length > spoolMaxLen){
				__SMS_SEND_CLINET_HASH__.put("CHANGE_WORD1", arrMapping[14]);
				__SMS_SEND_CLINET_HASH__.put("CHANGE_WORD2", arrMapping[15]);
				__SMS_SEND_CLINET_HASH__.put("CHANGE_WORD3", arrMapping[16]);
				__SMS_SEND_CLINET_HASH__.put("CHANGE_WORD4", arrMapping[17]);
				__SMS_SEND_CLINET_HASH__.put("CHANGE_WORD5", arrMapping[18]);
			}

			return __SMS_SEND_CLINET_HASH__;
		} catch (Exception e) {
			log.error("setMapping error", e);
		}
		return null;
	}

	/**
	 * Reports the current recipient array as failed, then every entry still in the parsed list.
	 */
	protected void all_error_process() {
		error_process(this.RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}

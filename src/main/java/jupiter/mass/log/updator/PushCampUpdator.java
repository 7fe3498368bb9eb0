/*
 * Writes push campaign results back to the database over one pooled connection. init_con must run
 * first: it prepares twelve monthly list-table updates plus the open, click, statistics and
 * queue-log updates, all sharing that connection. update then routes each result Properties to the
 * statements that fit it and always records the outcome in the queue log. release closes every
 * statement and returns the connection to the pool.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class PushCampUpdator extends PushUpdator {

	private static final Logger log = LoggerFactory.getLogger(PushCampUpdator.class);
	
	private static String CAMP_LIST_TABLE = "TMS_CAMP_SEND_LIST_";
	/**
	 * Taken from ConnectionPool in init_con; every prepared statement below belongs to it, and
	 * release recycles it.
	 */
	protected eMsConnection UPDATOR_CONNECTION = null;
	public static final String OPEN_TYPE = "R";
	public static final String CLICK_TYPE = "C";

	// SQL for executing.....
	private eMsPreparedStatement SEND_LIST_PSTMT_01 = null;
	/**
	 * SEND_LIST_PSTMT_01 to _12 each hold the send-result update aimed at one monthly campaign
	 * list table, and getPps picks among them.
	 */
	private eMsPreparedStatement SEND_LIST_PSTMT_02 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_03 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_04 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_05 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_06 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_07 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_08 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_09 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_10 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_11 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_12 = null;
	private eMsPreparedStatement SEND_OPEN_LIST_PSTMT = null;
	private eMsPreparedStatement SEND_CLICK_LIST_PSTMT = null;
	private eMsPreparedStatement SEND_OPEN_STAT_PSTMT = null;
	private eMsPreparedStatement SEND_CLICK_STAT_PSTMT = null;
	private eMsPreparedStatement PUSH_QUE_LOG_PSTMT = null;

 	// SQL Query...
 	private String UPDATE_TMS_PUSH_LIST_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_PUSH_LIST_N");
	private String UPDATE_TMS_CAMP_SEND_OPEN_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN_N");
	private String UPDATE_TMS_CAMP_SEND_CLICK_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK_N");
	private String UPDATE_TMS_CAMP_SEND_OPEN_STAT_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN_STAT_N");
	private String UPDATE_TMS_CAMP_SEND_CLICK_STAT_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK_STAT_N");
	/**
	 * Its text still has a PUSH_LIST_TABLE placeholder; init_con substitutes the queue log table
	 * and stores the result back in this field.
	 */
	private String UPDATE_TMS_PUSH_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_PUSH_QUE_LOG");

	/**
	 * Initializing.....
	 * 
	 * @param queLogTable Push log table
	 * @return void
	 * @exception Exception
	 */
	public void init_con(String queLogTable) throws Exception {
		
		// Each pass rewrites the LIST_TABLE placeholder ("@{" ... "}") with the month's table
		// name, leaving "${" ... "}" markers for the bound values.
		String listTable = "";
		String query = UPDATE_TMS_PUSH_LIST_N;

		try {
			UPDATOR_CONNECTION = ConnectionPool.getConnection();
			
			for (int i = 1; i <= 12; i++) {
				listTable = getMonthListTableName(Integer.toString(i),"CAMP");
				query = ppsParseSQL(UPDATE_TMS_PUSH_LIST_N, "LIST_TABLE", listTable, "@{", "}");

				if (i == 1) SEND_LIST_PSTMT_01 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 2)	SEND_LIST_PSTMT_02 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 3)	SEND_LIST_PSTMT_03 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 4)	SEND_LIST_PSTMT_04 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 5)	SEND_LIST_PSTMT_05 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 6)	SEND_LIST_PSTMT_06 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 7)	SEND_LIST_PSTMT_07 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 8)	SEND_LIST_PSTMT_08 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 9)	SEND_LIST_PSTMT_09 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 10) SEND_LIST_PSTMT_10 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 11) SEND_LIST_PSTMT_11 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i == 12) SEND_LIST_PSTMT_12 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
			}

			SEND_OPEN_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN_N, "${", "}");
			SEND_CLICK_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_CLICK_N, "${", "}");
			SEND_OPEN_STAT_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN_STAT_N, "${", "}");
			SEND_CLICK_STAT_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_CLICK_STAT_N, "${", "}");

			// The queue log table is substituted the same way, so PUSH_QUE_LOG_PSTMT writes to the
			// table given by the caller.
			UPDATE_TMS_PUSH_QUE_LOG = ppsParseSQL(UPDATE_TMS_PUSH_QUE_LOG, "PUSH_LIST_TABLE", queLogTable, "@{", "}");
			PUSH_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_PUSH_QUE_LOG, "${", "}");
		} catch (Exception e) {
			// If any prepare fails, statements prepared so far are closed and the connection is
			// recycled before the exception is rethrown.
			log.error(e.getMessage());
			release();
			throw e;
		}
	}

	/**
	 * Generic name : release 
	 * Description : close the statements and recycle the connection
	 * 
	 * @return void
	 * @throws exception
	 */
	public void release() throws Exception {
		// Each close is guarded because release also runs after a partial init_con, when later
		// statements are still null.
		if (SEND_LIST_PSTMT_01 != null) SEND_LIST_PSTMT_01.close();
		if (SEND_LIST_PSTMT_02 != null) SEND_LIST_PSTMT_02.close();
		if (SEND_LIST_PSTMT_03 != null) SEND_LIST_PSTMT_03.close();
		if (SEND_LIST_PSTMT_04 != null) SEND_LIST_PSTMT_04.close();
		if (SEND_LIST_PSTMT_05 != null) SEND_LIST_PSTMT_05.close();
		if (SEND_LIST_PSTMT_06 != null) SEND_LIST_PSTMT_06.close();
		if (SEND_LIST_PSTMT_07 != null) SEND_LIST_PSTMT_07.close();
		if (SEND_LIST_PSTMT_08 != null) SEND_LIST_PSTMT_08.close();
		if (SEND_LIST_PSTMT_09 != null) SEND_LIST_PSTMT_09.close();
		if (SEND_LIST_PSTMT_10 != null) SEND_LIST_PSTMT_10.close();
		if (SEND_LIST_PSTMT_11 != null) SEND_LIST_PSTMT_11.close();
		if (SEND_LIST_PSTMT_12 != null) SEND_LIST_PSTMT_12.close();

		if (SEND_OPEN_LIST_PSTMT != null) SEND_OPEN_LIST_PSTMT.close();
		if (SEND_CLICK_LIST_PSTMT != null) SEND_CLICK_LIST_PSTMT.close();
		if (SEND_OPEN_STAT_PSTMT != null) SEND_OPEN_STAT_PSTMT.close();
		if (SEND_CLICK_STAT_PSTMT != null) SEND_CLICK_STAT_PSTMT.close();
		if (PUSH_QUE_LOG_PSTMT != null) PUSH_QUE_LOG_PSTMT.close();
		if (UPDATOR_CONNECTION != null) UPDATOR_CONNECTION.recycle();
	}

	/**
	 * Generic name : update 
	 * Description : Update push sending result (send, open or click) using property value  
	 *
	 * @param pushSendResultValue Push sending information
	 * @param list_table Push list table
	 * @return void
	 * @exception Exception
	 */
	public void update(Properties pushSendResultValue, String list_table)
			throws Exception {
		// Caller-supplied Properties are changed in place and used as the bind values for every
		// statement run here.
		boolean testFlag = false;

		try {
			// "Y" marks success; the catch block changes it to "F" so the queue log row still gets
			// written on failure.
			pushSendResultValue.setProperty("CHECK_FLAG", "Y");
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);

			// indexOf > 0 means "CT" must appear after the first character; such results skip
			// every list and statistics update and only reach the queue log.
			if (pushSendResultValue.getProperty("REQ_UID").indexOf("CT") > 0) {
				testFlag = true;
			}

			if (!testFlag) {
				// A MEMBER_ID like "abc*7" becomes M_ID "abc" and WORK_SEQ "7", and no list or
				// statistics update runs. A "*" in the first position gives indexOf 0 and falls
				// through to the RTN_TYPE branches.
				if (pushSendResultValue.getProperty("MEMBER_ID").indexOf("*") > 0) {
					int pos = pushSendResultValue.getProperty("MEMBER_ID").indexOf("*");
					String mId = pushSendResultValue.getProperty("MEMBER_ID").substring(0, pos);
					String workSeq = pushSendResultValue.getProperty("MEMBER_ID").substring(pos + 1);
					pushSendResultValue.setProperty("M_ID", mId);
					pushSendResultValue.setProperty("WORK_SEQ", workSeq);
				} else {
					// Executing query for send result on the monthly list table.....
					if (pushSendResultValue.getProperty("RTN_TYPE").equals("S")) {
						// The monthly statement is chosen from the LIST_TABLE property, not from
						// the list_table argument. If getPps finds no match it returns null, and
						// the resulting exception is handled by the catch block.
						getPps(pushSendResultValue.getProperty("LIST_TABLE")).executeUpdate(pushSendResultValue);
	
					// Executing query for open statistics.....
					} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE)) {
						// "I" counts as iOS; any other OS value counts as Android, so exactly one
						// of the two counters is "1".
						if (pushSendResultValue.getProperty("OS").equals("I")) {
							pushSendResultValue.setProperty("OPEN_CNT_IOS", "1");
							pushSendResultValue.setProperty("OPEN_CNT_ANDROID", "0");
						} else {
							pushSendResultValue.setProperty("OPEN_CNT_IOS", "0");
							pushSendResultValue.setProperty("OPEN_CNT_ANDROID", "1");
						}
						
						SEND_OPEN_LIST_PSTMT.executeUpdate(pushSendResultValue);
						SEND_OPEN_STAT_PSTMT.executeUpdate(pushSendResultValue);
						
					// Executing query for click statistics.....
					} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE)) {
						if (pushSendResultValue.getProperty("OS").equals("I")) {
							pushSendResultValue.setProperty("CLICK_CNT_IOS", "1");
							pushSendResultValue.setProperty("CLICK_CNT_ANDROID", "0");
						} else {
							pushSendResultValue.setProperty("CLICK_CNT_IOS", "0");
							pushSendResultValue.setProperty("CLICK_CNT_ANDROID", "1");
						}
						// An RTN_TYPE other than "S", OPEN_TYPE or CLICK_TYPE runs none of these
						// updates.
						SEND_CLICK_LIST_PSTMT.executeUpdate(pushSendResultValue);
						SEND_CLICK_STAT_PSTMT.executeUpdate(pushSendResultValue);
					}
				}
			}

			// Reached on every non-failing path, including test and MEMBER_ID-split results.
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		} catch (Exception e) {
			e.printStackTrace();
			// A missing REQ_UID, MEMBER_ID, RTN_TYPE or OS gives a null that throws here too; an
			// exception from the second queue log write escapes to the caller.
			log.error("PushCampUpdator {}", "execute_main", e);
			pushSendResultValue.setProperty("CHECK_FLAG", "F");
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		}
	}

	/**
	 * Tests the suffixes "01" to "12" in order and returns the first match. For example,
	 * "TMS_CAMP_SEND_LIST_03" finds "03" at index > 0 and gets SEND_LIST_PSTMT_03. A name with
	 * none of them gives null.
	 */
	public eMsPreparedStatement getPps(String listTable) {
		if (listTable.indexOf("01") > 0)
			return SEND_LIST_PSTMT_01;

		if (listTable.indexOf("02") > 0)
			return SEND_LIST_PSTMT_02;

		if (listTable.indexOf("03") > 0)
			return SEND_LIST_PSTMT_03;

		if (listTable.indexOf("04") > 0)
			return SEND_LIST_PSTMT_04;

		if (listTable.indexOf("05") > 0)
			return SEND_LIST_PSTMT_05;

		if (listTable.indexOf("06") > 0)
			return SEND_LIST_PSTMT_06;

		if (listTable.indexOf("07") > 0)
			return SEND_LIST_PSTMT_07;

		if (listTable.indexOf("08") > 0)
			return SEND_LIST_PSTMT_08;

		if (listTable.indexOf("09") > 0)
			return SEND_LIST_PSTMT_09;

		if (listTable.indexOf("10") > 0)
			return SEND_LIST_PSTMT_10;

		if (listTable.indexOf("11") > 0)
			return SEND_LIST_PSTMT_11;

		if (listTable.indexOf("12") > 0)
			return SEND_LIST_PSTMT_12;

		return null;

	}
}

package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * Records auto push results (send, open, click) on one pooled connection: one prepared statement
 * per auto list table (TMS_AUTO_SEND_LIST_01 to 05) plus the open/click and queue-log statements.
 * The auto twin of PushCampUpdator.
 */
public class PushAutoUpdator extends PushUpdator {

	private static final Logger log = LoggerFactory.getLogger(PushAutoUpdator.class);

	private static final int AUTO_LIST_COUNT = 5;

	protected eMsConnection UPDATOR_CONNECTION = null;

	private eMsPreparedStatement[] SEND_LIST_PSTMT = new eMsPreparedStatement[AUTO_LIST_COUNT];
	private eMsPreparedStatement SEND_OPEN_LIST_PSTMT = null;
	private eMsPreparedStatement SEND_CLICK_LIST_PSTMT = null;
	private eMsPreparedStatement PUSH_QUE_LOG_PSTMT = null;

	private String UPDATE_TMS_PUSH_LIST_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_PUSH_LIST_N");
	private String UPDATE_TMS_AUTO_SEND_OPEN_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_OPEN_N");
	private String UPDATE_TMS_AUTO_SEND_CLICK_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_CLICK_N");
	private String UPDATE_TMS_PUSH_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_PUSH_QUE_LOG");

	/**
	 * @param queLogTable Push log table
	 */
	public void init_con(String queLogTable) throws Exception {
		try {
			UPDATOR_CONNECTION = ConnectionPool.getConnection();
			for (int i = 1; i <= AUTO_LIST_COUNT; i++) {
				String query = ppsParseSQL(UPDATE_TMS_PUSH_LIST_N, "LIST_TABLE", getMonthListTableName(Integer.toString(i), "AUTO"), "@{", "}");
				SEND_LIST_PSTMT[i - 1] = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
			}
			SEND_OPEN_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_AUTO_SEND_OPEN_N, "${", "}");
			SEND_CLICK_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_AUTO_SEND_CLICK_N, "${", "}");
			PUSH_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(ppsParseSQL(UPDATE_TMS_PUSH_QUE_LOG, "PUSH_LIST_TABLE", queLogTable, "@{", "}"), "${", "}");
		} catch (Exception e) {
			log.error(e.getMessage());
			release();
			throw e;
		}
	}

	public void release() throws Exception {
		for (int i = 0; i < AUTO_LIST_COUNT; i++) {
			if (SEND_LIST_PSTMT[i] != null) SEND_LIST_PSTMT[i].close();
			SEND_LIST_PSTMT[i] = null;
		}
		if (SEND_OPEN_LIST_PSTMT != null) SEND_OPEN_LIST_PSTMT.close();
		if (SEND_CLICK_LIST_PSTMT != null) SEND_CLICK_LIST_PSTMT.close();
		if (PUSH_QUE_LOG_PSTMT != null) PUSH_QUE_LOG_PSTMT.close();
		SEND_OPEN_LIST_PSTMT = SEND_CLICK_LIST_PSTMT = PUSH_QUE_LOG_PSTMT = null;
		if (UPDATOR_CONNECTION != null) UPDATOR_CONNECTION.recycle();
		UPDATOR_CONNECTION = null;
	}

	/**
	 * Update push sending result (send, open or click). Auto test rows (REQ_UID AT…) and personal
	 * resend rows (MEMBER_ID id*workSeq) only write the queue log. The queue log row gets CHECK_FLAG
	 * Y, or F when an update fails.
	 */
	public void update(Properties pushSendResultValue, String list_table) throws Exception {
		try {
			pushSendResultValue.setProperty("CHECK_FLAG", "Y");
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);

			String memberId = pushSendResultValue.getProperty("MEMBER_ID");
			if (!pushSendResultValue.getProperty("REQ_UID").startsWith("AT")) {
				if (memberId.indexOf("*") > 0) {
					pushSendResultValue.setProperty("M_ID", memberId.substring(0, memberId.indexOf("*")));
					pushSendResultValue.setProperty("WORK_SEQ", memberId.substring(memberId.indexOf("*") + 1));
				} else if (pushSendResultValue.getProperty("RTN_TYPE").equals("S")) {
					getPps(pushSendResultValue.getProperty("LIST_TABLE")).executeUpdate(pushSendResultValue);
				} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE)) {
					SEND_OPEN_LIST_PSTMT.executeUpdate(pushSendResultValue);
				} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE)) {
					SEND_CLICK_LIST_PSTMT.executeUpdate(pushSendResultValue);
				}
			}
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		} catch (Exception e) {
			log.error("PushAutoUpdator update", e);
			pushSendResultValue.setProperty("CHECK_FLAG", "F");
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		}
	}

	/**
	 * The statement of the auto list table ending in 01 to 05; null for any other name.
	 */
	public eMsPreparedStatement getPps(String listTable) {
		for (int i = 1; i <= AUTO_LIST_COUNT; i++) {
			if (listTable.endsWith(getMonthListTableName(Integer.toString(i), "AUTO").substring("TMS_AUTO_SEND_LIST".length()))) {
				return SEND_LIST_PSTMT[i - 1];
			}
		}
		return null;
	}
}

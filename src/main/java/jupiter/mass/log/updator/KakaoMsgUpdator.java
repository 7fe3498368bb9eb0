/*
 * Scheduled task that writes message results back to the main database. `setTaskProperty` names
 * the task and chooses whether results are read from a separate database. `execute_initiate` opens
 * the connections and prepares the shared statements that `execute` then uses. `execute` updates
 * the log and the per-row list table for each result, counts successes per POST_ID, and writes one
 * schedule update per POST_ID. `release_Resource` closes every statement and connection.
 */
package jupiter.mass.log.updator;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.schedule.Task;
import pluto.util.Cal;

public class KakaoMsgUpdator extends Task {
	private static final Logger log = LoggerFactory.getLogger(KakaoMsgUpdator.class);

	/**
	 * Accepts one or more dot-separated segments of letters, digits, _, $ and #, so "SCH.LIST_01"
	 * matches but "LIST TABLE" and "A..B" do not; the table name is pasted into the SQL text.
	 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_$#]+(\\.[A-Za-z0-9_$#]+)*");

	private eMsConnection oriCon = null;
	private eMsConnection moduleCon = null;
	private eMsResultSet rsSelect = null;
	private eMsPreparedStatement psSelect = null;
	private eMsPreparedStatement psLogUpdate = null;
	private eMsPreparedStatement psSchdUpdate = null;

	/**
	 * Built once when the class loads from the kakao.db.* properties and shared by all instances.
	 */
	private static ConnectInfo otherConnectInfo = new ConnectInfo();
	private static String querySelectTargetList = null;
	private static String queryUpdateTargetList = null;
	private static String queryUpdateSendList = null;
	private static String queryUpdateScheduleInfo = null;

	private boolean isOtherDb = false;
	private Properties taskProp = null;

	/**
	 * Holds switched-row counts per POST_ID; it is cleared after the summary so the next run
	 * starts empty.
	 */
	private Map<String, ScheduleTblBean> summary = new HashMap<>();

	static {
		querySelectTargetList = SqlManager.getQuery("MSG_UPDATE", "QUERY_SELECT_TARGET_LIST");
		queryUpdateTargetList = SqlManager.getQuery("MSG_UPDATE", "QUERY_UPDATE_TARGET_LIST");
		queryUpdateSendList = SqlManager.getQuery("MSG_UPDATE", "QUERY_UPDATE_SEND_LIST");
		queryUpdateScheduleInfo = SqlManager.getQuery("MSG_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO");

		otherConnectInfo.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		otherConnectInfo.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		otherConnectInfo.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		otherConnectInfo.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		otherConnectInfo.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		otherConnectInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		otherConnectInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		otherConnectInfo.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}

	@Override
	public void setTaskProperty(Properties prop) {
		taskProp = prop;
		String currentTime = Cal.getSerialDate();
		setName(new StringBuilder("KakaoMsgUpdator_at_").append(currentTime).toString());
		setTaskID(new StringBuilder("KakaoMsgUpdator_at_").append(currentTime).toString());

		// Only "true" (any case) switches to the separate database; a missing or other value keeps
		// the main connection.
		isOtherDb = Boolean.parseBoolean(taskProp.getProperty("use.other.db", "false"));
	}

	@Override
	public void execute_initiate() throws Exception {
		log.info("{}... START", getName());

		oriCon = ConnectionPool.getConnection();
		if (isOtherDb) {
			moduleCon = ConnectionPool.getConnection(otherConnectInfo);

			psSelect = moduleCon.prepareStatement(querySelectTargetList, "${", "}");
			psLogUpdate = moduleCon.prepareStatement(queryUpdateTargetList, "${", "}");
		}
		// Falls back to the main connection when the separate database is not used.
		if (moduleCon == null) {
			psSelect = oriCon.prepareStatement(querySelectTargetList, "${", "}");
			psLogUpdate = oriCon.prepareStatement(queryUpdateTargetList, "${", "}");
		}

		// Schedule updates always run on the main connection, whichever database supplies the
		// results.
		psSchdUpdate = oriCon.prepareStatement(queryUpdateScheduleInfo, "${", "}");

	}

	@Override
	public void execute() throws Exception {
		// The task properties supply the values for the select's ${...} placeholders.
		rsSelect = psSelect.executeQuery(taskProp);

		while (rsSelect.next()) {
			Properties result = new Properties();
			eMsPreparedStatement psListUpdate = null;

			try {
				rsSelect.putToMap(result, false);

				log.debug("Target List Info: {}", result);

				String postId = result.getProperty("POST_ID", "");

				// POST_ID 가 없는 건은 건너뜀
				if (postId.isEmpty()) {
					// The `continue` still runs the finally block, where `psListUpdate` is still
					// null.
					continue;
				}

				// LIST TABLE 업데이트용 쿼리 처리
				String listTable = result.getProperty("LIST_TABLE", "");
				if (!TABLE_NAME_PATTERN.matcher(listTable).matches()) {
					log.error("[ERROR] Invalid LIST_TABLE name. {}", result);
					continue;
				}
				// Replaces "@{LIST_TABLE}" and leaves the ${...} placeholders for the prepared
				// statement; "UPDATE @{LIST_TABLE} SET ..." with T_LIST becomes "UPDATE T_LIST SET
				// ...".
				String listUpdateQuery = ppsParseSQL(queryUpdateSendList, "LIST_TABLE", listTable, "@{", "}");
				psListUpdate = oriCon.prepareStatement(listUpdateQuery, "${", "}");

				// DB업데이트
				if (psLogUpdate.executeUpdate(result) < 1 || psListUpdate.executeUpdate(result) < 1) {
					log.error("[ERROR] Msg Result is not updated. {}", result);
					continue;
				}

				// 스위칭 성공 건 체킹
				ScheduleTblBean bean = summary.get(postId);
				if (bean == null) {
					// 신규
					bean = new ScheduleTblBean(postId);
					summary.put(postId, bean);
				}

				bean.addSwitchedCnt();

			} catch (Exception e) {
				// A failure on one row is logged and the loop moves on to the next row.
				log.error("[ERROR] Msg Result process.", e);
			} finally {
				if (psListUpdate != null) psListUpdate.close();
			}

		} // end-of-while()

		// POST_ID 별로 집계한 결과 프로세싱
		if (!summary.isEmpty()) {
			// Runs one schedule update per POST_ID after all rows are read, instead of one per
			// row.
			updateSummary(summary);
			summary.clear();
		}
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("execute_initiateError()...", thw);
	}

	@Override
	public void release_Resource() {
		// Releases the result set and statements before the connections they belong to.
		if (rsSelect != null) rsSelect.close();
		if (psSelect != null) psSelect.close();
		if (psLogUpdate != null) psLogUpdate.close();
		if (psSchdUpdate != null) psSchdUpdate.close();

		if (moduleCon != null) moduleCon.close();
		if (oriCon != null) oriCon.close();

		log.info("{}... END", getName());
	}

	/* ========================================================================================================
	 * 작업 요약
	 * ========================================================================================================
	 */

	private void updateSummary(Map<String, ScheduleTblBean> target) {
		for (Map.Entry<String, ScheduleTblBean> en : target.entrySet()) {

			ScheduleTblBean bean = en.getValue();
			log.debug("updateSummary... target: {}", bean);

			try {
				// Uses the bean's values as the statement parameters; a failure for one POST_ID is
				// logged and the remaining entries are still updated.
				if (psSchdUpdate.executeUpdate(bean.getElement("AUTO")) < 1) {
					log.error("[ERROR] Summary is not updated. target: {}", bean);
				}
			} catch (Exception e) {
				log.error("[ERROR] Summary is not updated.", e);
			}
		}
	}

	/**
	 * s+mapping+e 문자열을 value 문자열로 대체한다.
	 * @param source s+mapping+e 문자열을 포함하는 쿼리문자열
	 * @param mapping mapping Key 원본문자열
	 * @param value 대체될 문자열
	 * @param s PPS start mark
	 * @param e PPS end mark
	 * @return 대체된 문자열
	 */
	protected String ppsParseSQL(String source, String mapping, String value, String s, String e) {
		// A null source or mapping returns the source unchanged.
		if (mapping == null || source == null) return source;

		// The marker is start + mapping + end, for example "@{" + "LIST_TABLE" + "}".
		return replace_target(source, new StringBuilder(String.valueOf(s)).append(mapping).append(e).toString(), value);
	}

	/**
	 * String에 치환키:from을 치환값:to에해당하는 문자열로 변경한다.
	 *
	 * @param target 원본문자열
	 * @param from   치환키(String)
	 * @param to     치환값(String)
	 * @return 치환된 최종 String
	 */
	public static String replace_target(String target, String from, String to) {
		// Returns null if any argument is null.
		if (target == null || from == null || to == null) return null;

		int idx = 0;
		while ((idx = target.indexOf(from, idx)) != -1) {
			target = new StringBuilder(String.valueOf(target.substring(0, idx))).append(to).append(target.substring(idx + from.length())).toString();
			// Skips past the inserted text so it is never rescanned; replacing "a" with "aa" in
			// "aba" gives "aabaa" and stops.
			idx += to.length();
		}

		return target;
	}

}

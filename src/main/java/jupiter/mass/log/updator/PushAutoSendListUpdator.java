/*
 * Runs as a scheduled interval task that moves push send-queue log results into the push list,
 * open and check-flag tables, and records flow-plan performance rows. Each run goes execute_init →
 * execute_main → releaseResource: init takes a pooled connection and a statement, main lists the
 * queue-log tables, and update_process handles each table post by post. update_process calls
 * insertFlowPlanData for each send, open or click it finds, on the same connection. The connection
 * and statement are instance fields shared by these steps. The two flow-data statements are
 * static, prepared on first use and closed at the end of each run.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.bean.PlanBean;
import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringUtil;

public class PushAutoSendListUpdator extends Task {

	private final static Logger log = LoggerFactory.getLogger(PushAutoSendListUpdator.class);

	/**
	 * Per-post statements; update_process rebuilds all three for every POST_ID and closes them in
	 * its finally block.
	 */
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement OPEN_PSTMT = null;
	private eMsPreparedStatement CHECK_PSTMT = null;
	
	/**
	 * Taken from ConnectionPool in execute_init and handed back to the pool in releaseResource;
	 * every query and update in a run goes through it.
	 */
	protected eMsConnection SOURCE_CONNECTION = null;
	/**
	 * Reused for the table list, the POST_ID list and each post's queue-log select, so each new
	 * executeQuery on it replaces the previous result.
	 */
	private eMsStatement TMS_PUSH_SELECT_STMT = null;

	private String SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = null;
	private String QUERY_TARGET_PUSH_POST_ID_QUERY = null;

	private String UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;

	private String UPDATE_PUSH_CHECK_FLAG_QUERY = null;
	private String SELECT_PUSH_SEND_QUE_LOG = null;

	private String UPDATE_PUSH_CHECK_FLAG_FINAL = null;

	private String SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = null;

	private String UPDATE_TMS_PUSH_LIST = null;
	private String UPDATE_TMS_AUTO_SEND_OPEN = null;
	private String UPDATE_TMS_AUTO_SEND_CLICK = null;

	/* DataFlow Operation */
	private static eMsPreparedStatement PPS_SELECT_FLOW_DATA = null;
	/**
	 * Static, so every instance shares these two statements. They are prepared lazily on the
	 * current SOURCE_CONNECTION and set back to null in releaseResource, so the next run prepares
	 * them again on its own connection.
	 */
	private static eMsPreparedStatement PPS_INSERT_FLOW_DATA = null;
	/**
	 * Read once when the class loads, from the FLOW_PLAN query group.
	 */
	private static String QUERY_SELECT_PLAN_INFO = SqlManager.getQuery("FLOW_PLAN", "QUERY_SELECT_PLAN_INFO");
	private static String QUERY_INSERT_FLOW_DATA = SqlManager.getQuery("FLOW_PLAN", "QUERY_INSERT_FLOW_DATA");

	
	public PushAutoSendListUpdator() {
		// Registers with Task as an interval task with period 2L, in whatever unit Task uses.
		super(TYPE_INTERVAL, 2L);

		this.setName("PushAutoSendListUpdator");
		this.setTaskID("PushAutoSendListUpdator");

		// Queries come from the AUTO_UPDATE group by key. Some field names differ from their keys;
		// for example, SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY holds the
		// UPDATE_TARGET_PUSH_COUNT_SUMMARY_QUERY text.
		this.SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = SqlManager.getQuery("AUTO_UPDATE",
				"SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE");

		this.QUERY_TARGET_PUSH_POST_ID_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_TARGET_PUSH_POST_ID_QUERY");

		this.UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE",
				"QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");

		this.UPDATE_PUSH_CHECK_FLAG_QUERY = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_PUSH_CHECK_FLAG_QUERY");

		this.SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE",
				"UPDATE_TARGET_PUSH_COUNT_SUMMARY_QUERY");

		this.UPDATE_PUSH_CHECK_FLAG_FINAL = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_PUSH_CHECK_FLAG_FINAL");

		this.UPDATE_TMS_PUSH_LIST = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_PUSH_LIST");

		this.UPDATE_TMS_AUTO_SEND_OPEN = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_OPEN");

		this.UPDATE_TMS_AUTO_SEND_CLICK = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_CLICK");

		this.SELECT_PUSH_SEND_QUE_LOG = SqlManager.getQuery("AUTO_UPDATE", "SELECT_PUSH_SEND_QUE_LOG");

	}

	@Override
	public void execute() {
		if (log.isDebugEnabled()) {
			log.debug("CALL PushAutoSendListUpdator" + "===> " + "execute()");
		}
		try {
			// execute_main needs the connection and statement that execute_init sets up; any
			// Throwable from either is logged and not rethrown.
			this.execute_init();
			this.execute_main();
		} catch (Throwable thw) {
			log.error("PushAutoSendListUpdator {}", "CALL execute() ERROR", thw);
		} finally {
			// Runs even when execute_init fails; with no connection, releaseResource skips the
			// recycle step.
			this.releaseResource();
		}
	}

	protected void execute_init() throws Throwable {
		if (log.isDebugEnabled()) {
			log.debug("CALL PushAutoSendListUpdator" + "===> " + "execute_init()");
		}

		SOURCE_CONNECTION = ConnectionPool.getConnection();

		/* log select */
		TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
	}

	protected void releaseResource() {
		if (log.isDebugEnabled()) {
			log.debug("CALL PushAutoSendListUpdator" + "===> " + "releaseResource()");
		}
		// Closing and nulling the static statements here keeps them from being reused after their
		// connection goes back to the pool.
		if (PPS_SELECT_FLOW_DATA != null) {
			PPS_SELECT_FLOW_DATA.close();
			PPS_SELECT_FLOW_DATA = null;
		}		
		if (PPS_INSERT_FLOW_DATA != null) {
			PPS_INSERT_FLOW_DATA.close();
			PPS_INSERT_FLOW_DATA = null;
		}
		if (SOURCE_CONNECTION != null) {
			this.SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
			this.SOURCE_CONNECTION.recycle();
		}
	}

	protected void execute_main() throws Throwable {

		if (log.isDebugEnabled()) {
			log.debug("CALL PushAutoSendListUpdator" + "===> " + "execute_main()");
		}

		eMsResultSet pushListTableResult = null;

		Properties tValue = new Properties();

		try {
			// Swaps the statement made in execute_init for a fresh one before the table query.
			this.SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
			TMS_PUSH_SELECT_STMT = this.SOURCE_CONNECTION.createStatement();

			/* TABLE select */

			pushListTableResult = (eMsResultSet) TMS_PUSH_SELECT_STMT
					.executeQuery(SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);

			while (pushListTableResult.next()) {

				// When both columns name the same table, it is stored under the single key
				// LIST_TABLE, so later rows of that kind overwrite earlier ones. A null
				// LIST_TABLE1 throws here and ends the pass through the catch below.
				if ((pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2")))) {
					tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());
				} else {
					// Otherwise the row goes through putToMap into tValue, and every value tValue
					// then holds is treated as a table name in the loop below.
					pushListTableResult.putToMap(tValue, false);
				}
			}
			if (pushListTableResult != null) {
				pushListTableResult.close();
			}

			// tValue is a Properties, so a name stored twice under one key is processed once.
			Iterator iter = tValue.values().iterator();

			while (iter.hasNext()) {

				String pushListTable = iter.next().toString();

				// Empty names are logged and skipped; every other value is passed to
				// update_process, whose errors are caught inside it, so one bad table does not
				// stop the rest.
				if ((pushListTable.equals("")) || (pushListTable.equals(null))) {
					log.debug("TARGET TABLE null {}", SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
				} else {
					update_process(pushListTable);
				}
			}
		} catch (Exception e) {
			log.error("PushAutoSendListUpdator {}", "execute_main", e);
		} finally {
			if (pushListTableResult != null) {
				pushListTableResult.close();
				pushListTableResult = null;
			}
		}
	}

	/**
	 * Drains rs into one Properties per row, each pre-set with PUSH_LIST_TABLE=tableName before
	 * the row is merged in. An empty result gives an empty list.
	 */
	public List fromResultSetToList(eMsResultSet rs, String tableName) throws Exception {
		List<Properties> pushResult = new ArrayList<Properties>();

		while (rs.next()) {
			Properties pushSendResultValue = new Properties();

			pushSendResultValue.setProperty("PUSH_LIST_TABLE", tableName);
			rs.putToMap(pushSendResultValue, false);

			pushResult.add(pushSendResultValue);
		}

		return pushResult;
	}

	/**
	 * For one queue-log table, loads its POST_IDs and, per post, updates the push list, open
	 * counts and check flags row by row. Each post commits on its own; a failure rolls back only
	 * that post's uncommitted work.
	 */
	public void update_process(String list_table) throws Exception {

		log.debug("PushAutoSendListUpdator {} {}", "update_process",
				"=========================== AUTO SEND LIST UPDATE START ==============================");

		eMsResultSet PushPostIdResult = null;
		eMsResultSet eMsRs = null;
		Properties prePushSendResultValue = new Properties();
		ScheduleTblBean stBean = null;
		int result = 0;

		boolean updateFlag = false;
		StringBuffer buf = new StringBuffer(512);

		try {

			// Fills the ${PUSH_LIST_TABLE} placeholder in the POST_ID query.
			prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);

			this.SOURCE_CONNECTION.setAutoCommit(false);

			PushPostIdResult = (eMsResultSet) this.TMS_PUSH_SELECT_STMT
					.executeQuery(QUERY_TARGET_PUSH_POST_ID_QUERY, prePushSendResultValue, "${", "}");

			List<Properties> pushPostIdList = (List<Properties>) fromResultSetToList(PushPostIdResult, list_table);

			// With no posts, it returns at once; the finally block still restores auto-commit.
			if(pushPostIdList.size() <= 0) return;
			
			int cnt = 0;

			this.SOURCE_CONNECTION.setAutoCommit(false);

				for (Properties pushPostIdValue : pushPostIdList) {

					String post_id = pushPostIdValue.getProperty("POST_ID");
					// The table comes from each POST_ID row's LIST_TABLE column and is also set as
					// PUSH_TABLE for the queue-log select.
					String push_table = pushPostIdValue.getProperty("LIST_TABLE");

					pushPostIdValue.setProperty("PUSH_TABLE", push_table);

					// The table name is spliced into the SQL text rather than bound, which is why
					// PSTMT is prepared again for each post. A null LIST_TABLE throws here,
					// outside the inner try, and ends the loop for all remaining posts of this
					// table.
					String updatePushListQuery = UPDATE_TMS_PUSH_LIST.replaceAll("\\$\\{PUSH_TABLE}", push_table);

					if (this.PSTMT != null) this.PSTMT.close();
					if (this.OPEN_PSTMT != null) this.OPEN_PSTMT.close();
					if (this.CHECK_PSTMT != null) this.CHECK_PSTMT.close();
					this.PSTMT = this.SOURCE_CONNECTION.prepareStatement(updatePushListQuery, "${", "}");
					this.OPEN_PSTMT = this.SOURCE_CONNECTION.prepareStatement(UPDATE_TMS_AUTO_SEND_OPEN, "${", "}");
					this.CHECK_PSTMT = this.SOURCE_CONNECTION.prepareStatement(UPDATE_PUSH_CHECK_FLAG_FINAL, "${", "}");
					try {

						/* TMS_PUSH_LIST Update*/
						eMsRs = (eMsResultSet) TMS_PUSH_SELECT_STMT.executeQuery(SELECT_PUSH_SEND_QUE_LOG, pushPostIdValue, "${", "}");
						// Counters restart per post; cnt, declared outside the loop, keeps
						// counting across all posts.
						int listCnt = 0;
						int openCnt = 0;
						int commitChunk = 0;
						
						while (eMsRs.next()) {
							Properties p = new Properties();
							eMsRs.putToMap(p, false);
							// Each queue-log row p drives all later updates. insertFlowPlanData
							// writes DATA_TYPE and plan columns into the same p, so OPEN_PSTMT and
							// CHECK_PSTMT see those keys too.
							listCnt += this.PSTMT.executeUpdateLong(p);
							
							// Only a missing value or the exact string "0" counts as zero; a SEND
							// flow row is attempted for anything else, and its failure is logged
							// and skipped.
							if(!p.getProperty("PUSHED_CNT","0").equals("0")) {
								p.setProperty("DATA_TYPE",  "SEND");
								try {
									insertFlowPlanData(p);
								} catch(Exception e) {
									log.error("PushAutoSendListUpdator {}", new StringBuilder().append("POST_ID :").append(post_id)
											.append(" MEMBER_ID :").append(p.getProperty("ORI_MEMBER_ID")).append(" ERROR MESSAGE : ").append(e.getMessage()).toString());
								}							
							}
							if(!p.getProperty("OPEN_CNT","0").equals("0")) {
								p.setProperty("DATA_TYPE",  "OPEN");
								try {
									insertFlowPlanData(p);
								} catch(Exception e) {
									log.error("PushAutoSendListUpdator {}", new StringBuilder().append("POST_ID :").append(post_id)
											.append(" MEMBER_ID :").append(p.getProperty("ORI_MEMBER_ID")).append(" ERROR MESSAGE : ").append(e.getMessage()).toString());
								}
							}
							// Unlike SEND and OPEN, a CLICK insert failure is not caught here, so
							// it rolls back the current post through the catch below.
							if(!p.getProperty("CLICK_CNT","0").equals("0")) {
								p.setProperty("DATA_TYPE",  "CLICK");
								insertFlowPlanData(p);
							}

							if(!p.getProperty("OPEN_CNT","0").equals("0")) {
								openCnt += this.OPEN_PSTMT.executeUpdateLong(p);
							}

							// cnt is the running total of check-flag updates, reported at the end
							// as rows moved from '-' to 'Y'.
							cnt += this.CHECK_PSTMT.executeUpdateLong(p);
							// Commits each time the running update count reaches a new multiple of 5000,
							// e.g. 5000 or 10000, so a large POST_ID is written in chunks. The
							// test is on rows updated, not rows read.
							if(listCnt/5000 > commitChunk) {
								commitChunk = listCnt/5000;
								log.error("PushAutoSendListUpdator {}", new StringBuilder().append("POST_ID :").append(post_id)
										.append(" TMS_PUSH_LIST :").append(listCnt).append(" TMS_CAMP_SEND_OPEN :")
										.append(openCnt).toString());
								this.SOURCE_CONNECTION.commit();
							}
						}

						log.error("PushAutoSendListUpdator {}", new StringBuilder().append("POST_ID :").append(post_id)
								.append(" TMS_PUSH_LIST :").append(listCnt).append(" TMS_AUTO_SEND_OPEN :")
								.append(openCnt).toString());

						// Commits per POST_ID. A failure in one POST_ID is rolled back to its last
						// commit and logged, and the loop moves to the next.
						this.SOURCE_CONNECTION.commit();

					} catch (Exception e) {
						// Undoes only work since the last chunk or post commit; the loop then
						// continues with the next POST_ID.
						this.SOURCE_CONNECTION.rollback();
						e.printStackTrace();
						log.error("PushAutoSendListUpdator {}", "update_process", e);
					}
				}
			// Auto-commit is turned back on here for the normal path and again in finally for
			// early returns and errors.
			this.SOURCE_CONNECTION.commit();
			this.SOURCE_CONNECTION.setAutoCommit(true);

			log.debug("PushAutoSendListUpdator {} {}", "UPDATE_PUSH_CHECK_FLAG_QUERY",
					new StringBuilder().append("CHECK_FLAG = '-' -> 'Y'  : ").append(cnt).toString());

			log.debug("PushAutoSendListUpdator {} {}", "update_process",
					"=========================== AUTO SEND LIST UPDATE END ==============================");
		} catch (Exception e) {
			e.printStackTrace();
			log.error("PushAutoSendListUpdator {}", "update_process", e);
		} finally {

			if (PushPostIdResult != null) {
				PushPostIdResult.close();
				PushPostIdResult = null;
			}
			if (eMsRs != null) {
				eMsRs.close();
				eMsRs = null;
			}
			if (this.PSTMT != null) {
				this.PSTMT.close();
				this.PSTMT = null;
			}
			if (this.OPEN_PSTMT != null) {
				this.OPEN_PSTMT.close();
				this.OPEN_PSTMT = null;
			}
			if (this.CHECK_PSTMT != null) {
				this.CHECK_PSTMT.close();
				this.CHECK_PSTMT = null;
			}
			// Restores auto-commit even after the early return for an empty POST_ID list.
			this.SOURCE_CONNECTION.setAutoCommit(true);
		}
	}
	
	@Override
	public void release_Resource() {

	}

	@Override
	public void execute_initiate() throws Exception {
		// Each run renames the task with a serial-date suffix from Cal.
		this.setName("PushAutoSendListUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("PushAutoSendListUpdator {}", "init error", thw);

	}

	/**
	 * 
	 * 플로우 성과 관리
	 * 
	 * @param target log data as Properties
	 * @return resulting action type, "SKIP" or "no Match"
	 */
	protected String insertFlowPlanData(Object target) throws Exception {
		int cnt_insert = 0;
		Properties propLogData = (Properties) target;
		String dataType = propLogData.getProperty("DATA_TYPE");
		// Only the exact string "true" marks a resend. FAIL_CNT is parsed for every data type, so
		// a missing or non-numeric value throws NumberFormatException before any other check.
		boolean isResend = "true".equals(propLogData.getProperty("IS_RESEND", "false"));
		int failCnt = (int)Integer.parseInt(propLogData.getProperty("FAIL_CNT"));

		String postId = propLogData.getProperty("POST_ID");
		String actType = "SKIP";

		
		// Maps the log to an action. For SEND, FAIL_CNT > 0 gives FAIL; otherwise it gives
		// SUCCESS_RETRY or SUCCESS_FIRST. OPEN and CLICK map to themselves, and any other type
		// returns "SKIP" without touching the database.
		if (dataType.equals("SEND")) {
			if (failCnt > 0) {
				actType = "FAIL";
			} else {
				if (isResend) {
					actType = "SUCCESS_RETRY";
				} else {
					actType = "SUCCESS_FIRST";
				}
			}
		} else if (dataType.equals("OPEN")) {
			actType = "OPEN";
		} else if (dataType.equals("CLICK")) {
			actType = "CLICK";
		} else {
			return actType;
		}
		// Plan rows are cached per POST_ID in PlanBean, so only the first log of a post queries
		// the plan table; an empty result is cached too.
		PlanBean bean = PlanBean.getPlanBean(postId);
		if (bean == null) {
			bean = new PlanBean();
			if (PPS_SELECT_FLOW_DATA == null) {
				PPS_SELECT_FLOW_DATA = this.SOURCE_CONNECTION.prepareStatement(QUERY_SELECT_PLAN_INFO, "${", "}");
			}
			eMsResultSet rsFlowData = PPS_SELECT_FLOW_DATA.executeQuery(propLogData);
			ArrayList<Properties> arrTarget = new ArrayList<Properties>();
			while (rsFlowData.next()) {
				Properties prop = new Properties();
				prop.setProperty("MSG_TYPE", rsFlowData.getString("MSG_TYPE"));
				prop.setProperty("MSG_TYPE_SEQ", rsFlowData.getString("MSG_TYPE_SEQ"));
				prop.setProperty("PLAN_DAY", rsFlowData.getString("PLAN_DAY"));
				prop.setProperty("PLAN_HOUR", rsFlowData.getString("PLAN_HOUR"));
				prop.setProperty("PLAN_STATUS", rsFlowData.getString("PLAN_STATUS"));
				arrTarget.add(prop);
			}
			bean.setPostId(postId);
			bean.setArrTarget(arrTarget);
			PlanBean.setPlanBean(bean);
		}
		// When the bean reports isPlanYn false, nothing is inserted.
		if (!bean.isPlanYn()) {
			return "SKIP";
		}
		ArrayList<Properties> dataList = bean.getArrTarget();

		int dataCnt = dataList.size();

		String msgType = "";
		String msgTypeSeq = "";
		String planStatus = "";
		String planDay = "";
		String planHour = "";
		// true : 성공, false : 실패
		boolean actFlag = false;

		Properties propPlanData;
		for (int i = 0; i < dataCnt; i++) {
			propPlanData = dataList.get(i);
			msgType = propPlanData.getProperty("MSG_TYPE");
			msgTypeSeq = propPlanData.getProperty("MSG_TYPE_SEQ");
			planStatus = propPlanData.getProperty("PLAN_STATUS");
			planDay = propPlanData.getProperty("PLAN_DAY");
			planHour = propPlanData.getProperty("PLAN_HOUR");
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("[planStatus]").append(planStatus).append("[actType]")
						.append(actType).toString());
			}
			// A plan row matches by PLAN_STATUS: A takes SUCCESS_FIRST or FAIL, S takes
			// SUCCESS_FIRST or SUCCESS_RETRY, F takes FAIL, O takes OPEN, C takes CLICK, and any
			// other status is skipped. Example: SUCCESS_FIRST against rows A and F inserts only
			// for A.
			if ("A".equals(planStatus)) {
				if ("SUCCESS_FIRST".equals(actType) || "FAIL".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:ALL> SUCCESS_FIRST / FAIL");
					}
				} else {
					continue;
				}
			} else if ("S".equals(planStatus)) {
				if ("SUCCESS_FIRST".equals(actType) || "SUCCESS_RETRY".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:SUCCESS> SUCCESS_FIRST / SUCCESS_RETRY");
					}
				} else {
					continue;
				}
			} else if ("F".equals(planStatus)) {
				if ("FAIL".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:FAIL> FAIL_FIRST");
					}
				} else {
					continue;
				}
			} else if ("O".equals(planStatus)) {
				if ("OPEN".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:OPEN> OPEN");
					}
				} else {
					continue;
				}
			} else if ("C".equals(planStatus)) {
				if ("CLICK".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:CLICK> CLICK");
					}
				} else {
					continue;
				}
			} else {
				continue;
			}
			// Each matching plan row overwrites these keys and inserts once, so one log can
			// produce several flow rows; the last match's values stay in propLogData.
			propLogData.setProperty("MSG_TYPE", msgType );
			propLogData.setProperty("MSG_TYPE_SEQ", msgTypeSeq );
			propLogData.setProperty("PLAN_STATUS", planStatus);
			// A blank PLAN_DAY or PLAN_HOUR is stored as "0".
			propLogData.setProperty("PLAN_DAY", StringUtil.isNull(planDay) ? "0" : planDay);
			propLogData.setProperty("PLAN_HOUR", StringUtil.isNull(planHour) ? "0" : planHour);
			if (PPS_INSERT_FLOW_DATA == null) {
				PPS_INSERT_FLOW_DATA = this.SOURCE_CONNECTION.prepareStatement(QUERY_INSERT_FLOW_DATA, "${", "}");
			}
			cnt_insert = PPS_INSERT_FLOW_DATA.executeUpdate(propLogData);
			// 데이터 생성 성공시 1 값이 반환됩니다.
			if (cnt_insert != 1) {
				log.debug(new StringBuilder().append("[ERROR] insert fail <FLOW_DATA> ").append(propLogData.toString())
						.toString());
			} else {
				actFlag = true;
			}
		}

		// The action is returned only if at least one insert returned 1. If no row matched or
		// every insert returned another count, it returns "no Match".
		if (!actFlag) {
			actType = "no Match";
		}
		return actType;
	}
}

/*
 * Copies LMS send results from a separate SMS module database back into the main database on a
 * fixed interval. Each run opens a pooled main-database connection and a module-database
 * connection built from the sms.db.* properties. It reads the module's list-table names, and for
 * each table reads result rows, writes each row to the main database and runs a per-table prepared
 * update on the module database. Per-post counters build up in a static map and are written as
 * schedule summaries after each table, and every row also feeds flow-plan inserts. execute_init
 * must run before execute_main, since it opens the connections and statements that all later steps
 * use.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.bean.PlanBean;
import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class LmsAutoUpdator extends Task {

	private static final Logger log = LoggerFactory.getLogger(LmsAutoUpdator.class);

	/**
	 * Module-database settings, filled once in the static block and shared by every instance of
	 * the task.
	 */
	private static ConnectInfo	TARGET_CONNECT_INFO			= null;

// TMS ================================================================================
// Connection : SOURCE (TMS DB) , TARGET (SMS module DB)
	private eMsConnection		SOURCE_CONNECTION			= null;
	private eMsConnection		TARGET_CONNECTION			= null;

	private eMsStatement		TMS_SMS_SELECT_STMT			= null;
	private eMsStatement		TMS_SMS_UPDATE_STMT			= null;
	private eMsStatement		MODULE_SMS_SELECT_STMT		= null;  // SMS_MSG SELECT
	private eMsPreparedStatement MODULE_SMS_UPDATE_STMT		= null;
// Query
	private String				QUERY_SELECT_TARGET_SMS_LIST_TABLE = null;
	private String				QUERY_TARGET_SMS_RESULT_QUERY = null;
	private String				QUERY_UPDATE_MASS_RESULT_QUERY = null;
	private String				QUERY_UPDATE_SMS_TRAN_FLAG_QUERY = null;
	private String				QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
	/**
	 * Maps POST_ID to its ScheduleTblBean counters; static, cleared at the start of each run and
	 * filled across all list tables of that run.
	 */
	private static Hashtable	CAMP_SCHEDULE_PPT			= null;

// 재발송 결과 update query
	private String				QUERY_UPDATE_RESULT			= null;

	/**
	 * Prepared lazily on SOURCE_CONNECTION by insertFlowPlanData, then closed and nulled on
	 * release so the next run prepares them again on its own connection.
	 */
	private static eMsPreparedStatement PPS_SELECT_FLOW_DATA = null;
	private static eMsPreparedStatement PPS_INSERT_FLOW_DATA = null;
	private static String QUERY_SELECT_PLAN_INFO		= null;
	private static String QUERY_INSERT_FLOW_DATA		= null;

	static {
		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("sms.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("sms.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));

		CAMP_SCHEDULE_PPT = new Hashtable();

		PPS_SELECT_FLOW_DATA = null;
		PPS_INSERT_FLOW_DATA = null;
		QUERY_SELECT_PLAN_INFO = SqlManager.getQuery("FLOW_PLAN", "QUERY_SELECT_PLAN_INFO");
		QUERY_INSERT_FLOW_DATA = SqlManager.getQuery("FLOW_PLAN", "QUERY_INSERT_FLOW_DATA");
	}

	public LmsAutoUpdator () {
		// Registers as an interval task with period 2, in the units Task defines for
		// TYPE_INTERVAL.
		super(TYPE_INTERVAL, 2L);
		setName("LmsAutoUpdator");
		// The millisecond suffix gives each instance its own task id.
		setTaskID("LmsAutoUpdator"+System.currentTimeMillis());
// SQL Query Mapping
		QUERY_SELECT_TARGET_SMS_LIST_TABLE = SqlManager.getQuery("AUTO_UPDATE", "QUERY_SELECT_TARGET_LMS_LIST_TABLE");
		QUERY_TARGET_SMS_RESULT_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_TARGET_LMS_RESULT_QUERY");
		QUERY_UPDATE_MASS_RESULT_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_MASS_RESULT_QUERY");
		QUERY_UPDATE_SMS_TRAN_FLAG_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_LMS_TRAN_FLAG_QUERY");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");

// 재발송 결과 update query
		QUERY_UPDATE_RESULT = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_RESULT");
	}

	@Override
	public void execute(){
		if(log.isDebugEnabled()) log.debug("CALL LmsAutoUpdator===> execute()");
		try {
			// Init must come first: execute_main and update_process use the connections and
			// statements it opens.
			execute_init();
			execute_main();
		}
		catch (Throwable thw){
			log.error("CALL execute() ERROR",thw);
			thw.printStackTrace();
		}
	}
	protected void execute_init() throws Throwable {
		if(log.isDebugEnabled()) log.debug("CALL LmsAutoUpdator===> execute_init()");

		// The main database comes from the default pool; the module database comes from
		// TARGET_CONNECT_INFO.
		SOURCE_CONNECTION = ConnectionPool.getConnection();

		// Resets counters so the summaries written this run reflect only rows read in this run.
		CAMP_SCHEDULE_PPT.clear();

		TARGET_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);

		TMS_SMS_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		TMS_SMS_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
		MODULE_SMS_SELECT_STMT = TARGET_CONNECTION.createStatement(); // sms_msg SELECT
		// Left null here because update_process builds a new one for each list table.
		MODULE_SMS_UPDATE_STMT = null;
	}
	/**
	 * Same steps as release_Resource.
	 */
	protected void releaseResource() {
		if(log.isDebugEnabled()) log.debug("CALL LmsAutoUpdator===> releaseResource()");
		if(PPS_SELECT_FLOW_DATA != null) { PPS_SELECT_FLOW_DATA.close(); PPS_SELECT_FLOW_DATA = null; }
		if(PPS_INSERT_FLOW_DATA != null) { PPS_INSERT_FLOW_DATA.close(); PPS_INSERT_FLOW_DATA = null; }
		if(SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_UPDATE_STMT);
			SOURCE_CONNECTION.recycle();
		}
		if(TARGET_CONNECTION != null) {
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_UPDATE_STMT);
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_SELECT_STMT);
			TARGET_CONNECTION.recycle();
		}
	}

	protected void execute_main() throws Throwable {

		if(log.isDebugEnabled()) log.debug("CALL LmsAutoUpdator===> execute_main()");

		eMsResultSet    smsListTableResult	= null; // sms list table SELECT
		Properties		tValue				= new Properties();

		try {

			// Each row carries LIST_TABLE1 and LIST_TABLE2, read from the module database.
			smsListTableResult = MODULE_SMS_SELECT_STMT.executeQuery(QUERY_SELECT_TARGET_SMS_LIST_TABLE);
			while (smsListTableResult.next()) {
				// Equal names give a single LIST_TABLE entry; otherwise putToMap copies the row's
				// columns, so each value becomes a table to process. Properties keys collapse, so
				// a later row overwrites an earlier one under the same key.
				if (smsListTableResult.getString("LIST_TABLE1").equals(smsListTableResult.getString("LIST_TABLE2"))){
					tValue.setProperty("LIST_TABLE", smsListTableResult.getString("LIST_TABLE1").toString());
				} else {
					smsListTableResult.putToMap(tValue, false);
				}
			}

			if (smsListTableResult != null)
				smsListTableResult.close();

			// Hashtable values come back in no fixed order; empty names are logged and skipped.
			Iterator iter = tValue.values().iterator();
			while (iter.hasNext()){
				String smsListTable = iter.next().toString();

				if (!smsListTable.equals("") && !smsListTable.equals(null)) {
					update_process(smsListTable);
				} else {
					if(log.isDebugEnabled()) log.debug("TARGET TABLE null {}" , QUERY_SELECT_TARGET_SMS_LIST_TABLE);
				}
			}

		} catch (Exception e) {
			// Logged rather than rethrown, so execute still treats the run as finished.
			log.error("LmsAutoUpdator {}", "execute_main", e);
		} finally {
			if (smsListTableResult != null)
				smsListTableResult.close();
		}

	}

	public void update_process (String list_table) throws Exception {
		eMsResultSet moduleSMSResult = null; // sms_msg SELECT
		Properties sMsSendResultValue = new Properties();
		Properties tmsValue = new Properties();
		ScheduleTblBean stBean = null;
		ScheduleTblBean updateBean = null;
		int result = 0;
		int count = 0;
		boolean updateFlag = false;

		StringBuffer		buff  = new StringBuffer(512);

		String postId="";
		String memberId="";

		try {
			// LMS_LIST_TABLE fills the ${LMS_LIST_TABLE} placeholder in the result query.
			sMsSendResultValue.setProperty("LMS_LIST_TABLE", list_table);
// 결과 가져오기 
			moduleSMSResult = MODULE_SMS_SELECT_STMT.executeQuery(QUERY_TARGET_SMS_RESULT_QUERY, sMsSendResultValue, "${", "}");

// 결과 update query mapping
			Properties tableNameProp = new Properties();
			tableNameProp.setProperty("LMS_LIST_TABLE", list_table);
			StringBuffer buffer = new StringBuffer();
			// The table name is substituted into the SQL text first; the remaining ${}
			// placeholders are bound per row by the prepared statement below.
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_SMS_TRAN_FLAG_QUERY, tableNameProp, "${", "}", true, true);
			// Each list table needs its own SQL, so the previous table's statement is closed
			// before a new one is built.
			if(MODULE_SMS_UPDATE_STMT != null) MODULE_SMS_UPDATE_STMT.close();
			MODULE_SMS_UPDATE_STMT = new eMsPreparedStatement(buffer.toString(),"${","}");
			MODULE_SMS_UPDATE_STMT.connectTo(TARGET_CONNECTION);

			while (moduleSMSResult.next()) {

				// Clearing stops one row's columns leaking into the next; clear also drops
				// LMS_LIST_TABLE, so it is set again.
				sMsSendResultValue.clear();
				sMsSendResultValue.setProperty("LMS_LIST_TABLE", list_table);
				moduleSMSResult.putToMap(sMsSendResultValue, false);

				// POST_ID and MEMBER_ID must be present in every row; a missing one throws and
				// ends this table.
				postId = sMsSendResultValue.getProperty("POST_ID").trim();
				memberId = sMsSendResultValue.getProperty("MEMBER_ID").trim();

				// One counter bean per post id, shared by all rows and tables of this run.
				stBean = (ScheduleTblBean) CAMP_SCHEDULE_PPT.get(postId);

				if(stBean == null) {
					stBean = new ScheduleTblBean(postId);
					CAMP_SCHEDULE_PPT.put(postId , stBean);
				}
				// POST_ID is split at its first underscore, e.g. "123_7" gives WORKDAY "123" and
				// SEQNO "7". With no underscore, substring(0, -1) throws, ending this table's
				// processing.
				int posPostid = postId.indexOf("_");
				String workDay = postId.substring(0, posPostid);
				String seqNo = postId.substring(posPostid + 1);
				sMsSendResultValue.setProperty("WORKDAY", workDay);
				sMsSendResultValue.setProperty("SEQNO", seqNo);

				// Ids of the form M_SEQ^WORK take the resend path, e.g. "m1_3^9" gives M_ID "m1",
				// M_ID_SEQ "3", WORK_SEQ "9". Because the test is > 0, a caret at index 0 falls to
				// the else branch. This path does not touch the counters or set updateFlag.
				if (sMsSendResultValue.getProperty("MEMBER_ID").indexOf("^") > 0) {
					int pos = memberId.indexOf("^");
					int pos2 = memberId.indexOf("_");
					String mId = memberId.substring(0, pos2);
					String mIdSeq = memberId.substring(pos2+1, pos);
					String workSeq = memberId.substring(pos+1);

					sMsSendResultValue.setProperty("M_ID", mId);
					sMsSendResultValue.setProperty("M_ID_SEQ", mIdSeq);
					sMsSendResultValue.setProperty("WORK_SEQ", workSeq);

					TMS_SMS_UPDATE_STMT.executeUpdate(QUERY_UPDATE_RESULT, sMsSendResultValue, "${", "}");
					MODULE_SMS_UPDATE_STMT.executeUpdate(sMsSendResultValue);
				} else {
					// "m1_3" gives MEMBER_ID "m1" and MEMBER_ID_SEQ "3". MEMBER_ID is overwritten,
					// so insertFlowPlanData sees the shortened id.
					int posMid = memberId.indexOf("_");
					String mId = memberId.substring(0, posMid);
					String mIdSeq = memberId.substring(posMid + 1);

					sMsSendResultValue.setProperty("MEMBER_ID", mId);
					sMsSendResultValue.setProperty("MEMBER_ID_SEQ", mIdSeq);
					TMS_SMS_UPDATE_STMT.executeUpdate(QUERY_UPDATE_MASS_RESULT_QUERY, sMsSendResultValue, "${", "}");
					MODULE_SMS_UPDATE_STMT.executeUpdate(sMsSendResultValue);

					// FAIL_CNT must parse as an int, or a NumberFormatException ends this table.
					// addPush counts every row of the post, failed or not.
					if (Integer.parseInt(sMsSendResultValue.getProperty("FAIL_CNT")) > 0) {
						stBean.addFailCnt();
						stBean.addErrorCnt(sMsSendResultValue.getProperty("ERROR_CODE"));

					}
					stBean.addPush();
					updateFlag = true;
				}

				//오퍼레이션 후처리 기능 관련 정보 기록
				try {
					// Flow-plan errors are caught per row, so they never stop the result updates.
					insertFlowPlanData(sMsSendResultValue);
				} catch (Exception fe) {
					log.error("LmsAutoUpdator insertFlowPlanData error", fe);
				}
			}
			// The map is static, so it can hold beans from earlier tables of this run even when
			// this table returned no rows.
			if(CAMP_SCHEDULE_PPT.size() <= 0) {
				return;
			}
			
			// Only set by non-caret rows. Every bean in the map is written, so posts already
			// summarized for an earlier table in the same run are written again.
			if(updateFlag) {
				for(Enumeration e = CAMP_SCHEDULE_PPT.elements();  e.hasMoreElements();) {

					stBean = (ScheduleTblBean)e.nextElement();
					buff.setLength(0);
					if(log.isDebugEnabled()) {
						log.debug(new StringBuilder("[stBean content]\n\t").append(stBean.toString()).toString());
					}
	// TMS에 Udpate (Schedule INFO ->>> TMS)
					StringConvertUtil.ConvertString(buff,QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, stBean.getElement("AUTO"),"${","}",true, false);
					result = TMS_SMS_UPDATE_STMT.executeUpdate(buff.toString());

					// Zero affected rows is logged at debug level only and does not stop the loop.
					if(result < 1) {
						log.debug(new StringBuilder("[SCHEDULE SUMMARY FAIL]:").append(stBean.getName()).toString());
					} else {
						count++;
					}
				}
			}

		} catch (Exception e) {
			// Caught here, so execute_main's loop moves on to the next list table.
			log.error("LmsAutoUpdator {}", "execute_main", e);
		} finally {
			if (moduleSMSResult != null)
				moduleSMSResult.close();
		}
	}
	
	
	
	/**
	 * 
	 * 플로우정보 저장트리거 로직
	 */
	protected String insertFlowPlanData(Object target) throws Exception {
		// target must be the row Properties from update_process. It is changed in place, since the
		// insert binds its parameters from it.
		Properties propLogData = (Properties)target; // RESULT_INFO
		
		// The action is chosen in order: FAIL_CNT > 0 gives FAIL, else IS_RESEND "true" gives
		// SUCCESS_RETRY, else SUCCESS_FIRST. For example, FAIL_CNT "0" with no IS_RESEND gives
		// SUCCESS_FIRST, so the initial "SKIP" is always replaced.
		boolean isResend = propLogData.getProperty("IS_RESEND", "false").equals("true");
		int failCnt = Integer.parseInt(propLogData.getProperty("FAIL_CNT"));
		String postId =	 propLogData.getProperty("POST_ID"); 

		String actType = "SKIP";

		if(failCnt > 0) {	// 실패
			actType = "FAIL";
		} else if(isResend) {	// 재발송 성공
			actType = "SUCCESS_RETRY";
		} else {	// 본 발송 성공
			actType = "SUCCESS_FIRST";
		}
		// Plans are cached per post id in PlanBean, so the plan query runs only on the first row
		// of each post. If the query fails, SKIP is returned and nothing is cached, so the next
		// row tries again.
		PlanBean bean = PlanBean.getPlanBean(postId);
		
		if(bean == null) {
			bean = new PlanBean();
			if(PPS_SELECT_FLOW_DATA == null) {
				PPS_SELECT_FLOW_DATA = SOURCE_CONNECTION.prepareStatement(QUERY_SELECT_PLAN_INFO, "${", "}");
			}
			
			ArrayList arrTarget = new ArrayList();
			eMsResultSet rsFlowData = null;
			try {
				rsFlowData = PPS_SELECT_FLOW_DATA.executeQuery(propLogData);
				while(rsFlowData.next()) {
					Properties prop = new Properties();
					
					prop.setProperty("MSG_TYPE",		rsFlowData.getString("MSG_TYPE"));
					prop.setProperty("MSG_TYPE_SEQ",	rsFlowData.getString("MSG_TYPE_SEQ"));
					prop.setProperty("PLAN_DAY",		rsFlowData.getString("PLAN_DAY"));
					prop.setProperty("PLAN_HOUR",		rsFlowData.getString("PLAN_HOUR"));
					prop.setProperty("PLAN_STATUS",		rsFlowData.getString("PLAN_STATUS"));

					arrTarget.add(prop);
				}
			} catch(Exception e) {
				log.error("LmsAutoUpdator select plan info error", e);
				return "SKIP";
			} finally {
				if(rsFlowData != null) { rsFlowData.close(); rsFlowData = null; }
			}
			bean.setPostId(postId);
			bean.setArrTarget(arrTarget);
			PlanBean.setPlanBean(bean);
		}
		
		// Posts whose bean reports no plan produce no flow data.
		if(bean.isPlanYn() == false) {
			return "SKIP";
		}

		ArrayList dataList = bean.getArrTarget();
		int dataCnt = dataList.size();
		
		Properties propPlanData = null;
		String msgType		= "";
		String msgTypeSeq	= "";
		String planStatus	= "";
		String planDay		= "";
		String planHour		= "";

		boolean actFlag = false;
		
		for(int i=0; i<dataCnt; i++) {
			propPlanData = (Properties)dataList.get(i);
			
			msgType		= propPlanData.getProperty("MSG_TYPE");
			msgTypeSeq	= propPlanData.getProperty("MSG_TYPE_SEQ");
			planStatus	= propPlanData.getProperty("PLAN_STATUS");
			planDay		= propPlanData.getProperty("PLAN_DAY");
			planHour	= propPlanData.getProperty("PLAN_HOUR");

			if(log.isDebugEnabled()) {
				log.debug(new StringBuilder("[planStatus]").append(planStatus).append("[actType]").append(actType).toString());
			}
			
			// Plan status A takes SUCCESS_FIRST or FAIL, S takes SUCCESS_FIRST or SUCCESS_RETRY, F
			// takes only FAIL, and other statuses are skipped. For example, status S with a FAIL
			// row inserts nothing.
			if("A".equals(planStatus)) {
				if("SUCCESS_FIRST".equals(actType) || "FAIL".equals(actType)) {
					if(log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:ALL> SUCCESS_FIRST / FAIL");
				} else {
					continue;
				}
			} else if("S".equals(planStatus)) {
				if("SUCCESS_FIRST".equals(actType) || "SUCCESS_RETRY".equals(actType)) {
					if(log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:SUCCESS> SUCCESS_FIRST / SUCCESS_RETRY");
				} else {
					continue;
				}
			} else if("F".equals(planStatus)) {
				if("FAIL".equals(actType)) {
					if(log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:FAIL> FAIL_FIRST");
				} else {
					continue;
				}
			} else {
				continue;
			}

			// Each matching plan row overwrites these keys before its insert; a null or empty day
			// or hour, as StringUtil.isNull judges it, becomes "0".
			propLogData.setProperty("MSG_TYPE", msgType);
			propLogData.setProperty("MSG_TYPE_SEQ", msgTypeSeq);
			propLogData.setProperty("PLAN_STATUS", planStatus);
			propLogData.setProperty("PLAN_DAY", StringUtil.isNull(planDay)?"0":planDay);
			propLogData.setProperty("PLAN_HOUR", StringUtil.isNull(planHour)?"0":planHour);
			
			if(PPS_INSERT_FLOW_DATA == null) {
				PPS_INSERT_FLOW_DATA = SOURCE_CONNECTION.prepareStatement(QUERY_INSERT_FLOW_DATA, "${", "}");
			}
			
			int cnt_insert = PPS_INSERT_FLOW_DATA.executeUpdate(propLogData);
			
			// Any count other than 1 is logged and does not count as a match.
			if(cnt_insert != 1) {
				log.debug(new StringBuilder("[ERROR] insert fail <FLOW_DATA> ").append(propLogData.toString()).toString());
				continue;
			}
			actFlag = true;
		}
		
		// The result is "no Match" when no insert succeeded; update_process does not use the
		// returned value.
		if(actFlag == false) {
			actType = "no Match";
		}

		return actType;
	}


	/**
	 * Task's release hook; it runs the same steps as releaseResource.
	 */
	@Override
	public void release_Resource() {
		if(PPS_SELECT_FLOW_DATA != null) { PPS_SELECT_FLOW_DATA.close(); PPS_SELECT_FLOW_DATA = null; }
		if(PPS_INSERT_FLOW_DATA != null) { PPS_INSERT_FLOW_DATA.close(); PPS_INSERT_FLOW_DATA = null; }
		if(SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_UPDATE_STMT);
			SOURCE_CONNECTION.recycle();
		}
		if(TARGET_CONNECTION != null) {
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_UPDATE_STMT);
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_SELECT_STMT);
			TARGET_CONNECTION.recycle();
		}
		
	}

	@Override
	public void execute_initiate() throws Exception {
		// Renames the task with Cal.getSerialDate on each initiation.
		setName("LmsAutoUpdator_at_".concat(Cal.getSerialDate()));
		
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		// Initiation errors are only logged.
		log.error("LmsAutoUpdator {}", "init error", thw);
		
	}

}

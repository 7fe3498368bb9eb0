package jupiter.mass.log.updator;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * 대량 발송 메세지 적재 프로세스에서 적재된 전송결과 데이터를 최종 결과 테이블에 UPDATE 하여 주는 Task Class 이다.
 *
 */
public class SmsUpdator extends Task {
	private static final Logger log = LoggerFactory.getLogger(SmsUpdator.class);

	/** TMS SMS 메세지 테이블 CONNECTION **/
	private eMsConnection SOURCE_CONNECTION = null;

	/** Module TMS SMS 메세지 테이블 CONNECTION **/
	private eMsConnection moduleConnection = null;

	/** TMS SMS 메세지 테이블 **/
	private eMsStatement TMS_SMS_SELECT_STMT = null;

	/** Module TMS SMS 메세지 테이블 **/
	private eMsStatement MODULE_SMS_SELECT_STMT = null;

	/** Module TMS SMS Update 테이블 **/
	private eMsStatement MODULE_SMS_UPDATE_STMT = null;

	/** 적재 대상 SMS 리스트 테이블 조회 query **/
	private String QUERY_SELECT_TARGET_SMS_LIST_TABLE = null;

	/** 적재된 SMS 발송 결과 조회 query **/
	private String QUERY_TARGET_SMS_RESULT_QUERY = null;

	/** 적재된 통계 정보 요약 데이터 Update query **/
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;

	/** 자동 통계 정보 Upate query **/
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;

	/** 스레드 ID **/
	private String THREAD_ID = null;

	/** 대량 통계 데이터 정보 요약 처리 Hashtable Pointer **/
	private Hashtable<String, ScheduleTblBean> CAMP_SCHEDULE_PPT = new Hashtable<>();

	/** 자동 통계 데이터 정보 Hashtable Pointer **/
	private Hashtable<String, ScheduleTblBean> AUTO_SCHEDULE_PPT = new Hashtable<>();

	/** 데이터 베이스 정보 **/
	private static ConnectInfo connectInfo = new ConnectInfo();
	static {
		// Read once at class load. It is used only when use.other.db is true, to reach the
		// separate SMS module database.
		connectInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
		connectInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
		connectInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
		connectInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
		connectInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
		connectInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
		connectInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
		connectInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
	}

	public SmsUpdator() {
		this.QUERY_SELECT_TARGET_SMS_LIST_TABLE =
			SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_SMS_LIST_TABLE");
		this.QUERY_TARGET_SMS_RESULT_QUERY = SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_SMS_RESULT_QUERY");
		this.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY =
			SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		this.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO =
			SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
	}

	@Override
	public void setTaskProperty(Properties prop) {
		this.TASK_PROPERTY = prop;
		this.setName("SmsUpdator");
		// THREAD_ID "3" gives task ID "SmsUpdator_3".
		this.setTaskID("SmsUpdator" + "_" + this.TASK_PROPERTY.getProperty("THREAD_ID"));
		this.THREAD_ID = this.TASK_PROPERTY.getProperty("THREAD_ID");
	}

	@Override
	public void execute() {
		if(log.isDebugEnabled()) {
			log.debug("CALL SmsUpdator===> execute()");
		}
		try {
			execute_init();
			execute_main();
		}
		catch(Throwable thw) {
			// Every Throwable is caught so that releaseResource always runs.
			log.error("SmsUpdator CALL execute() ERROR", thw);
			thw.printStackTrace();
		}
		finally {
			releaseResource();
		}
	}

	protected void execute_init() throws Throwable {
		if(log.isDebugEnabled()) {
			log.debug("CALL SmsUpdator===> execute_init()");
		}

		Boolean useOtherDb = Boolean.parseBoolean(TASK_PROPERTY.getProperty("use.other.db", "false"));

		// 다른 DB 일경우 해당 DB Src 신규 연결
		if(useOtherDb) {
			// With a separate database, both module statements use their own connection. Otherwise
			// the null checks below put them on the TMS connection.
			moduleConnection = ConnectionPool.getConnection(connectInfo);
			this.MODULE_SMS_SELECT_STMT = moduleConnection.createStatement();
			this.MODULE_SMS_UPDATE_STMT = moduleConnection.createStatement();
		}

		// TMS DB 연결
		this.SOURCE_CONNECTION = ConnectionPool.getConnection();

		// 같은 DB 일경우 해당 DB Src 사용
		if(this.MODULE_SMS_SELECT_STMT == null)
			this.MODULE_SMS_SELECT_STMT = this.SOURCE_CONNECTION.createStatement();

		if(this.MODULE_SMS_UPDATE_STMT == null)
			this.MODULE_SMS_UPDATE_STMT = this.SOURCE_CONNECTION.createStatement();

		// Counts are cleared so totals from an earlier run are not written again.
		this.CAMP_SCHEDULE_PPT.clear();
		this.AUTO_SCHEDULE_PPT.clear();
		this.TMS_SMS_SELECT_STMT = SOURCE_CONNECTION.createStatement();
	}

	protected void releaseResource() {
		if(log.isDebugEnabled()) {
			log.debug("CALL SMSUpdator===> releaseResource()");
		}
		if(this.MODULE_SMS_SELECT_STMT != null)
			this.MODULE_SMS_SELECT_STMT.close();

		if(this.MODULE_SMS_UPDATE_STMT != null)
			this.MODULE_SMS_UPDATE_STMT.close();

		if(this.TMS_SMS_SELECT_STMT != null)
			this.TMS_SMS_SELECT_STMT.close();

		if(this.SOURCE_CONNECTION != null)
			this.SOURCE_CONNECTION.close();

		if(this.moduleConnection != null)
			moduleConnection.close();
	}

	protected void execute_main() throws Throwable {
		if(log.isDebugEnabled()) {
			log.debug("CALL SMSUpdator===> execute_main()");
		}

		String list_table = this.TASK_PROPERTY.getProperty("SMS_LIST_TABLE", "");
		this.update_process(list_table);
	}

	/**
	 * [Update_Process] : 적재된 SMS 발송 결과를 조회하여 대량/자동 리스트 테이블에 반영하고 통계 정보를 갱신한다.
	 * 
	 * @param list_table
	 *            SMS 리스트 테이블
	 */
	public void update_process(String list_table) throws Exception {

		eMsResultSet moduleSmsResult = null;
		SmsAutoUpdator autoUpt = new SmsAutoUpdator();
		SmsCampUpdator campUpt = new SmsCampUpdator();
		Properties resultQueryProp = new Properties();

		Properties smsSendResultValue;
		String postId;
		ScheduleTblBean autoStBean;
		ScheduleTblBean stBean;
		int failCnt;

		// MIN_ID and MAX_ID from the task properties bound the rows read by the result query.
		resultQueryProp.setProperty("SMS_LIST_TABLE", list_table);
		resultQueryProp.setProperty("MAX_ID", this.TASK_PROPERTY.getProperty("MAX_ID"));
		resultQueryProp.setProperty("MIN_ID", this.TASK_PROPERTY.getProperty("MIN_ID"));

		try {
			moduleSmsResult =
				this.MODULE_SMS_SELECT_STMT.executeQuery(QUERY_TARGET_SMS_RESULT_QUERY, resultQueryProp, "${", "}");

			// Each helper opens its own pooled connection. Both are released in finally even when
			// the loop aborts.
			campUpt.init_con(list_table);
			autoUpt.init_con(list_table);

			while(moduleSmsResult.next()) {

				smsSendResultValue = new Properties();
				smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);
				moduleSmsResult.putToMap(smsSendResultValue, false);

				// The trimmed POST_ID is also the key for the summary counts.
				postId = smsSendResultValue.getProperty("POST_ID").trim();

				// Auto rows need "_" in both IDs. POST_ID "W1_15" gives WORKDAY "W1" and SEQNO
				// "15". MEMBER_ID "m7_2" gives M_ID "m7" and M_ID_SEQ "2". A row without "_" is
				// skipped, with no update and no count.
				if(smsSendResultValue.getProperty("CHANNEL_TYPE").equals(CommonType.AUTO.getCode())) {
					int posPostId = postId.indexOf("_");
					if(posPostId < 0) {
						continue;
					}
					String workDay = postId.substring(0, posPostId);
					String seqNo = postId.substring(posPostId + 1);
					smsSendResultValue.setProperty("WORKDAY", workDay);
					smsSendResultValue.setProperty("SEQNO", seqNo);

					String tempMemberId = smsSendResultValue.getProperty("MEMBER_ID").trim();
					int posMemberId = tempMemberId.indexOf("_");
					if(posMemberId < 0) {
						continue;
					}
					String memberId = tempMemberId.substring(0, posMemberId);
					String memberIdSeq = tempMemberId.substring(posMemberId + 1);

					smsSendResultValue.put("M_ID", memberId);
					smsSendResultValue.put("M_ID_SEQ", memberIdSeq);
					try {
						autoUpt.update(smsSendResultValue, list_table);
					}
					catch(Exception e) {
						// A row whose update threw is not counted in the summary.
						continue;
					}

					autoStBean = AUTO_SCHEDULE_PPT.get(postId);
					if(autoStBean == null) {
						autoStBean = new ScheduleTblBean(postId);
						AUTO_SCHEDULE_PPT.put(postId, autoStBean);
					} // end if()
					// A missing or non-numeric FAIL_CNT throws outside the inner try. That ends
					// the loop and skips both summaries. Any FAIL_CNT above 0 counts as one failed
					// row.
					failCnt = Integer.parseInt(smsSendResultValue.getProperty("FAIL_CNT"));
					if(0 < failCnt) {
						autoStBean.addFailCnt();
						autoStBean.addErrorCnt(smsSendResultValue.getProperty("ERROR_CODE"));
					} // end if()
					autoStBean.addPush();
				}
				else {
					try {
						campUpt.update(smsSendResultValue, list_table);
					}
					catch(Exception e) {
						continue;
					}

					stBean = CAMP_SCHEDULE_PPT.get(postId);
					if(stBean == null) {
						stBean = new ScheduleTblBean(postId);
						CAMP_SCHEDULE_PPT.put(postId, stBean);
					} // end if()
					failCnt = Integer.parseInt(smsSendResultValue.getProperty("FAIL_CNT"));
					if(0 < failCnt) {
						stBean.addFailCnt();
						stBean.addErrorCnt(smsSendResultValue.getProperty("ERROR_CODE"));
					} // end if()
					stBean.addPush();
				}

			} // end while()

			// 통계정보를 업데이트 한다.
			if(!CAMP_SCHEDULE_PPT.isEmpty()) {
				schdSummary(CAMP_SCHEDULE_PPT, CommonType.MASS.getCode());
			} // end if()

			// 통계정보를 업데이트 한다.
			if(!AUTO_SCHEDULE_PPT.isEmpty()) {
				schdSummary(AUTO_SCHEDULE_PPT, CommonType.AUTO.getCode());
			} // end if()
		}
		catch(Exception ex) {
			log.error("[ERROR] SmsUpdator update_process()", ex);
		}
		finally {
			if(moduleSmsResult != null) {
				moduleSmsResult.close();
			}
			campUpt.release();
			autoUpt.release();
		}
	}

	/**
	 * 집계된 통계 정보를 스케줄 요약 테이블에 Update 하고 집계 맵을 비운다.
	 * 
	 * @param schdMap
	 *            통계 정보 Hashtable
	 * @param type
	 *            채널 타입
	 */
	public void schdSummary(Hashtable schdMap, String type) {
		// Only the literal "AUTO" selects the auto query; any other type uses the mass query. The
		// buffer is reset for each bean.
		Enumeration e;
		int result;
		ScheduleTblBean stBean = null;
		StringBuffer buff = new StringBuffer(512);

		result = 0;

		try {
			for(e = schdMap.elements(); e.hasMoreElements();) {
				result = 0;
				stBean = (ScheduleTblBean)e.nextElement();
				buff.setLength(0);
				if(log.isDebugEnabled()) {
					log.debug("[stBean content]\n" + "\t" + stBean.toString());
				}
				if(type.equals("AUTO")) {
					StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO,
						stBean.getElement(type), "${", "}", true, false);
				}
				else {
					StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY,
						stBean.getElement(type), "${", "}", true, false);
				}

				// Zero affected rows is only logged at debug level.
				result = MODULE_SMS_UPDATE_STMT.executeUpdate(buff.toString());
				if(result < 1) {
					log.debug("[SCHEDULE SUMMARY FAIL]:" + stBean.getName());
				} // end if()

			} // end for()
		}
		catch(Exception ex) {
			// 요약 Update 실패는 기록 후 무시한다.
			log.error("[ERROR] SmsUpdator schdSummary()", ex);
		}
		finally {
			buff.setLength(0);
			buff = null;
			// The map is cleared even after an exception, so counts that were not written are
			// dropped.
			schdMap.clear();
		}
	}

	/**
	 * source 내의 start + mapping + end 문자열을 value로 Replace 처리한다.
	 * 
	 * @param source
	 * @param mapping
	 * @param value
	 * @param start
	 * @param end
	 * @return String.
	 */
	protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {

		// A null value passes through to replace_target, which returns null. Example: "UPDATE
		// @{LIST_TABLE}" with mapping "LIST_TABLE" and value "TMS_CAMP_SEND_LIST_03" gives "UPDATE
		// TMS_CAMP_SEND_LIST_03".
		if(mapping == null || source == null)
			return source;

		source = replace_target(source, start + mapping + end, value);

		return source;
	}

	/**
	 * target 내의 from 문자열을 모두 to로 Replace 한다.
	 * 
	 * @param target
	 * @param from
	 * @param to
	 * @return String.
	 */
	public static String replace_target(String target, String from, String to) {
		if(target == null || from == null || to == null)
			return null;

		int idx = 0;
		int idx2 = 0;

		while((idx2 = target.indexOf(from, idx)) != -1) {
			target = target.substring(0, idx2) + to + target.substring(idx2 + from.length());
			// The search resumes after the inserted text, so a replacement that contains from is
			// not replaced again. replace_target("a-b", "-", "--") gives "a--b".
			idx = idx2 + to.length();
		}

		return target;
	}

	@Override
	public void release_Resource() {

	}

	@Override
	public void execute_initiate() throws Exception {
		this.setName("SmsUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("SmsUpdator init error", thw);
	}

	/**
	 * 월별 리스트 테이블의 테이블 명을 반환한다. 월은 두 자리로 맞춘다.
	 * 
	 * @param month
	 * @param type
	 * @return String
	 */
	protected String getMonthListTableName(String month, String type) {
		// "3" becomes "03"; "10" stays as is. Any type other than "AUTO" gives the CAMP table
		// name.
		month = (month.length() == 1) ? "0" + month : month;
		if(type.equals("AUTO")) {
			return "TMS_AUTO_SEND_LIST_" + month;
		}
		else {
			return "TMS_CAMP_SEND_LIST_" + month;
		}
	}
}

package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

/**
 * SMS 캠페인 BASE 스풀 생성 태스크
 */
public class SmsCampBaseSpoolTask extends AbstractDbSpoolTask {

	/*-- [ 모듈로깅용 ] --*/
	private static final Logger log = LoggerFactory.getLogger(SmsCampBaseSpoolTask.class);

	/*-- [ SQL QUERY ] --*/
	// 스풀생성 시작시점 DB 업데이트 쿼리
	public static List QUERY_UPDATE_STATE_START = null;

	// 스풀생성 종료시점 DB 업데이트 쿼리
	public static List QUERY_UPDATE_STATE_END = null;

	// 스풀생성 STEP 시점 DB 업데이트 쿼리
	public static List QUERY_UPDATE_STATE_INFO = null;

	// 대상자목록 추출 쿼리
	public static String QUERY_SELECT_BASE_SEND_LIST = null;

	// 대상자를 분배하여 추출하기 위한 쿼리
	public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST = null;

	// 탈락대상자처리를 위한 쿼리
	public static String QUERY_UPDATE_MKT_N_FILTER = null;

	// 필터링된 대상자에 관리여부를 업데이트한다.
	public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;

	// 스풀생성 중지여부를 재확인한다.
	public static String QUERY_CHECK_STOP_FLAG = null;

	// 스풀 설정 정보 업데이트 쿼리
	protected static String QUERY_UPDATE_SPOOL_CONF = null;

	/*-- [ INSTANCE COMMON QUERY ] --*/

	// 스풀생성 중지여부를 재확인한다.
	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;

	// VENUS MONITOR 성 쿼리
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;

	/*-- [ CONSTRUCTOR ] --*/
	public SmsCampBaseSpoolTask() throws Exception {
		super();
	}

	/*-- [ PUBLIC METHOD ] --*/
	/**
	 * 모듈에 필요한 쿼리를 추출한다.
	 */
	static {
		// Every query must load for this class to be usable, so any lookup failure ends the whole
		// process below.
		try {
			
			// 스풀생성 시작 및 완료시점 DB 업데이트 쿼리를 지정한다.
			QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON",	"QUERY_UPDATE_STATE_START");
			QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON",				"QUERY_UPDATE_STATE_END");
			// 스풀생성 중지여부를 재확인한다.
			QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
			// 스풀생성 STEP 시점 DB 업데이트 쿼리
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");

			// 대상자목록 추출 쿼리를 지정한다.
			QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");
			// 대상자목록 분배 추출 쿼리를 지정한다.
			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON",				"QUERY_SELECT_BASE_DIVIDE_SEND_LIST");

			// 탈락고객 업데이트 쿼리를 지정한다.
			QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON", "QUERY_UPDATE_MKT_N_FILTER");
			// 필터링된 대상자에 관리여부를 업데이트한다.
			QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHD_FILTERED_TARGET");

			// 스풀 관련 정보 업데이트 쿼리를 지정한다.
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");

		} catch (Exception e) {
			log.error(e.getMessage());
			// Stops the JVM with status 1 during class loading, before any task of this type can
			// be built.
			System.exit(1);
		}
	}

	/**
	 * 설정정보를 내부 지역변수에 내포시키는 메소드
	 */
	@Override
	public void setTaskProperty(Properties prop) {

		// Properties are merged into any existing set, so keys from an earlier call remain unless
		// prop overrides them.
		if (TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}

		// A null prop keeps the current settings; POST_ID must still be present, or the concat
		// below throws.
		if (prop != null) {
			TASK_PROPERTY.putAll(prop);
		}

		// 포스트아이디
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		// 메시지 채널
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		// 대상자목록테이블
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// 스풀생성 작업용 아이디
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		// 현 작업에 대한 아이디를 설정한다.
		setTaskID(POST_ID);
		// 현 작업에 대한 이름을 설정한다.
		setName(POST_ID + "_CampBaseSpoolTask");
		// 대상자 목록 추출 쿼리를 설정한다.
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;
		// 대량발송 분배를 위한 대상자 추출 쿼리를 설정한다.
		SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;
		// tms 탈락고객 관리를 위한 처리를 한다.
		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;
		// 필터링 코드 업데이트.
		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
		// 대상자 목록 업데이트 쿼리 설정 부분은 Null 처리한다.
		UPDATE_TARGET_LIST_QUERY = null;
		// VENUS 상태정보를 업데이트한다.
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		// SPOOL 공통 정보 UPDATE 기능을 사용한다.
		APPEND_TOTAL_SPOOL = true;
		// 스풀생성 중지여부를 재확인한다.
		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;
		// SPOOL생성용 객체의 종류를 AUTO로 설정한다.
		SPOOL_ANALYZER.setSendType("AUTO");
		// 다음 스풀 생성 여부를 결정한다.
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// 스풀 생성을 위한 약속된 window closing date 정보를 설정한다.
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		// 스풀 생성을 위한 포스트아이디를 설정한다.
		SPOOL_ANALYZER.setPostID(POST_ID);
		// 스풀 생성을 위한 대상자목록테이블명을 설정한다.
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		// 스풀 라인 수.
		SPOOL_ANALYZER.setStep(0);
	}

	/**
	 * 스풀 정보를 추가한다.
	 */
	@Override
	protected void addSpool(Properties prop) throws Exception {
		// 스풀생성 사용자 데이터 매핑정보를 설정한다.
		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
		// All mapping values are read per target row; a missing key passes null to the setter.
		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setMapping(prop.getProperty("TOTAL_SPOOL_LINE"));
		// 실제 스풀 라인을 생성한다.
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	/**
	 * 스풀생성 시작시점에 처리할 수행할 메소드.
	 * 일반성 스풀생성, 대용량성 스풀생성에 번갈아 사용될 수 있음.
	 */
	@Override
	protected void execute_Startup() throws Exception {
	}

	/**
	 * 스풀생성 종료시점에 처리할 수행할 메소드.
	 * 일반성 스풀생성, 대용량성 스풀생성에 번갈아 사용될 수 있음.
	 */
	@Override
	protected void execute_Finish(boolean success) throws Exception {
		// Failures here are logged and not rethrown, so a failed config update never fails the
		// task.
		eMsStatement stmt = null;
		try {
			stmt = EMS_CONNECTION.createStatement();
			Properties prop = new Properties();
			// Properties rejects null values, so a missing POST_ID or MSG_TYPE throws here and
			// ends up in the log only.
			prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
			prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));
			prop.setProperty("SPOOL_CONF",
					SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());
			// The buffer is shared by the task and must be cleared before it is reused.
			TMP_STRING_BUFFER.setLength(0);
			// Fills the ${KEY} placeholders in the query from prop, e.g. ${POST_ID} becomes the
			// task's post id.
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);
			stmt.executeUpdate(TMP_STRING_BUFFER.toString());
		} catch (Exception e) {
			log.error(getName(), e);
		} finally {
			// Runs even when createStatement failed and stmt is still null.
			EMS_CONNECTION.recycleStatement(stmt);
		}
	}
}

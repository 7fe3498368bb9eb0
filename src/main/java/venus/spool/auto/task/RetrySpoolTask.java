package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

/**
 * 재발송 스풀 생성 태스크
 * 
 * {@link venus.spool.auto.task.AutoBaseSpoolTask} 를 상속하며, 재발송 대상자 추출 쿼리와 작업 아이디/이름만 달리 설정한다.
 */
public class RetrySpoolTask extends AutoBaseSpoolTask {

	/*-- [ 모듈로깅용 ] --*/
	private static final Logger log = LoggerFactory.getLogger(RetrySpoolTask.class);

	/*-- [ SQL QUERY ] --*/
	// 대상자목록 추출 쿼리
	protected static String QUERY_SELECT_RETRY_SEND_LIST = null;

	/*-- [ CONSTRUCTOR ] --*/
	public RetrySpoolTask() throws Exception {
		super();
	}

	/*-- [ PUBLIC METHODS ] --*/
	/**
	 * 모듈에 필요한 쿼리를 추출한다.
	 */
	static {
		// If this lookup fails the error is logged and the retry query stays null; setTaskProperty
		// then refuses to configure the task.
		try {
			// SQL QUERY 추출
			QUERY_SELECT_RETRY_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_RETRY_SEND_LIST");
		} catch (Exception ignore) {
			log.error(ignore.getMessage());
		}
	}

	/**
	 * 설정정보를 내부 지역변수에 내포시키는 메소드
	 */
	@Override
	public void setTaskProperty(Properties prop) {
		if (QUERY_SELECT_RETRY_SEND_LIST == null) {
			throw new IllegalStateException("QUERY_SELECT_RETRY_SEND_LIST is not configured");
		}

		// The given properties replace any earlier ones rather than merging, so a null prop fails
		// at the next line.
		TASK_PROPERTY = prop;
		// 포스트아이디
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		// 메시지 채널
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		// 대상자목록테이블
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// 스풀생성 작업용 아이디
		WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());

		// 현 작업에 대한 아이디를 설정한다.
		setTaskID(POST_ID);
		// 현 작업에 대한 이름을 설정한다.
		setName(POST_ID + "_AutoRetrySendTask");
		// 대상자 목록 추출 쿼리를 설정한다.
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_RETRY_SEND_LIST;
		// 대상자 목록 업데이트 쿼리 설정 부분은 Null 처리한다.
		UPDATE_TARGET_LIST_QUERY = null;
		// VENUS 상태정보를 업데이트한다.
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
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

		// These come from fields once, when the properties are applied, not from each target row.
		SPOOL_ANALYZER.setRowid(rowid);
		SPOOL_ANALYZER.setOs(os);
		SPOOL_ANALYZER.setNotiflag(notiflag);

		// 스풀 라인 수.
		SPOOL_ANALYZER.setStep(0);
	}

}

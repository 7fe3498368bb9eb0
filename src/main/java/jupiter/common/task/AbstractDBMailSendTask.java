/*
 * Adds database-backed status handling to the no-DB send loop. A stop check first asks the parent
 * about a management-port stop request and then runs the instance stop-flag query. Each state
 * change is logged as a SYSTEM record before the instance update queries run.
 */
package jupiter.common.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * 스케쥴 테이블의 상태와 중지 플래그를 DB 로 관리하는 메일 발송 Task 의 기반.
 */
public abstract class AbstractDBMailSendTask extends AbstractNoDBMailSendTask {

	private static final Logger log = LoggerFactory.getLogger(AbstractDBMailSendTask.class);

	/** 작업 상태 변경 쿼리 목록 (${UPDATE_JOB_STATUS}) */
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;

	/** 중지 플래그 조회 쿼리 (STOP_FLAG 가 Y 이면 중지) */
	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;

	public AbstractDBMailSendTask() throws Exception {
		super();
	}

	public AbstractDBMailSendTask(short type, long interval) throws Exception {
		super(type, interval);
	}

	/**
	 * 관리 포트의 중지 요청 또는 스케쥴의 중지 플래그를 확인한다.
	 */
	protected boolean execute_StopCheck() {
		if (super.execute_StopCheck()) {
			return true;
		}
		// Without a stop query or task properties there is nothing to run, so only the
		// management-port request counts.
		if (INSTANCE_QUERY_CHECK_STOP_FLAG == null || TASK_PROPERTY == null) {
			return false;
		}
		eMsConnection emsConnection = null;
		try {
			emsConnection = ConnectionPool.getConnection();
			Properties result = new Properties();
			// ConvertString gets the query, TASK_PROPERTY and the ${ } delimiters; STOP_FLAG of y
			// or Y, in any case, stops the task.
			emsConnection.putSingleResultToMap(StringConvertUtil.ConvertString(INSTANCE_QUERY_CHECK_STOP_FLAG, TASK_PROPERTY, "${", "}", true, false), result);
			return "Y".equalsIgnoreCase(result.getProperty("STOP_FLAG"));
		} catch (Exception e) {
			// A failed query is logged and reported as not stopped, so a database error never
			// halts sending.
			log.error(getName(), e);
			return false;
		} finally {
			if (emsConnection != null) emsConnection.recycle();
		}
	}

	/**
	 * Uses StateUpdate as the log message; for example AutoBaseSendTask's startup call (90, 30)
	 * logs T_TYPE 90 and T_CODE 30.
	 */
	protected void updateTaskState(String __TYPE__, String __STATE__) {
		updateTaskState(__TYPE__, __STATE__, "StateUpdate");
	}

	/**
	 * 상태를 발송 결과 로그(STYPE SYSTEM)에 남기고, UPDATE_JOB_STATUS 로 상태 변경 쿼리를 실행한다.
	 */
	protected void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__) {
		Composer composer = Composer.getComposerInstance();
		synchronized (composer.getLock()) {
			composer.setProperty("STYPE", "SYSTEM");
			composer.setProperty("T_TYPE", __TYPE__);
			composer.setProperty("T_CODE", __STATE__);
			composer.setProperty("POST_ID", POST_ID);
			composer.setProperty("M_ID", "noid");
			composer.setProperty("STEP", "0");
			composer.setProperty("T_DATE", Cal.getDate());
			composer.setProperty("MX_RECORD", "");
			composer.setProperty("DELAY", "");
			composer.setProperty("TOKEN_ID", "noemail");
			composer.setProperty("DOMAIN", "");
			composer.setProperty("WORKER", getName());
			composer.setProperty("ETC_LOG", __STATE_MSG__);
			composer.setProperty("LIST_TABLE", String.valueOf(LIST_TABLE));
			SmtpLogger.put(composer);
		}
		// The log record above is written even when no update query is set; only the database
		// update is skipped.
		if (INSTANCE_QUERY_UPDATE_STATE_INFO == null || TASK_PROPERTY == null) {
			return;
		}
		// The state code is stored in TASK_PROPERTY under UPDATE_JOB_STATUS for the update
		// queries, and it stays there after the call.
		TASK_PROPERTY.setProperty("UPDATE_JOB_STATUS", __STATE__);
		eMsConnection emsConnection = null;
		try {
			emsConnection = ConnectionPool.getConnection();
			emsConnection.executeUpdateList(INSTANCE_QUERY_UPDATE_STATE_INFO, TASK_PROPERTY, "${", "}", false);
		} catch (Exception e) {
			log.error(getName(), e);
		} finally {
			if (emsConnection != null) emsConnection.recycle();
		}
	}
}

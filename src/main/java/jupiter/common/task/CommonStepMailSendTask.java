/*
 * Adds two helpers to the DB-backed task: a resend path that reuses the inherited spool loop with
 * a forced send type, and a thread-status update driven by a static query.
 */
package jupiter.common.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;

/**
 * 단계별(Startup, ContentLoad, ListMake, ListLoad, ListSend, Finish) 메일 발송 Task.
 */
public abstract class CommonStepMailSendTask extends AbstractDBMailSendTask {

	private static final Logger log = LoggerFactory.getLogger(CommonStepMailSendTask.class);

	/** 실시간 발송 쓰레드 상태 변경 쿼리 (${THREAD_STATUS}) */
	protected static String QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = null;

	public CommonStepMailSendTask() throws Exception {
		super();
	}

	public CommonStepMailSendTask(short type, long interval) throws Exception {
		super(type, interval);
	}

	/**
	 * 개인화 재발송 : 발송타입 MASSRESEND 로 mailSpoolInfo 를 보낸다.
	 */
	protected void execute_MassResend_ListSend() throws Exception {
		// A non-null send type makes the inherited loop re-parse each spool line and recompose it
		// as MASSRESEND before routing.
		execute_InnerListSend("MASSRESEND");
	}

	/**
	 * 실시간 발송 쓰레드의 진행 상태(A0~F0)를 기록한다.
	 */
	protected void update_thread_status(String code) {
		if (QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO == null || TASK_PROPERTY == null) {
			return;
		}
		// The code goes into TASK_PROPERTY as THREAD_STATUS before the query is converted;
		// failures below are only logged.
		TASK_PROPERTY.setProperty("THREAD_STATUS", code);
		eMsConnection emsConnection = null;
		eMsStatement stmt = null;
		try {
			emsConnection = ConnectionPool.getConnection();
			stmt = emsConnection.createStatement();
			stmt.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO, TASK_PROPERTY, "${", "}", true, false));
		} catch (Exception e) {
			log.error(getName(), e);
		} finally {
			// The statement is returned through the connection before the connection is recycled,
			// only when one was obtained.
			if (emsConnection != null) {
				emsConnection.recycleStatement(stmt);
				emsConnection.recycle();
			}
		}
	}
}

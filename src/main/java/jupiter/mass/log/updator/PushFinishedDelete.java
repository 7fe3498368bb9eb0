/*
 * Runs as a scheduler interval task. Each execute borrows one connection from the subclass's
 * getConnection, deletes rows over it, logs the count and hands the connection back through close
 * in a finally block. DELETE_PUSH_SENDED_LOG is used on both paths, so a subclass sets it before
 * the first run.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;

/**
 * 처리가 끝난 오래된 push 발송 로그를 지우는 인터벌 태스크. 로컬(main DB)과 외부 push DB 가 연결 얻기/반납만 다르다.
 * SELECT_PUSH_SENDED_LOG_POST_ID 가 있으면 그 결과의 POST_ID 마다 DELETE_PUSH_SENDED_LOG 를 (${POST_ID} 치환) 실행하고,
 * 없으면 DELETE_PUSH_SENDED_LOG 를 한 번 실행한다.
 */
public abstract class PushFinishedDelete extends Task {

	private static final Logger log = LoggerFactory.getLogger(PushFinishedDelete.class);

	protected String DELETE_PUSH_SENDED_LOG = null;

	protected String SELECT_PUSH_SENDED_LOG_POST_ID = null;

	public PushFinishedDelete(String name, String taskId) {
		super(TYPE_INTERVAL, DEFAULT_EXECUTE_INTERVAL);
		setName(name);
		setTaskID(taskId);
	}

	public abstract eMsConnection getConnection() throws Exception;

	public abstract void close(eMsConnection conn);

	@Override
	public void execute() throws Exception {
		// Taken outside the try, so a failing getConnection leaves nothing to close.
		eMsConnection conn = getConnection();
		eMsStatement stmt = null;
		eMsResultSet rs = null;
		int deleted = 0;
		try {
			stmt = conn.createStatement();
			if (SELECT_PUSH_SENDED_LOG_POST_ID == null) {
				deleted = stmt.executeUpdate(DELETE_PUSH_SENDED_LOG);
			} else {
				rs = stmt.executeQuery(SELECT_PUSH_SENDED_LOG_POST_ID);
				Properties postId = new Properties();
				// A second statement is used because rs stays open on stmt while each delete runs.
				// It is closed even when a delete throws.
				eMsStatement delete = conn.createStatement();
				try {
					while (rs.next()) {
						// One Properties is reused, so each row's POST_ID replaces the previous
						// one before ${POST_ID} is substituted.
						postId.setProperty("POST_ID", rs.getString("POST_ID"));
						deleted += delete.executeUpdate(DELETE_PUSH_SENDED_LOG, postId, "${", "}");
					}
				} finally {
					delete.close();
				}
			}
			log.info("[{}] deleted push send log : {}", getName(), deleted);
		} finally {
			// Resources are closed in the reverse of the order they were opened, ending with the
			// connection.
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			close(conn);
		}
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName() + " init error", thw);
	}

	@Override
	public void release_Resource() {
	}
}

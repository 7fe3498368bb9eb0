package pluto.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.StringConvertUtil;

/**
 * eMsConnection 위에서 일반 SQL 을 실행하는 Statement.<br>
 * 쿼리의 charset 변환(conn.encode)은 호출하는 쪽에서 한다. 실행하는 동안에는 Connection 에 idle 제한
 * 시간(초)이 걸리고, 끝나면 해제된다.
 */
public class eMsStatement implements eMsStatementInterface {

	private static final Logger log = LoggerFactory.getLogger(eMsStatement.class);

	/** 시간을 지정하지 않은 실행의 idle 제한 시간(초): __DEFAULT_QUERY_TIMEOUT__ ms */
	private static final int DEFAULT_IDLE_LIMIT_SEC = eMsConnection.__DEFAULT_QUERY_TIMEOUT__ / 1000;

	private Statement stmt = null;
	private eMsConnection EMS_CONNECTION = null;

	public eMsStatement() {
	}

	/**
	 * 대상 Connection 에서 Statement 를 만든다. 연결이 닫혀 있으면(close 후 포함) 먼저 재접속한다.
	 */
	public void connectTo(eMsConnection conn) throws SQLException {
		close();
		EMS_CONNECTION = conn;
		if (conn.isClosed()) {
			log.error("connection is closed, reconnect : {}", conn.getName());
			conn.reconnect();
		}
		stmt = conn.createInnerStatement();
	}

	public eMsResultSet executeQuery(String query) throws SQLException {
		return executeQuery(query, DEFAULT_IDLE_LIMIT_SEC);
	}

	/**
	 * @param idleLimitSec 실행 중 idle 제한 시간(초), 0 이하이면 제한 없음
	 */
	public eMsResultSet executeQuery(String query, int idleLimitSec) throws SQLException {
		if (log.isDebugEnabled()) log.debug("executeQuery:{}", query);
		try {
			watch(query, idleLimitSec);
			return new eMsResultSet(EMS_CONNECTION, stmt.executeQuery(query));
		} finally {
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	/**
	 * query 의 START+KEY+END 를 info 의 값으로 바꾸어(값의 ' 는 '' 로) 실행한다.
	 */
	public eMsResultSet executeQuery(String query, Map info, String start, String end) throws SQLException {
		return executeQuery(convert(query, info, start, end));
	}

	public int executeUpdate(String query) throws SQLException {
		return executeUpdate(query, DEFAULT_IDLE_LIMIT_SEC);
	}

	/**
	 * @param idleLimitSec 실행 중 idle 제한 시간(초), 0 이하이면 제한 없음
	 */
	public int executeUpdate(String query, int idleLimitSec) throws SQLException {
		if (log.isDebugEnabled()) log.debug("executeUpdate:{}", query);
		try {
			watch(query, idleLimitSec);
			return stmt.executeUpdate(query);
		} finally {
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	/**
	 * executeQuery(String, Map, String, String) 와 같은 방식으로 변환하여 실행한다.
	 */
	public int executeUpdate(String query, Map info, String start, String end) throws SQLException {
		return executeUpdate(convert(query, info, start, end));
	}

	public boolean execute(String query) throws SQLException {
		if (log.isDebugEnabled()) log.debug("execute:{}", query);
		try {
			watch(query, DEFAULT_IDLE_LIMIT_SEC);
			return stmt.execute(query);
		} finally {
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	/**
	 * 실행 동안의 idle 제한 시간을 걸고, Connection 모니터가 떠 있으면 실행하는 쿼리와 함께 모니터 대상에
	 * 등록한다(Connection 의 close 에서 빠진다).
	 */
	private void watch(String query, int idleLimitSec) {
		EMS_CONNECTION.setIdleLimitTime(idleLimitSec);
		if (eMsConnection.isMonitorPresent()) {
			synchronized (eMsConnection.MONITORED_TARGET_CONNECTIONS) {
				eMsConnection.MONITORED_TARGET_CONNECTIONS.put(EMS_CONNECTION, ":" + query);
			}
		}
	}

	/**
	 * 변환 정보가 없으면 쿼리를 그대로 쓴다.
	 */
	private static String convert(String query, Map info, String start, String end) {
		if (info == null || start == null || end == null) return query;
		StringBuffer buffer = new StringBuffer(query.length() + 256);
		StringConvertUtil.ConvertString(buffer, query, info, start, end, true, false);
		return buffer.toString();
	}

	public void close() {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception ignore) {
			}
			stmt = null;
		}
	}

	/**
	 * finally 블럭에서 쓰기 위한 null 허용 close.
	 */
	public static void releaseStmt(eMsStatement target) {
		if (target != null) target.close();
	}

	public String toString() {
		return "eMsStatement[" + EMS_CONNECTION + "]";
	}
}

package pluto.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectInfo;
import pluto.db.eMsConnection;
import pluto.util.FIFOBuffer;

/**
 * DBCPConnectionPool 이 나누어 주는 Connection.<br>
 * 실제 JDBC Connection 을 닫지 않고 접속 정보(URL+ID)별 대기 목록에 돌려 두었다가, 다음
 * ensureOpen 에서 다시 꺼내 쓴다. 대기 목록이 가득 차면 그때 닫는다.
 */
public class DBCPConnection extends eMsConnection
{
	private static final Logger log = LoggerFactory.getLogger(DBCPConnection.class);

	/** 접속 정보별 대기 Connection 최대 갯수 */
	public static final int MAX_IDLE_CONNECTION = 10;

	private static final Hashtable<String, FIFOBuffer> IDLE_CONNECTIONS = new Hashtable<String, FIFOBuffer>();

	public static eMsConnection getInstance()
	{
		return new DBCPConnection();
	}

	public static eMsConnection getBasicInstance()
	{
		return new DBCPConnection();
	}

	public DBCPConnection()
	{
	}

	private static FIFOBuffer getIdleList(ConnectInfo info)
	{
		String key = info.getDB_URL() + "#" + info.getDB_UID();
		synchronized (IDLE_CONNECTIONS) {
			FIFOBuffer list = IDLE_CONNECTIONS.get(key);
			if (list == null) {
				list = new FIFOBuffer(MAX_IDLE_CONNECTION);
				IDLE_CONNECTIONS.put(key, list);
			}
			return list;
		}
	}

	/**
	 * 사용 중인 연결이 살아 있으면 그대로 쓴다. 없으면 대기 목록에서 살아 있는 연결을 꺼내고, 그것도
	 * 없으면 DriverManager 로 새로 연결한다. 꺼낸 연결과 새 연결에는 init query 를 실행한다.
	 */
	public synchronized void ensureOpen() throws SQLException
	{
		if (conn != null && !conn.isClosed()) return;

		conn = null;
		FIFOBuffer idle = getIdleList(CONNECT_INFO);
		Object tmp = null;
		while ((tmp = idle.pop()) != null) {
			Connection candidate = (Connection)tmp;
			try {
				if (candidate.isValid(5)) {
					conn = candidate;
					break;
				}
			} catch (SQLException e) {
				log.error("idle connection check error", e);
			}
			try { candidate.close(); } catch (Exception ignore) { }
		}

		if (conn == null) {
			if (CONNECT_INFO.getDB_UID() == null)
				conn = DriverManager.getConnection(CONNECT_INFO.getDB_URL());
			else
				conn = DriverManager.getConnection(CONNECT_INFO.getDB_URL(), CONNECT_INFO.getDB_UID(), CONNECT_INFO.getDB_PASS());
		}

		if (CONNECT_INFO.getDB_INIT_QUERY() != null) {
			java.sql.Statement stmt = conn.createStatement();
			try {
				stmt.execute(CONNECT_INFO.getDB_INIT_QUERY());
			} finally {
				stmt.close();
			}
		}
	}

	/**
	 * Statement 를 정리하고 JDBC Connection 을 대기 목록에 돌려준다. autocommit 이 꺼진 연결은 진행 중인
	 * 트랜잭션이 남을 수 있으므로 돌려주지 않고 닫는다.
	 */
	public void close()
	{
		cleanInstantStatements();
		cleanRecycleStatements();

		Connection target = conn;
		conn = null;
		if (target != null) {
			boolean keep = false;
			try {
				keep = !target.isClosed() && target.getAutoCommit() && getIdleList(CONNECT_INFO).push(target);
			} catch (Exception e) {
				keep = false;
			}
			if (!keep) {
				try { target.close(); } catch (Exception ignore) { }
			}
		}

		if (isMonitorPresent()) releaseIdleMonitor();
	}

	@Override
	public boolean expire()
	{
		return false;
	}
}

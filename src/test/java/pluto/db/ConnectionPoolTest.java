/*
 * Starts ConnectionPool once from conf/db.properties and drives the eMs wrappers against a live
 * MariaDB. The first test covers plain updates, ${}-placeholder substitution from a map in updates
 * and queries, and executeUpdate called on the connection itself. The second test covers reuse
 * after the JDBC connection or the wrapper has been closed. Each test takes its connection from
 * the pool and gives it back with recycle in finally, so a failing assertion does not keep the
 * connection.
 */
package pluto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DB layer as the config starts it (INIT target ConnectionPool with conf/db.properties)
 * against the MariaDB of this machine.
 */
class ConnectionPoolTest {

	@BeforeAll
	static void init() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("info.file", "conf/db.properties");
		ConnectionPool.init(prop);
	}

	@Test
	void queryUpdateAndMapStatement() throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		eMsStatement stmt = null;
		try {
			stmt = conn.createStatement();
			// A temporary table exists only in this database session, so no DROP is needed and
			// other connections never see it.
			stmt.executeUpdate("CREATE TEMPORARY TABLE T_DATANET (ID INT, NAME VARCHAR(20))");
			assertEquals(2, stmt.executeUpdate("INSERT INTO T_DATANET VALUES (1, 'a'), (2, 'b')"));

			Map<String, String> map = new HashMap<String, String>();
			map.put("ID", "2");
			map.put("NAME", "o'k");
			// The map value o'k carries an apostrophe inside a quoted literal, and the read-back
			// below expects exactly o'k, so substitution must keep the statement valid.
			assertEquals(1, stmt.executeUpdate("UPDATE T_DATANET SET NAME = '${NAME}' WHERE ID = ${ID}", map, "${", "}"));

			eMsResultSet rs = stmt.executeQuery("SELECT ID, NAME FROM T_DATANET WHERE NAME = '${NAME}'", map, "${", "}");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("ID"));
			assertEquals("o'k", rs.getString("NAME"));
			assertFalse(rs.next());
			rs.close();

			// No row has ID 3, so executeUpdate on the connection returns 0 rather than failing.
			assertEquals(0, conn.executeUpdate("DELETE FROM T_DATANET WHERE ID = 3"));
		} finally {
			// The statement is released before the connection goes back to the pool.
			eMsStatement.releaseStmt(stmt);
			conn.recycle();
		}
	}

	@Test
	void closedConnectionIsReopened() throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		try {
			// Only the underlying JDBC connection is closed here, and the wrapper is expected to
			// open a new one when createStatement is called next.
			conn.getPureConnection().close();
			eMsResultSet rs = conn.createStatement().executeQuery("SELECT 1 AS ONE");
			assertTrue(rs.next());
			assertEquals("1", rs.getString("ONE"));

			// Closing the wrapper itself must not stop it being used, and the execute call returns
			// true because SELECT yields a result set.
			conn.close();
			assertTrue(conn.createStatement().execute("SELECT 1"));
		} finally {
			conn.recycle();
		}
	}
}

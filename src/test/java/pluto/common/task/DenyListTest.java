/*
 * Runs against the send process started from send_conf. One test adds a unique address to
 * TMS_DENY_LIST, loads the list and removes the row again. It then checks checkDenyEmail,
 * RejectFilter and the hour's result-log line. The other test checks that CryptoUtil decrypts and
 * decodes values MariaDB produced.
 */
package pluto.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.TestProcess;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.panopticon.filter.RejectFilter;
import pluto.secure.crypto.CryptoUtil;

/**
 * Deny list of the send process: DenyFilterTask loads TMS_DENY_LIST (addresses stored as
 * CryptoUtil.enEmailAddr) from MariaDB; checkDenyEmail and RejectFilter refuse a listed address,
 * and the filter logs the refusal to the send result log.
 */
class DenyListTest {

	@BeforeAll
	static void start() throws Exception {
		TestProcess.start("conf/send_conf.xml");
	}

	/**
	 * A query starting with select returns the first column of its first row; any other query runs
	 * as an update and returns null.
	 */
	private static String sql(String query) throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		try {
			if (!query.startsWith("select")) {
				conn.executeUpdate(query);
				return null;
			}
			eMsResultSet rs = conn.createStatement().executeQuery(query);
			rs.next();
			String value = rs.getString(1);
			rs.close();
			return value;
		} finally {
			conn.recycle();
		}
	}

	/**
	 * The spool values the filter is given; POST_ID comes back in the logged line.
	 */
	private static Properties spool(String token) {
		Properties spool = new Properties();
		spool.setProperty("STYPE", "MASS");
		spool.setProperty("POST_ID", "DENYTEST01");
		spool.setProperty("M_ID", "m1");
		spool.setProperty("TOKEN_ID", token);
		return spool;
	}

	@Test
	void deniedAddressIsRefusedAndLogged() throws Exception {
		// nanoTime keeps the address unique across runs.
		String denied = "deny" + System.nanoTime() + "@example.com";
		// TO_BASE64 matches the stored form, which deEmailAddr reads in the other test.
		sql("insert into TMS_DENY_LIST (DENY_EMAIL) values (TO_BASE64('" + denied + "'))");
		try {
			new DenyFilterTask().internal_execute();
		} finally {
			// The row is removed right after loading, yet the checks below still find the address,
			// so they use the list internal_execute loaded rather than the table.
			sql("delete from TMS_DENY_LIST where DENY_EMAIL = TO_BASE64('" + denied + "')");
		}
		assertTrue(DenyFilterTask.checkDenyEmail(denied));
		assertFalse(DenyFilterTask.checkDenyEmail("ok@example.com"));

		RejectFilter filter = RejectFilter.getFilterInstance(new Properties());
		assertFalse(filter.isFiltered(spool("ok@example.com")));
		assertTrue(filter.isFiltered(spool(denied)));

		// The filter writes to the log of the current hour.
		File log = new File("var/log/smtp/smtp_" + new SimpleDateFormat("yyyyMMddHH").format(new Date()) + ".log");
		List<String> lines = Files.readAllLines(log.toPath());
		String[] fields = lines.stream().filter(l -> l.contains(denied)).findFirst().orElseThrow().split("\\|", -1);
		// After STYPE come T_TYPE, T_CODE and POST_ID, in FIELDS order.
		assertEquals("55", fields[1]);
		assertEquals(RejectFilter.DENY_CODE, fields[2]);
		assertEquals("DENYTEST01", fields[3]);
	}

	@Test
	void memberNumbersDecryptAsMariaDbEncrypts() throws Exception {
		String hex = sql("select HEX(AES_ENCRYPT('01012345678', 'k3y'))");
		// The hex output of AES_ENCRYPT is decrypted with the same key under the TELNO_ENCR name.
		assertEquals("01012345678", CryptoUtil.decrypt(hex, "TELNO_ENCR", "k3y"));
		assertEquals("a@b.com", CryptoUtil.deEmailAddr(sql("select TO_BASE64('a@b.com')")));
	}
}

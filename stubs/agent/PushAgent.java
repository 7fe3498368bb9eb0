// Stand-in for the outside push agent (the push server's sender when the ActiveMQ path is off): it works off the
// push queue table TMS_PUSH_QUE of the main database and writes one result row per message into its own log
// (push DB TB_SEND_QUE_LOG). It delivers nothing: the result is computed from the row and the device registry.
package agent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * java -cp ... agent.PushAgent jdbc:mariadb://127.0.0.1:3306/ems jdbc:mariadb://127.0.0.1:3306/push_db root "" [interval ms]
 * Without an interval it makes one pass and ends.
 * Result codes: 00 delivered, 11 no token, 13 no title and no message, 44 notifications off on the device.
 */
public class PushAgent {

	public static void main(String[] args) throws Exception {
		long interval = args.length > 4 ? Long.parseLong(args[4]) : 0L;
		String pass = args.length > 3 ? args[3] : "";
		do {
			try (Connection ems = DriverManager.getConnection(args[0], args[2], pass); Connection push = DriverManager.getConnection(args[1], args[2], pass)) {
				deliver(ems, push);
			}
			if (interval > 0) Thread.sleep(interval);
		} while (interval > 0);
	}

	/** One pass over the due queue rows; returns the number of results written. */
	public static int deliver(Connection ems, Connection push) throws SQLException {
		int n = 0;
		try (PreparedStatement sel = ems.prepareStatement("SELECT q.QUE_ID, q.POST_ID, q.REQ_UID, q.MEMBER_ID, q.MEMBER_ID_SEQ, q.DEVICE_ID, q.TOKEN_ID,"
				+ " q.PUSH_TITLE, q.PUSH_MSG, q.LIST_TABLE, coalesce(d.OS, 'A') OS, coalesce(d.NOTI_FLAG, 'Y') NOTI_FLAG"
				+ " FROM TMS_PUSH_QUE q LEFT JOIN TMS_PUSH_DEVICE d ON d.DEVICE_ID = q.DEVICE_ID"
				+ " WHERE q.STATUS = '0' AND q.RESERVE_DATE <= NOW() ORDER BY q.QUE_ID");
				PreparedStatement ins = push.prepareStatement("INSERT INTO TB_SEND_QUE_LOG (POST_ID, REQ_UID, MEMBER_ID, MEMBER_ID_SEQ, DEVICE_ID, OS,"
						+ " RTN_TYPE, FAIL_CNT, ERROR_CODE, DELIVER_TIME, LIST_TABLE) VALUES (?,?,?,?,?,?,'S',?,?,DATE_FORMAT(NOW(), '%Y-%m-%d %H:%i:%s'),?)");
				PreparedStatement done = ems.prepareStatement("UPDATE TMS_PUSH_QUE SET STATUS = '2' WHERE QUE_ID = ?");
				ResultSet rs = sel.executeQuery()) {
			while (rs.next()) {
				String code = code(rs.getString("TOKEN_ID"), rs.getString("PUSH_TITLE"), rs.getString("PUSH_MSG"), rs.getString("NOTI_FLAG"));
				String[] v = { rs.getString("POST_ID"), rs.getString("REQ_UID"), rs.getString("MEMBER_ID"), rs.getString("MEMBER_ID_SEQ"),
						rs.getString("DEVICE_ID"), rs.getString("OS") };
				for (int i = 0; i < v.length; i++) ins.setString(i + 1, v[i]);
				ins.setInt(7, "00".equals(code) ? 0 : 1);
				ins.setString(8, code);
				ins.setString(9, rs.getString("LIST_TABLE"));
				ins.executeUpdate();
				done.setLong(1, rs.getLong("QUE_ID"));
				done.executeUpdate();
				n++;
			}
		}
		return n;
	}

	static String code(String token, String title, String message, String notiFlag) {
		if (token == null || token.trim().isEmpty()) return "11";
		if ((title == null || title.isEmpty()) && (message == null || message.isEmpty())) return "13";
		if ("N".equals(notiFlag)) return "44";
		return "00";
	}
}

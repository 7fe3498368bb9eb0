// Stand-in for the outside SMS agent (the SMS/LMS/MMS gateway program that reads the sms_agent send tables).
// It delivers nothing: each queued row gets a result computed from the row and is moved to SMS_LOG / MMS_LOG.
package agent;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * java -cp ... agent.SmsAgent jdbc:mariadb://127.0.0.1:3306/sms_agent root "" [interval ms]
 * Without an interval it makes one pass and ends.
 * Result codes: 00 delivered, 11 malformed number, 12 SMS over 90 bytes, 13 empty message, 21 MMS without attachment.
 */
public class SmsAgent {

	public static final int SMS_LIMIT_BYTE = 90;

	public static void main(String[] args) throws Exception {
		long interval = args.length > 3 ? Long.parseLong(args[3]) : 0L;
		do {
			try (Connection con = DriverManager.getConnection(args[0], args[1], args.length > 2 ? args[2] : "")) {
				deliver(con);
			}
			if (interval > 0) Thread.sleep(interval);
		} while (interval > 0);
	}

	/** One pass over all send tables; returns the number of results written. */
	public static int deliver(Connection con) throws SQLException {
		con.setAutoCommit(false);
		try {
			int n = single(con, "SMS_SEND", "SMS_LOG", "'SMS'");
			n += single(con, "MMS_SEND", "MMS_LOG", "MSG_TYPE");
			n += broadcast(con, "SC_TRAN", "SC_CLIENT", "SMS_LOG", "SMS");
			n += broadcast(con, "MMS_MSG", "MMS_CLIENT", "MMS_LOG", "LMS");
			con.commit();
			return n;
		} catch (SQLException e) {
			con.rollback();
			throw e;
		}
	}

	private static int single(Connection con, String send, String logTable, String msgType) throws SQLException {
		int n = 0;
		String subject = send.equals("MMS_SEND") ? "SUBJECT" : "NULL";
		String contentsSeq = send.equals("MMS_SEND") ? "MMS_CONTENTS_SEQ" : "NULL";
		try (PreparedStatement sel = con.prepareStatement("SELECT MSG_ID, " + msgType + " MSG_TYPE, SEND_TYPE, POST_ID, MEMBER_ID, TO_NUMBER,"
				+ " FROM_NUMBER, " + subject + " SUBJECT, CONTENT, LIST_TABLE, ROW_ID, " + contentsSeq + " MMS_CONTENTS_SEQ FROM " + send
				+ " WHERE STATUS = '0' ORDER BY MSG_ID");
				PreparedStatement attach = con.prepareStatement("SELECT COUNT(*) FROM MMS_CONTENTS WHERE MMS_CONTENTS_SEQ = ?");
				PreparedStatement del = con.prepareStatement("DELETE FROM " + send + " WHERE MSG_ID = ?");
				ResultSet rs = sel.executeQuery()) {
			while (rs.next()) {
				String type = rs.getString("MSG_TYPE");
				String code = check(rs.getString("TO_NUMBER"), rs.getString("CONTENT"), type);
				if ("00".equals(code) && "MMS".equals(type)) {
					attach.setLong(1, rs.getLong("MMS_CONTENTS_SEQ"));
					try (ResultSet a = attach.executeQuery()) {
						a.next();
						if (a.getInt(1) < 1) code = "21";
					}
				}
				log(con, logTable, type, rs.getString("SEND_TYPE"), rs.getString("POST_ID"), rs.getString("MEMBER_ID"), rs.getString("TO_NUMBER"),
						rs.getString("FROM_NUMBER"), rs.getString("SUBJECT"), rs.getString("CONTENT"), rs.getString("LIST_TABLE"), rs.getString("ROW_ID"), code);
				del.setLong(1, rs.getLong("MSG_ID"));
				del.executeUpdate();
				n++;
			}
		}
		return n;
	}

	private static int broadcast(Connection con, String master, String client, String logTable, String type) throws SQLException {
		int n = 0;
		String subject = master.equals("MMS_MSG") ? "SUBJECT" : "NULL";
		try (PreparedStatement sel = con.prepareStatement("SELECT TR_NUM, FROM_NUMBER, " + subject + " SUBJECT, CONTENT FROM " + master + " WHERE TR_STATUS = '0'");
				PreparedStatement cli = con.prepareStatement("SELECT * FROM " + client + " WHERE TR_NUM = ? ORDER BY TR_SEQ");
				PreparedStatement done = con.prepareStatement("UPDATE " + master + " SET TR_STATUS = '2' WHERE TR_NUM = ?");
				ResultSet rs = sel.executeQuery()) {
			while (rs.next()) {
				cli.setLong(1, rs.getLong("TR_NUM"));
				try (ResultSet c = cli.executeQuery()) {
					while (c.next()) {
						String content = rs.getString("CONTENT");
						for (int i = 1; i <= 5; i++) {
							String word = c.getString("CHANGE_WORD" + i);
							content = content == null ? null : content.replace("%CHANGEWORD" + i + "%", word == null ? "" : word);
						}
						// client POST_ID: <POST_ID>^TC^<member> (campaign) or ^TT^ (test)
						String postId = c.getString("POST_ID");
						String sendType = postId.contains("^TT^") ? "TEST" : "CAMP";
						if (postId.indexOf('^') > 0) postId = postId.substring(0, postId.indexOf('^'));
						log(con, logTable, type, sendType, postId, c.getString("MEMBER_ID"), c.getString("TO_NUMBER"), rs.getString("FROM_NUMBER"),
								rs.getString("SUBJECT"), content, null, null, check(c.getString("TO_NUMBER"), content, type));
						n++;
					}
				}
				done.setLong(1, rs.getLong("TR_NUM"));
				done.executeUpdate();
			}
		}
		return n;
	}

	/** result code of one message */
	static String check(String toNumber, String content, String type) {
		if (!validNumber(toNumber)) return "11";
		if (content == null || content.trim().isEmpty()) return "13";
		if ("SMS".equals(type) && content.getBytes(StandardCharsets.UTF_8).length > SMS_LIMIT_BYTE) return "12";
		return "00";
	}

	/** mobile number: 01x followed by 7 or 8 digits, dashes allowed */
	static boolean validNumber(String toNumber) {
		return toNumber != null && toNumber.replace("-", "").matches("01[016789][0-9]{7,8}");
	}

	private static void log(Connection con, String logTable, String type, String sendType, String postId, String memberId, String to, String from,
			String subject, String content, String listTable, String rowId, String code) throws SQLException {
		try (PreparedStatement ins = con.prepareStatement("INSERT INTO " + logTable + " (MSG_TYPE, SEND_TYPE, POST_ID, MEMBER_ID, TO_NUMBER, FROM_NUMBER,"
				+ " SUBJECT, CONTENT, LIST_TABLE, ROW_ID, RESULT_CODE, DONE_DATE) VALUES (?,?,?,?,?,?,?,?,?,?,?,NOW())")) {
			String[] v = { type, sendType, postId, memberId, to, from, subject, content, listTable, rowId, code };
			for (int i = 0; i < v.length; i++) ins.setString(i + 1, v[i]);
			ins.executeUpdate();
		}
	}
}

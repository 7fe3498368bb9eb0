// Stand-in for the outside Kakao agent (the alimtalk gateway program that reads the kakao_agent send table).
// It delivers nothing: each queued row gets a result computed from the row and is moved to KKO_LOG.
package agent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * java -cp ... agent.KakaoAgent jdbc:mariadb://127.0.0.1:3306/kakao_agent root "" [interval ms]
 * Without an interval it makes one pass and ends.
 * RESULT_CODE: 00 delivered, 11 malformed number, 31 no template code (not a Kakao message).
 * A failed message with RESEND_TYPE SM/LM and a fail-over text goes out as SMS/LMS: RESEND_RESULT 00.
 */
public class KakaoAgent {

	public static void main(String[] args) throws Exception {
		long interval = args.length > 3 ? Long.parseLong(args[3]) : 0L;
		do {
			try (Connection con = DriverManager.getConnection(args[0], args[1], args.length > 2 ? args[2] : "")) {
				deliver(con);
			}
			if (interval > 0) Thread.sleep(interval);
		} while (interval > 0);
	}

	/** One pass over KKO_SEND; returns the number of results written. */
	public static int deliver(Connection con) throws SQLException {
		con.setAutoCommit(false);
		int n = 0;
		try (PreparedStatement sel = con.prepareStatement("SELECT * FROM KKO_SEND WHERE STATUS = '0' ORDER BY MSG_ID");
				PreparedStatement ins = con.prepareStatement("INSERT INTO KKO_LOG (POST_ID, MEMBER_ID, TO_NUMBER, TEMPLATE_CODE, CONTENT, RESEND_TYPE,"
						+ " RESEND_MESSAGE, ETC1, ETC2, ETC3, ETC4, ETC5, RESULT_CODE, RESEND_RESULT, DONE_DATE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW())");
				PreparedStatement del = con.prepareStatement("DELETE FROM KKO_SEND WHERE MSG_ID = ?");
				ResultSet rs = sel.executeQuery()) {
			while (rs.next()) {
				String to = rs.getString("TO_NUMBER");
				String template = rs.getString("TEMPLATE_CODE");
				String code = !SmsAgent.validNumber(to) ? "11" : (template == null || template.trim().isEmpty()) ? "31" : "00";
				String resendType = rs.getString("RESEND_TYPE");
				String resend = "";
				if (!"00".equals(code) && ("SM".equals(resendType) || "LM".equals(resendType))) {
					resend = SmsAgent.check(to, rs.getString("RESEND_MESSAGE"), "SM".equals(resendType) ? "SMS" : "LMS");
				}
				String[] v = { rs.getString("POST_ID"), rs.getString("MEMBER_ID"), to, template, rs.getString("CONTENT"), resendType,
						rs.getString("RESEND_MESSAGE"), rs.getString("ETC1"), rs.getString("ETC2"), rs.getString("ETC3"), rs.getString("ETC4"),
						rs.getString("ETC5"), code, resend };
				for (int i = 0; i < v.length; i++) ins.setString(i + 1, v[i]);
				ins.executeUpdate();
				del.setLong(1, rs.getLong("MSG_ID"));
				del.executeUpdate();
				n++;
			}
			con.commit();
		} catch (SQLException e) {
			con.rollback();
			throw e;
		}
		return n;
	}
}

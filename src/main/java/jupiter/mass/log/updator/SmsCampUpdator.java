/*
 * Writes SMS send results back into the twelve monthly campaign list tables and marks each
 * result's queue-log row. init_con prepares one UPDATE per month plus one queue-log UPDATE, all on
 * one pooled connection. update then picks the month statement from the row's LIST_TABLE value.
 * Callers must run init_con, then update for each row, then release, which update_process does
 * with release in its finally block.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * 대량 발송 메세지 적재 프로세스에서 적재된 전송결과 데이터를 최종 결과 테이블에 UPDATE 하여 주는 Task Class 이다.
 *
 */
public class SmsCampUpdator extends SmsUpdator {

	private static final Logger log = LoggerFactory.getLogger(SmsCampUpdator.class);
	private static String CAMP_LIST_TABLE = "TMS_CAMP_SEND_LIST_";

	/**
	 * Shared by all thirteen statements. release hands it back with recycle rather than close.
	 */
	protected eMsConnection			UPDATOR_CONNECTION	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_01	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_02	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_03	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_04	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_05	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_06	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_07	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_08	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_09	= null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_10	        = null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_11		    = null;
	private eMsPreparedStatement	SEND_LIST_PSTMT_12		    = null;
	private eMsPreparedStatement	SMS_QUE_LOG_PSTMT	= null;

	private String	UPDATE_TMS_SMS_LIST_N	= SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_SMS_LIST_N");
	/**
	 * init_con overwrites this field with the queue-log table name filled in, so afterwards it no
	 * longer holds the raw template.
	 */
	private String	UPDATE_TMS_SMS_QUE_LOG	= SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_SMS_QUE_LOG");

	/**
	 * Prepares one UPDATE per monthly list table (01 to 12) and one queue log UPDATE for
	 * queLogTable. A failure is logged and released here, then rethrown to the caller.
	 */
	public void init_con(String queLogTable) throws Exception {

		String list_table = "";
		String query = UPDATE_TMS_SMS_LIST_N;

		try {
			UPDATOR_CONNECTION = ConnectionPool.getConnection();

			// Month i becomes a two-digit table name. For example, 7 gives TMS_CAMP_SEND_LIST_07,
			// which replaces @{LIST_TABLE} in the SQL text before preparing. The ${...} markers
			// stay as bind parameters.
			for(int i=1; i<=12; i++ ) {
				list_table	= this.getMonthListTableName(Integer.toString(i), "CAMP");
				// Substitutes into the untouched template each time, so one month's table name
				// never carries into the next.
				query		= ppsParseSQL(UPDATE_TMS_SMS_LIST_N, "LIST_TABLE", list_table, "@{", "}");

				if(i==1) {
					SEND_LIST_PSTMT_01 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==2) {
					SEND_LIST_PSTMT_02 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==3) {
					SEND_LIST_PSTMT_03 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==4) {
					SEND_LIST_PSTMT_04 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==5) {
					SEND_LIST_PSTMT_05 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==6) {
					SEND_LIST_PSTMT_06 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==7) {
					SEND_LIST_PSTMT_07 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==8) {
					SEND_LIST_PSTMT_08 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==9) {
					SEND_LIST_PSTMT_09 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==10) {
					SEND_LIST_PSTMT_10 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==11) {
					SEND_LIST_PSTMT_11 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i==12) {
					SEND_LIST_PSTMT_12 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}

			}

			// Unlike the list template, this one is parsed in place. The result is stored back
			// into the field.
			UPDATE_TMS_SMS_QUE_LOG	= ppsParseSQL(UPDATE_TMS_SMS_QUE_LOG, "SMS_LIST_TABLE", queLogTable, "@{", "}");
			SMS_QUE_LOG_PSTMT		= UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_SMS_QUE_LOG, "${", "}");

		}
		catch(Exception ex) {
			// Statements prepared before the failure are closed here. release skips the null ones,
			// so a partial setup is allowed.
			log.error("updator error", ex);
			release();
			throw ex;
		}
	}

	/**
	 * Fields are not reset to null afterwards, so this instance should not be reused after
	 * release.
	 */
	public void release() throws Exception {
		if(SEND_LIST_PSTMT_01	!= null) SEND_LIST_PSTMT_01.close();
		if(SEND_LIST_PSTMT_02	!= null) SEND_LIST_PSTMT_02.close();
		if(SEND_LIST_PSTMT_03	!= null) SEND_LIST_PSTMT_03.close();
		if(SEND_LIST_PSTMT_04	!= null) SEND_LIST_PSTMT_04.close();
		if(SEND_LIST_PSTMT_05	!= null) SEND_LIST_PSTMT_05.close();
		if(SEND_LIST_PSTMT_06	!= null) SEND_LIST_PSTMT_06.close();
		if(SEND_LIST_PSTMT_07	!= null) SEND_LIST_PSTMT_07.close();
		if(SEND_LIST_PSTMT_08	!= null) SEND_LIST_PSTMT_08.close();
		if(SEND_LIST_PSTMT_09	!= null) SEND_LIST_PSTMT_09.close();
		if(SEND_LIST_PSTMT_10	!= null) SEND_LIST_PSTMT_10.close();
		if(SEND_LIST_PSTMT_11	!= null) SEND_LIST_PSTMT_11.close();
		if(SEND_LIST_PSTMT_12	!= null) SEND_LIST_PSTMT_12.close();
		if(SMS_QUE_LOG_PSTMT	!= null) SMS_QUE_LOG_PSTMT.close();
		if(UPDATOR_CONNECTION	!= null) UPDATOR_CONNECTION.recycle();
	}

	public void update(Properties smsSendResultValue, String list_table) throws Exception {

		try {

			// Y is set first so the queue-log row is marked done only if the list-table UPDATE
			// succeeds. The catch changes it to F.
			smsSendResultValue.setProperty("CHECK_FLAG", "Y");
			smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);

			// The month is chosen from the row's own LIST_TABLE column, not from list_table. If
			// getPps finds no match it returns null, and the call fails into the F path.
			getPps(smsSendResultValue.getProperty("LIST_TABLE")).executeUpdate(smsSendResultValue);
			SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
		}
		catch(Exception e) {
			log.error("execute_main error", e);
			smsSendResultValue.setProperty("CHECK_FLAG", "F");
			// If this fallback UPDATE also throws, the exception reaches update_process. There the
			// row is skipped and not counted in the statistics.
			SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
		}
	}

	/**
	 * Tests 01 to 12 in order and returns the first match. indexOf must be greater than 0, so the
	 * digits cannot start the name. For example, TMS_CAMP_SEND_LIST_12 has no 01 through 11 in it,
	 * so it reaches the 12 check at index 19.
	 */
	public eMsPreparedStatement getPps(String list_table) {
		if(list_table.indexOf("01") > 0) {
			return SEND_LIST_PSTMT_01;
		}
		if(list_table.indexOf("02") > 0) {
			return SEND_LIST_PSTMT_02;
		}
		if(list_table.indexOf("03") > 0) {
			return SEND_LIST_PSTMT_03;
		}
		if(list_table.indexOf("04") > 0) {
			return SEND_LIST_PSTMT_04;
		}
		if(list_table.indexOf("05") > 0) {
			return SEND_LIST_PSTMT_05;
		}
		if(list_table.indexOf("06") > 0) {
			return SEND_LIST_PSTMT_06;
		}
		if(list_table.indexOf("07") > 0) {
			return SEND_LIST_PSTMT_07;
		}
		if(list_table.indexOf("08") > 0) {
			return SEND_LIST_PSTMT_08;
		}
		if(list_table.indexOf("09") > 0) {
			return SEND_LIST_PSTMT_09;
		}
		if(list_table.indexOf("10") > 0) {
			return SEND_LIST_PSTMT_10;
		}
		if(list_table.indexOf("11") > 0) {
			return SEND_LIST_PSTMT_11;
		}
		if(list_table.indexOf("12") > 0) {
			return SEND_LIST_PSTMT_12;
		}
		// Returned when no month digits follow the first character. The caller then gets a
		// NullPointerException.
		return null;
	}


}

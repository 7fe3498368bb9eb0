/*
 * Holds the open and click tracking statements for one list table. The caller fills the public
 * QUERY_ fields, then create(conn, list_table, mobile_type) prepares the matching PPS_ or LIST_
 * fields. Single queries go through tables(). Query lists go through setPptListMobile, one
 * statement per query. close() releases every statement that is set and resets the fields, so the
 * group can be created again.
 */
package moon.logprocess.db;

import java.util.Iterator;
import java.util.List;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.util.StringUtil;

/**
 * PC 추적(열기/클릭) statement 묶음. TrackingPreparedStatementGroupMobile 과 같은 모양이며, 열기
 * 테이블에 "_MOBILE" 이 붙지 않는다. 질의 필드는 호출자가 create 전에 채운다.
 */
public class TrackingPreparedStatementGroup extends PreparedStatementGroup {

	/**
	 * Single check statements, null until create.
	 */
	public eMsPreparedStatement PPS_FIRST_CHECK = null;
	public eMsPreparedStatement PPS_SECOND_CHECK = null;

	/**
	 * Each list holds one prepared statement per query in its QUERY_ list, in the same order. A
	 * list is null when its query list was null.
	 */
	public List LIST_UPDATE_FIRST_OK_COMMON_INFO = null;
	public List LIST_UPDATE_FIRST_OK_LIST_INFO = null;
	public List LIST_UPDATE_SECOND_OK_COMMON_INFO = null;
	public List LIST_UPDATE_SECOND_OK_LIST_INFO = null;
	public List LIST_UPDATE_FINAL_COMMON_INFO = null;
	public List LIST_UPDATE_FINAL_LIST_INFO = null;

	public eMsPreparedStatement PPS_UPDATE_MEMBER_INFO = null;
	public List LIST_INSERT_MEMBER_INFO = null;
	public List LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO = null;

	/**
	 * Filled by the caller before create. A query left null produces no statement.
	 */
	public String QUERY_FIRST_CHECK = null;
	public String QUERY_SECOND_CHECK = null;

	public List QUERY_UPDATE_FIRST_OK_COMMON_INFO = null;
	public List QUERY_UPDATE_FIRST_OK_LIST_INFO = null;
	public List QUERY_UPDATE_SECOND_OK_COMMON_INFO = null;
	public List QUERY_UPDATE_SECOND_OK_LIST_INFO = null;
	public List QUERY_UPDATE_FINAL_COMMON_INFO = null;
	public List QUERY_UPDATE_FINAL_LIST_INFO = null;

	public String QUERY_UPDATE_MEMBER_INFO = null;
	public List QUERY_INSERT_MEMBER_INFO = null;
	public List QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO = null;

	public TrackingPreparedStatementGroup() {
	}

	@Override
	public void create(eMsConnection conn, String list_table, String mobile_type) throws Exception {
		// The single checks go through tables(), which fills LIST, OPEN and CLICK but not
		// MOBILE_TYPE. Their open table never gets "_MOBILE".
		PPS_FIRST_CHECK = conn.prepareStatement(tables(QUERY_FIRST_CHECK, list_table), "${", "}");
		PPS_SECOND_CHECK = conn.prepareStatement(tables(QUERY_SECOND_CHECK, list_table), "${", "}");

		// These lists use setPptListMobile. When mobile_type is non-empty, their open table gains
		// "_MOBILE", and @{MOBILE_TYPE} is also filled.
		LIST_UPDATE_FIRST_OK_COMMON_INFO = setPptListMobile(conn, QUERY_UPDATE_FIRST_OK_COMMON_INFO, list_table, mobile_type);
		LIST_UPDATE_FIRST_OK_LIST_INFO = setPptListMobile(conn, QUERY_UPDATE_FIRST_OK_LIST_INFO, list_table, mobile_type);
		LIST_UPDATE_SECOND_OK_COMMON_INFO = setPptListMobile(conn, QUERY_UPDATE_SECOND_OK_COMMON_INFO, list_table, mobile_type);
		LIST_UPDATE_SECOND_OK_LIST_INFO = setPptListMobile(conn, QUERY_UPDATE_SECOND_OK_LIST_INFO, list_table, mobile_type);
		LIST_UPDATE_FINAL_COMMON_INFO = setPptListMobile(conn, QUERY_UPDATE_FINAL_COMMON_INFO, list_table, mobile_type);
		LIST_UPDATE_FINAL_LIST_INFO = setPptListMobile(conn, QUERY_UPDATE_FINAL_LIST_INFO, list_table, mobile_type);

		// 고객 정보 질의는 QUERY_UPDATE_MEMBER_INFO 가 있을 때만 준비한다.
		if (QUERY_UPDATE_MEMBER_INFO != null) {
			// The member insert list is prepared only together with this update. Without
			// QUERY_UPDATE_MEMBER_INFO, both stay null.
			PPS_UPDATE_MEMBER_INFO = conn.prepareStatement(tables(QUERY_UPDATE_MEMBER_INFO, list_table), "${", "}");
			LIST_INSERT_MEMBER_INFO = setPptListMobile(conn, QUERY_INSERT_MEMBER_INFO, list_table, mobile_type);
		}
		// This list is prepared whether or not the member queries are set.
		LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO = setPptListMobile(conn, QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO, list_table, mobile_type);
	}

	private String tables(String query, String list_table) {
		query = ppsParseSQL(query, "LIST_TABLE", list_table, "@{", "}");
		// The table name with LIST replaced by OPEN, for example MASS_O_TMS_CAMP_SEND_LIST_08
		// becomes MASS_O_TMS_CAMP_SEND_OPEN_08.
		query = ppsParseSQL(query, "OPEN_TABLE", StringUtil.replace(list_table, "LIST", "OPEN"), "@{", "}");
		// The same rule with CLICK, so the example becomes MASS_O_TMS_CAMP_SEND_CLICK_08.
		return ppsParseSQL(query, "CLICK_TABLE", StringUtil.replace(list_table, "LIST", "CLICK"), "@{", "}");
	}

	/** 모든 필드를 null 검사 후 닫으므로 여러 번 불려도 된다. */
	@Override
	public void close() {
		if (PPS_FIRST_CHECK != null) PPS_FIRST_CHECK.close();
		if (PPS_SECOND_CHECK != null) PPS_SECOND_CHECK.close();
		if (PPS_UPDATE_MEMBER_INFO != null) PPS_UPDATE_MEMBER_INFO.close();
		PPS_FIRST_CHECK = PPS_SECOND_CHECK = PPS_UPDATE_MEMBER_INFO = null;

		// All eight statement lists are gathered, including those create may have left null, which
		// are skipped below.
		List[] lists = { LIST_UPDATE_FIRST_OK_COMMON_INFO, LIST_UPDATE_FIRST_OK_LIST_INFO, LIST_UPDATE_SECOND_OK_COMMON_INFO,
				LIST_UPDATE_SECOND_OK_LIST_INFO, LIST_UPDATE_FINAL_COMMON_INFO, LIST_UPDATE_FINAL_LIST_INFO,
				LIST_INSERT_MEMBER_INFO, LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO };
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == null) continue;
			for (Iterator iter = lists[i].iterator(); iter.hasNext();) {
				((eMsPreparedStatement) iter.next()).close();
			}
		}
		// Resetting every field lets a later create rebuild the group and makes a repeat close do
		// nothing.
		LIST_UPDATE_FIRST_OK_COMMON_INFO = LIST_UPDATE_FIRST_OK_LIST_INFO = LIST_UPDATE_SECOND_OK_COMMON_INFO = null;
		LIST_UPDATE_SECOND_OK_LIST_INFO = LIST_UPDATE_FINAL_COMMON_INFO = LIST_UPDATE_FINAL_LIST_INFO = null;
		LIST_INSERT_MEMBER_INFO = LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO = null;
	}
}

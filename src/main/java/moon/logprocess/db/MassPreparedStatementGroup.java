/*
 * Prepares the mass-send result statements for one list table. The constructor substitutes the
 * table name into six query texts. create(conn) prepares them as statements with ${...} bind
 * markers. close() releases them. create must run before any PPS_ field is used.
 */
package moon.logprocess.db;

import jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * 리스트 테이블 하나의 대량 발송 결과 statement 묶음. 질의 원형은 MassSendSepCodeLogUpdatorPps 에서
 * 가져오며, @{LIST_TABLE} 은 생성자에서 글자로 바꾸고 ${...} 는 create 에서 바인드 변수가 된다.
 */
public class MassPreparedStatementGroup {

	/**
	 * Public fields stay null until create, and close sets them back to null.
	 */
	public eMsPreparedStatement PPS_UPDATE_START_60 = null;
	public eMsPreparedStatement PPS_UPDATE_SUCCESS_60 = null;
	public eMsPreparedStatement PPS_UPDATE_ERROR_60 = null;
	public eMsPreparedStatement PPS_SELECT_CURRENT_ERROR_CODE = null;
	public eMsPreparedStatement PPS_UPDATE_HARDBOUNCE_SUMMARY = null;
	public eMsPreparedStatement PPS_INSERT_HARDBOUNCE_SUMMARY = null;

	/**
	 * Query texts with the table name already inserted. They are kept so create can prepare them
	 * again on another connection.
	 */
	protected String QUERY_UPDATE_START_60 = null;
	protected String QUERY_UPDATE_SUCCESS_60 = null;
	protected String QUERY_UPDATE_ERROR_60 = null;
	protected String QUERY_SELECT_CURRENT_ERROR_CODE = null;
	protected String QUERY_UPDATE_HARDBOUNCE_SUMMARY = null;
	protected String QUERY_INSERT_HARDBOUNCE_SUMMARY = null;

	/**
	 * The list table name this group was built for.
	 */
	public String TABLE_LIST = null;

	public MassPreparedStatementGroup(String list_table) {
		TABLE_LIST = list_table;
		QUERY_UPDATE_START_60 = parse(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60, list_table);
		QUERY_UPDATE_SUCCESS_60 = parse(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60, list_table);
		QUERY_UPDATE_ERROR_60 = parse(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60, list_table);
		QUERY_SELECT_CURRENT_ERROR_CODE = parse(MassSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE, list_table);
		QUERY_UPDATE_HARDBOUNCE_SUMMARY = parse(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY, list_table);
		QUERY_INSERT_HARDBOUNCE_SUMMARY = parse(MassSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY, list_table);
	}

	private static String parse(String query, String list_table) {
		// The text "@{LIST_TABLE}" in the query is replaced with the table name.
		return AutoPreparedStatementGroup.replace_target(query, "@{LIST_TABLE}", list_table);
	}

	public void create(eMsConnection conn) throws Exception {
		// The statements are prepared one by one. If one fails, those already prepared stay in
		// their fields, and close can release them.
		PPS_UPDATE_START_60 = conn.prepareStatement(QUERY_UPDATE_START_60, "${", "}");
		PPS_UPDATE_SUCCESS_60 = conn.prepareStatement(QUERY_UPDATE_SUCCESS_60, "${", "}");
		PPS_UPDATE_ERROR_60 = conn.prepareStatement(QUERY_UPDATE_ERROR_60, "${", "}");
		PPS_SELECT_CURRENT_ERROR_CODE = conn.prepareStatement(QUERY_SELECT_CURRENT_ERROR_CODE, "${", "}");
		PPS_UPDATE_HARDBOUNCE_SUMMARY = conn.prepareStatement(QUERY_UPDATE_HARDBOUNCE_SUMMARY, "${", "}");
		PPS_INSERT_HARDBOUNCE_SUMMARY = conn.prepareStatement(QUERY_INSERT_HARDBOUNCE_SUMMARY, "${", "}");
	}

	/** create 가 중간에 멈췄어도 준비된 것만 닫는다. */
	public void close() {
		// A snapshot of the six fields, so a loop can close each one that is set.
		eMsPreparedStatement[] all = { PPS_UPDATE_START_60, PPS_UPDATE_SUCCESS_60, PPS_UPDATE_ERROR_60,
				PPS_SELECT_CURRENT_ERROR_CODE, PPS_UPDATE_HARDBOUNCE_SUMMARY, PPS_INSERT_HARDBOUNCE_SUMMARY };
		for (int i = 0; i < all.length; i++) {
			if (all[i] != null) all[i].close();
		}
		// Nulling after closing makes a second close do nothing.
		PPS_UPDATE_START_60 = PPS_UPDATE_SUCCESS_60 = PPS_UPDATE_ERROR_60 = null;
		PPS_SELECT_CURRENT_ERROR_CODE = PPS_UPDATE_HARDBOUNCE_SUMMARY = PPS_INSERT_HARDBOUNCE_SUMMARY = null;
	}
}

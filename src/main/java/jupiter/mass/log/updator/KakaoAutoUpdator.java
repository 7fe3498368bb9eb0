/*
 * Applies alimtalk auto-send results one at a time: mark the row in the list table named by the
 * result, then write CHECK_FLAG to the named queue-log table. Statements are prepared lazily per
 * table and cached, one map per query. Call init before update and release afterwards.
 */
package jupiter.mass.log.updator;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * 알림톡 자동발송 결과 한 건을 자동 발송 리스트(@{LIST_TABLE})에 반영하고,
 * 결과 로그(@{QUE_LOG_TABLE})에 처리 여부(CHECK_FLAG Y/F)를 기록한다. KakaoUpdator 가 사용한다.
 */
public class KakaoAutoUpdator {
	private static final Logger log = LoggerFactory.getLogger(KakaoAutoUpdator.class);

	/** 결과 행에서 읽어 쿼리에 넣는 테이블명 검사 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_$#]+(\\.[A-Za-z0-9_$#]+)*");

	private static String UPDATE_TMS_KAKAO_LIST_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_KAKAO_LIST_N");
	private static String UPDATE_TMS_KAKAO_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_KAKAO_QUE_LOG");

	/**
	 * Built once from kakao.db.* properties and shared by every instance; used only when init asks
	 * for a separate database.
	 */
	private static ConnectInfo moduleConnectionInformation = new ConnectInfo();
	static {
		moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}

	private eMsConnection tmsConnection = null;
	private eMsConnection moduleConnection = null;

	/** 테이블별 준비된 statement */
	private Map<String, eMsPreparedStatement> listPstmt = new HashMap<String, eMsPreparedStatement>();
	private Map<String, eMsPreparedStatement> logPstmt = new HashMap<String, eMsPreparedStatement>();

	/**
	 * @param useOtherDb 결과 로그가 kakao.db.* 의 별도 DB 에 있으면 true
	 */
	public void init(boolean useOtherDb) throws Exception {
		tmsConnection = ConnectionPool.getConnection();
		// With useOtherDb false both fields hold the same connection, which release relies on.
		moduleConnection = useOtherDb ? ConnectionPool.getConnection(moduleConnectionInformation) : tmsConnection;
	}

	/**
	 * 결과 한 건 : LIST_TABLE, POST_ID, M_ID, M_ID_SEQ, ERROR_CODE, QUE_LOG_TABLE, LOG_ID.
	 * 리스트 반영이 안 되면 CHECK_FLAG 를 F 로 남긴다. SQL 오류는 호출자에게 던진다.
	 */
	public void update(Properties row) throws Exception {
		String listTable = row.getProperty("LIST_TABLE", "");
		// The pattern is checked before prepare, so a malformed or missing LIST_TABLE is marked F
		// instead of throwing; the update counts only when it touches at least one row.
		boolean updated = TABLE_NAME_PATTERN.matcher(listTable).matches()
				&& prepare(listPstmt, tmsConnection, UPDATE_TMS_KAKAO_LIST_N, "LIST_TABLE", listTable).executeUpdate(row) > 0;
		if (!updated) {
			log.error("[ERROR] Kakao result is not updated. {}", row);
		}
		// CHECK_FLAG is set in the row itself so it is part of what the queue-log update receives.
		row.setProperty("CHECK_FLAG", updated ? "Y" : "F");
		// An invalid QUE_LOG_TABLE makes prepare throw here, after the list update has already
		// run.
		prepare(logPstmt, moduleConnection, UPDATE_TMS_KAKAO_QUE_LOG, "QUE_LOG_TABLE", row.getProperty("QUE_LOG_TABLE", "")).executeUpdate(row);
	}

	private eMsPreparedStatement prepare(Map<String, eMsPreparedStatement> cache, eMsConnection con, String query, String mapping, String table)
			throws Exception {
		// The key is the table name alone, so each map serves one query; SCHEMA.LIST_01 passes the
		// pattern, while LIST;X or A..B is rejected.
		eMsPreparedStatement pstmt = cache.get(table);
		if (pstmt == null) {
			if (!TABLE_NAME_PATTERN.matcher(table).matches()) {
				throw new Exception("Invalid table name: " + table);
			}
			// The @{mapping} marker is replaced by the checked table name; ${ } placeholders are
			// left for the row values.
			pstmt = con.prepareStatement(KakaoUpdator.replace_target(query, "@{" + mapping + "}", table), "${", "}");
			cache.put(table, pstmt);
		}
		return pstmt;
	}

	public void release() {
		for (eMsPreparedStatement pstmt : listPstmt.values()) pstmt.close();
		for (eMsPreparedStatement pstmt : logPstmt.values()) pstmt.close();
		listPstmt.clear();
		logPstmt.clear();
		// The module connection is recycled only when separate, so a shared one is not recycled
		// twice.
		if (moduleConnection != null && moduleConnection != tmsConnection) moduleConnection.recycle();
		if (tmsConnection != null) tmsConnection.recycle();
		moduleConnection = null;
		tmsConnection = null;
	}
}

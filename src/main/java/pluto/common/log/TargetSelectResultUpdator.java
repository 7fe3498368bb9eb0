package pluto.common.log;

import pluto.db.eMsResultSet;

/**
 * TargetCheckResultUpdator 와 같되, 조건을 조회(select)로 확인한다: QUERY_TARGET_CHECK 가 행을 돌려줄
 * 때만 목록/공통 결과 질의들을 실행한다.
 */
public class TargetSelectResultUpdator extends TargetCheckResultUpdator {

	public TargetSelectResultUpdator() {
	}

	public String update(Object obj) throws Exception {
		eMsResultSet rs = this.executeQuery(QUERY_TARGET_CHECK, obj);
		boolean found;
		try {
			found = rs.next();
		} finally {
			rs.close();
		}
		if (!found) {
			return "CONDITION FAIL";
		}

		executeUpdateList(QUERY_UPDATE_LIST_RESULT_QUERYS, obj);
		executeUpdateList(QUERY_UPDATE_COMMON_RESULT_QUERYS, obj);

		return "OK";
	}
}

package pluto.common.log;

import java.util.List;
import java.util.Map;

/**
 * 트래킹 로그 1건을 PC/MOBILE 로 나누어 단계별로 반영한다 (질의문 버전; 같은 역할의 prepared statement
 * 버전은 mars.tracking.updator.TargetSecondCheckSwitchUpdatorPps). 하위 클래스가 질의 필드를 채운다.
 * <ul>
 * <li>QUERY_FIRST_CHECK 가 1건 이상 갱신하면 (첫 반응): FIRST_OK 공통/목록 질의, INSERT_OPEN_LIST,
 * INSERT_OPEN_OPTIMIZ.</li>
 * <li>아니면 QUERY_SECOND_CHECK 가 1건 이상 갱신하면: SECOND_OK 공통/목록 질의, UPDATE_OPEN_LIST.</li>
 * <li>아니면: FINAL 공통/목록 질의.</li>
 * </ul>
 * A record with a MOBILE_CODE key uses the _MOBILE queries, with the OPEN_CNT/CLICK_CNT
 * ANDROID/IOS values put into the record as the Pps version does. A query field left null is
 * skipped.
 */
public class TargetSecondCheckSwitchUpdator extends LogUpdatorImpl {

	protected String QUERY_FIRST_CHECK = null;
	protected String QUERY_SECOND_CHECK = null;
	protected List QUERY_UPDATE_FIRST_OK_COMMON_INFO = null;
	protected List QUERY_INSERT_FIRST_OK_LIST_INFO = null;
	protected List QUERY_UPDATE_SECOND_OK_COMMON_INFO = null;
	protected List QUERY_UPDATE_SECOND_OK_LIST_INFO = null;
	protected List QUERY_UPDATE_FINAL_COMMON_INFO = null;
	protected List QUERY_UPDATE_FINAL_LIST_INFO = null;

	protected String QUERY_FIRST_CHECK_MOBILE = null;
	protected String QUERY_SECOND_CHECK_MOBILE = null;
	protected List QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
	protected List QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
	protected List QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
	protected List QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;
	protected List QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
	protected List QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = null;

	protected String UPDATE_OPEN_LIST = null;
	protected String INSERT_OPEN_LIST = null;
	protected String INSERT_OPEN_OPTIMIZ = null;

	public TargetSecondCheckSwitchUpdator() {
	}

	public String update(Object obj) throws Exception {
		Map map = (Map) obj;
		if (!map.containsKey("MOBILE_CODE")) {
			return switchUpdate(obj, "PC", QUERY_FIRST_CHECK, QUERY_UPDATE_FIRST_OK_COMMON_INFO, QUERY_INSERT_FIRST_OK_LIST_INFO,
					QUERY_SECOND_CHECK, QUERY_UPDATE_SECOND_OK_COMMON_INFO, QUERY_UPDATE_SECOND_OK_LIST_INFO,
					QUERY_UPDATE_FINAL_COMMON_INFO, QUERY_UPDATE_FINAL_LIST_INFO);
		}
		Object code = map.get("MOBILE_CODE");
		boolean android = "Android".equals(code);
		boolean ios = "iPhone".equals(code) || "iPod".equals(code) || "iPad".equals(code) || "Macintosh".equals(code);
		map.put("OPEN_CNT_ANDROID", android ? "1" : "0");
		map.put("CLICK_CNT_ANDROID", android ? "1" : "0");
		map.put("OPEN_CNT_IOS", ios ? "1" : "0");
		map.put("CLICK_CNT_IOS", ios ? "1" : "0");
		return switchUpdate(obj, "MOBILE", QUERY_FIRST_CHECK_MOBILE, QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE,
				QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE, QUERY_SECOND_CHECK_MOBILE, QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE,
				QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE, QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE, QUERY_UPDATE_FINAL_LIST_INFO_MOBILE);
	}

	private String switchUpdate(Object obj, String kind, String firstCheck, List firstCommon, List firstList,
			String secondCheck, List secondCommon, List secondList, List finalCommon, List finalList) throws Exception {
		if (check(firstCheck, obj)) {
			runList(firstCommon, obj);
			runList(firstList, obj);
			run(INSERT_OPEN_LIST, obj);
			run(INSERT_OPEN_OPTIMIZ, obj);
			return kind + "-1st OK";
		}
		if (check(secondCheck, obj)) {
			runList(secondCommon, obj);
			runList(secondList, obj);
			run(UPDATE_OPEN_LIST, obj);
			return kind + "-2nd OK";
		}
		runList(finalCommon, obj);
		runList(finalList, obj);
		return kind + "-final OK";
	}

	private boolean check(String query, Object obj) throws Exception {
		return query != null && executeUpdate(query, obj) > 0;
	}

	private void run(String query, Object obj) throws Exception {
		if (query != null) executeUpdate(query, obj);
	}

	private void runList(List list, Object obj) throws Exception {
		if (list != null) executeUpdateList(list, obj);
	}
}

package moon.logprocess.db;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import pluto.db.eMsConnection;
import pluto.util.StringUtil;

/**
 * 리스트 테이블별로 준비한 statement 묶음. 묶음은 이름(GRP_NAME, 예: "MASS_O_TMS_CAMP_SEND_LIST_08")으로
 * PPS_GRP_MAP 에 캐시되어 모든 updator가 함께 쓴다. 질의의 @{LIST_TABLE}, @{OPEN_TABLE}, @{CLICK_TABLE},
 * @{MOBILE_TYPE} 은 글자로 바꾸고, ${...} 는 prepareStatement가 바인드 변수로 만든다.
 */
public abstract class PreparedStatementGroup {

	public static Hashtable PPS_GRP_MAP = new Hashtable();

	protected String GRP_NAME = null;

	public void setGRP_NAME(String grp_name) {
		GRP_NAME = grp_name;
	}

	public abstract void create(eMsConnection conn, String list_table, String mobile_type) throws Exception;

	public abstract void close();

	/**
	 * 캐시된 모든 묶음을 닫고 비운다. 다음 사용 때 새 connection으로 다시 만들어진다.
	 */
	public static synchronized void map_clean() {
		Enumeration e = PPS_GRP_MAP.elements();
		while (e.hasMoreElements()) {
			((PreparedStatementGroup) e.nextElement()).close();
		}
		PPS_GRP_MAP.clear();
	}

	/**
	 * start+mapping+end 를 value 로 바꾼다. 예: ("UPDATE @{LIST_TABLE}", "LIST_TABLE", "T_01", "@{", "}")
	 * 는 "UPDATE T_01". source나 mapping이 null이면 source를 그대로 돌려준다.
	 */
	protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {
		if (mapping == null || source == null) return source;
		return AutoPreparedStatementGroup.replace_target(source, start + mapping + end, value);
	}

	/**
	 * 질의 목록을 statement 목록으로 준비한다. 열기 테이블은 리스트 테이블 이름의 LIST 를 OPEN 으로
	 * 바꾼 것이고, mobile_type 이 있으면 "_MOBILE" 이 붙는다. 목록이 null 이면 null.
	 */
	protected List setPptListMobile(eMsConnection conn, List queries, String list_table, String mobile_type) throws Exception {
		if (queries == null) return null;
		String open_table = StringUtil.replace(list_table, "LIST", "OPEN");
		if (mobile_type != null && mobile_type.length() > 0) open_table = open_table + "_MOBILE";
		String click_table = StringUtil.replace(list_table, "LIST", "CLICK");

		List result = new ArrayList();
		for (Iterator iter = queries.iterator(); iter.hasNext();) {
			String query = ppsParseSQL((String) iter.next(), "LIST_TABLE", list_table, "@{", "}");
			query = ppsParseSQL(query, "OPEN_TABLE", open_table, "@{", "}");
			query = ppsParseSQL(query, "CLICK_TABLE", click_table, "@{", "}");
			query = ppsParseSQL(query, "MOBILE_TYPE", mobile_type, "@{", "}");
			result.add(conn.prepareStatement(query, "${", "}"));
		}
		return result;
	}
}

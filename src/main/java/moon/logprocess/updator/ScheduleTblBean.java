package moon.logprocess.updator;

import java.util.Enumeration;
import java.util.Properties;

/**
 * 발송(POST_ID, 푸시는 POST_ID:SERVER_ID) 하나의 결과 건수. 한 회차 동안 쌓였다가 getElement 로
 * 스케줄 요약 질의(${POST_ID}, ${SERVER_ID}, ${PUSH_CNT}, ${FAIL_CNT}, ${OPEN_CNT}, ${CLICK_CNT},
 * ${SWITCHED_CNT}, ${ERROR_CNT_&lt;code&gt;})에 바인드된다. 값은 이번 회차의 증분이다.
 */
public class ScheduleTblBean {

	public String POST_ID = "";
	public String SERVER_ID = "";
	public int PUSH_CNT = 0;
	public int FAIL_CNT = 0;
	public int OPEN_CNT = 0;
	public int CLICK_CNT = 0;
	/** 카카오 실패 후 SMS/LMS로 바뀌어 나간 건수 */
	public int SWITCHED_CNT = 0;
	/** 오류 코드별 건수 (code → Integer) */
	public Properties ERROR_CNT = new Properties();

	public ScheduleTblBean(String post_id) {
		POST_ID = post_id;
	}

	public void setServerId(String server_id) {
		SERVER_ID = server_id == null ? "" : server_id;
	}

	public void addPush() { PUSH_CNT++; }

	public void addFailCnt() { FAIL_CNT++; }

	public void minusFailCnt() { FAIL_CNT--; }

	public void addOpenCnt() { OPEN_CNT++; }

	public void addClickCnt() { CLICK_CNT++; }

	public void addSwitchedCnt() { SWITCHED_CNT++; }

	public void addErrorCnt(String code) { addError(code, 1); }

	/** 재시도로 코드가 바뀌면 이전 코드의 건수를 되돌린다. */
	public void minusErrorCnt(String code) { addError(code, -1); }

	private void addError(String code, int n) {
		if (code == null) return;
		Integer cnt = (Integer) ERROR_CNT.get(code);
		ERROR_CNT.put(code, Integer.valueOf((cnt == null ? 0 : cnt.intValue()) + n));
	}

	/** MASS, AUTO 모두 같은 키로 돌려준다. */
	public Properties getElement(String engine_type) {
		Properties ppt = new Properties();
		ppt.setProperty("POST_ID", POST_ID);
		ppt.setProperty("SERVER_ID", SERVER_ID);
		ppt.setProperty("PUSH_CNT", String.valueOf(PUSH_CNT));
		ppt.setProperty("FAIL_CNT", String.valueOf(FAIL_CNT));
		ppt.setProperty("OPEN_CNT", String.valueOf(OPEN_CNT));
		ppt.setProperty("CLICK_CNT", String.valueOf(CLICK_CNT));
		ppt.setProperty("SWITCHED_CNT", String.valueOf(SWITCHED_CNT));
		for (Enumeration e = ERROR_CNT.keys(); e.hasMoreElements();) {
			String code = (String) e.nextElement();
			ppt.setProperty("ERROR_CNT_" + code, ERROR_CNT.get(code).toString());
		}
		return ppt;
	}

	public String getName() {
		return SERVER_ID.length() > 0 ? POST_ID + ":" + SERVER_ID : POST_ID;
	}

	public String toString() {
		return "[" + getName() + "] PUSH_CNT:" + PUSH_CNT + ",FAIL_CNT:" + FAIL_CNT + ",OPEN_CNT:" + OPEN_CNT
				+ ",CLICK_CNT:" + CLICK_CNT + ",SWITCHED_CNT:" + SWITCHED_CNT + ",ERROR_CNT:" + ERROR_CNT;
	}
}

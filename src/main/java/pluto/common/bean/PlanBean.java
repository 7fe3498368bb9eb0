package pluto.common.bean;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 캠페인(POST_ID) 별 목표(plan) 정보. 각 행은 MSG_TYPE, MSG_TYPE_SEQ, PLAN_DAY, PLAN_HOUR, PLAN_STATUS 를
 * 갖는다. 한 번 읽은 정보는 POST_ID 로 프로세스 안에 캐시된다.
 */
public class PlanBean {

	private static final ConcurrentHashMap<String, PlanBean> CACHE = new ConcurrentHashMap<String, PlanBean>();

	private String postId = null;
	private ArrayList<Properties> arrTarget = new ArrayList<Properties>();

	public PlanBean() {
	}

	/**
	 * @return the cached bean of the POST_ID, or null
	 */
	public static PlanBean getPlanBean(String postId) {
		return postId == null ? null : CACHE.get(postId);
	}

	public static void setPlanBean(PlanBean bean) {
		CACHE.put(bean.postId, bean);
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setArrTarget(ArrayList<Properties> arrTarget) {
		this.arrTarget = arrTarget;
	}

	public ArrayList<Properties> getArrTarget() {
		return arrTarget;
	}

	/**
	 * @return true when the campaign has at least one plan row
	 */
	public boolean isPlanYn() {
		return arrTarget != null && !arrTarget.isEmpty();
	}
}

/*
 * Holds one stalled automatic campaign row. A caller compares its pushed count and check time
 * against later readings.
 */
package moon.logprocess.bean;

/**
 * 발송이 멈춘 자동 캠페인 한 건(WORKDAY_SEQNO)의 상태. check_time 은 PUSHED_CNT 가 마지막으로 바뀌었을
 * 때의 시각(yyyyMMddHHmmss)이다.
 */
public class AutoRemainBean {

	private String workday = null;
	private String seqno = null;
	private String cycle_type = null;
	private String end_date = null;
	private String target_cnt = null;
	private String pushed_cnt = null;
	private String check_time = null;

	public String getBeanId() {
		// The key joins workday and seqno with "_", so workday "W1" and seqno "3" give "W1_3".
		return workday + "_" + seqno;
	}

	/** 저장된 발송 건수와 같은가 */
	public boolean samePushCnt(String pushedCnt) {
		// Two nulls count as equal. A null count and a non-null count never match.
		return pushed_cnt == null ? pushedCnt == null : pushed_cnt.equals(pushedCnt);
	}

	/** check_time 이 기준 시각(yyyyMMddHHmmss) 이전이거나 같으면 true */
	public boolean doActTime(String cutoff) {
		// Both times are fixed-width yyyyMMddHHmmss digits, so string order equals time order.
		// check_time must be set before this is called.
		return check_time.compareTo(cutoff) <= 0;
	}

	public String getWorkday() { return workday; }
	public void setWorkday(String workday) { this.workday = workday; }
	public String getSeqno() { return seqno; }
	public void setSeqno(String seqno) { this.seqno = seqno; }
	public void setCycle_type(String cycle_type) { this.cycle_type = cycle_type; }
	public void setEnd_date(String end_date) { this.end_date = end_date; }
	public void setTarget_cnt(String target_cnt) { this.target_cnt = target_cnt; }
	public void setPushed_cnt(String pushed_cnt) { this.pushed_cnt = pushed_cnt; }
	public String getCheck_time() { return check_time; }
	public void setCheck_time(String check_time) { this.check_time = check_time; }
}

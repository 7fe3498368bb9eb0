package jupiter.auto.send.task;

/**
 * 캠페인 e-mail 리스트 생성 Task : Content 를 등록하고 Spool 을 만든다. 발송은 하지 않는다.
 * 상태 : 시작 ("41","10"), 종료 ("41","20")
 * 단계는 채널과 무관하게 SmsCampListMakeTask 와 같다.
 */
public class CampListMakeTask extends SmsCampListMakeTask {

	public CampListMakeTask() throws Exception {
		super();
	}
}

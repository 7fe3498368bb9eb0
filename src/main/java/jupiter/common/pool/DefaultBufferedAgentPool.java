package jupiter.common.pool;

/**
 * zone 설정의 class 로 지정하는 기본 Agent Pool.
 * 등록된 spool 을 버퍼에 넣고, 버퍼의 spool 은 subclass 로 지정한 Actor 들이 꺼내어 발송한다.
 */
public class DefaultBufferedAgentPool extends BufferedAgentPool {

	public DefaultBufferedAgentPool() {
		super();
	}

	/**
	 * 도메인의 spool 한 건을 버퍼에 넣는다. 버퍼가 차 있으면 빌 때까지 기다린다.
	 */
	public void registSpool(String domain, String spool) {
		push(spool);
	}

	protected void flush() throws Exception {
		inner_flush();
	}
}

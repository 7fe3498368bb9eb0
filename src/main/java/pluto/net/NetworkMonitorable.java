package pluto.net;

/**
 * SocketAgentMonitor 가 감시하는 네트워크 통신 객체.
 */
public interface NetworkMonitorable {

	/** 연결된 호스트 정보 */
	public String getConnectHost();

	public String getName();

	/** 통신이 제한 시간을 넘겨 멈춰 있는지 여부 */
	public boolean isIdle();

	/** 연결을 강제로 끊는다. */
	public void killSession();
}

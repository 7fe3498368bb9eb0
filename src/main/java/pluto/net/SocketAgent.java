package pluto.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.log.Log;
import pluto.mail.mx.LookupUtil;

/*************************************************************************
 * 소켓 입출력 및 모니터링 기능을 제공하는 에이전트 클래스.
 *************************************************************************/
public abstract class SocketAgent extends Name implements Log,
		NetworkMonitorable {
	private static final Logger log = LoggerFactory
			.getLogger(SocketAgent.class);

	private static final boolean HOST_DEBUG = false;

	private static final boolean JDK_VERSION_12_ENABLE = false;

	private static final boolean SESSION_DEBUG = false;

	protected static final int STRING_TYPE = 1;
	protected static final int BINARY_TYPE = 2;

	protected Socket CONNECTED_SOCKET = null;

	protected int TIME_OUT = 0;

	protected volatile long COMM_START_TIME = 0;

	protected String CONNECT_HOST;

	protected int targetPort;

	private boolean __IS_MONITORED__ = false;

	private InnerTmpMonitor INNER_TEMP_MONITOR = null; // Thread

	protected SocketAgent() {
		this(false);
	}

	protected SocketAgent(boolean regist) {

		__IS_MONITORED__ = regist;

		// 모니터에 등록할 지의 여부를 결정.
		if (__IS_MONITORED__)
			SocketAgentMonitor.registSocketAgent(this);
	}

	protected void unregist() {

		if (__IS_MONITORED__)
			SocketAgentMonitor.removeSocketAgent(this);
	}

	/**
	 * 서버 유휴 시간을 체크하여 유휴 상태인지 반환하는 매소드.
	 */
	public boolean isIdle() {

		if (isConnect()) {

			// Idle means connected and more than TIME_OUT ms since the last connect or
			// resetConnectionTime. With TIME_OUT 0, any connected agent counts as idle after its
			// first millisecond.
			if (System.currentTimeMillis() - COMM_START_TIME > (long) TIME_OUT) {
				return true;
			}
		}

		return false;
	}

	/** 소켓을 연결을 죽인다. */
	public void killSession() {

		// Input, output and close each have their own try, so a failure in one step does not skip
		// the others.
		if (CONNECTED_SOCKET != null) {
			try {
				CONNECTED_SOCKET.shutdownInput();
			} catch (Throwable e) {
			}

			try {
				CONNECTED_SOCKET.shutdownOutput();
			} catch (Throwable e) {
			}

			try {
				CONNECTED_SOCKET.close();
			} catch (Exception e) {
			}
		}
	}

	/** 소켓을 완전히 종료한다.(메티리얼을 killing 한다.) */
	public void close() {
		CONNECT_HOST = null;
		// A value of -1 makes getElapsedTime return 0 after close.
		COMM_START_TIME = -1;

		// The interrupt wakes the monitor from its sleep, so it ends without an idle check.
		if (INNER_TEMP_MONITOR != null) { // thread kill
			INNER_TEMP_MONITOR.interrupt();
			INNER_TEMP_MONITOR = null;
		}

		killSession(); // socket close
		CONNECTED_SOCKET = null;
	}

	/** 연결된 상태인지 검사. */
	public boolean isConnect() {
		if (CONNECTED_SOCKET == null) {
			return false;
		} else if (!CONNECTED_SOCKET.isConnected() || CONNECTED_SOCKET.isClosed()) {
			return false;
		}

		return true;
	}

	/** 지정한 호스트로의 연결 */
	protected final void connect(String host, int port) throws java.io.IOException {

		COMM_START_TIME = System.currentTimeMillis();

		if (log.isDebugEnabled()) {
			log("Connect Host: " + host);
			log("Connect Port: " + String.valueOf(port));
		}

		CONNECT_HOST = null;

		String sTargetAddr = null; // FQDN|IP
		String sTargetIP = null;

		// "IP=FQDN" 형식이면 IP로 접속하고 FQDN을 호스트명으로 사용한다.
		if (host.indexOf("=") > 0) {
			sTargetIP = host.substring(0, host.indexOf("="));
			sTargetAddr = host.substring(host.indexOf("=") + 1);
		} else {
			sTargetAddr = host;
		}

		CONNECTED_SOCKET = new Socket((sTargetIP == null ? sTargetAddr : sTargetIP), port);
		
		CONNECT_HOST = sTargetAddr.concat("[").concat(CONNECTED_SOCKET.getInetAddress().getHostAddress())
				.concat("]");

		// targetPort holds the socket's local port. getTargetPort reads the remote port from the
		// socket instead.
		targetPort = getLocalPort();

		openConnection();
	}

	/**
	 * 로컬 주소에 바인딩한 후 지정된 대상 IP번호로 접속을 수행한다.
	 * 
	 * @param host
	 *            - String host name
	 * @param iIP
	 *            - int target IP
	 * @param port
	 *            - integer Port
	 * @param timeoutConnect
	 *            - int Connection Time out
	 * @throws java.io.IOException
	 */
	protected final void connect(String host, int iIP, int port, int timeoutConnect)
			throws java.io.IOException {
		COMM_START_TIME = System.currentTimeMillis();

		CONNECT_HOST = null;

		InetAddress address = LookupUtil.getInetAddress(iIP);

		try {
			InetAddress localAddress = null;
			// Binds to the first configured local address with port 0 (any free port), so the
			// connection leaves from that interface.
			localAddress = InetAddress.getByName(eMsLocale.LOCAL_ADDR_IP[0]);
			InetSocketAddress localSa = new InetSocketAddress(localAddress, 0);
			InetSocketAddress remoteSa = new InetSocketAddress(address, port);

			if (log.isDebugEnabled()) {
				log.debug("[LOCAL SET ADDRESS]" + eMsLocale.LOCAL_ADDR_IP);
				log.debug("[RECEIVE ADDRESS][port]" + port + "[iIP]" + address.toString());
				log.debug("[SENDER_InetSocketAddress]" + localSa.getAddress().getHostAddress());
			}

			CONNECTED_SOCKET = new Socket();
			CONNECTED_SOCKET.bind(localSa);
			// timeoutConnect is in ms. Under java.net.Socket, 0 waits without limit.
			CONNECTED_SOCKET.connect(remoteSa, timeoutConnect);

			if (log.isDebugEnabled()) {
				log.debug(" [SENDER_Socket_Address]" + CONNECTED_SOCKET.getLocalAddress().getHostAddress());
			}

			CONNECT_HOST = host.concat("[").concat(address.getHostAddress()).concat("]");

			targetPort = getLocalPort();

		} catch (IOException ie) {
			log.error("[Conn Fail]=>" + address.toString());
			throw ie; // 호출자에게 처리를 넘긴다.
		}

		// Reached only after a successful connect, so streams are always opened on a connected
		// socket with CONNECT_HOST set.
		openConnection();
	}

	protected final void connect(Socket host) throws java.io.IOException {

		COMM_START_TIME = System.currentTimeMillis();
		// The socket is used as given. CONNECT_HOST has only the IP, with no name part.
		CONNECT_HOST = host.getInetAddress().getHostAddress();

		if (log.isDebugEnabled()) {
			log("Connect Host: " + CONNECT_HOST);
		}

		CONNECTED_SOCKET = host;

		openConnection();
	}

	/** 소켓 송수신에 따른 유휴시간 체크를 위한 현재 시간을 초기화하는 메소드. */
	protected final synchronized void resetConnectionTime() {
		COMM_START_TIME = System.currentTimeMillis();
	}

	/** 소켓의 경과 시간을 밀리 세크단위로 반환한다. */
	protected final long getElapsedTime() {
		// Returns 0 before any connect and after close (COMM_START_TIME <= 0).
		return (COMM_START_TIME > 0 ? System.currentTimeMillis() - COMM_START_TIME : 0);
	}

	/** Object Data Sending */
	protected void send(Object source) throws java.io.IOException {

		if (source == null) {
			return;
		} else if (source instanceof String) {
			send((String) source);
		} else if (source instanceof byte[]) {
			send((byte[]) source);
		} else {
			// Other objects are sent as their toString text. A null source sends nothing.
			send(source.toString()); // non-optimized code
		}
	}

	/** Text Data Sending */
	abstract protected void send(String source) throws java.io.IOException;

	/** Binary Data Sending */
	abstract protected void send(byte[] source) throws java.io.IOException;

	/**
	 * 소켓 연결 대기 시간을 설정한다. 설정된 대기 시간 동안 데이터 수신이 없을 경우 연결을 끊는다.
	 * 
	 * @param timeOfTimeout
	 *            - for socket time out
	 */
	protected boolean setConnectionTimeout(int timeOfTimeout) {
		// TIME_OUT also drives isIdle. If there is no socket, the exception is caught and false is
		// returned, but TIME_OUT has already changed.
		TIME_OUT = timeOfTimeout;

		try {
			CONNECTED_SOCKET.setSoTimeout(timeOfTimeout);

			// For an unmonitored agent, every call replaces the previous one-shot monitor thread
			// with a new one when the timeout is positive.
			if (!__IS_MONITORED__) {
				if (INNER_TEMP_MONITOR != null) {
					INNER_TEMP_MONITOR.interrupt();
					INNER_TEMP_MONITOR = null;
				}
				// 임시 모니터발생 및 Time Out 설정
				if (timeOfTimeout > 0) {
					INNER_TEMP_MONITOR = new InnerTmpMonitor(this, timeOfTimeout);
					INNER_TEMP_MONITOR.start();
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getConnectHost() {
		if (CONNECTED_SOCKET == null) {
			// "NC" means never connected. "NC-host" means the socket is closed or disconnected.
			return "NC";
		} else if (!isConnect()) {
			return new StringBuilder("NC-").append(CONNECT_HOST).toString();
		}
		return CONNECT_HOST;
	}

	public int getTargetPort() {
		if (CONNECTED_SOCKET == null) {
			return -1;
		}

		return CONNECTED_SOCKET.getPort();
	}

	public int getLocalPort() {
		if (CONNECTED_SOCKET == null) {
			return -1;
		}

		return CONNECTED_SOCKET.getLocalPort();
	}

	public void log(String logStr) {
		log.debug(getName() + '=' + '>' + logStr);
	}

	public void log(String logStr, Throwable e) {
		log.debug(getName() + '=' + '>' + logStr);
		log.error(e.getMessage(), e);
	}

	/** 입력관련 스트림을 활성화 한다. */
	abstract protected void openConnection() throws IOException;

	/** MONITOR정의를 위한 InnerClass */
	static class InnerTmpMonitor extends Thread {
		SocketAgent agent = null;

		int TIME_OUT = 0;

		InnerTmpMonitor(SocketAgent socketAgent, int timeout) {
			agent = socketAgent;
			TIME_OUT = timeout;
		}

		/**
		 * One-shot: sleeps the timeout once, kills the session only if still idle, then ends.
		 */
		public void run() {
			if (log.isDebugEnabled())
				log.debug("MONITOOR START");
			try {
				Thread.currentThread().sleep(TIME_OUT);
				synchronized (agent) {
					if (agent.isIdle()) {
						agent.killSession(); 					
					}
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.error(e.getMessage());
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("MONITOOR END");
			}
		}
	}
}

package pluto.net.communicator;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * 관리 소켓 리스너(INIT TARGET). listener.port 에서 연결을 받아 연결마다 MonitorWorker 를 띄운다.
 * Activator.check_port 는 이 포트가 "OK" 로 응답하면 같은 프로세스가 이미 떠 있다고 보고 종료한다.
 */
public class MonitorListener extends Thread {

	private static final Logger log = LoggerFactory.getLogger(MonitorListener.class);

	private static MonitorListener instance = null;

	private final ServerSocket SERVER_SOCKET;

	/**
	 * listener.port 로 리스너를 한 번 시작한다.
	 */
	public static synchronized void init(Object tmp) throws Exception {
		Properties prop = (Properties)tmp;
		if (instance != null) return;
		int port = Integer.parseInt(prop.getProperty("listener.port").trim());
		instance = new MonitorListener(new ServerSocket(port, 10));
		instance.start();
		log.info("MonitorListener start on port {}", port);
	}

	private MonitorListener(ServerSocket serverSocket) {
		super(eMsLocale.EMS_ROOT_THREAD_GROUP, "MonitorListener:" + serverSocket.getLocalPort());
		SERVER_SOCKET = serverSocket;
	}

	public void run() {
		while (!SERVER_SOCKET.isClosed()) {
			try {
				Socket socket = SERVER_SOCKET.accept();
				MonitorWorker worker = new MonitorWorker(eMsLocale.EMS_ROOT_THREAD_GROUP,
						"Actor#" + socket.getInetAddress().getHostAddress() + "@" + System.currentTimeMillis(), socket);
				worker.start();
			} catch (Exception e) {
				log.error("accept error", e);
				try { Thread.sleep(1000); } catch (InterruptedException ignore) { }
			}
		}
	}
}

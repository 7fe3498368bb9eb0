package pluto.net.communicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.lang.eMsLocale;

/**
 * 관리 소켓 연결 하나를 처리한다.<br>
 * 연결되면 "OK" 한 줄을 보낸다. 요청은 "key=value" 줄들과 빈 줄 하나로 끝나며, ACTOR 키가 처리할
 * InfoActor(pluto.net.communicator 의 클래스 이름 또는 전체 클래스 이름)를 정한다. 처리 결과는
 * "RESULT=..." 한 줄로 보낸다(SendLogFindActor 는 찾은 줄들을 먼저 보낸다). 클라이언트가 연결을 끊을
 * 때까지 요청을 계속 받는다.
 * <pre>
 * ACTOR=MailSendStopActor
 * POST_ID=1234
 * ACT=STOP
 *
 * </pre>
 */
public class MonitorWorker extends Thread {

	private static final Logger log = LoggerFactory.getLogger(MonitorWorker.class);

	public static final String ACTOR_KEY = "ACTOR";

	private static final String ACTOR_PACKAGE = "pluto.net.communicator.";

	private final Socket SOCKET;

	public MonitorWorker(ThreadGroup group, String name, Socket socket) {
		super(group, name);
		SOCKET = socket;
	}

	public void run() {
		try (Socket socket = SOCKET) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), eMsLocale.CHAR_SET));
			TelnetOutputStream out = new TelnetOutputStream(socket.getOutputStream());
			writeLine(out, "OK");

			InfoBeans request = null;
			while ((request = readRequest(in)) != null) {
				if (log.isDebugEnabled()) log.debug("{} request:{}", getName(), request);
				execute(request, out);
				writeLine(out, "RESULT=" + request.getArgs().getProperty("RESULT", ""));
			}
		} catch (Exception e) {
			log.error(getName() + " error", e);
		}
	}

	/**
	 * 빈 줄이나 연결 끝까지 읽은 key=value 줄들. 읽은 값이 없이 연결이 끝나면 null.
	 */
	static InfoBeans readRequest(BufferedReader in) throws IOException {
		InfoBeans request = new InfoBeans();
		boolean present = false;
		String line = null;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) {
				if (present) return request;
				continue;
			}
			int idx = line.indexOf('=');
			if (idx > 0) {
				request.getArgs().setProperty(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
				present = true;
			}
		}
		return present ? request : null;
	}

	/**
	 * ACTOR 가 가리키는 InfoActor 로 요청을 처리한다. SendLogFindActor 는 이 연결로 결과를 보내며, 실행
	 * 중인 동안 NOW_ACT_CNT 에 세어지고, 요청의 THREAD_NAME(없으면 이 Worker 이름)으로 멈출 수 있다.
	 */
	void execute(InfoBeans request, TelnetOutputStream out) {
		String actorName = request.getArgs().getProperty(ACTOR_KEY);
		try {
			if (actorName == null) throw new IllegalArgumentException(ACTOR_KEY + " is not set");
			Class actorClass = Class.forName(actorName.indexOf('.') < 0 ? ACTOR_PACKAGE + actorName : actorName);
			if (!InfoActor.class.isAssignableFrom(actorClass)) throw new IllegalArgumentException(actorName + " is not InfoActor");
			InfoActor actor = (InfoActor)actorClass.getDeclaredConstructor().newInstance();

			if (actor instanceof SendLogFindActor) {
				SendLogFindActor finder = (SendLogFindActor)actor;
				finder.setThreadName(request.getArgs().getProperty("THREAD_NAME", getName()));
				synchronized (SendLogFindActor.class) {
					SendLogFindActor.NOW_ACT_CNT++;
				}
				try {
					finder.execute(request, out);
				} finally {
					synchronized (SendLogFindActor.class) {
						SendLogFindActor.NOW_ACT_CNT--;
					}
				}
			} else {
				actor.execute(request);
			}
		} catch (Throwable e) {
			log.error(getName() + " actor error:" + actorName, e);
			request.getArgs().setProperty("RESULT", "[error]" + e.toString());
		}
	}

	private static void writeLine(TelnetOutputStream out, String line) throws IOException {
		out.write(line);
		out.writeln();
		out.flush();
	}
}

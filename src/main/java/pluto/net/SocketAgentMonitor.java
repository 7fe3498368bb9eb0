/*
 * Keeps a static list of network agents and, every CHECK_INTERVAL ms through ScheduledMonitor,
 * kills the session of each agent that reports itself idle. The single monitor is created and
 * started lazily inside the AGENTS lock on the first registration, and removing agents never stops
 * it.
 */
package pluto.net;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.ScheduledMonitor;

/**
 * 등록된 네트워크 통신 객체를 주기적으로 검사하여, 제한 시간을 넘겨 멈춰 있는(isIdle) 객체의 연결을
 * 끊는다. 모니터는 첫 등록 때 시작한다.
 */
public class SocketAgentMonitor extends ScheduledMonitor {

	private static final Logger log = LoggerFactory.getLogger(SocketAgentMonitor.class);

	/** 검사 주기(ms) */
	public static final long CHECK_INTERVAL = 10000L;

	private static final List<NetworkMonitorable> AGENTS = new ArrayList<NetworkMonitorable>();

	private static SocketAgentMonitor instance = null;

	private SocketAgentMonitor() {
		super(CHECK_INTERVAL, "SocketAgentMonitor");
	}

	public static void registSocketAgent(NetworkMonitorable agent) {
		synchronized (AGENTS) {
			AGENTS.add(agent);
			if (instance == null) {
				instance = new SocketAgentMonitor();
				instance.start();
			}
		}
	}

	public static void removeSocketAgent(NetworkMonitorable agent) {
		synchronized (AGENTS) {
			AGENTS.remove(agent);
		}
	}

	@Override
	protected void check() throws Exception {
		NetworkMonitorable[] targets = null;
		synchronized (AGENTS) {
			// Copies the list under the lock so that isIdle and killSession run without holding
			// AGENTS, and agents can register or unregister during a check.
			targets = AGENTS.toArray(new NetworkMonitorable[AGENTS.size()]);
		}
		for (NetworkMonitorable agent : targets) {
			// A failure from one agent is logged and caught, so the loop goes on to the rest.
			try {
				synchronized (agent) {
					if (agent.isIdle()) {
						log.error("KILL IDLE SESSION {} {}", agent.getName(), agent.getConnectHost());
						agent.killSession();
					}
				}
			} catch (Exception e) {
				log.error("idle check error", e);
			}
		}
	}
}

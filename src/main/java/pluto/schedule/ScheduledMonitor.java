package pluto.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;

/**
 * 내부 스레드가 주기(ms)마다 check() 를 호출하는 감시자.<br>
 * start() 로 시작하고 close() 로 멈춘다. interruptInnerThread() 는 대기 중인 주기를 깨워 check() 를
 * 바로 돌게 한다. check() 의 예외는 기록만 하고 루프는 계속된다.
 */
public abstract class ScheduledMonitor extends Name {
	private static final Logger log = LoggerFactory.getLogger(ScheduledMonitor.class);

	public final static long DEFAULT_INTERVAL = 60000L;

	protected long INTERVAL = DEFAULT_INTERVAL;

	private volatile boolean ALIVE = false;
	private Thread INNER_THREAD = null;

	protected ScheduledMonitor() {
		this(DEFAULT_INTERVAL, null);
	}

	protected ScheduledMonitor(long interval) {
		this(interval, null);
	}

	protected ScheduledMonitor(String name) {
		this(DEFAULT_INTERVAL, name);
	}

	protected ScheduledMonitor(long interval, String name) {
		INTERVAL = interval;
		setName(name);
	}

	protected abstract void check() throws Exception;

	public synchronized void start() {
		if (ALIVE) return;
		ALIVE = true;
		INNER_THREAD = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, getName() == null ? getClass().getName() : getName());
		INNER_THREAD.start();
	}

	public synchronized void close() {
		ALIVE = false;
		if (INNER_THREAD != null) INNER_THREAD.interrupt();
		INNER_THREAD = null;
	}

	public synchronized void interruptInnerThread() {
		if (INNER_THREAD != null) INNER_THREAD.interrupt();
	}

	private void loop() {
		while (ALIVE) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// 깨워진 경우 바로 check 한다. close 면 아래에서 끝난다.
			}
			if (!ALIVE) break;
			try {
				check();
			} catch (Throwable t) {
				log.error("[" + getName() + "] check error", t);
			}
		}
	}
}

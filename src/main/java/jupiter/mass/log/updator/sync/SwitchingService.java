package jupiter.mass.log.updator.sync;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 이름 하나에 대한 잠금. doLock 은 다른 쪽이 잡고 있으면 풀릴 때까지 기다리고, unLock 은 잡혀 있을 때만 푼다
 * (두 번 불러도 한 번만 풀린다). 잠근 스레드와 다른 스레드도 풀 수 있다.
 */
public class SwitchingService {

	private static final Logger log = LoggerFactory.getLogger(SwitchingService.class);

	private final String name;

	private final Semaphore lock = new Semaphore(1);

	private boolean locked = false;

	SwitchingService(String name) {
		this.name = name;
	}

	public void doLock() throws InterruptedException {
		lock.acquire();
		synchronized (this) {
			locked = true;
		}
		log.debug("[{}] switching locked", name);
	}

	public synchronized void unLock() {
		if (locked) {
			locked = false;
			lock.release();
			log.debug("[{}] switching unlocked", name);
		}
	}
}

/*
 * Issues decimal string ids from an atomic counter starting at 10,000,000; run as a thread, it
 * checks once a day and resets the counter after it passes the threshold.
 */
package pluto.mgs.util;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceIncreaseIdFactory extends SequenceIdFactory implements Runnable {

	private AtomicInteger id = new AtomicInteger(10_000_000);

	@Override
	public void run() {
		super.run();
		while (true) {
			try {
				Thread.sleep(1000 * 60 * 60 * 24);
				if ((id.get()) > 2047483647) {
					id.set(10_000_000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String createSequence() {
		return new StringBuilder().append(id.getAndIncrement()).toString();
	}
}

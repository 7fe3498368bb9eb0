/*
 * Runs one Task on its own thread inside the given thread group. It calls internal_execute once
 * and logs any throwable that escapes, so the thread ends without propagating it.
 */
package pluto.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * task를 직접 수행하는 worker
 */
public class TaskWorker extends Thread {

	private final static Logger log = LoggerFactory.getLogger(TaskWorker.class);
	
	private Task work = null;

	protected TaskWorker(ThreadGroup group,Task target) {
		// The thread name comes from the task ID, so ID "7" gives "7's Worker". That name is used
		// in the debug and error log lines.
		super(group, target.getTaskID() + "'s Worker");
		work = target;
	}

	/**
     * 테스크를 수행하는 worker thread
     * <p>정의된 테스크를 수행함</p>
     */
	public final void run() {
		if (log.isDebugEnabled()) log.debug("START " + getName());

		try {
			work.internal_execute();
		} catch (Throwable error) {
			log.error(getName(), error);
		}

		if (log.isDebugEnabled()) log.debug("END " + getName());
	}
}

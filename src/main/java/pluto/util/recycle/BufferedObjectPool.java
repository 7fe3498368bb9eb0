/*
 * Runs a bounded FIFO hand-off between producers that call push() and consumers that call popup().
 * Each side blocks on its own lock object and wakes the other after every attempt. The scheduled
 * monitor calls check(), which runs the subclass flush() on request or after 300 seconds. The pool
 * also keeps a list of workers built by the subclass create() and started with execute();
 * resetWorkerSize flushes first and then ends or adds workers to match CAPACITY.
 */
package pluto.util.recycle;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogChannel;
import pluto.schedule.ScheduledMonitor;
import pluto.util.FIFOBuffer;

public abstract class BufferedObjectPool extends ScheduledMonitor 
    implements BufferBin {

    private static final Logger log = LoggerFactory.getLogger(BufferedObjectPool.class);
    protected final static boolean POOL_DEBUG = false;
    protected final static boolean INOUT_DEBUG = false;

    protected volatile boolean FLUSH_LOCKING_FLAG = false;

    protected Object LOCK_OF_INPUT = new Object();
    protected Object LOCK_OF_OUTPUT = new Object();
    protected LogChannel LOG_CHANNEL_INSTANCE = null;
    protected FIFOBuffer STACK_OF_BUFFERED_OBJECT = null;
    protected LinkedList WORKER_LIST = null;
    protected int CAPACITY = 0;
    protected int RESET_SIZE = 0;
    protected int LEVEL_OF_BUFFERABLE = 0;
    protected int INDEX_OF_BUFFERABLE = 0;
    protected int NAME_INDEX_OF_CREATE_BUFFERABLE = 0;
    protected long LAST_TOUCH_TIME = -1L;
    protected long LAST_FLUSH_TIME = -1L;

    protected boolean NEXT_FLUSH_FLAG = false;
    protected boolean BUFFER_IS_MODIFIED = false;

    /**
     * Subclasses must call the protected constructor; this one always throws.
     */
    public BufferedObjectPool() {
        throw new RuntimeException("NOT IMPLEMENT CONSTRUCTOR");
    }

    protected BufferedObjectPool(long flush_check_interval,String name) {
        super(flush_check_interval,name);
        CAPACITY = 0;
        LEVEL_OF_BUFFERABLE = 0;

        // The buffer starts with room for 10 items; resetBufferSize changes that.
        STACK_OF_BUFFERED_OBJECT = new FIFOBuffer(10);
        WORKER_LIST = new LinkedList();
    }

    protected void check() throws Exception {
        // LAST_FLUSH_TIME starts at -1, so the first check() always flushes. After that, a flush
        // runs when requested or once 300000 ms have passed since the last successful one.
        if (NEXT_FLUSH_FLAG || System.currentTimeMillis() > LAST_FLUSH_TIME + 300* 1000L) {
            // The flag is cleared before flush(), so a request made during flush is kept. Time is
            // updated only after flush() returns. A throwing flush sets the request again and is
            // retried on the next check.
            NEXT_FLUSH_FLAG= false;
            try {
                flush();
            } catch (Exception e) {
                NEXT_FLUSH_FLAG = true;
                throw e;
            }
            LAST_FLUSH_TIME=System.currentTimeMillis();
        }
    }

    /**
     * Only sets the request flag read by check() and calls interruptInnerThread().
     */
    public synchronized void registFlush() {
        log("CALL registFlush() method");
        NEXT_FLUSH_FLAG = true;
        interruptInnerThread();
    }

    /**
     * Taking a worker out of the list and then resizing to the unchanged CAPACITY makes the list
     * one short, so a replacement is created after a flush. Resize errors are logged, not thrown.
     */
    public void destroy(Bufferable src) {

        log(new StringBuilder(String.valueOf(src.getName())).append(" is remove").toString());

        synchronized (WORKER_LIST) {
            WORKER_LIST.remove(src);
        }
        try {
            resetWorkerSize(CAPACITY);
        } catch (Exception e) {
            log(new StringBuilder("destroy reSize Error:").append(e.toString()).toString());
        }
    }

    public int getWorkerSize() {
        return CAPACITY;
    }

    public int getBufferSize() {
        return STACK_OF_BUFFERED_OBJECT.size();
    }

    public synchronized void resetBufferSize(int size) {
        STACK_OF_BUFFERED_OBJECT.reSize(size);
    }

    /**
     * Only grows the list; it never ends workers when size is below the current count.
     */
    protected synchronized void setWorkerSize(int size) throws Exception {
        log("CALL setWorkerSize()");

        CAPACITY = size;
        Bufferable target = null;
        while (CAPACITY > WORKER_LIST.size()) {
            // Both counters only increase, so every worker ever created gets a new level and
            // index, even after others were removed.
            target = create(LEVEL_OF_BUFFERABLE++,INDEX_OF_BUFFERABLE++);
            WORKER_LIST.addLast(target);
            target.execute();

        }
    }

    protected synchronized void setWorkerSize(int size,int rsize) throws Exception {
        RESET_SIZE = rsize;
        setWorkerSize(size);
    }

    /**
     * Returns early when the count already matches. Otherwise flush() runs before any worker is
     * added or ended.
     */
    public synchronized void resetWorkerSize(int size) throws Exception {
        log("CALL resetWorkerSize()");

        CAPACITY= size;

        if (CAPACITY == WORKER_LIST.size())
            return;

        flush();

        if (CAPACITY < WORKER_LIST.size()) {


            Bufferable target = null;
            while (CAPACITY < WORKER_LIST.size()) {
                // Workers are ended from the tail, so the newest ones go first.
                target = (Bufferable)WORKER_LIST.removeLast();
                target.setEnd();
            }
            notifyAll();
            return;
        } else 
        if (CAPACITY > WORKER_LIST.size()) {

            Bufferable target = null;
            while (CAPACITY > WORKER_LIST.size()) {
                target = create(LEVEL_OF_BUFFERABLE++,INDEX_OF_BUFFERABLE++);
                WORKER_LIST.addLast(target);
                target.execute();
            }

            return;
        }
    }


    /**
     * Blocks until an item is available. After ten empty 5-second waits (about 50 s), each later
     * empty round waits with no timeout until push() notifies. wait_count is never reset, so those
     * later rounds keep waiting that way.
     */
    public Object popup() {

        Object returnValue = null;
        int wait_count = 0;
        while (true) {

            returnValue = STACK_OF_BUFFERED_OBJECT.pop();

            // Wakes one pusher that may be waiting on a full buffer, on every attempt, whether or
            // not an item was taken.
            synchronized (LOCK_OF_INPUT) {
                LOCK_OF_INPUT.notify(); 
            }

            if (returnValue != null) {
                LAST_TOUCH_TIME = System.currentTimeMillis();
                return returnValue;
            }

            synchronized (LOCK_OF_OUTPUT) {
                if (wait_count < 10) {
                    wait_count++;
                    try { 
                        LOCK_OF_OUTPUT.wait(5000); 
                    } catch (Exception e) {}
                } else {
                  
                    try { 
                        // The size check just before the wait without timeout stops the thread
                        // from sleeping when an item arrived after the failed pop.
                        if (STACK_OF_BUFFERED_OBJECT.size() == 0)
                            LOCK_OF_OUTPUT.wait();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Returns null when the buffer is empty, but still wakes a waiting pusher.
     */
    public Object popupNoWait() { 
        Object returnValue = null;
        if ( (returnValue = STACK_OF_BUFFERED_OBJECT.pop()) != null) {
            LAST_TOUCH_TIME = System.currentTimeMillis();
        }

        synchronized (LOCK_OF_INPUT) {
            LOCK_OF_INPUT.notify(); 
        }
        return returnValue;
    }

  

    public void push(Object src) {
        // A null item is ignored and never stored.
        if (src == null)
            return;

        int wait_count = 0;

        while (true) {
            LAST_TOUCH_TIME = System.currentTimeMillis();
            boolean success_flag = STACK_OF_BUFFERED_OBJECT.push(src);

            synchronized (LOCK_OF_OUTPUT) {
                try {LOCK_OF_OUTPUT.notify();} catch (Exception e) {}
            }
            
            if (success_flag) {
                // Set only on a successful push and never cleared by the code here.
                BUFFER_IS_MODIFIED = true;
                return;
            }

            // On a full buffer the thread waits like popup(): ten timed waits, then waits with no
            // timeout while the buffer is still full.
            synchronized (LOCK_OF_INPUT) {
                if (wait_count < 10) {
                    wait_count++;
                    try { 
                        LOCK_OF_INPUT.wait(5000); 
                    } catch (Exception e) {}
                } else {
                  
                    try { 
                        if (STACK_OF_BUFFERED_OBJECT.isFull())
                            LOCK_OF_INPUT.wait();
                    } catch (Exception e) {}
                }
            }
        }
    }

    public void log(String logStr) {
        if (log.isDebugEnabled()) {
            log.debug(logStr);
        }
    }


    protected abstract void flush() throws Exception;
    protected abstract Bufferable create(int level,int index) throws Exception;

}

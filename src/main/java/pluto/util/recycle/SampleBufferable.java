package pluto.util.recycle;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleBufferable implements Bufferable, Runnable {

    private static final Logger log = LoggerFactory.getLogger(SampleBufferable.class);

    BufferBin INNER_BUFFERED_BIN = null;

    String name = null;
    /**
     * Volatile so that a setEnd call from another thread is seen by the run loop without locking.
     */
    volatile boolean alive = false;
    Stack RCPT_TO = new Stack();

    public SampleBufferable(int level) {
        name = "W#".concat(String.valueOf(level));
    }

    public void clean() {
        RCPT_TO.clear();
    }

    public void destroy() {
        log.error(new StringBuilder(" Call destroy Method... from : ").append(Thread.currentThread().getName()).toString());
        clean();
        INNER_BUFFERED_BIN.destroy(this);
    }

    public String getName() {
        return name;
    }

    public void setBufferBin(BufferBin bin) {
        INNER_BUFFERED_BIN = bin;
    }

    public void setEnd() {
        log.error(new StringBuilder(" Call setEnd Method... from : ").append(Thread.currentThread().getName()).toString());
        alive = false;
        synchronized (this) {
            notifyAll();
        }
    }

    public void execute() {
        Thread t = new Thread(this, getName());
        t.start();
    }

    public void run() {
        alive = true;

        // Notifying after alive becomes true lets a thread waiting on this worker's monitor learn
        // that it has started.
        synchronized (this) {
            notifyAll();
        }

        Object rcpt = null;

        while (alive) {

            RCPT_TO.clear();

            // wait for the first recipient
            while (rcpt == null) {
                if(!alive)
                    break;

                INNER_BUFFERED_BIN.log(getName()+"==> into bins popup ");

                rcpt = INNER_BUFFERED_BIN.popup();
                if (rcpt == null)
                {
                    continue;
                }

                INNER_BUFFERED_BIN.log(getName()+"==> out bins popup ");
                RCPT_TO.push(rcpt);
            }

            // Reached with an empty stack only when alive turned false during polling; continue
            // re-tests alive and leaves the loop.
            if (rcpt == null && (RCPT_TO.size() == 0))
                continue;

            // collect whatever else is already waiting
            while ((rcpt = INNER_BUFFERED_BIN.popupNoWait()) != null)
            {
                INNER_BUFFERED_BIN.log(" add rcpt....");
                RCPT_TO.push(rcpt);
            }

            try {
                toDo();
            }
            catch (Throwable t) {
                INNER_BUFFERED_BIN.log(getName()+"==> is catch Throwable : "+t.toString());
                log.error("error", t);
                // Only ThreadDeath stops the worker; any other throwable is logged and the next
                // round begins.
                if (t instanceof ThreadDeath) {
                    alive = false;
                }
            }

            // Cleared so that the next round polls for a fresh first item.
            rcpt = null;
        }

        INNER_BUFFERED_BIN.log(getName()+"==> is die....");
        destroy();
    }
    /**
     * Pushing a then b gives the log lines RESULT|W#1|b and then RESULT|W#1|a, followed by a
     * one-second pause.
     */
    protected void toDo() {
        while(RCPT_TO.size() > 0) {
            INNER_BUFFERED_BIN.log("RESULT|".concat(getName()).concat("|").concat(RCPT_TO.pop().toString()));
        }
        try {
            Thread.currentThread().sleep(1000);
        }catch(Exception e) {
            log.error(e.getMessage());
        }
    }
}

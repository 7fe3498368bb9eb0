/*
 * Lends out Recycleable objects, creating them lazily from the subclass create() until CAPACITY
 * have been made. getRecycleable first takes an idle object from the FIFO buffer. If there is
 * none, it creates one while the created count is below CAPACITY, and otherwise waits up to 10 s
 * on LOCK_OF_GET and tries again. recycle puts an object back and wakes one waiter, or ends it
 * when the buffer will not take it. destroy lowers the created count, which frees a creation slot.
 */
package pluto.util.recycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.log.LogChannel;
import pluto.util.FIFOBuffer;
import pluto.util.StringConvertUtil;

public abstract class ObjectPool extends Name implements RecycleBin {
  
    private static final Logger log = LoggerFactory.getLogger(ObjectPool.class);
    
    protected FIFOBuffer STACK_OF_BUFFERED_OBJECT = null;
    protected int CAPACITY;
    /**
     * Count of objects created and not yet destroyed; it is compared with CAPACITY to decide
     * whether to create.
     */
    protected int CREATE_LEVEL = 0;
    /**
     * Only ever increases, so each created object gets a new index even after others are
     * destroyed.
     */
    protected int NAME_INDEX = 0;
    protected Object LOCK_OF_GET = new Object();
    protected LogChannel LOG_CHANNEL_INSTANCE = null;

    protected ObjectPool() { 
        this(10);
    }

    protected ObjectPool(int cap) {
        CAPACITY = cap;
        STACK_OF_BUFFERED_OBJECT = new FIFOBuffer(cap);
    }

    public void setLogger(LogChannel logger) {
        LOG_CHANNEL_INSTANCE = logger;
    }

    public Recycleable getRecycleable() throws Exception {

        Object returnValue = null;

        while (true) {

            if (log.isDebugEnabled()) {          
                log.debug("Check IN");
            }

            if ( (returnValue = STACK_OF_BUFFERED_OBJECT.pop()) != null) {

                Recycleable r = (Recycleable) returnValue;
                if (log.isDebugEnabled()) {                   
                    log.debug(new StringBuilder("Pool pop up : ").append(r.getName()).toString());
                }
                return r;
            }

            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("NO RECYCLE  level:").append(CREATE_LEVEL).append(" size:").append(STACK_OF_BUFFERED_OBJECT.size()).append("  capa ").append(CAPACITY).toString());
            }

            // The check and the increment of CREATE_LEVEL happen under the same lock, so
            // concurrent callers cannot create more than CAPACITY objects between them.
            synchronized (this) {
            if (CREATE_LEVEL < CAPACITY) {
                if (log.isDebugEnabled()) {                 
                    log.debug("TRY CREATE ACTOR");
                }

                try {
                    Recycleable worker = create(CREATE_LEVEL,NAME_INDEX);
                    log(new StringBuilder(String.valueOf(worker.getName())).append(" is create and return =>level:".concat(String.valueOf(CREATE_LEVEL))).toString());
                    // The counters are increased only after create() succeeds. A failed create
                    // uses up no slot, and the next call tries again.
                    CREATE_LEVEL++;
                    NAME_INDEX++;
                    return worker;
                } catch (Throwable thw) {
                    log(StringConvertUtil.exToString(thw));
                    // Non-Exception throwables, such as Errors, are rethrown wrapped in an
                    // Exception carrying their text.
                    if (thw instanceof Exception) {
                        throw (Exception) thw;
                    }
                    throw new Exception(thw.toString());
                }
            }
            }

            if (log.isDebugEnabled()) {             
                log.debug("INTO Wait.");
            }

            // The wait is timed, so a missed notify or a slot freed by destroy() is seen within 10
            // s.
            synchronized (LOCK_OF_GET) {
                LOCK_OF_GET.wait(10000L);
            }

        }
    }

    public int getSize() {
        return CAPACITY;
    }

    /**
     * Changes both the creation limit and the buffer size, then wakes every waiter so each
     * re-checks the new limit. Lowering it does not end objects that already exist.
     */
    public void reSize(int size) {
        CAPACITY = size;
        STACK_OF_BUFFERED_OBJECT.reSize(CAPACITY);
        synchronized (LOCK_OF_GET) {
            LOCK_OF_GET.notifyAll();
        }
    }

    public void recycle(Recycleable src) {

        if (log.isDebugEnabled()) {          
            log.debug(new StringBuilder(String.valueOf(src.getName())).append(" size:").append(STACK_OF_BUFFERED_OBJECT.size()).append("  capa ").append(CAPACITY).toString());
        }

        // An object already idle in the buffer is not added a second time, so it cannot be handed
        // to two callers.
        if (STACK_OF_BUFFERED_OBJECT.contains(src)) {
            if (log.isDebugEnabled()) {     
                log.debug(new StringBuilder(String.valueOf(src.getName())).append(" is already in pool").toString());
            }
            return;
        }

        if (STACK_OF_BUFFERED_OBJECT.push(src)) {

            if (log.isDebugEnabled()) {         
                log.debug(new StringBuilder(String.valueOf(src.getName())).append(" is recycled").toString());
            }

            synchronized (LOCK_OF_GET) {
                LOCK_OF_GET.notify();
            }
        } else {

            if (log.isDebugEnabled()) {     
                log.debug(new StringBuilder("No Room for ").append(src.getName()).toString());
            }

            // An object the buffer refuses is ended rather than kept, and CREATE_LEVEL is not
            // lowered here.
            src.setEnd();
        }
    }

    public void destroy(Recycleable src) {

        if (log.isDebugEnabled()) {         
            log.debug(new StringBuilder(String.valueOf(src.getName())).append(" is remove").toString());
        }

        synchronized (this) {
            // destroy() wakes no waiter; a caller blocked in getRecycleable sees the freed slot on
            // its next timed wake.
            CREATE_LEVEL--;
        }
        STACK_OF_BUFFERED_OBJECT.remove(src);
    }


    protected abstract Recycleable create(int level,int index) throws Exception;

}

/*
 * Sends real-time push messages for each SpoolInfo in spoolInfoList. For every entry it
 * initializes the shared popper, filters each line through RejectFilter when one is configured and
 * registers the line in a BufferedAgentPool keyed by the lowercased SMS_TYPE. Pools are flushed
 * after each entry and once more at the end. setTaskProperty must run first, because it fixes the
 * task id and the thread name from MSG_TYPE and MSG_TYPE_SEQ.
 */
package jupiter.auto.send.task;

import java.util.Iterator;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

public class PushRealTimeSendTask extends RealTimeSendTask {
    private static final Logger log = LoggerFactory.getLogger(PushRealTimeSendTask.class);

    public PushRealTimeSendTask() throws Exception {}

    public void setTaskProperty(Properties sendInfo) {

        TASK_PROPERTY = sendInfo;
        LIST_MAKER_CLASS_NAME = TASK_PROPERTY.getProperty("LIST_MAKER", "");

        // The nanoTime suffix goes only into the name. Tasks with MSG_TYPE "A" and MSG_TYPE_SEQ
        // "3" all share the id "PushRealTimeSendTask_A_3", but each gets a distinct name.
        String task_seq = String.valueOf(System.nanoTime());

        String msg_type     = TASK_PROPERTY.getProperty("MSG_TYPE");
        String msg_type_seq = TASK_PROPERTY.getProperty("MSG_TYPE_SEQ");

        setName("PushRealTimeSendTask_" + msg_type + "_" + msg_type_seq + "_" + task_seq);
        setTaskID("PushRealTimeSendTask_" + msg_type + "_" + msg_type_seq);
    }

    @Override
    protected synchronized void execute_ListSend() throws Exception {


        // The thread status is written before the null check, so even a task with nothing to send
        // reports E0.
        update_thread_status("E0");

        if (spoolInfoList == null) {
            log.debug(" No Real Data.... So Skip ");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("EXEC execute_ListSend");
        }
        log.info("PushRealTimeSendTask Loading get spoolInfoList is " + spoolInfoList.toString());
        Iterator<Object> it = spoolInfoList.iterator();

        while (it.hasNext()) {
            mailSpoolInfo = (SpoolInfo) it.next();

            if (mailSpoolInfo != null) {
                SPOOL_POPPER = Popper.getInstance();


                // An empty entry is skipped. A null one below returns from the whole method, so
                // later entries and the final flushAll are skipped, though earlier entries were
                // already flushed after their own loop.
                if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
                    log.debug("No Real Data.... So Skip");
                    continue;
                }

                try {
                    // An init failure is only logged here, and the loop still tries to pop lines
                    // from this entry.
                    SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
                } catch (Exception ex) {
                    log.error(getName(),ex);
                }

                if (SPOOL_POPPER == null) {
                    log.error("No Real Data.... So Skip");
                    return;
                }


                if (execute_StopCheck()) {
                    throw new SendStopException(getName() + " receive stop signal");
                }

                RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);

                String nextSpool = null;
                String domain = null;
                int spoolPatchCount = 0;
                BufferedAgentPool pool = null;

                // SMS_TYPE must be present. Unlike the test task, there is no database fallback,
                // no DONGBO suffix and no FROM_EMAIL appended.
                domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase();

                while ((nextSpool = (String)SPOOL_POPPER.next()) != null) {

                    if (nextSpool == null || nextSpool.length() < 1)
                        continue;

                    // The stop check runs on the first line of each entry and then every
                    // instance_STOP_CHECK_RECYCLE lines, because the counter restarts at 0 for
                    // every entry.
                    if ((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0) {
                        if (execute_StopCheck()) {
                            throw new SendStopException(getName() + " receive stop signal");
                        }
                    }


                    try {

                        if (domain == null) {
                            processSyntaxErrorSpool(nextSpool);
                            continue;
                        }

                        if (instanceRejectFilter != null) {

                            // SPOOL_ANALYZER is shared across lines. A filtered line is dropped,
                            // and a kept line is replaced by its single-recipient form.
                            SPOOL_ANALYZER.parse(nextSpool);

                            if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {

                                continue;
                            }

                            nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
                        }
                        

                        pool = getBufferedObjectPool(domain);
                        pool.registSpool(domain, nextSpool);


                    } catch (OutOfMemoryError outError) {
                        // After an OutOfMemoryError, the task requests a GC, waits, and passes the
                        // line to SpoolingManager.registSpool, ignoring any failure; other errors
                        // go to ErrorSpoolLogger, and the loop continues.
                        log.error("OOM error", outError);
                        System.gc();

                        try {
                            Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
                        } catch (Exception e) {}

                        try {
                            SpoolingManager.registSpool(nextSpool); 
                        } catch (Exception e) {}

                    } catch (Throwable err) {
                        log.error(getName(), err); 
                        ErrorSpoolLogger.put(nextSpool + " => send : " + err.toString());
                    }
                }

                if(log.isDebugEnabled()) {
                    log.debug("EXEC BufferedAgentPool.flushAll()");
                }
                BufferedAgentPool.flushAll();

                if (log.isDebugEnabled()) {
                    log.debug("EXEC execute_ListSend [OK]");
                }

                try {
                    // Waits 100 ms between spool entries.
                    Thread.sleep(100);
                } catch (Exception e) {}
            } else {
                log.debug("PUSH SPOOL INFO IS NULL SO SKIP..");
                return;
            }
        }
        // Reached only when every entry ran or was skipped as empty; a null entry or a null popper
        // returns before this.
        BufferedAgentPool.flushAll();
    }
}

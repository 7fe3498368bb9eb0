/*
 * Delivers buffered spools over a mail connection that is kept open and reused while consecutive
 * spools go to the same domain. For each spool, work() either resets the existing session with
 * step 99 or reconnects and repeats step 3. It then runs step 4 with the sender, step 5 for each
 * recipient, and steps 6 and 7 with the content. Any failure at the spool level goes through
 * all_error_process, which fails the current batch and also drains and fails the queued spools of
 * the same domain. A spool for a different domain is left in RCPT_TO for the main loop to pick up
 * next.
 */
package jupiter.mass.actor;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * <pre>
 * 설  명 : MGS 규격을 지원하며 도메인별로 다수의 수신자를 한 연결에서 처리하기 위한 액터
 * </pre>
 *
 */
public class StandardMultipleRcptBufferedCommunicationActor extends AbstractMultipleRcptCommunicationActor {

    /** logging */
    private static final Logger log = LoggerFactory.getLogger(StandardMultipleRcptBufferedCommunicationActor.class);

    /**
     * 생성자
     */
    public StandardMultipleRcptBufferedCommunicationActor() throws Exception{
        // Construction and buffer setup are handled entirely by the parent class.
        super();
    }

    /**
     * Left empty, so nothing extra happens when a host name is reported as blank-listed.
     */
    @Override
    protected void processBlanListHost(String hostname) {
        //아무것도 처리하지 않음
    }

    @Override
    protected void work() throws Exception {
        // Marks that no protocol step has completed yet. The reuse test below checks CURR_STEP >
        // 3, so the first spool always forces a new connection.
        CURR_STEP = -1;

        //*--[각 작업에 관한 성공여부 FALG 선언]
        boolean __RSET_SUCCESS_FLAG__ = true;
        // *-- DOMAIN 비교 기본값 "^^"

        // *--비교된 값을 기억할 버퍼
        String __NOW_DOMAIN;
        // The starting value "^^" never matches a real domain, which guarantees that the first
        // spool takes the reconnect branch.
        String __CURRENT_DOMAIN = "^^";
        boolean __RECONNECT_FLAG__ = false;

        //*--[연속 RSET-HELO 횟수 기억]
        int __RSET_SUCCESS_COUNT__ = 0;

        /*
         * DOMAIN 별 모든 RCPT_TO 를 팝업하면서
         * 같은 DOMAIN이면 RSET 후 Connect 유지하며
         * 틀린 DOMAIN이면 다시 연결한다.
        */
        SPOOL_LOOP:
        while ((null != RCPT_TO) || (null != (RCPT_TO = INNER_BUFFERED_BIN.popupNoWait()))) {

            if (log.isDebugEnabled()) {
                log("patch next spool:" + RCPT_TO.toString());
            }

            // sendState is cleared for each spool, so error checks in this iteration only see
            // failures from this spool's steps.
            sendState.reset();
            __NOW_DOMAIN = super.splitRcptInfo();

            if (__CURRENT_DOMAIN.equals(__NOW_DOMAIN)) {
                // The session is reused only when it previously got past step 3, the last log
                // level was not 4, and the previous reset succeeded. If step 99 fails, the reset
                // flag turns false and the check below forces a reconnect.
                if (CURR_STEP > 3 && sendState.getLogLevel() != 4 && __RSET_SUCCESS_FLAG__) {
                    step((short) 99, null, __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
                    if (sendState.isError()) {
                        __RSET_SUCCESS_FLAG__ = false;
                    } else {
                        __RSET_SUCCESS_FLAG__ = true;
                        __RECONNECT_FLAG__ = false;
                        __RSET_SUCCESS_COUNT__++;
                    }
                } else {
                    __RECONNECT_FLAG__ = true;
                }
            } else {
                // A change of domain always forces a new connection and clears the reset-success
                // flag.
                __CURRENT_DOMAIN = __NOW_DOMAIN;
                __RECONNECT_FLAG__ = true;
                __RSET_SUCCESS_FLAG__ = false;
            }

            if (!__RECONNECT_FLAG__ && __RSET_SUCCESS_FLAG__) {
                // *--[RSET 후 HELO 재전송이 필요한 도메인]
                if (eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(__NOW_DOMAIN) >= 0) {
                    step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
                    if (sendState.isError()) {
                        all_error_process();
                        continue;
                    }
                    super.resetConnectionTime();
                } else {
                    super.resetConnectionTime();
                }
            } else {
                // Any existing connection is closed before connecting, so a connection is never
                // reused across domains or after a failed reset.
                __RSET_SUCCESS_COUNT__ = 0;
                if (isConnect()) {
                    closeConnection();
                }

                if (log.isDebugEnabled()) {
                    log("step connect DOMAIN:" + __NOW_DOMAIN);
                }

                connect(__NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
                if (sendState.isError()) {
                    all_error_process();
                    continue;
                }

                step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
                if (sendState.isError()) {
                    all_error_process();
                    continue;
                }
            }

            // When the MGS flag is on, step 97 runs before step 4; its result is not checked here.
            if (eMsLocale.MGS_FLAG) {
                step((short) 97, RCPT_ARRAY[INDEX_OF_MAIL_FROM], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
            }

            step((short) 4, RCPT_ARRAY[INDEX_OF_MAIL_FROM], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
            if (sendState.isError()) {
                all_error_process();
                continue;
            }

            // *--[수신자별 RCPT 처리]
            Iterator iter = PARSED_RCPT_INFO.iterator();
            while (iter.hasNext()) {
                Object __NEXT_SPOOL__ = iter.next();
                // A recipient that fails to parse is removed from the list without being logged as
                // a result, so it is left out of the later success and error handling.
                if (!parseMemberInfoOnly(__NEXT_SPOOL__)) {
                    log("work.parseMemberInfoOnly fail spool:" + __NEXT_SPOOL__);
                    iter.remove();
                    continue;
                }

                step((short) 5, RCPT_ARRAY[INDEX_OF_TOKEN_ID], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);

                if (log.isDebugEnabled()) {
                    log("step rcpt done:" + RCPT_ARRAY[INDEX_OF_TOKEN_ID]);
                }

                // Log level 2 keeps the recipient. Levels 4 and 6 fail the whole spool and jump to
                // the next spool. Any other level fails only this recipient and removes it, so
                // later steps apply only to the recipients that were accepted.
                switch (sendState.getLogLevel()) {
                    case 2:
                        break;
                    case 4:
                    case 6:
                        all_error_process();
                        continue SPOOL_LOOP;
                    default:
                        error_process(RCPT_ARRAY);
                        iter.remove();
                        break;
                }
            }

            // When every recipient was rejected, steps 6 and 7 are skipped and the connection
            // stays open for the next spool.
            if (PARSED_RCPT_INFO.size() == 0) {
                continue;
            }

            step((short) 6, null, RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
            if (sendState.isError()) {
                all_error_process();
                continue;
            }

            // Step 7 sends the content taken from the last parsed recipient's RCPT_ARRAY; after
            // that, all remaining recipients are marked successful together.
            step((short) 7, RCPT_ARRAY[INDEX_OF_CONTENT], RCPT_ARRAY[INDEX_OF_DOMAIN], RCPT_ARRAY[INDEX_OF_STEP]);
            if (sendState.isError()) {
                all_error_process();
                continue;
            }

            all_success_process();

            if (log.isDebugEnabled()) {
                log("step success done:" + __NOW_DOMAIN);
            }
        }
    }

    /*
     * @see AbstractMultipleRcptCommunicationActor#all_error_process()
     */
    @Override
    protected void all_error_process() {

        // *--[SMTP전달전에 실패된 정보에 대한 작업]
        super.all_error_process();

        /*
         * 같은 도메인의 대기 Spool 실패 처리
         */
        String BASE_DOMAIN = RCPT_ARRAY[INDEX_OF_DOMAIN];
        String spool = null;
        String domain = null;
        // Each pop replaces RCPT_TO, so returning early leaves a spool for a different domain
        // there, and the outer while loop picks it up next.
        while ( (RCPT_TO = INNER_BUFFERED_BIN.popupNoWait()) != null) {
            // *--[Domain 가 같을 시에만 처리한다.]

            spool = RCPT_TO.toString();

            try {
                domain = SPOOL_ANALYZER.pickupDomain(spool);
                if (BASE_DOMAIN.equals(domain) == false) {
                    // *--[다른 도메인의 spool은 RCPT_TO에 남겨 다음 작업에서 처리]
                    return;
                }
            } catch (Exception _e_) {
                // If the domain cannot be read, draining stops and that spool stays in RCPT_TO for
                // the main loop to handle.
                log.error(getName(), _e_);
                return;
            }

            // The spool is split so that the parent's failure handling can fail its recipients; a
            // spool that cannot be split is skipped.
            domain = super.splitRcptInfo();
            if (domain == null) {
                continue;
            }

            super.all_error_process();
        }
    }
}

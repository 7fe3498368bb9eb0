package jupiter.mass.actor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * <pre>
 * 설  명 : MGS 규격을 지원하며 1:1 (메일 1건당 회원 1명) 로 보내는 액터.
 *          같은 도메인이 이어지면 RSET 후 연결을 다시 쓰고, 도메인이 바뀌면 다시 연결한다.
 * </pre>
 */
public class StandardSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private static final Logger log = LoggerFactory.getLogger(StandardSingleRcptBufferedCommunicationActor.class);

	public StandardSingleRcptBufferedCommunicationActor() throws Exception {
		super();
	}

	@Override
	protected void processBlanListHost(String hostname) {
		//아무것도 처리하지 않음
	}

	@Override
	protected void work() throws Exception {
		CURR_STEP = -1;
		// 연결된 도메인, "^^" 는 연결 없음
		String __CURRENT_DOMAIN = "^^";

		while ((null != RCPT_TO) || (null != (RCPT_TO = INNER_BUFFERED_BIN.popupNoWait()))) {
			Object __TARGET__ = RCPT_TO;
			RCPT_TO = null;
			sendState.reset();

			// 실패한 경우 시작 및 에러 결과는 parseRcptInfo 에서 남긴다.
			if (!parseRcptInfo(__TARGET__)) {
				continue;
			}
			String __NOW_DOMAIN = RCPT_ARRAY[INDEX_OF_DOMAIN];
			if (log.isDebugEnabled()) {
				log("patch next rcpt:" + RCPT_ARRAY[INDEX_OF_TOKEN_ID]);
			}

			// *--[같은 도메인이면 RSET 후 연결 유지]
			boolean __RECONNECT_FLAG__ = true;
			if (__CURRENT_DOMAIN.equals(__NOW_DOMAIN) && isConnect() && CURR_STEP > 3) {
				step((short) 99, null, __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
				__RECONNECT_FLAG__ = sendState.isError();
			}

			super.resetConnectionTime();
			start_process(RCPT_ARRAY);

			if (__RECONNECT_FLAG__) {
				if (isConnect()) {
					closeConnection();
				}
				__CURRENT_DOMAIN = __NOW_DOMAIN;
				connect(__NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
				if (sendState.isError()) {
					__CURRENT_DOMAIN = "^^";
					error_process(RCPT_ARRAY);
					continue;
				}
				step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
			} else if (eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(__NOW_DOMAIN) >= 0) {
				// *--[RSET 후 HELO 재전송이 필요한 도메인]
				step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
			}
			if (sendState.isError()) {
				error_process(RCPT_ARRAY);
				continue;
			}

			if (eMsLocale.MGS_FLAG) {
				step((short) 97, RCPT_ARRAY[INDEX_OF_MAIL_FROM], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
			}

			step((short) 4, RCPT_ARRAY[INDEX_OF_MAIL_FROM], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
			if (sendState.isError()) {
				error_process(RCPT_ARRAY);
				continue;
			}

			step((short) 5, RCPT_ARRAY[INDEX_OF_TOKEN_ID], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
			if (sendState.isError()) {
				error_process(RCPT_ARRAY);
				continue;
			}

			step((short) 6, null, __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
			if (sendState.isError()) {
				error_process(RCPT_ARRAY);
				continue;
			}

			step((short) 7, RCPT_ARRAY[INDEX_OF_CONTENT], __NOW_DOMAIN, RCPT_ARRAY[INDEX_OF_STEP]);
			if (sendState.isError()) {
				error_process(RCPT_ARRAY);
				continue;
			}

			success_process(RCPT_ARRAY);
		}
	}
}

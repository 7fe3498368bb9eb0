package pluto.common.log;

import pluto.log.Composer;
import pluto.util.convert.DelimConvertor;

/**
 * 발송 결과 로그 (send result log) 한 줄을 만든다. SmtpLogger 가 이 줄을 채널 SMTP_LOG 에 쓰고,
 * 발송 로그 분석 (moon) 이 같은 줄을 다시 읽는다.
 * <p>
 * Line layout: the {@link #FIELDS} in this fixed order, joined by {@link #DELIMITER} ('|'),
 * 19 fields, no trailing delimiter:
 * <pre>
 * STYPE|T_TYPE|T_CODE|POST_ID|M_ID|ROW_ID|OS|NOTI_FLAG|STEP|T_DATE|MX_RECORD|DELAY|TOKEN_ID|DOMAIN|WORKER|LIST_TABLE|MGS_SEQ|SERVER_ID|ETC_LOG
 * </pre>
 * Every value is written through DelimConvertor.encodeToBuffer, except M_ID, which callers put
 * already encoded (SmtpCommunicator, MQConsumer); so a reader splits on '|' and decodes every
 * field once with DelimConvertor.decodeToBuffer. A field never set is empty; a field set to null
 * holds the text NULL (Composer.setProperty). T_DATE is yyyy-MM-dd HH:mm:ss (Cal.getDate()).
 * T_TYPE 54 with T_CODE 00 is a start, 54/10 a success, 55/&lt;code&gt; an error.
 * generate_success and generate_fail write the same full line.
 */
public class DefaultComposer extends Composer {

	public static final String DELIMITER = "|";

	public static final String[] FIELDS = {
		LOG_SEND_TYPE, LOG_T_TYPE, LOG_T_CODE, LOG_MAIL_ID, LOG_MEMBER_ID, LOG_ROWID, LOG_OS, LOG_NOTI_FLAG,
		LOG_STEP, LOG_T_DATE, LOG_MX_RECORD, LOG_DELAY, LOG_TOKEN_ID, LOG_DOMAIN, LOG_WORKER, LOG_LIST_TABLE,
		LOG_MGS_SEQ, LOG_SERVER_ID, LOG_ETC_LOG
	};

	private final StringBuffer LINE = new StringBuffer(512);

	public DefaultComposer() {
	}

	/**
	 * The layout is fixed, so there are no rules to set.
	 */
	public void setComposingRules(Object rules) throws Exception {
	}

	public synchronized String generate_full() {
		LINE.setLength(0);
		for (int i = 0; i < FIELDS.length; i++) {
			if (i > 0) LINE.append(DELIMITER);
			String value = getProperty(FIELDS[i], "");
			if (LOG_MEMBER_ID.equals(FIELDS[i])) {
				LINE.append(value);
			} else {
				DelimConvertor.encodeToBuffer(LINE, value);
			}
		}
		return LINE.toString();
	}

	public String generate_success() {
		return generate_full();
	}

	public String generate_fail() {
		return generate_full();
	}

	public Object getLock() {
		return this;
	}
}

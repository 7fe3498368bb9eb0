package moon.logprocess.parser;

import java.util.Properties;

import pluto.common.log.DefaultComposer;
import pluto.log.Log;
import pluto.log.LogParser;
import pluto.log.LogProcessor;
import pluto.util.convert.DelimConvertor;

/**
 * 발송 결과 로그(SmtpLogger, DefaultComposer 가 만든 줄) 파서. 줄을 '|' 로 나누어 DefaultComposer.FIELDS
 * 순서대로 각 값을 DelimConvertor 로 한 번 풀어 넣는다. 채널의 TIME-ECHO/THREAD-ECHO 가 앞에 붙인 부분
 * (마지막 탭까지)은 버린다. 필드 수가 맞지 않으면 null(invalid log).
 * send.type(쉼표 목록, 예: "AUTO,AUTORESEND")이 있으면 그 밖의 STYPE 줄은 "SKIP STYPE=..." 문자열을
 * 돌려주어 DB 작업 없이 백업 로그에만 남긴다. parse 는 자기 자신을 돌려주므로 한 줄씩만 다룬다.
 */
public class SendLogParser extends Properties implements LogParser, Log {

	protected String SEND_TYPES = null;

	private final StringBuffer BUFFER = new StringBuffer(256);

	public void setParsingRules(Object rules) throws Exception {
		String types = ((Properties) rules).getProperty("send.type");
		SEND_TYPES = types == null ? null : "," + types.replace(" ", "") + ",";
	}

	public void setExternalLogProcessor(LogProcessor processor) throws Exception {
	}

	public Object parse(String line) throws Exception {
		clear();
		String[] values = line.substring(line.lastIndexOf('\t') + 1).split("\\|", -1);
		if (values.length != DefaultComposer.FIELDS.length) return null;

		for (int i = 0; i < values.length; i++) {
			BUFFER.setLength(0);
			DelimConvertor.decodeToBuffer(BUFFER, values[i]);
			setProperty(DefaultComposer.FIELDS[i], BUFFER.toString());
		}
		String stype = getProperty(LOG_SEND_TYPE);
		if (SEND_TYPES != null && SEND_TYPES.indexOf("," + stype + ",") < 0) return "SKIP STYPE=" + stype;
		return this;
	}
}

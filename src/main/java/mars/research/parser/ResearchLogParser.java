package mars.research.parser;

import java.net.URLDecoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.Log;
import pluto.log.LogParser;
import pluto.log.LogProcessor;

/**
 * 리서치(설문) 응답 로그 파서. 웹 서버 접근 로그 한 줄에서 응답 수신 스크립트(script.index, 기본
 * "research.html?") 뒤의 질의 문자열을 읽는다. 폼이 넣은 POST_ID, M_ID, LIST_TABLE 은 그대로,
 * emsinfo_N 숨김 필드는 건너뛰고, 나머지 "이름=값" 은 응답으로 보아 RESEARCH_VARIABLES
 * ("q1=a&amp;q2=b") 에 모으고 앞의 세 값은 ANS01..ANS03 에 둔다. 날짜 "[dd/Mon/yyyy:HH:mm:ss" 가
 * 있으면 T_DATE(yyyy-MM-dd HH:mm:ss)를 둔다. 수신 스크립트나 POST_ID 가 없으면 null.
 * parse 는 자기 자신을 돌려주므로 한 인스턴스는 한 줄씩만 다룬다.
 */
public class ResearchLogParser extends Properties implements LogParser, Log {

	private static final Logger log = LoggerFactory.getLogger(ResearchLogParser.class);

	private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";

	protected String RECEIVER_HTML = "research.html?";

	public void setParsingRules(Object rules) throws Exception {
		RECEIVER_HTML = ((Properties) rules).getProperty("script.index", RECEIVER_HTML);
	}

	public void setExternalLogProcessor(LogProcessor processor) throws Exception {
	}

	public Object parse(String src) throws Exception {
		clear();
		int idx = src.indexOf(RECEIVER_HTML);
		if (idx < 0) return null;
		String query = src.substring(idx + RECEIVER_HTML.length());
		int end = query.indexOf(' ');
		if (end >= 0) query = query.substring(0, end);

		StringBuilder vars = new StringBuilder();
		int ans = 0;
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq < 1) continue;
			String name = URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8");
			String value = URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
			if (name.equals(LOG_MAIL_ID) || name.equals(LOG_MEMBER_ID) || name.equals(LOG_LIST_TABLE)) {
				setProperty(name, value);
			} else if (!name.startsWith("emsinfo_")) {
				if (vars.length() > 0) vars.append('&');
				vars.append(name).append('=').append(value);
				if (++ans <= 3) setProperty("ANS0" + ans, value);
			}
		}
		setProperty(LOG_TR_RESEARCH_VARIABLES, vars.toString());

		int d = src.indexOf('[');
		if (d >= 0 && src.length() > d + 21) {
			String t = src.substring(d + 1, d + 21); // dd/Mon/yyyy:HH:mm:ss
			int mon = MONTHS.indexOf(t.substring(3, 6)) / 3 + 1;
			setProperty(LOG_T_DATE, t.substring(7, 11) + "-" + (mon < 10 ? "0" : "") + mon + "-" + t.substring(0, 2) + " " + t.substring(12));
		}
		if (getProperty(LOG_MAIL_ID) == null) {
			if (log.isDebugEnabled()) log.debug("no POST_ID : " + src);
			return null;
		}
		return this;
	}
}

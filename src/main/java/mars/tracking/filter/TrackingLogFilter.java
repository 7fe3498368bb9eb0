package mars.tracking.filter;

import java.util.Map;

import pluto.common.log.LogUpdatorImpl;
import pluto.log.Log;
import pluto.log.LogFilter;

/**
 * 추적 로그(파서가 만든 Map)를 거른다. POST_ID 가 없으면 "KEY IS INVALID", 추적 마감일(TC, yyyyMMdd)이
 * 지난 날의 기록(TIME_YYYYMMDD &gt; TC)이면 "OUT OF DATE LOG" 를 돌려주어 DB 작업 없이 백업 로그에
 * 남긴다. 그 밖에는 받은 객체를 그대로 돌려준다.
 */
public class TrackingLogFilter implements LogFilter, Log {

	public void setFilteringRules(Object rules) throws Exception {
	}

	public Object convert(Object obj) throws Exception {
		Map rec = (Map) obj;
		String post_id = (String) rec.get(LOG_MAIL_ID);
		if (post_id == null || post_id.trim().length() == 0) return LogUpdatorImpl.MESSAGE_INVALID_KEY;

		String close = (String) rec.get(LOG_TR_CLOSE);
		String day = (String) rec.get(LOG_TR_LOG_DATE);
		if (close != null && day != null && close.length() >= 8 && day.compareTo(close.substring(0, 8)) > 0) {
			return LogUpdatorImpl.MESSAGE_OUT_DATE_FAIL;
		}
		return obj;
	}
}

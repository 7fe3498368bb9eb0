package pluto.common.log;

import java.util.Enumeration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogUpdator;

/**
 * 로그를 발송 타입과 종류(STYPE_KIND, 예: BULK_O)를 키로 하는 type.&lt;key&gt;.class 업데이터에 넘긴다. 키의
 * 업데이터가 없으면 type.DEFAULT.class 에 넘긴다. type.PRE_&lt;KIND&gt;.class 가 있으면 그 종류의 로그는 먼저
 * 그 업데이터를 거친다(실패는 기록만 하고 업데이트는 계속한다).
 */
public class LogTypeSwitchUpdator extends LogTypeUpdatorImpl {
	private static final Logger log = LoggerFactory.getLogger(LogTypeSwitchUpdator.class);

	public void setUpdateRules(Object tmp) throws Exception {
		super.setUpdateRules(tmp);
		for (Enumeration eNum = TYPE_UPDATE_HASH.elements(); eNum.hasMoreElements();) {
			((LogUpdator) eNum.nextElement()).setUpdateRules(tmp);
		}
	}

	public String update(Object obj) throws Exception {
		Map map = (Map) obj;
		LogUpdator pre = (LogUpdator) TYPE_UPDATE_HASH.get("PRE_" + map.get("KIND"));
		if (pre != null) {
			try {
				pre.update(obj);
			} catch (Exception e) {
				log.error(getName(), e);
			}
		}
		LogUpdator updator = (LogUpdator) TYPE_UPDATE_HASH.get(map.get("STYPE") + "_" + map.get("KIND"));
		return (updator == null ? (LogUpdator) TYPE_UPDATE_HASH.get("DEFAULT") : updator).update(obj);
	}
}

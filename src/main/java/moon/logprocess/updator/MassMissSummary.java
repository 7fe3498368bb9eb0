package moon.logprocess.updator;

import java.util.Hashtable;
import java.util.Properties;

import moon.logprocess.task.JupiterAnalyzerMainTask;

import pluto.db.eMsStatement;
import pluto.util.StringUtil;

/**
 * 첫 회차에 update_point.info 이후 이미 반영된 로그 줄을 다시 읽어 도메인/스케줄 건수만 다시 쌓는다
 * (리스트 테이블은 건드리지 않는다). 건수 규칙은 MassSendSepCodeLogUpdatorPps.update 와 같다. 재시도
 * 줄(STEP &gt; 0)은 이전 코드가 리스트 테이블에 더 이상 없으므로 스케줄 건수에 넣지 않는다.
 * PRC_TARGET(mass.summary.type)이 DOMAIN 이면 도메인만, SCHEDULE 이면 스케줄만, 그 밖에는 둘 다 쌓는다.
 */
public class MassMissSummary {

	public String summary(Object obj, eMsStatement stmt) throws Exception {
		return count((Properties) obj, JupiterAnalyzerMainTask.MASS_DOMAIN_PPT, JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT,
				"MASS", JupiterAnalyzerMainTask.PRC_TARGET);
	}

	protected String count(Properties rec, Hashtable domains, Hashtable schedules, String engine, String target) {
		String type = rec.getProperty("T_TYPE");
		String code = rec.getProperty("T_CODE");
		String post_id = rec.getProperty("POST_ID");
		boolean domain = !"SCHEDULE".equals(target);
		boolean schedule = !"DOMAIN".equals(target);

		if (domain && !code.equals("--") && !StringUtil.isNull(rec.getProperty("DOMAIN"))) {
			String key = rec.getProperty("DOMAIN") + "_" + rec.getProperty("T_DATE_YYYYMMDD");
			DomainUpdateBean bean = (DomainUpdateBean) domains.get(key);
			if (bean == null) {
				bean = new DomainUpdateBean(rec.getProperty("DOMAIN"), rec.getProperty("T_DATE_YYYYMMDD"));
				domains.put(key, bean);
			}
			bean.addCodeCnt(engine, code);
			bean.addDur(engine, code, rec.getProperty("DELAY"));
		}

		int step = 0;
		try { step = Integer.parseInt(rec.getProperty("STEP")); } catch (Exception e) {}
		if (!schedule || step != 0) return "SKIP";

		ScheduleTblBean st = (ScheduleTblBean) schedules.get(post_id);
		if (st == null) {
			st = new ScheduleTblBean(post_id);
			schedules.put(post_id, st);
		}
		if (type.equals("54") && code.equals("--")) {
			st.addPush();
			return "START";
		}
		if (type.equals("55") && !code.equals("00")) {
			st.addErrorCnt(code);
			st.addFailCnt();
			return "FIRST ERROR";
		}
		return "OK";
	}
}

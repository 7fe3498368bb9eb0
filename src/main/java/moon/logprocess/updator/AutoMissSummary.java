/*
 * Counts one parsed automatic-send log record into AutoAnalyzerMainTask's shared domain and
 * schedule tables, using the inherited counting rules unchanged.
 */
package moon.logprocess.updator;

import java.util.Properties;

import moon.logprocess.task.AutoAnalyzerMainTask;

import pluto.db.eMsStatement;

/**
 * 자동 발송용 MassMissSummary: AutoAnalyzerMainTask 의 AUTO_DOMAIN_PPT / AUTO_SCHEDULE_PPT 에 쌓는다.
 */
public class AutoMissSummary extends MassMissSummary {

	@Override
	public String summary(Object obj, eMsStatement stmt) throws Exception {
		// The engine label AUTO tags the per-domain code counts and delays.
		return count((Properties) obj, AutoAnalyzerMainTask.AUTO_DOMAIN_PPT, AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT,
				"AUTO", AutoAnalyzerMainTask.PRC_TARGET);
	}
}

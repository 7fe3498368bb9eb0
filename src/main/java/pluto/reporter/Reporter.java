package pluto.reporter;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.ReportMessageManager;
import pluto.util.StringConvertUtil;

/**
 * 호출자가 정의된 Report Key를 통해서 Report를 생성하는 추상 클래스
 * 
 */
public abstract class Reporter {

	private final static Logger log = LoggerFactory.getLogger(Reporter.class);

	protected Reporter() {
	}

	/**
	 * One process-wide reporter. init must run before any report call.
	 */
	protected static Reporter inter_reporter = null;

	/**
	 * report.class must name a Reporter subclass with a no-argument constructor. Each call
	 * replaces the previous reporter, and inner_init receives the same Properties.
	 */
	public static synchronized void init(Object prop) throws Exception {
		Properties tmp = (Properties) prop;
		String class_name = tmp.getProperty("report.class");
		inter_reporter = (Reporter) Class.forName(class_name).newInstance();
		inter_reporter.inner_init(tmp);
	}
	
	/**
	 * 리포트 메시지 처리 메서드
	 * 
	 * @param POST_ID ID
	 * @param Agent 에이전트명
	 * @param key key
	 * @param message 메시지
	 */
	public static void report(String POST_ID, String Agent, String key,
			Throwable message) {
		// The key is translated through ReportMessageManager, and the resulting text is passed to
		// push as CODE.
		String report_string = ReportMessageManager.getProperty(key);
		String report_result = inter_reporter.push(POST_ID, Agent,
				report_string, message);
		log.info(report_string + " report => " + report_result);
	}
	
	/**
	 * 
	 * 리포트 메시지 처리 메서드
	 * 
	 * @param POST_ID ID
	 * @param Agent 에이전트명
	 * @param key key
	 * @param message 메시지
	 */
	public static void report(String POST_ID, String Agent, String key,
			String message) {
		String report_string = ReportMessageManager.getProperty(key);
		String report_result = inter_reporter.push(POST_ID, Agent,
				report_string, message);
		log.info(report_string + " report => " + report_result);
	}

	/**
	 * 리포트 메시지 처리 메서드
	 * @param prop 프로퍼티 셋
	 * @param message 메시지
	 */
	public static void report(Properties prop, String message) {
		String report_result = inter_reporter.push(prop, message);
		log.info(message + " report => " + report_result);
	}
	
	/**
	 * Converts the Throwable to a string and delegates, so subclasses implement only the String
	 * forms.
	 */
	public String push(String POST_ID, String Agent, String CODE, Throwable message) {
		return push(POST_ID, Agent, CODE, StringConvertUtil.exToString(message));
	}

	public abstract void inner_init(Properties prop) throws Exception;
	public abstract String push(Properties prop, String message);
	public abstract String push(String POST_ID, String Agent, String CODE, String message);
}

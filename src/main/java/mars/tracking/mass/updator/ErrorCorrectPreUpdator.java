/*
 * Configures a TargetSelectResultUpdator with one target-check query and two result-update query
 * lists from the WINDFORCE_ERROR_CORRECT group, loaded once at class load. The static init call
 * sets which send types are processed. update passes a record to the inherited logic only when its
 * STYPE value occurs in that setting, and otherwise returns NONE.
 */
package mars.tracking.mass.updator;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetSelectResultUpdator;
import pluto.config.SqlManager;

public class ErrorCorrectPreUpdator extends TargetSelectResultUpdator {

	/** LOGGER */
	private static final Logger log = LoggerFactory.getLogger(ErrorCorrectPreUpdator.class);

	protected static String 	_QUERY_TARGET_CHECK	=	null;
	
	protected static List 			_QUERY_UPDATE_LIST_RESULT_QUERYS 	= null;
	
	protected static List 			_QUERY_UPDATE_COMMON_RESULT_QUERYS 	= null;

	static{
		try {
			// Any lookup failure logs the message and ends the JVM with status 1.
			_QUERY_TARGET_CHECK =	SqlManager.getQuery("WINDFORCE_ERROR_CORRECT","QUERY_TARGET_CHECK");			
			_QUERY_UPDATE_LIST_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_ERROR_CORRECT","QUERY_UPDATE_LIST_RESULT_QUERYS");
			_QUERY_UPDATE_COMMON_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_ERROR_CORRECT","QUERY_UPDATE_COMMON_RESULT_QUERYS");
		} catch ( Exception e ){
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Shared by all instances. Before init runs, the default single space lets through only STYPE
	 * values that are substrings of " ", such as "" or " ".
	 */
	protected static String 	CHECK_INDEX = " ";
	
	/**
	 * @param tmp
	 */
	public final static void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;
		// This is a substring test, not a token match. With check.index "AB", the STYPE values
		// "A", "B" and "AB" all pass, while "C" returns NONE.
		CHECK_INDEX = prop.getProperty("check.index", " ");
		log.isDebugEnabled();
	}
	
	/**
	 * 쿼리 정보를 설정한다.
	 */
	public ErrorCorrectPreUpdator() {
		QUERY_TARGET_CHECK					=  _QUERY_TARGET_CHECK;
		QUERY_UPDATE_LIST_RESULT_QUERYS			= _QUERY_UPDATE_LIST_RESULT_QUERYS;
		QUERY_UPDATE_COMMON_RESULT_QUERYS		= _QUERY_UPDATE_COMMON_RESULT_QUERYS;
	}

	@Override
	public String update(Object logMap) throws Exception {
		Map prop = (Map) logMap;
		String __SEND_TYPE__ = (String) prop.get("STYPE");
		// If STYPE is missing, the value is null and indexOf(null) throws NullPointerException.
		if (CHECK_INDEX.indexOf(__SEND_TYPE__) < 0 ) {
			return "NONE";
		}
		return super.update(logMap);
	}
}

/*
 * Configures a TargetCheckResultUpdator with one target-check query and two result-update query
 * lists from the WINDFORCE_DUR group, all loaded once at class load. update skips the inherited
 * processing for records with a blank DT property and returns a fixed marker instead.
 */
package mars.tracking.mass.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetCheckResultUpdator;
import pluto.config.SqlManager;

public class DurUpdator extends TargetCheckResultUpdator {

	/** LOGGER */
	private static final Logger log = LoggerFactory.getLogger(DurUpdator.class);

	protected static String 	_QUERY_TARGET_CHECK	=	null;
	
	protected static List 			_QUERY_UPDATE_LIST_RESULT_QUERYS 	= null;
	
	protected static List 			_QUERY_UPDATE_COMMON_RESULT_QUERYS 	= null;

	static{
		try {
			// If any of the three lookups throws, the message is logged and the JVM exits with
			// status 1, and the remaining lookups are not tried.
			_QUERY_TARGET_CHECK =	SqlManager.getQuery("WINDFORCE_DUR","QUERY_TARGET_CHECK");		
			_QUERY_UPDATE_LIST_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_DUR","QUERY_UPDATE_LIST_RESULT_QUERYS");
			_QUERY_UPDATE_COMMON_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_DUR","QUERY_UPDATE_COMMON_RESULT_QUERYS");
		} catch ( Exception e ){
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * 쿼리 정보를 설정한다.
	 */
	public DurUpdator() {
		// Copies the static queries into the inherited fields, so all instances share the same
		// query objects.
		QUERY_TARGET_CHECK					=  _QUERY_TARGET_CHECK;
		QUERY_UPDATE_LIST_RESULT_QUERYS			= _QUERY_UPDATE_LIST_RESULT_QUERYS;
		QUERY_UPDATE_COMMON_RESULT_QUERYS		= _QUERY_UPDATE_COMMON_RESULT_QUERYS;
		log.isDebugEnabled();
	}
	
	@Override
	public String update(Object obj) throws Exception {
		// The argument must be a java.util.Properties, or this line throws ClassCastException. For
		// example, a DT of "  " trims to length 0, so the method returns "DUR OPEN" without
		// calling super.update.
		String test = ((Properties)obj).getProperty("DT");
		if ( test == null || test.trim().length() < 1  ){
			return "DUR OPEN";
		}
		return super.update(obj);
	}
	
}

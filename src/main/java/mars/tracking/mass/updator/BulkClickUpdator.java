/*
 * Supplies TargetQueryListUpdator with a click update query list. The list is read once from
 * SqlManager at class load and handed to each new instance.
 */
package mars.tracking.mass.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetQueryListUpdator;
import pluto.config.SqlManager;

/**
 * BulkUpdator 생성
 *
 */
public class BulkClickUpdator extends TargetQueryListUpdator {
	
	private static final Logger log = LoggerFactory.getLogger(BulkClickUpdator.class);
	
	protected static List _QUERY_UPDATE_QUERYS 	= null;
	
	/**
	 * 초기로드에 쿼리정보를 일괄로딩을 한다.
	 */
	static{
		log.info("[ init ] BulkClickUpdator Query initialize .... ");
		try {
			// Group WINDFORCE_CLICK, key QUERY_BULK_UPDATE_LIST. Any failure logs the message and
			// ends the JVM with status 1 instead of continuing.
			_QUERY_UPDATE_QUERYS = SqlManager.getMultiQuery("WINDFORCE_CLICK","QUERY_BULK_UPDATE_LIST");
		} catch ( Exception e ){
			log.error(e.getMessage());
			System.exit(1);
		}
		
		log.info("[ init ] BulkClickUpdator Query initialize .... [OK]");
	}
	
	/**
	 * 쿼리 정보를 로딩한다.
	 */
	public BulkClickUpdator() {
		// Every instance gets a reference to the same static list, not a copy.
		QUERY_UPDATE_QUERYS 		= _QUERY_UPDATE_QUERYS;
		log.isDebugEnabled();
	}
}

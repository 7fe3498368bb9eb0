/*
 * Supplies TargetQueryListUpdator with the open-info update query list from the MASS_RESEND group.
 * The list is read once at class load and shared by every instance.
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
public class MassResendOpenUpdator extends TargetQueryListUpdator {
	
	private static final Logger log = LoggerFactory.getLogger(MassResendOpenUpdator.class);
	
	protected static List _QUERY_UPDATE_QUERYS 	= null;
	
	/**
	 * 초기로드에 쿼리정보를 일괄로딩을 한다.
	 */
	static{
		log.info("[ init ] BulkOpenUpdator Query initialize .... ");
		try {
			// A lookup failure logs the message and ends the JVM with status 1.
			_QUERY_UPDATE_QUERYS = SqlManager.getMultiQuery("MASS_RESEND","QUERY_UPDATE_OPEN_INFO");
		} catch ( Exception e ){
			log.error(e.getMessage());
			System.exit(1);
		}
		
		log.info("[ init ] BulkOpenUpdator Query initialize .... [OK]");
	}
	
	/**
	 * 쿼리 정보를 로딩한다.
	 */
	public MassResendOpenUpdator() {
		// Gives the inherited field the shared static list, the same object for every instance.
		QUERY_UPDATE_QUERYS 		= _QUERY_UPDATE_QUERYS;
		log.isDebugEnabled();
	}
}

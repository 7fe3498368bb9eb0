/*
 * Supplies the click-update query list for automatic resends. The list is fetched once per class
 * load into a static field, and each constructor hands that same list to the inherited
 * QUERY_UPDATE_QUERYS field.
 */
package mars.tracking.auto.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetQueryListUpdator;
import pluto.config.SqlManager;

public class AutoResendClickUpdator extends TargetQueryListUpdator {

	private static final Logger log = LoggerFactory.getLogger(AutoResendClickUpdator.class);

    protected static List _QUERY_UPDATE_QUERYS = null;
	
	static {
		log.info("[ init ] BulkClickUpdator Query initialize .... ");
		try {
			_QUERY_UPDATE_QUERYS  = SqlManager.getMultiQuery("AUTO_RESEND", "QUERY_UPDATE_CLICK_INFO");
		} catch (Exception e) {
			// If the lookup fails, System.exit(1) ends the whole JVM, so no instance is ever built
			// with a null list.
			log.error(e.getMessage());
			System.exit(1);
		}		
		log.info("[ init ] BulkClickUpdator Query initialize .... [OK]");
	}	

	public AutoResendClickUpdator() {
		QUERY_UPDATE_QUERYS = _QUERY_UPDATE_QUERYS;
		
		log.isDebugEnabled();
	}			
}

/*
 * Loads the SQL for an open-tracking updater built on TargetSecondCheckSwitchUpdator and passes it
 * to that base class. A static initializer fetches nineteen statements once per class load: eight
 * from the JUPITER_OPEN section for the default path, eight matching _MOBILE variants from the
 * same section, and three from WINDFORCE_OPEN. Each constructor call then copies every static
 * value into the inherited field of the same name, so all instances share the same query strings
 * and lists. Any lookup failure stops the JVM before an instance can exist.
 */
package mars.tracking.auto.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetSecondCheckSwitchUpdator;
import pluto.config.SqlManager;

public class OpenUpdator extends TargetSecondCheckSwitchUpdator {

	private static final Logger log = LoggerFactory.getLogger(OpenUpdator.class);

	/**
	 * The two check statements are single strings read with getQuery. The List fields below are
	 * read with getMultiQuery.
	 */
	protected static String _QUERY_FIRST_CHECK = null;
    protected static String _QUERY_SECOND_CHECK = null;

    protected static List _QUERY_UPDATE_FIRST_OK_COMMON_INFO = null;
    protected static List _QUERY_INSERT_FIRST_OK_LIST_INFO = null;
    
    protected static List _QUERY_UPDATE_SECOND_OK_COMMON_INFO = null;
    protected static List _QUERY_UPDATE_SECOND_OK_LIST_INFO = null;
    
    protected static List _QUERY_UPDATE_FINAL_COMMON_INFO = null;
    protected static List _QUERY_UPDATE_FINAL_LIST_INFO = null;

    /* Mobile */
    protected static String _QUERY_FIRST_CHECK_MOBILE = null;
    protected static String _QUERY_SECOND_CHECK_MOBILE = null;

    protected static List _QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
    protected static List _QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
    
    protected static List _QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
    protected static List _QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;
    
    protected static List _QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
    protected static List _QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = null;
    
    /* update open list */
    protected static String _UPDATE_OPEN_LIST = null;
    
    /* windforce recording */
    protected static String _INSERT_OPEN_LIST 	 = null;
    /**
     * This field, along with _INSERT_OPEN_LIST and _UPDATE_OPEN_LIST, is a single statement read
     * from the WINDFORCE_OPEN section rather than JUPITER_OPEN.
     */
    protected static String _INSERT_OPEN_OPTIMIZ = null;
    
	static {
		log.info("[ init ] OpenUpdator Query initialize .... ");
		try {
			// Lookups run in declaration order. If one throws, every field after it stays null,
			// but the catch below exits the process, so no instance ever sees that partial state.
			_QUERY_FIRST_CHECK 						= SqlManager.getQuery("JUPITER_OPEN", "QUERY_FIRST_CHECK");
			_QUERY_SECOND_CHECK 					= SqlManager.getQuery("JUPITER_OPEN", "QUERY_SECOND_CHECK");
			_QUERY_UPDATE_FIRST_OK_COMMON_INFO 		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_FIRST_OK_COMMON_INFO");
			_QUERY_INSERT_FIRST_OK_LIST_INFO		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_INSERT_FIRST_OK_LIST_INFO");
			_QUERY_UPDATE_SECOND_OK_COMMON_INFO		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_SECOND_OK_COMMON_INFO");
			_QUERY_UPDATE_SECOND_OK_LIST_INFO 		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_SECOND_OK_LIST_INFO");
			_QUERY_UPDATE_FINAL_COMMON_INFO 		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_FINAL_COMMON_INFO");
			_QUERY_UPDATE_FINAL_LIST_INFO			= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_FINAL_LIST_INFO");
			
			_QUERY_FIRST_CHECK_MOBILE 						= SqlManager.getQuery("JUPITER_OPEN", "QUERY_FIRST_CHECK_MOBILE");
			_QUERY_SECOND_CHECK_MOBILE 					    = SqlManager.getQuery("JUPITER_OPEN", "QUERY_SECOND_CHECK_MOBILE");
			_QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE 		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE");
			_QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE			= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE");
			_QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE");
			_QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE 		= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE");
			_QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE 		    = SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE");
			_QUERY_UPDATE_FINAL_LIST_INFO_MOBILE			= SqlManager.getMultiQuery("JUPITER_OPEN", "QUERY_UPDATE_FINAL_LIST_INFO_MOBILE");						
			
			_UPDATE_OPEN_LIST = SqlManager.getQuery("WINDFORCE_OPEN", "UPDATE_OPEN_LIST");
			
			_INSERT_OPEN_LIST 	 	= SqlManager.getQuery("WINDFORCE_OPEN", "INSERT_OPEN_LIST");
			_INSERT_OPEN_OPTIMIZ 	= SqlManager.getQuery("WINDFORCE_OPEN", "INSERT_OPEN_OPTIMIZ");						
		} catch (Exception e) {
			// Only the exception message is logged before System.exit(1) ends the JVM with status
			// 1. Class initialization never completes, and no caller gets a chance to recover.
			log.error(e.getMessage());
			System.exit(1);
		}		
		log.info("[ init ] OpenUpdator Query initialize .... [OK]");
	}

	public OpenUpdator() {
		// Each static value goes into the field of the same name without the leading underscore.
		// Those fields are not declared here, so they come from TargetSecondCheckSwitchUpdator or
		// its ancestors.
		QUERY_FIRST_CHECK = _QUERY_FIRST_CHECK; 
		QUERY_SECOND_CHECK = _QUERY_SECOND_CHECK;
		
		QUERY_UPDATE_FIRST_OK_COMMON_INFO = _QUERY_UPDATE_FIRST_OK_COMMON_INFO;		
		QUERY_INSERT_FIRST_OK_LIST_INFO = _QUERY_INSERT_FIRST_OK_LIST_INFO;
		
		QUERY_UPDATE_SECOND_OK_COMMON_INFO = _QUERY_UPDATE_SECOND_OK_COMMON_INFO;
		QUERY_UPDATE_SECOND_OK_LIST_INFO = _QUERY_UPDATE_SECOND_OK_LIST_INFO;
		
		QUERY_UPDATE_FINAL_COMMON_INFO = _QUERY_UPDATE_FINAL_COMMON_INFO;
		QUERY_UPDATE_FINAL_LIST_INFO = _QUERY_UPDATE_FINAL_LIST_INFO;
       
		// The mobile variants are assigned the same way, so every instance carries both the
		// default and the mobile query sets.
		QUERY_FIRST_CHECK_MOBILE = _QUERY_FIRST_CHECK_MOBILE; 
		QUERY_SECOND_CHECK_MOBILE = _QUERY_SECOND_CHECK_MOBILE;
		
		QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = _QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE;
		QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = _QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE;
		
		QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = _QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE;
		QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = _QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE;
		
		QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = _QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE;
		QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = _QUERY_UPDATE_FINAL_LIST_INFO_MOBILE;
		
		UPDATE_OPEN_LIST = _UPDATE_OPEN_LIST;
		
		INSERT_OPEN_LIST = _INSERT_OPEN_LIST;
		INSERT_OPEN_OPTIMIZ = _INSERT_OPEN_OPTIMIZ;
				
		log.isDebugEnabled();
	}	
}

/*
 * Applies resend log records. update splits M_ID and picks one of three query lists, loaded once
 * per class, by T_TYPE and T_CODE. It runs that list through executeUpdateList and returns a
 * status label.
 */
package jupiter.mass.log.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;

public class ResendLogUpdator extends LogUpdatorImpl {

    private static final Logger log = LoggerFactory
            .getLogger(ResendLogUpdator.class);

    protected static List QUERY_UPDATE_START = null;

    protected static List QUERY_UPDATE_SUCCESS = null;

    protected static List QUERY_UPDATE_FAIL = null;

    static {
        try {

            QUERY_UPDATE_START = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_START");

            QUERY_UPDATE_SUCCESS = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_SUCCESS");

            QUERY_UPDATE_FAIL = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_FAIL");

        } catch ( Exception e ) {
            log.error("query error {}", e.getMessage());
            // The process exits with status 1 if loading any of the three query lists throws.
            System.exit(1);
        }
    }

    public ResendLogUpdator() {

        this.setName("ResendLogUpdator");

        if ( log.isDebugEnabled() ) {

        }

    }

    @Override
    public String update(Object obj) throws Exception {

        Properties __LOG_DATA__ = (Properties) obj;
        String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
        String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");
       
        // "abc^3" becomes M_ID "abc" and WORK_SEQ "3"; without "^", substring throws and the
        // exception reaches the caller.
        int pos = __LOG_DATA__.getProperty("M_ID").indexOf("^");
        String mId = __LOG_DATA__.getProperty("M_ID").substring(0, pos);
        String workSeq = __LOG_DATA__.getProperty("M_ID").substring(pos + 1);
        
        __LOG_DATA__.setProperty("M_ID", mId);
        __LOG_DATA__.setProperty("WORK_SEQ", workSeq);

        // Type 54 is a start with code "--" and a success with "00"; type 55 is a failure whatever
        // the code. Anything else returns "NO UPDATE" with M_ID already rewritten.
        if ( __T_TYPE__.equals("54") && __T_CODE__.equals("--") ) {

            this.executeUpdateList(QUERY_UPDATE_START, __LOG_DATA__);

            return "START";

        } else if ( __T_TYPE__.equals("54") && __T_CODE__.equals("00") ) {

            this.executeUpdateList(QUERY_UPDATE_SUCCESS, __LOG_DATA__);

            return "SUCCESS OK";

        } else if ( __T_TYPE__.equals("55") ) {

            this.executeUpdateList(QUERY_UPDATE_FAIL, obj);

            return "ERROR OK";
        }

        return "NO UPDATE";
    }

}

/*
 * Runs every configured query template against the log object in list order and reports "OK" once
 * all succeed; a failing query throws instead.
 */
package pluto.common.log;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 주어진 질의문들을 업데이트한다.
 *
 */

public class TargetQueryListUpdator extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(TargetQueryListUpdator.class);
    protected List QUERY_UPDATE_QUERYS = null ;

    public TargetQueryListUpdator() {
        if(log.isDebugEnabled()) {
        	;
        }
    }


    public String update(Object obj) throws Exception {
      executeUpdateList( this.QUERY_UPDATE_QUERYS  , obj) ;
      return "OK" ;
    }
}

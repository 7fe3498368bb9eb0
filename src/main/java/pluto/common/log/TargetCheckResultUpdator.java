/*
 * Runs a check query and, only if it affects at least one row, runs the list-result queries and
 * then the common-result queries against the same log object.
 */
package pluto.common.log;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetCheckResultUpdator extends LogUpdatorImpl{
    private static final Logger log = LoggerFactory.getLogger(TargetCheckResultUpdator.class);
    
    /**
     * 조건 조회.
     *
     */

    protected String QUERY_TARGET_CHECK= null ;

    /**
     * 목록 결과를 업데이트한다.
     *
     */

    protected List QUERY_UPDATE_LIST_RESULT_QUERYS = null ;

    /**
     * 공통 로그를 업데이트 한다.
     *
     */

    protected List QUERY_UPDATE_COMMON_RESULT_QUERYS = null;
    
    public TargetCheckResultUpdator() {
        if(log.isDebugEnabled()) {
        	;
        }
    }


    public String update(Object obj) throws Exception {
        int count = this.executeUpdate(QUERY_TARGET_CHECK , obj) ;

        // Zero affected rows stops here and skips both lists; any nonzero count continues.
        if(count ==0) {
            return "CONDITION FAIL" ;
        }

        executeUpdateList(QUERY_UPDATE_LIST_RESULT_QUERYS , obj) ;
        executeUpdateList(QUERY_UPDATE_COMMON_RESULT_QUERYS , obj) ;

        return "OK" ;
    }
}

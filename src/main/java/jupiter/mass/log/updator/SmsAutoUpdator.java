/*
 * Applies SMS send results for auto sends. init_con opens a connection and prepares one update per
 * monthly AUTO list table, 01 to 05, plus a queue-log update bound to the given table. update
 * splits POST_ID and MEMBER_ID into separate fields and, for one MEMBER_ID form, runs the matching
 * monthly update. It then writes the queue log with CHECK_FLAG Y, or F after a failure. release
 * closes the statements and recycles the connection, and init_con must precede update.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class SmsAutoUpdator extends SmsUpdator {

    private static final Logger log = LoggerFactory.getLogger(SmsAutoUpdator.class);
 
    private static String AUTO_LIST_TABLE = "TMS_AUTO_SEND_LIST_";

    protected eMsConnection UPDATOR_CONNECTION = null;

    /**
     * One prepared update per monthly table, chosen per row by getPps.
     */
    private eMsPreparedStatement SEND_LIST_PSTMT_01 = null;
    private eMsPreparedStatement SEND_LIST_PSTMT_02 = null;
    private eMsPreparedStatement SEND_LIST_PSTMT_03 = null;
    private eMsPreparedStatement SEND_LIST_PSTMT_04 = null;
    private eMsPreparedStatement SEND_LIST_PSTMT_05 = null;

    private eMsPreparedStatement SMS_QUE_LOG_PSTMT = null;
    private String UPDATE_TMS_SMS_LIST_N = null;
    private String UPDATE_TMS_SMS_QUE_LOG = null;

    public SmsAutoUpdator()  {
        UPDATE_TMS_SMS_LIST_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_SMS_LIST_N");
        UPDATE_TMS_SMS_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_SMS_QUE_LOG");
    }

    /**
     * Substitutes each month's AUTO table name for @{LIST_TABLE} in the list update and
     * queLogTable for @{SMS_LIST_TABLE} in the queue-log update. The ${...} placeholders are left
     * for per-row values.
     */
    public void init_con(String queLogTable) throws Exception {
        String listTable = "";

        String query = this.UPDATE_TMS_SMS_LIST_N;
        try {
            UPDATOR_CONNECTION = ConnectionPool.getConnection();
  
            // 월별 list table(01~05) 마다 statement 준비
            for (int i = 1; i <= 5; i++) {
                listTable = getMonthListTableName(Integer.toString(i), "AUTO");
                
                query = ppsParseSQL(this.UPDATE_TMS_SMS_LIST_N, "LIST_TABLE", listTable, "@{", "}");
                
                if(i==1){
                    SEND_LIST_PSTMT_01 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
                }
                if(i==2){
                    SEND_LIST_PSTMT_02 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
                }
                if(i==3){
                    SEND_LIST_PSTMT_03 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
                }
                if(i==4){
                    SEND_LIST_PSTMT_04 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
                }
                if(i==5){
                    SEND_LIST_PSTMT_05 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
                }
                
                
            }

            // The substituted text overwrites the field, so a later init_con on this instance
            // finds no placeholder.
            UPDATE_TMS_SMS_QUE_LOG = ppsParseSQL(this.UPDATE_TMS_SMS_QUE_LOG, "SMS_LIST_TABLE", queLogTable, "@{", "}");
            this.SMS_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(this.UPDATE_TMS_SMS_QUE_LOG, "${", "}");



        } catch ( Exception e ) {
            log.error("sms que log update error", e);
            // The failure is logged, the statements and connection are released, and the
            // exception is rethrown to the caller.
            this.release();
            throw e;
        }
    }

    /**
     * Skips statements that were never prepared, so it also serves after a partial init_con.
     */
    public void release() throws Exception {

        if ( SEND_LIST_PSTMT_01 != null ) {
            SEND_LIST_PSTMT_01.close();
        }
        if ( SEND_LIST_PSTMT_02 != null ) {
            SEND_LIST_PSTMT_02.close();
        }
        if ( SEND_LIST_PSTMT_03 != null ) {
            SEND_LIST_PSTMT_03.close();
        }
        if ( SEND_LIST_PSTMT_04 != null ) {
            SEND_LIST_PSTMT_04.close();
        }
        if ( SEND_LIST_PSTMT_05 != null ) {
            SEND_LIST_PSTMT_05.close();
        }
        
        if ( SMS_QUE_LOG_PSTMT != null ) {
            SMS_QUE_LOG_PSTMT.close();
        }
        if ( UPDATOR_CONNECTION != null ) {
            UPDATOR_CONNECTION.recycle();
        }

    }

    /**
     * Any exception is logged and the queue-log row is written again with CHECK_FLAG F; only a
     * failure of that second write reaches the caller.
     */
    public void update(Properties smsSendResultValue, String list_table) throws Exception  {
        boolean testFlag = false;
        String postid = smsSendResultValue.getProperty("POST_ID");
        String mId = smsSendResultValue.getProperty("MEMBER_ID");
        
        try {
        
            smsSendResultValue.setProperty("CHECK_FLAG", "Y");
            smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);   
           
            /**
             * POST_ID, MEMBER_ID split
             */
            postid = smsSendResultValue.getProperty("POST_ID");      
            int posPostid = postid.indexOf("_");
 
            // "W_12" gives WORKDAY "W" and SEQNO "12"; a POST_ID without an underscore throws
            // here, and the row is recorded with CHECK_FLAG F.
            String workday = postid.substring(0,posPostid);
            String seqno = postid.substring(posPostid+1);
 
            smsSendResultValue.setProperty("WORKDAY", workday);
            smsSendResultValue.setProperty("SEQNO", seqno);
 
            // MEMBER_ID 가 M_ID*WORK_SEQ 형식인 경우
            if ( smsSendResultValue.getProperty("MEMBER_ID").indexOf("*") > 0 ) {
                
                // "user1*7" gives M_ID "user1" and WORK_SEQ "7"; this form skips the monthly
                // update and only writes the queue log.
                int pos = smsSendResultValue.getProperty("MEMBER_ID").indexOf("*");
                
                String mid = smsSendResultValue.getProperty("MEMBER_ID").substring(0, pos);
                String workSeq = smsSendResultValue.getProperty("MEMBER_ID").substring(pos+1);
            
                smsSendResultValue.setProperty("M_ID", mid);
                smsSendResultValue.setProperty("WORK_SEQ", workSeq);
               
            }else{      
                
                // "user1_3" gives M_ID "user1" and M_ID_SEQ "3"; the row's LIST_TABLE property
                // then picks the monthly statement.
                int pos = mId.indexOf("_");
                String mid = mId.substring(0, pos);
                String midSeq = mId.substring(pos+1);
               
                smsSendResultValue.setProperty("M_ID", mid);
                smsSendResultValue.setProperty("M_ID_SEQ", midSeq);

                getPps( smsSendResultValue.getProperty("LIST_TABLE")).executeUpdate(smsSendResultValue);
              
            }
            
            SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
          
       }
       catch ( Exception e ) {
            e.printStackTrace();
            
            log.error("SmsAutoUpdator {}", "update", e);
            smsSendResultValue.setProperty("CHECK_FLAG", "F");
           
            
            SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
        }
    }

	/**
	 * Matches a month code found after the first character, checking 01 to 05 in order so the
	 * first match wins. With no match it returns null, and the caller's executeUpdate throws into
	 * its catch.
	 */
	public eMsPreparedStatement getPps(String listTable){
		
		if(listTable.indexOf("01")>0){ 
			return SEND_LIST_PSTMT_01;
		}
		if(listTable.indexOf("02")>0){ 
			return SEND_LIST_PSTMT_02;			
		}
		if(listTable.indexOf("03")>0){
			return SEND_LIST_PSTMT_03;
		}
		if(listTable.indexOf("04")>0){
			return SEND_LIST_PSTMT_04;
		}
		if(listTable.indexOf("05")>0){
			return SEND_LIST_PSTMT_05;
		}
		return null;
	}
	
    
}

/*
 * Prepares and releases the statements for mobile tracking updates on one list table. The query
 * strings and query lists are public fields that must be filled before create is called. create
 * writes the list, open and click table names into the two check queries and the member-info
 * query. It also hands each query list, with the list table and mobile type, to the inherited
 * setPptListMobile and keeps the lists it returns. close closes whatever create managed to set and
 * nulls each field, so a second close does nothing.
 */
package moon.logprocess.db;

import java.util.Iterator;
import java.util.List;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.util.StringUtil;

public class TrackingPreparedStatementGroupMobile extends PreparedStatementGroup {

    public eMsPreparedStatement PPS_FIRST_CHECK_MOBILE = null;
    public eMsPreparedStatement PPS_SECOND_CHECK_MOBILE = null;
    
    public List LIST_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
    public List LIST_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
    
    public List LIST_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
    public List LIST_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;
    
    public List LIST_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
    public List LIST_UPDATE_FINAL_LIST_INFO_MOBILE = null;
    
    public eMsPreparedStatement PPS_UPDATE_MEMBER_INFO = null;
    public List LIST_INSERT_MEMBER_INFO = null;
    public List LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO = null;

    /**
     * Single query strings become one statement each, while each List of queries yields a list of
     * statements in the matching LIST_ field.
     */
    public String QUERY_FIRST_CHECK_MOBILE = null;
    public String QUERY_SECOND_CHECK_MOBILE = null;
    
    public List QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
    public List QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
    
    public List QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
    public List QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;

    public List QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
    public List QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = null;
    
    public String QUERY_UPDATE_MEMBER_INFO = null;
    public List QUERY_INSERT_MEMBER_INFO = null;

    public List QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO = null;

    /**
     * Leaves every field null; callers assign the QUERY_ fields before create.
     */
    public TrackingPreparedStatementGroupMobile() { }

    @Override
    public void create(eMsConnection conn, String list_table, String mobile_type) throws Exception { 
        String query = "";
        
        // Both names come from the list table name through StringUtil.replace; the check queries
        // below append _MOBILE to the open name, while the member-info query uses it without that
        // suffix.
        String open_table = StringUtil.replace(list_table, "LIST", "OPEN");
        String click_table = StringUtil.replace(list_table, "LIST", "CLICK");
        
        // Three passes run in turn, each feeding its output to the next, for @{LIST_TABLE},
        // @{OPEN_TABLE} and @{CLICK_TABLE}; with an open name OPEN_X the check query gets
        // OPEN_X_MOBILE.
        query = ppsParseSQL(this.QUERY_FIRST_CHECK_MOBILE, "LIST_TABLE", list_table, "@{", "}");    /// LIST_TABLE 변경
        query = ppsParseSQL(query, "OPEN_TABLE", open_table + "_MOBILE", "@{", "}");   ///OPEN_TABLE 변경
        query = ppsParseSQL(query, "CLICK_TABLE", click_table, "@{", "}");  ///CLICK_TABLE 변경
        // ${ and } are passed to the connection as the delimiters for the statement's own
        // placeholders, distinct from the @{ } table tokens handled above.
        this.PPS_FIRST_CHECK_MOBILE = conn.prepareStatement(query, "${", "}");
        
        query = ppsParseSQL(this.QUERY_SECOND_CHECK_MOBILE, "LIST_TABLE", list_table, "@{", "}");   /// LIST_TABLE 변경
        query = ppsParseSQL(query, "OPEN_TABLE", open_table + "_MOBILE", "@{", "}");  ///OPEN_TABLE 변경
        query = ppsParseSQL(query, "CLICK_TABLE", click_table, "@{", "}");  ///CLICK_TABLE 변경
        this.PPS_SECOND_CHECK_MOBILE = conn.prepareStatement(query, "${", "}");
        
        // These lists get only list_table and mobile_type; any open or click table naming inside
        // them is left to setPptListMobile.
        this.LIST_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = this.setPptListMobile(conn, this.QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE, list_table, mobile_type);
        this.LIST_UPDATE_FIRST_OK_LIST_INFO_MOBILE = this.setPptListMobile(conn, this.QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE, list_table, mobile_type);

        this.LIST_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = this.setPptListMobile(conn, this.QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE, list_table , mobile_type);
        this.LIST_UPDATE_SECOND_OK_LIST_INFO_MOBILE = this.setPptListMobile(conn, this.QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE, list_table, mobile_type);

        this.LIST_UPDATE_FINAL_COMMON_INFO_MOBILE = this.setPptListMobile(conn, this.QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE, list_table, mobile_type);
        this.LIST_UPDATE_FINAL_LIST_INFO_MOBILE = this.setPptListMobile(conn, this.QUERY_UPDATE_FINAL_LIST_INFO_MOBILE, list_table, mobile_type);

        // Member-info statements are prepared only when QUERY_UPDATE_MEMBER_INFO is set; otherwise
        // PPS_UPDATE_MEMBER_INFO and LIST_INSERT_MEMBER_INFO stay null, which close handles.
        if(this.QUERY_UPDATE_MEMBER_INFO != null){
            query = ppsParseSQL(this.QUERY_UPDATE_MEMBER_INFO, "LIST_TABLE", list_table, "@{", "}");    /// LIST_TABLE 변경
            query = ppsParseSQL(query, "OPEN_TABLE", open_table, "@{", "}");   ///OPEN_TABLE 변경
            query = ppsParseSQL(query, "CLICK_TABLE", click_table, "@{", "}");  ///CLICK_TABLE 변경
            this.PPS_UPDATE_MEMBER_INFO = conn.prepareStatement(query, "${", "}");

            this.LIST_INSERT_MEMBER_INFO = this.setPptListMobile(conn, this.QUERY_INSERT_MEMBER_INFO, list_table, mobile_type);
        }

        // Built outside the member-info branch, so it is prepared whatever
        // QUERY_UPDATE_MEMBER_INFO holds.
        this.LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO = this.setPptListMobile(conn, this.QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO, list_table, mobile_type);
    }

    @Override
    public void close()
    {
        // One variable reused by every loop below for the element being closed.
        eMsPreparedStatement pps = null;

        // Null checks let close follow a create that threw partway, or a previous close.
        if(this.PPS_FIRST_CHECK_MOBILE != null){
            this.PPS_FIRST_CHECK_MOBILE.close();
            this.PPS_FIRST_CHECK_MOBILE = null;
        }

        if(this.PPS_SECOND_CHECK_MOBILE != null){
            this.PPS_SECOND_CHECK_MOBILE.close();
            this.PPS_SECOND_CHECK_MOBILE = null;
        }

        // Closes every statement in the list in order, then drops the list reference; the list
        // itself is not emptied, so code still holding it sees closed statements.
        if (this.LIST_UPDATE_FIRST_OK_COMMON_INFO_MOBILE != null) {
            Iterator iter = this.LIST_UPDATE_FIRST_OK_COMMON_INFO_MOBILE.iterator();            
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }
            
            this.LIST_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
        }

        if (this.LIST_UPDATE_FIRST_OK_LIST_INFO_MOBILE != null) {
            Iterator iter = this.LIST_UPDATE_FIRST_OK_LIST_INFO_MOBILE.iterator();            
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }
            
            this.LIST_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
        }

        if (this.LIST_UPDATE_SECOND_OK_COMMON_INFO_MOBILE != null) {
            Iterator iter = this.LIST_UPDATE_SECOND_OK_COMMON_INFO_MOBILE.iterator();            
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }
            
            this.LIST_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
        }

        if (this.LIST_UPDATE_SECOND_OK_LIST_INFO_MOBILE != null) {
            Iterator iter = this.LIST_UPDATE_SECOND_OK_LIST_INFO_MOBILE.iterator();            
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }
            
            this.LIST_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;
        }

        if (this.LIST_UPDATE_FINAL_COMMON_INFO_MOBILE != null) {
            Iterator iter = this.LIST_UPDATE_FINAL_COMMON_INFO_MOBILE.iterator();            
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }
            
            this.LIST_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
        }

        if (this.LIST_UPDATE_FINAL_LIST_INFO_MOBILE != null) {
            Iterator iter = this.LIST_UPDATE_FINAL_LIST_INFO_MOBILE.iterator();            
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }
            
            this.LIST_UPDATE_FINAL_LIST_INFO_MOBILE = null;
        }

        // Set only by the member-info branch of create, so it may be null here.
        if(this.PPS_UPDATE_MEMBER_INFO != null){
            this.PPS_UPDATE_MEMBER_INFO.close();
            this.PPS_UPDATE_MEMBER_INFO = null;
        }

        if (this.LIST_INSERT_MEMBER_INFO != null) {
            Iterator iter = this.LIST_INSERT_MEMBER_INFO.iterator();
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }

            this.LIST_INSERT_MEMBER_INFO = null;
        }

        // Built whether or not member info was prepared, yet still null-checked because create may
        // stop before reaching it.
        if (this.LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO != null) {
            Iterator iter = this.LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO.iterator();
            while(iter.hasNext()) {
                pps = (eMsPreparedStatement)iter.next();
                pps.close();
            }

            this.LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO = null;
        }
    }
}

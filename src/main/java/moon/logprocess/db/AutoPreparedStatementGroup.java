/*
 * Holds six SQL statements for one list table, built from the query templates kept as static
 * strings in AutoSendSepCodeLogUpdatorPps. The constructor writes the table name into every
 * @{LIST_TABLE} token of each template. create prepares all six on a given connection, and callers
 * then use the public statement fields directly. close closes and clears each statement, so it
 * needs create to have completed first.
 */
package moon.logprocess.db;

import jupiter.auto.log.updator.AutoSendSepCodeLogUpdatorPps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class AutoPreparedStatementGroup {

    private static final Logger log = LoggerFactory.getLogger(AutoPreparedStatementGroup.class);

    public eMsPreparedStatement PPS_UPDATE_START_60 = null;
    public eMsPreparedStatement PPS_UPDATE_SUCCESS_60 = null;
    public eMsPreparedStatement PPS_UPDATE_ERROR_60 = null;
    public eMsPreparedStatement PPS_SELECT_CURRENT_ERROR_CODE = null;
    
    protected String QUERY_UPDATE_START_60 = null;
    protected String QUERY_UPDATE_SUCCESS_60 = null;
    protected String QUERY_UPDATE_ERROR_60 = null;
    protected String QUERY_SELECT_CURRENT_ERROR_CODE = null;

    public eMsPreparedStatement PPS_UPDATE_HARDBOUNCE_SUMMARY = null;
    public eMsPreparedStatement PPS_INSERT_HARDBOUNCE_SUMMARY = null;
    
    public String QUERY_INSERT_HARDBOUNCE_SUMMARY = null;
    public String QUERY_UPDATE_HARDBOUNCE_SUMMARY = null;
    
    public String TABLE_LIST = null;

    /**
     * A template with no @{LIST_TABLE} token passes through unchanged, but a null list_table makes
     * every resulting query null, because replace_target returns null for a null replacement.
     */
    public AutoPreparedStatementGroup(String list_table) { 
        
        this.TABLE_LIST = list_table;
        
        this.QUERY_UPDATE_START_60 = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60, "LIST_TABLE",list_table, "@{", "}");

        this.QUERY_UPDATE_SUCCESS_60 = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60, "LIST_TABLE",list_table, "@{", "}");

        this.QUERY_UPDATE_ERROR_60 = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60, "LIST_TABLE",list_table, "@{", "}");

        this.QUERY_SELECT_CURRENT_ERROR_CODE = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE, "LIST_TABLE",list_table, "@{", "}");
        
        this.QUERY_UPDATE_HARDBOUNCE_SUMMARY = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY, "LIST_TABLE",list_table, "@{", "}"); 
        
        this.QUERY_INSERT_HARDBOUNCE_SUMMARY = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY, "LIST_TABLE",list_table, "@{", "}"); 
        
        if(log.isDebugEnabled()) {
            log.debug("[QUERY_UPDATE_START_60]" + this.QUERY_UPDATE_START_60);
            log.debug("[QUERY_UPDATE_SUCCESS_60]" + this.QUERY_UPDATE_SUCCESS_60);
            log.debug("[QUERY_UPDATE_ERROR_60]" + this.QUERY_UPDATE_ERROR_60);
            log.debug("[QUERY_SELECT_CURRENT_ERROR_CODE]" + this.QUERY_SELECT_CURRENT_ERROR_CODE);
            log.debug("[QUERY_UPDATE_HARDBOUNCE_SUMMARY]" + this.QUERY_UPDATE_HARDBOUNCE_SUMMARY);
            log.debug("[QUERY_INSERT_HARDBOUNCE_SUMMARY]" + this.QUERY_INSERT_HARDBOUNCE_SUMMARY);
        }
    }

    /**
     * Prepares in field order, passing ${ and } as the delimiters to the connection; if one
     * prepare throws, the statements prepared before it stay assigned and open.
     */
    public void create(eMsConnection conn) throws Exception { 
        this.PPS_UPDATE_START_60 = conn.prepareStatement(this.QUERY_UPDATE_START_60, "${", "}");
        
        this.PPS_UPDATE_SUCCESS_60 = conn.prepareStatement(this.QUERY_UPDATE_SUCCESS_60, "${", "}");
        
        this.PPS_UPDATE_ERROR_60 = conn.prepareStatement(this.QUERY_UPDATE_ERROR_60, "${", "}");
        
        this.PPS_SELECT_CURRENT_ERROR_CODE = conn.prepareStatement(this.QUERY_SELECT_CURRENT_ERROR_CODE, "${", "}");
        
        this.PPS_UPDATE_HARDBOUNCE_SUMMARY = conn.prepareStatement(this.QUERY_UPDATE_HARDBOUNCE_SUMMARY, "${", "}");
        
        this.PPS_INSERT_HARDBOUNCE_SUMMARY = conn.prepareStatement(this.QUERY_INSERT_HARDBOUNCE_SUMMARY, "${", "}");
    }

    /**
     * Calls close on every field without a null check, so each must have been prepared by create;
     * each field is set to null after closing.
     */
    public void close() { 
        this.PPS_UPDATE_START_60.close();
        this.PPS_UPDATE_START_60 = null;
        this.PPS_UPDATE_SUCCESS_60.close();
        this.PPS_UPDATE_SUCCESS_60 = null;
        this.PPS_UPDATE_ERROR_60.close();
        this.PPS_UPDATE_ERROR_60 = null;
        this.PPS_SELECT_CURRENT_ERROR_CODE.close();
        this.PPS_SELECT_CURRENT_ERROR_CODE = null;
        this.PPS_UPDATE_HARDBOUNCE_SUMMARY.close();
        this.PPS_UPDATE_HARDBOUNCE_SUMMARY = null;
        this.PPS_INSERT_HARDBOUNCE_SUMMARY.close();
        this.PPS_INSERT_HARDBOUNCE_SUMMARY = null;
    }

    /**
     * Builds the token from start, mapping and end, so "@{" + "LIST_TABLE" + "}" gives
     * "@{LIST_TABLE}"; a null mapping or source returns source as is.
     */
    private String ppsParseSQL(String source, String mapping, String value, String start, String end)
    {
        if(mapping == null || source == null) { return source; }

        return replace_target(source, start + mapping + end, value);
    }

    /**
     * Replaces every occurrence of from and returns the new string; any null argument yields null.
     * Example: target "A @{X} B @{X}", from "@{X}", to "T1" gives "A T1 B @{X}" after the match at
     * index 2, then "A T1 B T1" after the match at index 7.
     */
    public static String replace_target(String target, String from, String to) {

        if(target == null  || from == null || to == null) { return null; }

        int idx1 = 0;
        int idx2 = 0;

        while((idx2 = target.indexOf(from, idx1)) != -1) {
            target = target.substring(0, idx2) + to + target.substring(idx2 + from.length());
            // Resuming the search just past the inserted text keeps a replacement that itself
            // contains from from being matched again; in the example idx1 becomes 2 + 2 = 4.
            idx1 = idx2 + to.length();
        }

        return target;
    }    
}

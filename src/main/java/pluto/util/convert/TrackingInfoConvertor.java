/*
 * Builds tracking tokens: each enc_ method puts a fixed key and "=" in front of the value, then
 * passes the result to BASE64.encode. encode and decode hand the string to BASE64 unchanged.
 */
package pluto.util.convert;

import pluto.log.Log;

public class TrackingInfoConvertor implements Log {

    /**
     * Key prefixes: MAIL_ID uses "POST_ID=", MEMBER_ID uses "M_ID=", CLOSE uses "TC=", LIST_TABLE
     * uses "LIST_TABLE=". The rest match their own names.
     */
    private final static String ATTENDTION_TR_MAIL_ID =
        "POST_ID".concat("="); 
    private final static String ATTENDTION_TR_MEMBER_ID =
        "M_ID".concat("="); 
    private final static String ATTENDTION_TR_CLOSE =
        "TC".concat("="); 
    private final static String ATTENDTION_TR_CID =
        "CID".concat("="); 
    private final static String ATTENDTION_TR_KIND =
        "KIND".concat("="); 
    private final static String ATTENDTION_TR_SEND_TYPE =
        "STYPE".concat("="); 
    private final static String ATTENDTION_TR_LOG_LIST_TABLE =
        "LIST_TABLE".concat("="); 


    public final static String encode (String s) {
        return BASE64.encode(s);
    }

    public final static String decode (String s) {
        return BASE64.decode(s);
    }

    /**
     * Example: enc_MAIL_ID("7") encodes "POST_ID=7". A null s makes concat throw
     * NullPointerException.
     */
    public final static String enc_MAIL_ID (String s) {
        return BASE64.encode(ATTENDTION_TR_MAIL_ID.concat(s));
    }

    public final static String enc_MEMBER_ID (String s) {
        return BASE64.encode(ATTENDTION_TR_MEMBER_ID.concat(s));
    }

    public final static String enc_CLOSE (String s) {
        return BASE64.encode(ATTENDTION_TR_CLOSE.concat(s));
    }

    public final static String enc_CID (String s) {
        return BASE64.encode(ATTENDTION_TR_CID.concat(s));
    }

    public final static String enc_KIND (String s) {
        return BASE64.encode(ATTENDTION_TR_KIND.concat(s));
    }

    public final static String enc_SEND_TYPE (String s) {
        return BASE64.encode(ATTENDTION_TR_SEND_TYPE.concat(s));
    }

    public final static String enc_LIST_TABLE (String s) {
        return BASE64.encode(ATTENDTION_TR_LOG_LIST_TABLE.concat(s));
    }
}

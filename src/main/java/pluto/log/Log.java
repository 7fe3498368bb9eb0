/*
 * Shared constants for log records: string keys under which log fields are stored, numeric levels
 * for the stages of a send, and the slot layout of a recipient-info array. Composer implements
 * this interface, so its subclasses can use the keys directly as property names.
 */
package pluto.log;

public interface Log {

	public static final String LOG_SEND_TYPE			= "STYPE";

	/**
	 * These are two distinct keys, so setting one never affects the other.
	 */
	public static final String LOG_T_DATE				= "T_DATE";
	public static final String LOG_T_DATE_YYYYMMDD		= "T_DATE_YYYYMMDD";

	public static final String LOG_MEMBER_ID			= "M_ID";
	public static final String LOG_MEMBER_NAME			= "M_NAME";
	public static final String LOG_MEMBER_ID_SEQ		= "M_ID_SEQ";

	public static final String LOG_LIST_TABLE			= "LIST_TABLE";

	/**
	 * The stored key differs from the constant name: a value set through LOG_MAIL_ID lands under
	 * POST_ID.
	 */
	public static final String LOG_MAIL_ID				= "POST_ID";	
	public static final String LOG_SECURE_FLAG			= "SECURE_FLAG";
	public static final String LOG_ADDITIONAL_INFO		= "ADDITIONAL_INFO";
	/**
	 * LOG_SERVER_ID and LOG_TR_SERVER_ID share the key SERVER_ID, so in one Properties map a value
	 * set through either overwrites the other.
	 */
	public static final String LOG_SERVER_ID			= "SERVER_ID";
	
	public static final String LOG_SMS_TYPE				= "SMS_TYPE";

	public static final String LOG_IP					= "LOG_IP";

	public static final String LOG_MOBILE_TR			= "MOBILE_CODE";

	public static final String LOG_WORKDAY				= "WORKDAY";

	public static final String LOG_SEQNO				= "SEQNO";

	public static final String LOG_WORK_SEQ				= "WORK_SEQ";

	public static final String LOG_TR_KIND				= "KIND";
	/**
	 * The stored keys here are the short strings themselves, not the constant names.
	 */
	public static final String LOG_TR_CLOSE				= "TC";
	public static final String LOG_TR_CID				= "CID";
	public static final String LOG_TR_DUR_TIME			= "DT";
	public static final String LOG_TR_LOG_DATE			= "TIME_YYYYMMDD";
	public static final String LOG_TR_RESEARCH_VARIABLES	= "RESEARCH_VARIABLES";
	public static final String LOG_TR_SERVER_ID			= "SERVER_ID";

	public static final String LOG_CHANNEL_TYPE			= "CHANNEL_TYPE";
	public static final String LOG_ROWID				= "ROW_ID";
	public static final String LOG_OS					= "OS";

	public static final String LOG_NOTI_FLAG			= "NOTI_FLAG";

	/**
	 * Stored as MSG_TYPE and MSG_TYPE_SEQ, not under the MAIL wording of the constant names.
	 */
	public static final String LOG_MAIL_TYPE			= "MSG_TYPE";
	public static final String LOG_MAIL_TYPE_SEQ		= "MSG_TYPE_SEQ";

	public static final String LOG_MEMBER_MAIL_ID		= "MEMBER_MAIL_ID";

	public static final String LOG_ANS01				= "ANS01";
	public static final String LOG_ANS02				= "ANS02";
	public static final String LOG_ANS03				= "ANS03";
 
	public static final String LOG_T_TYPE				= "T_TYPE";
	public static final String LOG_T_CODE				= "T_CODE";
	public static final String LOG_STEP					= "STEP";
	public static final String LOG_TOKEN_ID				= "TOKEN_ID";
	public static final String LOG_MX_RECORD			= "MX_RECORD";
	public static final String LOG_DELAY				= "DELAY";
	public static final String LOG_DOMAIN				= "DOMAIN";
	public static final String LOG_WORKER				= "WORKER";
	public static final String LOG_ETC_LOG			    = "ETC_LOG";

    /**
     * The key is exactly MGS_SEQ, so lookups must use that spelling.
     */
    public static final String LOG_MGS_SEQ				= "MGS_SEQ";
	public static final String LOG_LIMIT_DATE			= "LIMIT_DATE";

	public static final String LOG_MAPPING              = "MAPPING";
	public static final String LOG_NEXT_GENERATE        = "NEXT_GEN";
	public static final String LOG_TOKEN_ENCRYPT        = "TOKEN_ENCRYPT";
	
	/**
	 * Levels are increasing shorts from 1 to 6. Start is 1 and success is 2, and the four error
	 * variants take 3 through 6.
	 */
	public static final short LOG_LEVEL_START		= 1;
	public static final short LOG_LEVEL_SUCCESS		= 2;
	public static final short LOG_LEVEL_C_ERROR		= 3;
	public static final short LOG_LEVEL_N_ERROR		= 4;
	public static final short LOG_LEVEL_X_ERROR		= 5;
	public static final short LOG_LEVEL_DENY_ERROR  = 6;
	
	/**
	 * A literal three-character token. Passed to a regex-based API it must be quoted, because * is
	 * a metacharacter.
	 */
	public final static String DELIMINATOR_MUTI_RCPT_INFO = "<*>";
	/**
	 * The index constants below run from 0 to 14 with no gaps. That matches this length of 15, so
	 * INDEX_OF_NOTI_FLAG is the last slot.
	 */
	public final static int SIZE_OF_RCPT_ARRAY	= 15;
	public final static int INDEX_OF_SEND_KIND = 0;
	public final static int INDEX_OF_POST_ID	= 1;
	public final static int INDEX_OF_MEMBER_ID	= 2;	
	public final static int INDEX_OF_TOKEN_ID	= 3;
	public final static int INDEX_OF_CONTENT	= 4;
	public final static int INDEX_OF_SPOOL		= 5;
	public final static int INDEX_OF_MAIL_FROM	= 6;	
	public final static int INDEX_OF_DOMAIN		= 7;
	public final static int INDEX_OF_PARSING_MESSAGE = 8;
	public final static int INDEX_OF_STEP			= 9;
	public final static int INDEX_OF_LIST_TABLE		= 10;
	public final static int INDEX_OF_EMAIL_ENCRYPT			= 11;
	public final static int INDEX_OF_ROWID			= 12;
	public final static int INDEX_OF_OS				= 13;
	public final static int INDEX_OF_NOTI_FLAG		= 14;
}

/*
 * Builds the target list for one scheduled send job and records it in the send-list table.
 * inner_process drives every stage in a fixed order. First it loads query definitions from the ems
 * database and merges single-row lookups into SCHEDULE_INFO. Then the list query writes a ".base"
 * spool file, and the simple, blob and looping mapping stages each read the previous spool and
 * write a wider one; NEXT_BASE_INFO_FILE_NAME chains these files and the pipe-separated
 * MAPPINGHEADER grows with them. After that, every final line is inserted with a fatigue check,
 * counts are updated and per-row update queries run. A task state code is written before and after
 * each phase.
 */
package jupiter.auto.actor;

import com.humuson.tms.common.util.FatigueListTableNameUtil;
import com.humuson.tms.constrants.AutoSendType;
import com.humuson.tms.constrants.ChannelType;
import com.humuson.tms.constrants.CommonColumn;
import com.humuson.tms.constrants.ErrorCode;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import jupiter.common.actor.ListMaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.lang.UniqueKey;
import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.NoTargetListException;
import venus.spool.common.handler.LongMappingSpooler;
import venus.spool.common.handler.SpoolFileObjectController;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.parser.SpoolHeaderParser;

/**
 * The spool plumbing used throughout comes from SpoolFileObjectController: BUFFERED_WRITER and
 * BUFFERED_READER, and openWriter, openReader, closeWriter, deleteWriter and closeReader. Each
 * stage opens one writer and one reader at a time, so the stages must run one after another on the
 * same instance.
 */
public class BasicListMaker extends SpoolFileObjectController implements ListMaker   {
	private final static Logger log = LoggerFactory.getLogger(BasicListMaker.class);
	
	/**
	 * These SQL templates are shared by every instance and filled only by the static block. Each
	 * one is expanded against SCHEDULE_INFO just before it runs, so the same text serves every
	 * job.
	 */
	private static String QUERY_UPDATE_STATE_INFO;
	private static String QUERY_SELECT_LIST_QUERY_INFO;
	private static String QUERY_INSERT_SCHEDULED_SEND_LIST;
	public  static String QUERY_SELECT_TARGET_CNT;
	private static String QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE;
	private static String QUERY_DELETE_CURRENT_LIST;

	public static String QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE;
	
	private static String QUERY_UPDATE_SCHEDULED_SEND_LIST;
	private static String QUERY_UPDATE_MSG_ERROR;
	private static String QUERY_UPDATE_SCHEDULED_ERROR;
	
	static {
		// Each static field is set to its default here, before the try block below overwrites it.
		// If loading fails, the process exits, so these values are never used by a running job.
		QUERY_UPDATE_STATE_INFO = null;
		QUERY_SELECT_LIST_QUERY_INFO = null;
		QUERY_INSERT_SCHEDULED_SEND_LIST = null;
		QUERY_SELECT_TARGET_CNT = null;
		QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE = null;
		QUERY_DELETE_CURRENT_LIST =null;
		QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE = null;
		
		QUERY_UPDATE_SCHEDULED_SEND_LIST = null;
		QUERY_UPDATE_MSG_ERROR = null;
		QUERY_UPDATE_SCHEDULED_ERROR = null;
		querySelectFatigueInfo = null;
		querySelectMemberFatigueCount = null;
		queryInsertOrUpdateFatigueList = null;
		TMP_WORKING_DIRECTORY = null;
		MAPPING_LIMIT = 1024;
		MEMBER_INFO_ENCRYPT_YN = "N";

		// Any failure to load a query or parse a property is logged and then ends the JVM with
		// status 1. The class therefore never runs with a missing template.
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
			QUERY_SELECT_LIST_QUERY_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_LIST_QUERY_INFO");
			QUERY_INSERT_SCHEDULED_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_INSERT_SCHEDULED_SEND_LIST");
			QUERY_UPDATE_SCHEDULED_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHEDULED_SEND_LIST");
			
			QUERY_SELECT_TARGET_CNT = SqlManager.getQuery("COMMON", "QUERY_SELECT_TARGET_CNT");
			QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE = SqlManager.getQuery("COMMON", "QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE");
			QUERY_DELETE_CURRENT_LIST = SqlManager.getQuery("COMMON", "QUERY_DELETE_CURRENT_LIST");
			QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE = SqlManager.getQuery("COMMON", "QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE");
			
			QUERY_UPDATE_MSG_ERROR = SqlManager.getQuery("UPDATE_ERROR", "QUERY_UPDATE_MSG_ERROR");
			QUERY_UPDATE_SCHEDULED_ERROR = SqlManager.getQuery("UPDATE_ERROR", "QUERY_UPDATE_SCHEDULED_ERROR");
			
			// This is the root for every spool file. Each stage adds a per-day subdirectory
			// through FileElement.CheckSubDirectory.
			TMP_WORKING_DIRECTORY = eMsSystem.getProperty("temp.working.dir", System.getProperty("java.io.tmpdir")).trim();
			// The value is trimmed before parsing. A non-numeric value throws inside this try
			// block, so the process exits.
			MAPPING_LIMIT = Integer.parseInt(eMsSystem.getProperty("long.mapping.limit", "1000").trim());
			MEMBER_INFO_ENCRYPT_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");
			
			querySelectFatigueInfo = SqlManager.getQuery("COMMON", "QUERY_SELECT_FATIGUE_INFO");
			querySelectMemberFatigueCount = SqlManager.getQuery("COMMON", "QUERY_SELECT_MEMBER_FATIGUE_COUNT");
			queryInsertOrUpdateFatigueList = SqlManager.getQuery("COMMON", "QUERY_INSERT_OR_UPDATE_FATIGUE_LIST");		
		} catch (Exception x) {
			log.error("query load fail", x);
			System.exit(1);
		}
	}
	
	/**
	 * This holds the job's properties and is the value source for every ${...} template. Later
	 * stages add to it: mapping-info columns, MAPPINGHEADER, WORK_ID, target counts, FILTER_CNT
	 * and UPDATE_JOB_STATUS.
	 */
	protected java.util.Properties SCHEDULE_INFO = null;
	/**
	 * There is one list per QUERY_TYPE, filled by execute_getConnectInfo: 50 goes to mapping info,
	 * 10 to the list query, 20 to simple mapping, 25 to blob, 30 to looping and 40 to update.
	 */
	protected java.util.Vector<ConnectInfo> VECTOR_QUERY_MAPPING_INFO = new java.util.Vector<ConnectInfo>(); 
	protected java.util.Vector<ConnectInfo> VECTOR_QUERY_LIST_INFO = new java.util.Vector<ConnectInfo>(); 
	protected java.util.Vector<ConnectInfo> VECTOR_QUERY_SIMPLE_MAPPING_INFO = new java.util.Vector<ConnectInfo>();
	protected java.util.Vector<ConnectInfo> VECTOR_QUERY_BLOB_MAPPING_INFO = new java.util.Vector<ConnectInfo>(); 
	protected java.util.Vector<ConnectInfo> VECTOR_QUERY_LOOP_MAPPING_INFO = new java.util.Vector<ConnectInfo>();
	protected java.util.Vector<ConnectInfo> VECTOR_QUERY_UPDATE_INFO = new java.util.Vector<ConnectInfo>();
	
	/**
	 * These are the spool paths for each stage. All share the WORK_FILE_ID stem and differ by
	 * suffix: .base, .mapping, .blob, .looping and .infoadd.
	 */
	protected String LIST_STORE_FILE_NAME = null;
	protected String MAPPING_INFO_ADDED_FILE_NAME = null;
	protected String BLOB_MAPPING_INFO_ADDED_FILE_NAME = null;
	protected String LOOPING_INFO_ADDED_FILE_NAME = null;
	protected String INFO_ADDED_FINAL_FILE_NAME = null;
	
	/**
	 * This points at the newest spool file. Each stage reads from it and then repoints it to its
	 * own output, so a stage with no queries passes the previous file through unchanged.
	 */
	protected String NEXT_BASE_INFO_FILE_NAME = null;
	
	protected String POST_ID = null;
	protected String WORKDAY = null;
	protected String SEQNO = null;
	/**
	 * This is the stem for every spool file name of this run. It is built in inner_init from
	 * POST_ID, "_real_" and a serial date.
	 */
	protected String WORK_FILE_ID = null;
	
	/**
	 * The parser splits a spool line on "|" into __TMP_SIMPLE_HASH__, using the column positions
	 * in __HEADER_MAP__.
	 */
	protected SpoolHashParser AUTO_KEY_VALUE_PARSER = null;
	/**
	 * This copy of MAPPINGHEADER is taken after all mapping stages finish, and getMAPPING_HEADER
	 * returns it. It stays null if no target was found or an earlier stage failed.
	 */
	protected String MAPPING_HEADER = null;
	protected Composer composer = null;
	
	/**
	 * A single map is reused for every row. It is refilled from each spool line and then gets
	 * derived keys such as MAPPING, WORK_ID, TMS_M_ID_SEQ, DOMAIN and SEND_STATE before it is
	 * bound to @{...} statements.
	 */
	protected java.util.Map<String,String>  __TMP_SIMPLE_HASH__ = new java.util.Hashtable<String,String>();
	/**
	 * This map is rebuilt from the current MAPPINGHEADER each time a stage binds row values, so it
	 * must be reparsed after any stage widens the header.
	 */
	protected java.util.Hashtable<String,String> __HEADER_MAP__ = new java.util.Hashtable<String,String>();
	
	protected String MAIL_ID = "";
	
	
	/**
	 * These are special column names in list and simple-mapping result headers. A
	 * TMS_M_TOKEN_DECRYPT column is renamed TMS_M_TOKEN and its values go through
	 * CryptoUtil.enEmailAddr. A KEY_FILLER column becomes two header names.
	 */
	protected String TMS_M_TOKEN_DECRYPT 	= "TMS_M_TOKEN_DECRYPT";
	protected String KEY_FILLER 			= "KEY_FILLER";

	
	public static String TMP_WORKING_DIRECTORY;
	public static int MAPPING_LIMIT;
	public static String MEMBER_INFO_ENCRYPT_YN;
	
	/**
	 * These are copied from the "ems" connect info in execute_getConnectInfo. checkConnectionInfo
	 * compares them with each query's target so that queries against the same database use the
	 * default pool.
	 */
	protected String EMS_DB_URL = "";
	protected String EMS_DB_ID  = "";
	protected String EMS_DB_PWD = "";
	
	private static String querySelectFatigueInfo;
	private static String querySelectMemberFatigueCount;
	private static String queryInsertOrUpdateFatigueList;
	/**
	 * This is prepared once per run in execute_DBInsertProcess, only when fatigue filtering is on.
	 * checkFatigue uses it for each row, and releaseResource closes it.
	 */
	private eMsPreparedStatement psMemberFatigueCount = null;
	/**
	 * The day and month limits are read once per run from the fatigue info query. They stay 0 when
	 * that query returns no row.
	 */
	private int fatigueDayLimitCount = 0;
	private int fatigueMonthLimitCount = 0;
	/**
	 * This counts rows whose SEND_STATE was set to the fatigue filter code. exec_CountUpdate
	 * stores it as FILTER_CNT.
	 */
	private int fatigueFilteredCount = 0;
	
	/**
	 * Takes the job properties as SCHEDULE_INFO and reads the identifiers the later stages depend
	 * on. It must run before any other stage, because WORK_FILE_ID, POST_ID and the thread name
	 * are used in file paths, logs and state records.
	 */
	protected void inner_init(java.util.Properties prop) throws Exception
	{
		SCHEDULE_INFO = prop;
		composer = Composer.getComposerInstance();
		AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|");
		
		// LUNARDAY is added before any template is expanded, so queries can refer to ${LUNARDAY}.
		SCHEDULE_INFO.setProperty("LUNARDAY",Cal.getLunarDate());
		WORKDAY = SCHEDULE_INFO.getProperty("WORKDAY");
		SEQNO = SCHEDULE_INFO.getProperty("SEQNO");
		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
		MAIL_ID = SCHEDULE_INFO.getProperty("MAIL_ID");
		setName(new StringBuilder().append("[").append(MAIL_ID).append("] ").append(POST_ID).append("'s BasicListMaker").toString());
		// Example: POST_ID "P1" gives "P1_real_" followed by Cal.getSerialDate(). Every spool file
		// of this run uses that stem.
		WORK_FILE_ID = new StringBuilder().append(POST_ID).append("_real_").append(Cal.getSerialDate()).toString();
	}


	/**
	 * Runs the whole job in two phases with separate error handling. Phase one builds the spool
	 * files. If it finds no target, the job is marked 19 and ends without touching the current
	 * list. Any other failure marks 12 and rethrows. Phase two deletes the current list, inserts
	 * the new one and runs the final updates. It writes 14, 16 and 19 as it goes, or 15 on
	 * failure.
	 */
	@Override
	protected void inner_process(Properties prop) throws Exception {
		inner_init(prop);

		if (log.isDebugEnabled()) log.debug("EXEC INFO=>"+SCHEDULE_INFO.toString());
		try {
			if (log.isDebugEnabled()) log.debug("execute_getConnectInfo START");
			this.execute_getConnectInfo();
			if (log.isDebugEnabled()) log.debug("execute_getConnectInfo END");
			if (log.isDebugEnabled()) log.debug("execute_QueryMappingInfoProcess START");
			this.execute_QueryMappingInfoProcess();
			if (log.isDebugEnabled()) log.debug("execute_QueryMappingInfoProcess END");

			// State 11 is written only after the query definitions and mapping-info values have
			// loaded, just before the list query runs.
			updateTaskState("11");
			if (log.isDebugEnabled()) log.debug("execute_BasicInfoProcess START");
			this.execute_BasicInfoProcess();
			if (log.isDebugEnabled()) log.debug("execute_BasicInfoProcess END");
			
			if (log.isDebugEnabled()) log.debug("execute_MappingProcess START");
			this.execute_MappingProcess();
			if (log.isDebugEnabled()) log.debug("execute_MappingProcess END");
			
			if (log.isDebugEnabled()) log.debug("execute_MappingProcess START");
			this.execute_BlobMappingProcess();
			if (log.isDebugEnabled()) log.debug("execute_MappingProcess END");
			
			if (log.isDebugEnabled()) log.debug("execute_LoopingProcess START");
			this.execute_LoopingProcess();
			if (log.isDebugEnabled()) log.debug("execute_LoopingProcess END");
			
			// MAPPINGHEADER is final at this point because all header-extending stages have run.
			this.MAPPING_HEADER = SCHEDULE_INFO.getProperty("MAPPINGHEADER");
			this.updateTaskState("13");
		} catch (NoTargetListException x) {
			this.updateTaskState("19");
			return;
		} catch (Exception e) {
			log.error("error", e);
			this.updateTaskState("12");
			if (log.isDebugEnabled()) log.debug("main process method END");
			throw e;
		}
		
		try {
			if (log.isDebugEnabled()) log.debug("deleteCurrentList START");
				// The delete runs only after phase one produced a non-empty list. A job that finds
				// no targets therefore keeps its previous list.
				this.deleteCurrentList();
			if (log.isDebugEnabled()) log.debug("deleteCurrentList START");

			this.updateTaskState("14");
			if (log.isDebugEnabled()) log.debug("execute_DBInsertProcess START");
			this.execute_DBInsertProcess();
			if (log.isDebugEnabled()) log.debug("execute_DBInsertProcess END");
			this.updateTaskState("16");
			if (log.isDebugEnabled()) log.debug("execute_FinalProcess START");
			this.execute_FinalProcess();
			if (log.isDebugEnabled()) log.debug("execute_FinalProcess END");
			this.updateTaskState("19");
			
		} catch (NoTargetListException n) {
			this.updateTaskState("19");
		} catch (Exception e) {
			this.updateTaskState("15");
			throw e;
		}
		
	}
	
	
	/**
	 * Loads this job's query definitions from the ems database and sorts them by QUERY_TYPE into
	 * the six lists. It also records the ems credentials for checkConnectionInfo. When the
	 * connection type is 1, a row names a configured connection. Otherwise the row's own CONNECT_*
	 * and charset columns build a ConnectInfo. It throws if any row has an unknown type or if the
	 * number of list queries is not exactly 1.
	 */
	protected void execute_getConnectInfo() throws Exception
	{
		// The lists are cleared first, so calling this method again does not duplicate
		// definitions.
		VECTOR_QUERY_LIST_INFO.clear();
		VECTOR_QUERY_SIMPLE_MAPPING_INFO.clear();
		VECTOR_QUERY_BLOB_MAPPING_INFO.clear();
		VECTOR_QUERY_LOOP_MAPPING_INFO.clear();
		VECTOR_QUERY_UPDATE_INFO.clear();
		VECTOR_QUERY_MAPPING_INFO.clear();
		
		eMsConnection EMS_CONNECTION = ConnectionPool.getConnection(); 
		
		ConnectInfo EMS_CON_INFO = null;
		EMS_CON_INFO = eMsConnection.getConnectInfo("ems");
		EMS_DB_URL = EMS_CON_INFO.getDB_URL();
		EMS_DB_ID  = EMS_CON_INFO.getDB_UID();
		EMS_DB_PWD = EMS_CON_INFO.getDB_PASS();
		
		eMsStatement selectStatement = null;
		ConnectInfo tmpConnectionInfo = null;
		eMsResultSet rs = null;
		try {
			selectStatement = EMS_CONNECTION.createStatement();
			StringBuffer buffer = new StringBuffer(512);
			buffer.setLength(0);
			// The definition query is itself a template, expanded from SCHEDULE_INFO, so it
			// selects rows for this job's identifiers.
			StringConvertUtil.ConvertString(buffer,QUERY_SELECT_LIST_QUERY_INFO,SCHEDULE_INFO,"${","}",true,false);
			rs = selectStatement.executeQuery(buffer.toString());
			
			if (log.isDebugEnabled()) {
				log.debug("[================================================>]");
				log.debug(new StringBuilder().append("대상자 리스트 query[").append(buffer.toString()).append("]").toString());
				log.debug("[================================================>]");
			}
			
			if (log.isDebugEnabled()) log.debug("exec local=>{}", "OK");
			
			Properties tmpConnectInfos = new Properties();
			
			// One Properties object is reused per row and cleared first, so columns from the
			// previous row cannot leak into this one.
			while(rs.next()){
				tmpConnectInfos.clear();
				rs.putToMap(tmpConnectInfos,false);
				tmpConnectionInfo = null;
				// With connection type 1, the row's GET_CONNECTION_INDEX column names a connect
				// info already registered in eMsConnection. Otherwise a new ConnectInfo is built
				// from this row's connection columns, with QUERY_SEQ and QUERY_TYPE set.
				switch(eMsConnection.GET_CONNECTION_TYPE){
					case 1:
						tmpConnectionInfo = eMsConnection.getConnectInfo(tmpConnectInfos.getProperty(eMsConnection.GET_CONNECTION_INDEX)); 
						break;
					default: 
						tmpConnectionInfo = new ConnectInfo();
						tmpConnectionInfo.setDB_ID(this.getName());
						tmpConnectionInfo.setDB_NAME(this.getName());
						tmpConnectionInfo.setDRIVER(tmpConnectInfos.getProperty("CONNECT_DRIVER"));
						tmpConnectionInfo.setDB_URL(tmpConnectInfos.getProperty("CONNECT_IP"));
						tmpConnectionInfo.setDB_UID(tmpConnectInfos.getProperty("CONNECT_ID"));
						tmpConnectionInfo.setDB_PASS(tmpConnectInfos.getProperty("CONNECT_PWD"));
						
						tmpConnectionInfo.setDB_BASE_CHARSET(tmpConnectInfos.getProperty("BASE_CHARSET"));
						tmpConnectionInfo.setDB_IN_CHARSET(tmpConnectInfos.getProperty("IN_CHARSET"));
						tmpConnectionInfo.setDB_OUT_CHARSET(tmpConnectInfos.getProperty("OUT_CHARSET"));
						
						tmpConnectionInfo.setQUERY_SEQ(tmpConnectInfos.getProperty("QUERY_SEQ"));
						tmpConnectionInfo.setQUERY_TYPE(tmpConnectInfos.getProperty("QUERY_TYPE"));
					break;
				}
				// The query text and APPEND_NULL are set in both cases, so a named connection
				// still takes its SQL from this row.
				tmpConnectionInfo.setQUERY(tmpConnectInfos.getProperty("QUERY_SELECT"));
				if (log.isDebugEnabled()) log.debug(new StringBuilder().append("쿼리 정보 (").append(Integer.parseInt(tmpConnectInfos.getProperty("QUERY_TYPE"))).append(") [").append(tmpConnectInfos.getProperty("QUERY_SELECT")).append("]").toString());
				// APPEND_NULL is true only for "Y" in any case, and a missing column counts as
				// "N". When true, input rows with no mapping result are kept and padded instead of
				// dropped.
				tmpConnectionInfo.setAPPEND_NULL(tmpConnectInfos.getProperty("APPEND_NULL","N").equalsIgnoreCase("Y"));
				if (log.isDebugEnabled()) log.debug(new StringBuilder().append("APPEND NULL : (").append(tmpConnectInfos.getProperty("APPEND_NULL")).append(")").toString());
				
				// QUERY_TYPE must parse as an integer. A missing or non-numeric value throws
				// NumberFormatException, and any number not listed here throws a RuntimeException,
				// which fails the job.
				switch (Integer.parseInt(tmpConnectInfos.getProperty("QUERY_TYPE"))){
					case 10: VECTOR_QUERY_LIST_INFO.addElement(tmpConnectionInfo);break;
					case 20: VECTOR_QUERY_SIMPLE_MAPPING_INFO.addElement(tmpConnectionInfo);break;
					case 25: VECTOR_QUERY_BLOB_MAPPING_INFO.addElement(tmpConnectionInfo);break;
					case 30: VECTOR_QUERY_LOOP_MAPPING_INFO.addElement(tmpConnectionInfo);break;
					case 40: VECTOR_QUERY_UPDATE_INFO.addElement(tmpConnectionInfo);break;
					case 50: VECTOR_QUERY_MAPPING_INFO.addElement(tmpConnectionInfo);break;
					default: throw new java.lang.RuntimeException("DB QUERY TYPE IS INVALID");
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs!=null) rs.close();
			} catch (Exception xx) {}
			if (EMS_CONNECTION != null) {
				if (selectStatement != null) EMS_CONNECTION.recycleStatement(selectStatement);
				EMS_CONNECTION.recycle();
			}
		}
		
		// Exactly one list query is required. Zero or two or more stops the job before any spool
		// file is created.
		if (VECTOR_QUERY_LIST_INFO.size() != 1) {
			throw new java.lang.RuntimeException(new StringBuilder().append("NO LIST QUERY or TOO MANY QUERY => ").append(VECTOR_QUERY_LIST_INFO.size()).toString());
		}
	}

	
	/**
	 * Runs each type-50 query once and merges the first row's columns into SCHEDULE_INFO, so later
	 * templates can use those values as ${...}. Queries run in list order, so a later query can
	 * use columns merged by an earlier one. A query returning no rows adds nothing, and extra rows
	 * are ignored.
	 */
	protected void execute_QueryMappingInfoProcess() throws Exception
	{
		int querySize = this.VECTOR_QUERY_MAPPING_INFO.size();
		if (querySize < 1) {
			if (log.isDebugEnabled()) log.debug("NO QUERY  MAPPING INFO....");
			return;
		}

		eMsConnection targetConnection  = null;
		eMsResultSet rs = null;
		eMsStatement stmt = null;
		ConnectInfo targetConnectInfo = null;
		String execTargetQuery = null;
		
		StringBuffer buffer = new StringBuffer(1024);
		for (int i=0; i<querySize; i++) {
			targetConnectInfo = this.VECTOR_QUERY_MAPPING_INFO.get(i);
			try {
				// The default pool connection is used when the target matches the ems credentials.
				// Otherwise a connection is opened from the query's own ConnectInfo.
				if(checkConnectionInfo(targetConnectInfo)){
					targetConnection  = ConnectionPool.getConnection(); 
				}else{
					targetConnection  = ConnectionPool.getConnection(targetConnectInfo); 
				}
				
				stmt = targetConnection.createStatement();
				
				if (log.isDebugEnabled()) log.debug(new StringBuilder().append(".execute_QueryMappingInfoProcess() db url :").append(targetConnectInfo.getDB_URL()).toString());
				if (log.isDebugEnabled()) log.debug(new StringBuilder().append(".execute_QueryMappingInfoProcess() db id :").append(targetConnectInfo.getDB_UID()).toString());
				if (log.isDebugEnabled()) log.debug(new StringBuilder().append(".execute_QueryMappingInfoProcess() db pwd :").append("****").toString());
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,targetConnectInfo.getQUERY(),SCHEDULE_INFO,"${","}",true,false);
				execTargetQuery = buffer.toString();
				
				if (log.isDebugEnabled()) log.debug(new StringBuilder().append(".execute_QueryMappingInfoProcess() exe query:").append(execTargetQuery).toString());
				rs = stmt.executeQuery(execTargetQuery);
				if (log.isDebugEnabled()) log.debug(".execute_QueryMappingInfoProcess() exe query:[OK]");
				
				if(rs.next()){
					rs.putToMap(SCHEDULE_INFO,false);
					if (log.isDebugEnabled()) log.debug(SCHEDULE_INFO.toString());
				}
			} catch (Exception e) {
				log.error("target query error {}", execTargetQuery);
				throw e;
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception zz) {}
				try {
					if (stmt != null) stmt.close();
				} catch (Exception xx) {}
				try {
					if (targetConnection!=null) {
						// The connection is destroyed after each query in either case, and a
						// failure while closing is ignored.
						targetConnection.destroy();
					}
				} catch (Exception xx) {}
			}
		}
	}
	
	
	/**
	 * Runs the single list query and writes one "|"-separated line per row to the .base spool
	 * file. It also sets MAPPINGHEADER to the query's column names, with the special columns
	 * rewritten. Values are trimmed, null becomes "", and each value is delimiter-encoded except a
	 * KEY_FILLER value. If no row is written, the file is deleted and NoTargetListException is
	 * thrown.
	 */
	protected void execute_BasicInfoProcess() throws Exception
	{
		String this_day = Cal.getDayDate();
		LIST_STORE_FILE_NAME = new StringBuilder().append(FileElement.CheckSubDirectory(TMP_WORKING_DIRECTORY,this_day)).append("/").append(WORK_FILE_ID).append(".base").toString();
		this.openWriter(LIST_STORE_FILE_NAME);
		// The .base file becomes the input of the next stage that has queries.
		this.NEXT_BASE_INFO_FILE_NAME = LIST_STORE_FILE_NAME;
		
		String execTargetQuery = null;
		eMsConnection targetConnection  = null;
		eMsResultSet rs = null;
		eMsStatement stmt = null;
		
		// MAPPINGHEADER is cleared first, so a value left from an earlier run is never expanded
		// into this list query or carried forward.
		SCHEDULE_INFO.setProperty("MAPPINGHEADER","");
		ConnectInfo tmpConnectionInfo = this.VECTOR_QUERY_LIST_INFO.get(0);
		boolean appendCheck = false;
		StringBuffer buffer = new StringBuffer(1024);
		try {
			if(checkConnectionInfo(tmpConnectionInfo)){
				targetConnection  = ConnectionPool.getConnection(); 
			}else{
				targetConnection  = ConnectionPool.getConnection(tmpConnectionInfo);
			}
			stmt = targetConnection.createStatement();
			
			if (log.isDebugEnabled()) log.debug(new StringBuilder().append(".execute_BasicInfoProcess() db:").append(tmpConnectionInfo.toString()).toString());
			
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer,tmpConnectionInfo.getQUERY(),SCHEDULE_INFO,"${","}",true,false);
			execTargetQuery = buffer.toString();
			
			if (log.isDebugEnabled()) log.debug(new StringBuilder().append(".execute_BasicInfoProcess() exe query:").append(execTargetQuery).toString());
			// Only this statement-based query text is passed through the connection's encode
			// before it runs.
			rs = stmt.executeQuery(targetConnection.encode(execTargetQuery));
			if (log.isDebugEnabled()) log.debug(".execute_BasicInfoProcess() exe query:[OK]");
			
			// Example: header "ID|TMS_M_TOKEN_DECRYPT|KEY_FILLER" becomes
			// "ID|TMS_M_TOKEN|SSLIFE_ID|EMS_M_SECURE", with decrypt_index 2 and key_filler_index
			// 3. An index of 0 means the column is absent, because positions start at 1.
			String[] header_list = StringUtil.split(rs.getHeaderString(),"|");
			buffer.setLength(0);
			
			int decrypt_index = 0;
			int key_filler_index = 0;
			String temp_header = "";
			for(int i = 1 ; i <= header_list.length; i++){
				temp_header = header_list[i - 1];
				if(temp_header.equals(TMS_M_TOKEN_DECRYPT)){
					temp_header = "TMS_M_TOKEN";
					decrypt_index = i;
				}
				
				if(temp_header.equals(KEY_FILLER)){
					temp_header = "SSLIFE_ID" + "|" + "EMS_M_SECURE";
					key_filler_index = i;
				}
				
				if(i != 1) buffer.append("|");
				buffer.append(temp_header);
			}
			
			SCHEDULE_INFO.setProperty("MAPPINGHEADER",buffer.toString());
			if (log.isDebugEnabled()) log.debug(new StringBuilder().append("TARGET MAPPINGHEADER : ").append(SCHEDULE_INFO.getProperty("MAPPINGHEADER")).toString());
			
			int colcount = rs.getColumnCount();
			
			String temp = "";
			while(rs.next()){
				buffer.setLength(0);
				if(decrypt_index == 1){
					temp = CryptoUtil.enEmailAddr(rs.getString(1));
				}else if(key_filler_index == 1){
					temp = StringUtil.getKeyFillerValue(rs.getString(1));
				}else{
					temp = rs.getString(1);
				}
				
				// The KEY_FILLER column adds two header names but holds one value. That value is
				// written without encoding, so its own "|" must supply the second field or the
				// columns shift.
				if(key_filler_index == 1){
					buffer.append(temp);
				}else{
					DelimConvertor.encodeToBuffer(buffer,temp == null ? "" : temp.trim());
				}
				
				for(int count = 2; count <= colcount; count++){
					buffer.append("|");
					
					if(decrypt_index == count){
						temp = CryptoUtil.enEmailAddr(rs.getString(count));
					}else if(key_filler_index == count){
						temp = StringUtil.getKeyFillerValue(rs.getString(count));
					}else{
						temp = rs.getString(count);
					}
					
					if(key_filler_index == count){
						buffer.append(temp);
					}else{
						DelimConvertor.encodeToBuffer(buffer,temp == null ? "" : temp.trim());
					}
				}
				BUFFERED_WRITER.write(buffer.toString());
				BUFFERED_WRITER.newLine();
				BUFFERED_WRITER.flush();
				appendCheck = true;
				if (log.isDebugEnabled()) log.debug("LINE CREATE....");
			}
		} catch (Exception e) {
			if (!appendCheck) {
				if (log.isDebugEnabled()) log.debug("NO TARGET LIST....");
				this.deleteWriter();
			} else {
				closeWriter();
			}
			log.error(getName(), e);
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception zz) {}
			try {
				if (stmt != null) stmt.close();
			} catch (Exception xx) {}
			try {
				targetConnection.destroy();
			} catch (Exception xx) {}
		}
		
		// A list query that returned no rows deletes the empty spool and ends the job with
		// NoTargetListException.
		if (!appendCheck) {
			if (log.isDebugEnabled()) log.debug("NO TARGET LIST....");
			this.deleteWriter();
			throw new NoTargetListException(new StringBuilder().append("NO TARGET LIST => ").append(this.POST_ID).toString());
		} else {
			this.closeWriter();
		}
	}
	
	
	/**
	 * For each type-20 query, every spool line becomes one output line per result row: the input
	 * line, then "|" and the row's columns. The query runs with values bound from that line when
	 * it contains @{...}, or runs as fixed text otherwise. The result header is appended to
	 * MAPPINGHEADER once per query. Several queries chain by renaming the output to become the
	 * next input. A query that leaves no line written ends the job with NoTargetListException.
	 */
	protected void execute_MappingProcess() throws Exception
	{
		int querySize = this.VECTOR_QUERY_SIMPLE_MAPPING_INFO.size();
		if (querySize < 1) {
			if (log.isDebugEnabled()) log.debug("NO MAPPING QUERY  INFO....");
			return;
		}
		
		String this_day = Cal.getDayDate();
		this.MAPPING_INFO_ADDED_FILE_NAME = new StringBuilder().append(FileElement.CheckSubDirectory(TMP_WORKING_DIRECTORY,this_day)).append("/").append(this.WORK_FILE_ID).append(".mapping").toString();
		log.debug(new StringBuilder().append(".execute_MappingProcess() set spool file :").append(this.MAPPING_INFO_ADDED_FILE_NAME).toString());
		this.openWriter(this.MAPPING_INFO_ADDED_FILE_NAME);
		log.debug(new StringBuilder().append(".execute_MappingProcess() set source file :").append(this.NEXT_BASE_INFO_FILE_NAME).toString());
		this.openReader(this.NEXT_BASE_INFO_FILE_NAME);
		this.NEXT_BASE_INFO_FILE_NAME = this.MAPPING_INFO_ADDED_FILE_NAME;
		
		ConnectInfo targetConnectInfo = null;
		String execTargetQuery = null;
		boolean appendCheck = false;
		
		eMsConnection targetConnection  = null;
		eMsStatement stmt = null;
		eMsPreparedStatement psTargetQuery = null;
		eMsResultSet rs = null;
		String tmpHeaderString = null;
		String tmpReadLine = null;
		
		StringBuffer buffer = new StringBuffer(1024);
		for (int i=0; i<querySize; i++) {
			try {
				// Example with two queries: query 0 reads .base and writes .mapping. Query 1
				// renames .mapping to .mapping.1, reads .mapping.1 and writes a fresh .mapping.
				// The stage ends with .mapping holding both sets of columns.
				if (i>0) {
					log.debug(new StringBuilder().append(".execute_MappingProcess() set switch file :").append(this.MAPPING_INFO_ADDED_FILE_NAME).append("=>").append(this.MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
					File rename = new File(this.MAPPING_INFO_ADDED_FILE_NAME);
					File target = new File(new StringBuilder().append(this.MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
		
			        // A leftover .mapping.N from an earlier run is removed first, because
			        // File.renameTo may fail if the target exists. A failed rename is only logged.
			        if(target.exists()){
			            try {
			            		target.delete();
			            } catch (Exception x) {
			            		log.error(getName(), x);
			            }
			        }
			
			        if(rename.renameTo(new File(new StringBuilder().append(this.MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString()))){
			        		log.info("Rename Success");
			        	}else{
			        		log.info("Rename Fail");
			        	}
						
					log.info(new StringBuilder().append(".execute_MappingProcess() set spool file :").append(this.MAPPING_INFO_ADDED_FILE_NAME).toString());
					this.openWriter(this.MAPPING_INFO_ADDED_FILE_NAME);
					log.info(new StringBuilder().append(".execute_MappingProcess() set source file :").append(this.MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
					this.openReader(new StringBuilder().append(this.MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
				}
				targetConnectInfo = VECTOR_QUERY_SIMPLE_MAPPING_INFO.get(i);
				
				// Each query gets its own connection, chosen the same way as in the other stages.
				if(checkConnectionInfo(targetConnectInfo)){
					targetConnection  = ConnectionPool.getConnection(); 
				}else{
					targetConnection  = ConnectionPool.getConnection(targetConnectInfo);
				}
				
				log.debug(new StringBuilder().append(".execute_MappingProcess() db url :").append(targetConnectInfo.getDB_URL()).toString());
				log.debug(new StringBuilder().append(".execute_MappingProcess() db id :").append(targetConnectInfo.getDB_UID()).toString());
				log.debug(new StringBuilder().append(".execute_MappingProcess() db pwd :").append("****").toString());
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,targetConnectInfo.getQUERY(),SCHEDULE_INFO,"${","}",true,false);
				execTargetQuery = buffer.toString();
				
				boolean isSecondMapping = false;
				// The query is treated as per-row only when "@{" appears after its first
				// character. In that case, MAPPINGHEADER is parsed into __HEADER_MAP__ so each
				// line can be split into named values for binding.
				if (execTargetQuery.indexOf("@{") > 0) {
				    SpoolHeaderParser.parseSimple(SCHEDULE_INFO.getProperty("MAPPINGHEADER"),"|",__HEADER_MAP__);
					psTargetQuery = new eMsPreparedStatement(execTargetQuery, "@{", "}");
					psTargetQuery.connectTo(targetConnection);
					isSecondMapping = true;
					
				} else {
					stmt = targetConnection.createStatement();
				}
				
				tmpHeaderString = null;
				int colcount = 0;
				// column positions found in the header, kept for every row of this query
				int decrypt_index = 0;
				int key_filler_index = 0;
				
				// Reading continues while ready() is true, and blank lines are skipped without
				// producing output.
				while(this.BUFFERED_READER.ready()){
					tmpReadLine = this.BUFFERED_READER.readLine();
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append(" read => ").append(tmpReadLine).toString());
					if ((tmpReadLine == null) || (tmpReadLine.trim().length() < 1)) continue;
					
					if (isSecondMapping) {
						// The current line is split by the current header, and the prepared
						// statement takes its @{...} values from the resulting map.
						AUTO_KEY_VALUE_PARSER.parseSimple(__TMP_SIMPLE_HASH__, tmpReadLine, __HEADER_MAP__);
						rs = psTargetQuery.executeQuery(__TMP_SIMPLE_HASH__);
					} else {
						if (log.isDebugEnabled()) log.debug("exec query {}", execTargetQuery);
						rs = stmt.executeQuery(targetConnection.encode(execTargetQuery));
					}
					
					// The header and the special-column positions come only from the first result
					// set of this query. Every later row assumes the same columns.
					if (tmpHeaderString == null) {
						tmpHeaderString = rs.getHeaderString();
						
						//decrypt setting
						String[] header_list = StringUtil.split(tmpHeaderString,"|");
						buffer.setLength(0);
						
						String temp_header = "";
						for(int headerIndex = 1 ; headerIndex <= header_list.length; headerIndex++){
							temp_header = header_list[headerIndex - 1];
							if(temp_header.equals(TMS_M_TOKEN_DECRYPT)){
								temp_header = "TMS_M_TOKEN";
								decrypt_index = headerIndex;
							}
							
							if(temp_header.equals(KEY_FILLER)){
								temp_header = "SSLIFE_ID" + "|" + "EMS_M_SECURE";
								key_filler_index = headerIndex;
							}
							if(headerIndex != 1) buffer.append("|");
							buffer.append(temp_header);
						}
						
						// The rewritten header is used only when a special column was found.
						// Otherwise the raw result header is appended unchanged.
						if(decrypt_index > 0 || key_filler_index > 0){
							tmpHeaderString = buffer.toString();
						}
						
						// Example: MAPPINGHEADER "ID|TMS_M_TOKEN" plus a result header
						// "NAME|GRADE" gives "ID|TMS_M_TOKEN|NAME|GRADE".
						buffer.setLength(0);
						buffer.append(SCHEDULE_INFO.getProperty("MAPPINGHEADER"))
						 .append("|")
						 .append(tmpHeaderString);
						
						SCHEDULE_INFO.setProperty("MAPPINGHEADER",buffer.toString());
						if (log.isDebugEnabled()) log.debug(new StringBuilder().append("HEADER SETTING : ").append(SCHEDULE_INFO.getProperty("MAPPINGHEADER")).toString());
					}
					colcount = rs.getColumnCount();
					
					// Each result row repeats the input line. An input line matching three rows
					// becomes three output lines, so mapping can multiply targets.
					if(rs.next()){
						String temp = "";
						do{
							// Values here are trimmed without a null guard. Each value except
							// KEY_FILLER is delimiter-encoded after a "|".
							BUFFERED_WRITER.write(tmpReadLine);
							buffer.setLength(0);
							for(int count = 1; count <= colcount; count++){
								buffer.append("|");
								if(decrypt_index == count){
									temp = CryptoUtil.enEmailAddr(rs.getString(count).trim());
								}else if(key_filler_index == count){
									temp = StringUtil.getKeyFillerValue(rs.getString(count).trim());
								}else{
									temp = rs.getString(count).trim();
								}
								
								if(key_filler_index == count){
									buffer.append(temp);
								}else{
									DelimConvertor.encodeToBuffer(buffer,temp);
								}
							}
							BUFFERED_WRITER.write(buffer.toString());
							BUFFERED_WRITER.newLine();
							BUFFERED_WRITER.flush();
						} while(rs.next());
						appendCheck = true;
					}else{
						// With APPEND_NULL, an unmatched line keeps its place with one "| " per
						// result column, so its column count still matches the header. Without it,
						// the line is dropped from the list.
						if (targetConnectInfo.isAPPEND_NULL()) {
							BUFFERED_WRITER.write(tmpReadLine);
							for(int count = 1;count <= colcount;count++){
								BUFFERED_WRITER.write("| ");
							}
							BUFFERED_WRITER.newLine();
							BUFFERED_WRITER.flush();
							appendCheck = true;
						}
					}
				}
			} catch (Exception e) {
				log.error(getName() + " " + execTargetQuery);
				throw e;
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception ee) {}
				if (stmt != null) try {stmt.close();} catch (Exception xx) {}
				if (psTargetQuery != null) try {psTargetQuery.close();} catch (Exception xx) {}
				try {
					if (targetConnection != null) targetConnection.destroy();
				} catch (Exception xx) {}
				
				
				// This runs after every query. With no output, the writer is deleted instead of
				// closed, and the reader is closed either way before the next query reopens both.
				if (!appendCheck) {
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append("NO MAPPING REAULT RECORD so skip => ").append(this.POST_ID).toString());
					this.deleteWriter();
				} else {
					this.closeWriter();
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append("MAPPING STEP CLEAR => ").append(this.POST_ID).toString());
				}
				closeReader();
			}
			
			// The exception escapes the loop, so later mapping queries do not run and
			// inner_process records state 19.
			if (!appendCheck) {
				throw new NoTargetListException(new StringBuilder().append("NO MAPPING REAULT RECORD so skip.. => ").append(this.POST_ID).toString());
			}
		}
	}
	
	
	/**
	 * Works like the simple mapping stage, but writes to .blob and appends only column 1 of each
	 * result row, read as a character stream and delimiter-encoded. The full result header is
	 * still appended to MAPPINGHEADER. There is no APPEND_NULL padding, so input lines without a
	 * result row are dropped.
	 */
	protected void execute_BlobMappingProcess() throws Exception
	{
		int querySize = this.VECTOR_QUERY_BLOB_MAPPING_INFO.size();
		if (querySize < 1) {
			if (log.isDebugEnabled()) log.debug("NO BLOB MAPPING QUERY  INFO....");
			return;
		}
		
		String this_day = Cal.getDayDate();
		this.BLOB_MAPPING_INFO_ADDED_FILE_NAME = new StringBuilder().append(FileElement.CheckSubDirectory(TMP_WORKING_DIRECTORY,this_day)).append("/").append(this.WORK_FILE_ID).append(".blob").toString();
		log.debug(new StringBuilder().append(".execute_BlobMappingProcess() set spool file :").append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).toString());
		this.openWriter(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);
		log.debug(new StringBuilder().append(".execute_BlobMappingProcess() set source file :").append(this.NEXT_BASE_INFO_FILE_NAME).toString());
		this.openReader(this.NEXT_BASE_INFO_FILE_NAME);
		// Later stages read from the .blob file.
		this.NEXT_BASE_INFO_FILE_NAME = this.BLOB_MAPPING_INFO_ADDED_FILE_NAME;
		
		ConnectInfo targetConnectInfo = null;
		String execTargetQuery = null;
		boolean appendCheck = false;
		
		eMsConnection targetConnection  = null;
		eMsStatement stmt = null;
		eMsPreparedStatement psTargetQuery = null;
		eMsResultSet rs = null;
		String tmpHeaderString = null;
		String tmpReadLine = null;
		
		StringBuffer buffer = new StringBuffer(1024);
		for (int i=0; i<querySize; i++) {
			try {
				if (i>0) {
					log.debug(new StringBuilder().append(".execute_BlobMappingProcess() set switch file :").append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).append("=>").append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
					File rename = new File(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);
					File target = new File(new StringBuilder().append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
		
			        if(target.exists()){
			            try {
			            		target.delete();
			            } catch (Exception x) {
			            		log.error(getName(), x);
			            }
			        }
			
			        if(rename.renameTo(new File(new StringBuilder().append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString()))){
			        		log.debug("Rename Success");
			        	}else{
			        		log.debug("Rename Fail");
			        	}
						
					log.debug(new StringBuilder().append(".execute_BlobMappingProcess() set spool file :").append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).toString());
					this.openWriter(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);
					log.debug(new StringBuilder().append(".execute_BlobMappingProcess() set source file :").append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
					this.openReader(new StringBuilder().append(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
				}
				
				targetConnectInfo = VECTOR_QUERY_BLOB_MAPPING_INFO.get(i);
				
				if(checkConnectionInfo(targetConnectInfo)){
					targetConnection  = ConnectionPool.getConnection(); 
				}else{
					targetConnection  = ConnectionPool.getConnection(targetConnectInfo);
				}
				
				log.debug(new StringBuilder().append(".execute_BlobMappingProcess() db url :").append(targetConnectInfo.getDB_URL()).toString());
				log.debug(new StringBuilder().append(".execute_BlobMappingProcess() db id :").append(targetConnectInfo.getDB_UID()).toString());
				log.debug(new StringBuilder().append(".execute_BlobMappingProcess() db pwd :").append("****").toString());
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,targetConnectInfo.getQUERY(),SCHEDULE_INFO,"${","}",true,false);
				execTargetQuery = buffer.toString();
				
				boolean isSecondMapping = false;
				if (execTargetQuery.indexOf("@{") > 0) {
					SpoolHeaderParser.parseSimple(SCHEDULE_INFO.getProperty("MAPPINGHEADER"),"|",__HEADER_MAP__);
					psTargetQuery = new eMsPreparedStatement(execTargetQuery, "@{", "}");
					psTargetQuery.connectTo(targetConnection);
					isSecondMapping = true;
				} else {
					stmt = targetConnection.createStatement();
				}
				
				tmpHeaderString = null;
				while(this.BUFFERED_READER.ready()){
					tmpReadLine = this.BUFFERED_READER.readLine();
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append(" read => ").append(tmpReadLine).toString());
					if ((tmpReadLine == null) || (tmpReadLine.trim().length() < 1)) continue;
					
					if (isSecondMapping) {
						AUTO_KEY_VALUE_PARSER.parseSimple(__TMP_SIMPLE_HASH__, tmpReadLine, __HEADER_MAP__);
						rs = psTargetQuery.executeQuery(__TMP_SIMPLE_HASH__);
					} else {
						if (log.isDebugEnabled()) log.debug("exec query {}", execTargetQuery);
						rs = stmt.executeQuery(targetConnection.encode(execTargetQuery));
					}
					
					// The whole result header is appended here even though only the first column's
					// data is written below.
					if (tmpHeaderString == null) {
						tmpHeaderString = rs.getHeaderString();
						buffer.setLength(0);
						buffer.append(SCHEDULE_INFO.getProperty("MAPPINGHEADER"))
						 .append("|")
						 .append(tmpHeaderString);
						
						SCHEDULE_INFO.setProperty("MAPPINGHEADER",buffer.toString());
						if (log.isDebugEnabled()) log.debug(new StringBuilder().append("HEADER SETTING : ").append(SCHEDULE_INFO.getProperty("MAPPINGHEADER")).toString());
					}
					
					// As in simple mapping, each result row adds one output line, so several rows
					// repeat the input line.
					if(rs.next()){
						do{
							try{
								buffer.setLength(0);
								DelimConvertor.encodeToBuffer(buffer,rs.getCharStreamAsString(1));
							}catch (Exception e){
								log.error(getName(), e);
								// Inside do-while, continue jumps to the rs.next() test, so a row
								// whose stream cannot be read is skipped and the next row is
								// tried.
								continue;
							}
							// The line is written as the input line, then "|", then the encoded
							// blob text, with no trailing separator.
							BUFFERED_WRITER.write(tmpReadLine);
							BUFFERED_WRITER.write("|");
							BUFFERED_WRITER.write(buffer.toString());
							BUFFERED_WRITER.newLine();
							BUFFERED_WRITER.flush();
						} while(rs.next());
						
						appendCheck = true;
					}
				}
			} catch (Exception e) {
				log.error(getName() + " " + execTargetQuery);
				throw e;
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception ee) {}
				if (stmt != null) try {stmt.close();} catch (Exception xx) {}
				if (psTargetQuery != null) try {psTargetQuery.close();} catch (Exception xx) {}
				try {
					targetConnection.destroy();
				} catch (Exception xx) {}
				
				if (!appendCheck) {
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append("NO MAPPING REAULT RECORD so skip => ").append(this.POST_ID).toString());
					this.deleteWriter();
				} else {
					this.closeWriter();
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append("MAPPING STEP CLEAR => ").append(this.POST_ID).toString());
				}
				closeReader();
			}
			
			// If no line has been written after this query, the job stops with
			// NoTargetListException.
			if (!appendCheck) {
				throw new NoTargetListException(new StringBuilder().append("NO MAPPING REAULT RECORD so skip.. => ").append(this.POST_ID).toString());
			}
		}
	}	
	
	
	/**
	 * For each type-30 query, every spool line becomes exactly one output line. The line is
	 * followed by all result rows grouped as "[{row1}{row2}...]", with columns inside a group
	 * joined by "|". The header is appended to MAPPINGHEADER inside brackets, not after "|". A
	 * query that leaves no line written deletes the output and ends the job with
	 * NoTargetListException.
	 */
	protected void execute_LoopingProcess() throws Exception
	{
		int querySize = this.VECTOR_QUERY_LOOP_MAPPING_INFO.size();
		if (querySize < 1) {
			if (log.isDebugEnabled()) log.debug("NO LOOPING QUERY INFO....");
			return;
		}
		
		String this_day = Cal.getDayDate();
		this.LOOPING_INFO_ADDED_FILE_NAME = new StringBuilder().append(FileElement.CheckSubDirectory(TMP_WORKING_DIRECTORY,this_day)).append("/").append(this.WORK_FILE_ID).append(".looping").toString();
		log.debug(new StringBuilder().append(".execute_LoopingProcess() set spool file :").append(this.LOOPING_INFO_ADDED_FILE_NAME).toString());
		this.openWriter(this.LOOPING_INFO_ADDED_FILE_NAME);
		log.debug(new StringBuilder().append(".execute_LoopingProcess() set source file :").append(this.NEXT_BASE_INFO_FILE_NAME).toString());
		this.openReader(this.NEXT_BASE_INFO_FILE_NAME);
		// Later stages read from the .looping file.
		this.NEXT_BASE_INFO_FILE_NAME = this.LOOPING_INFO_ADDED_FILE_NAME;
		
		ConnectInfo targetConnectInfo = null;
		String execTargetQuery = null;
		boolean appendCheck = false;
		
		eMsConnection targetConnection  = null;
		eMsStatement stmt = null;
		eMsPreparedStatement emsPs = null;
		eMsResultSet rs = null;
		String tmpHeaderString = null;
		String tmpReadLine = null;
		
		StringBuffer buffer = new StringBuffer(1024);
		for (int i=0; i<querySize; i++) {
			try {
				if (i>0) {
					log.debug(new StringBuilder().append(".execute_LoopingProcess() set switch file :").append(this.LOOPING_INFO_ADDED_FILE_NAME).append("=>").append(this.LOOPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
					File rename = new File(this.LOOPING_INFO_ADDED_FILE_NAME);
					File target = new File(new StringBuilder().append(this.LOOPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
		
			        if(target.exists()){
			            try {
			            		target.delete();
			            } catch (Exception x) {
			            		log.error(getName(), x);
			            }
			        }
			
			        if(rename.renameTo(new File(new StringBuilder().append(this.LOOPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString()))){
			        		if (log.isDebugEnabled()) log.debug("Rename Success");
			        	}else{
			        		if (log.isDebugEnabled()) log.debug("Rename Fail");
			        	}
						
					log.debug(new StringBuilder().append(".execute_LoopingProcess() set spool file :").append(this.LOOPING_INFO_ADDED_FILE_NAME).toString());
					this.openWriter(this.LOOPING_INFO_ADDED_FILE_NAME);
					log.debug(new StringBuilder().append(".execute_LoopingProcess() set source file :").append(this.LOOPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
					this.openReader(new StringBuilder().append(this.LOOPING_INFO_ADDED_FILE_NAME).append(".").append(String.valueOf(i)).toString());
				}
				
				targetConnectInfo = VECTOR_QUERY_LOOP_MAPPING_INFO.get(i);
				
				if(checkConnectionInfo(targetConnectInfo)){
					targetConnection  = ConnectionPool.getConnection();
				}else{
					targetConnection  = ConnectionPool.getConnection(targetConnectInfo);
				}
				
				log.debug(new StringBuilder().append(".execute_LoopingProcess() db url :").append(targetConnectInfo.getDB_URL()).toString());
				log.debug(new StringBuilder().append(".execute_LoopingProcess() db id :").append(targetConnectInfo.getDB_UID()).toString());
				log.debug(new StringBuilder().append(".execute_LoopingProcess() db pwd :").append("****").toString());
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,targetConnectInfo.getQUERY(),SCHEDULE_INFO,"${","}",true,false);
				execTargetQuery = buffer.toString();
				
				boolean isSecondMapping = false;
				if (execTargetQuery.indexOf("@{") > 0) {
					SpoolHeaderParser.parseSimple(SCHEDULE_INFO.getProperty("MAPPINGHEADER"),"|",__HEADER_MAP__);
					emsPs = new eMsPreparedStatement(execTargetQuery, "@{", "}");
					emsPs.connectTo(targetConnection);
					isSecondMapping = true;
				} else {
					stmt = targetConnection.createStatement();
				}
				
				tmpHeaderString = null;
				int colcount = 0;
				// ONE_LINE_USE is decided per query from its first result header.
				boolean ONE_LINE_USE = false;
				String BASE_REAL_ROW = "BASE_REAL_ROW";
				
				while(this.BUFFERED_READER.ready()){
					tmpReadLine = this.BUFFERED_READER.readLine();
					
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append(" read => ").append(tmpReadLine).toString());
					if ((tmpReadLine == null) || (tmpReadLine.trim().length() < 1)) continue;
					
					if (isSecondMapping) {
						AUTO_KEY_VALUE_PARSER.parseSimple(__TMP_SIMPLE_HASH__, tmpReadLine, __HEADER_MAP__);
						rs = emsPs.executeQuery(__TMP_SIMPLE_HASH__);
					} else {
						if (log.isDebugEnabled()) log.debug(execTargetQuery);
						rs = stmt.executeQuery(targetConnection.encode(execTargetQuery));
					}
					
					if (tmpHeaderString == null) {
						tmpHeaderString = rs.getHeaderString();
						
						// When the header contains BASE_REAL_ROW after its first character, only
						// that column is read from each row.
						if(tmpHeaderString.indexOf(BASE_REAL_ROW) > 0){
							ONE_LINE_USE = true;
							log.debug(new StringBuilder().append("[ONE_LINE_USE]").append(ONE_LINE_USE).toString());
						}
						
						// Example: MAPPINGHEADER "ID|NAME" plus a result header "ITEM|PRICE" gives
						// "ID|NAME[ITEM|PRICE]".
						buffer.setLength(0);
						buffer.append(SCHEDULE_INFO.getProperty("MAPPINGHEADER"))
						 .append("[")
						 .append(tmpHeaderString)
						 .append("]");
						
						SCHEDULE_INFO.setProperty("MAPPINGHEADER",buffer.toString());
						if (log.isDebugEnabled()) log.debug(new StringBuilder().append("HEADER SETTING : ").append(SCHEDULE_INFO.getProperty("MAPPINGHEADER")).toString());
					}
					
					colcount = rs.getColumnCount();
					boolean isnull_flag = false;
					// Each input line writes at most one output line. An empty result only sets
					// isnull_flag for the padding step.
					if(ONE_LINE_USE){
						if(rs.next()){
							
							BUFFERED_WRITER.write(tmpReadLine);
							buffer.setLength(0);
							buffer.append("[");
							do{
								buffer.append("{");
								DelimConvertor.encodeToBuffer(buffer,rs.getString(BASE_REAL_ROW).trim());
								buffer.append("}");
							} while(rs.next());
							// After encoding, every "^%^" in the groups is replaced by "|".
							// Example: BASE_REAL_ROW values "a^%^b" and "c" give "[{a|b}{c}]".
							BUFFERED_WRITER.write(buffer.toString().replaceAll("\\^%\\^","|"));
							appendCheck = true;
							BUFFERED_WRITER.write("]");
							BUFFERED_WRITER.newLine();
							BUFFERED_WRITER.flush();
						}else{
							isnull_flag = true;
						}
					}else{
						// Example: two rows (x,1) and (y,2) append "[{x|1}{y|2}]" to the line.
						if(rs.next()){
							BUFFERED_WRITER.write(tmpReadLine);
							buffer.setLength(0);
							buffer.append("[");
							do{
								buffer.append("{");
								DelimConvertor.encodeToBuffer(buffer,rs.getString(1));
								for(int count = 2; count <= colcount; count++){
									buffer.append("|");
									DelimConvertor.encodeToBuffer(buffer,rs.getString(count));
								}
								buffer.append("}");
							} while(rs.next());
							appendCheck = true;
							buffer.append("]");
							BUFFERED_WRITER.write(buffer.toString());
							BUFFERED_WRITER.newLine();
							BUFFERED_WRITER.flush();
						}else{
							isnull_flag = true;
						}
					}
					
					// With APPEND_NULL, an unmatched line gets one blank group. Example: three
					// columns give "[{ | | }]".
					if(isnull_flag){
						if (targetConnectInfo.isAPPEND_NULL()) {
							BUFFERED_WRITER.write(tmpReadLine);
							BUFFERED_WRITER.write("[");
							// The result set has already returned no row, so rs.next() here is
							// false and exactly one blank group is written.
							while(true){
								BUFFERED_WRITER.write("{");
								BUFFERED_WRITER.write(" ");
								for(int count = 2; count <= colcount; count++){
									BUFFERED_WRITER.write("| ");
								}
								BUFFERED_WRITER.write("}");
								
								if(!rs.next()){
									break;
								}
							}
							
							BUFFERED_WRITER.write("]");
							BUFFERED_WRITER.newLine();
							BUFFERED_WRITER.flush();
							appendCheck = true;
						}
					}
					
					
				}
			} catch (Exception e) {
				log.error(getName()+" "+new StringBuilder().append("==>").append(execTargetQuery).toString());
				// On failure the writer is closed or deleted before rethrowing. Unlike the other
				// stages, the normal path closes the writer after the finally block instead of
				// inside it.
				if (!appendCheck) {
					this.deleteWriter();
				} else {
					this.closeWriter();
					if (log.isDebugEnabled()) log.debug(new StringBuilder().append("LOOPING STEP CLEAR => ").append(this.POST_ID).toString());
				}
				throw e;
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception xxx) {}
				if (stmt != null) try {stmt.close();} catch (Exception xx) {}
				if (emsPs != null) try {emsPs.close();} catch (Exception xx) {}
				try {
					targetConnection.destroy();
				} catch (Exception xx) {}
				
				closeReader();
			}
			// throw exception
			if (!appendCheck) {
				this.deleteWriter();
				throw new NoTargetListException(new StringBuilder().append("NO LOOPING REAULT RECORD so skip.. => ").append(this.POST_ID).toString());
			}
			// The output is closed here on success, so the rename for the next query acts on a
			// closed file.
			this.closeWriter();
			if (log.isDebugEnabled()) log.debug(new StringBuilder().append("LOOPING STEP CLEAR => ").append(this.POST_ID).toString());
		}
	}

	
	/**
	 * Reads the final spool line by line and inserts each row into the send list through @{...}
	 * statements bound from __TMP_SIMPLE_HASH__. Before insert, a row gets MAPPING, TMS_M_ID_SEQ,
	 * WORK_ID, TMS_M_TOKEN, DOMAIN and SEND_STATE, and an optional fatigue check. Each inserted
	 * row is copied to .infoadd as "TMS_M_ID_SEQ|line" for the final update stage, and the fatigue
	 * list is updated. Bad rows are logged and skipped, and target counts are updated at the end.
	 */
	protected void execute_DBInsertProcess() throws Exception
	{
		// One WORK_ID is shared by every row of this run. It is set in SCHEDULE_INFO for templates
		// and in each row map.
		String workId = Cal.getSerialDate();
		SCHEDULE_INFO.setProperty("WORK_ID", workId);
		this.INFO_ADDED_FINAL_FILE_NAME = new StringBuilder().append(FileElement.CheckSubDirectory(TMP_WORKING_DIRECTORY,Cal.getDayDate())).append("/").append(this.WORK_FILE_ID).append(".infoadd").toString();
		if (log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set spool file: {}", this.INFO_ADDED_FINAL_FILE_NAME);
		this.openWriter(this.INFO_ADDED_FINAL_FILE_NAME);
		if (log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set source file: {}", this.NEXT_BASE_INFO_FILE_NAME);
		this.openReader(this.NEXT_BASE_INFO_FILE_NAME);
		this.NEXT_BASE_INFO_FILE_NAME = this.INFO_ADDED_FINAL_FILE_NAME;
		
		eMsConnection emsConnection = null;
		eMsStatement stmtFatigueInfo = null;
		eMsPreparedStatement psFatigueInsertOrUpdateList = null;
		eMsPreparedStatement psSendListInsert = null;
		eMsPreparedStatement psSelectNextSeq = null;
		eMsResultSet rsFatigueInfo = null;
		eMsResultSet rsNextSeq = null;
		String tmpReadLine = null;
		StringBuffer buffer = new StringBuffer(1024);
		log.debug(".execute_DBInsertProcess() in SCHEDULE_INFO: {}", SCHEDULE_INFO);
		try {
			emsConnection = ConnectionPool.getConnection();
			
			// CHANNEL_TYPE wins over CHANNEL. The value only picks the fatigue list table name.
			String channel = SCHEDULE_INFO.getProperty("CHANNEL_TYPE");
			if(channel == null || "".equals(channel)) {
				channel = SCHEDULE_INFO.getProperty("CHANNEL");	
			}
			// The fatigue table name is replaced literally into ${FATIGUE_TABLE} before the
			// general template expansion runs.
			String fatigueTableName = FatigueListTableNameUtil.getFatigueListTableName(channel);
			
			// Fatigue filtering is on only when FILTER_USE_YN is "Y". Without it, the limits and
			// per-member statement are never prepared, and every row keeps SEND_STATE "NY".
			boolean isFatigue = isUseFatigue();	
			if(isFatigue) {
				stmtFatigueInfo = emsConnection.createStatement();
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, querySelectFatigueInfo, SCHEDULE_INFO, "${", "}", true, false);
				rsFatigueInfo = stmtFatigueInfo.executeQuery(buffer.toString());
				// Only the first row is used. With no row, both limits stay 0, so checkFatigue
				// filters any member whose day or month count is above 0.
				if(rsFatigueInfo.next()) {
					fatigueDayLimitCount = rsFatigueInfo.getInt("DAY_LIMIT");
					fatigueMonthLimitCount = rsFatigueInfo.getInt("MON_LIMIT");
				}
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, querySelectMemberFatigueCount.replace("${FATIGUE_TABLE}", fatigueTableName), SCHEDULE_INFO, "${", "}", true, false);
				psMemberFatigueCount = new eMsPreparedStatement(buffer.toString(), "@{", "}");
				psMemberFatigueCount.connectTo(emsConnection);
			}
			
			// The fatigue list upsert is prepared and run for every row even when filtering is
			// off.
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, queryInsertOrUpdateFatigueList.replace("${FATIGUE_TABLE}", fatigueTableName), SCHEDULE_INFO, "${", "}", true, false);
			psFatigueInsertOrUpdateList = new eMsPreparedStatement(buffer.toString(), "@{", "}");
			psFatigueInsertOrUpdateList.connectTo(emsConnection);
			
			
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_INSERT_SCHEDULED_SEND_LIST, SCHEDULE_INFO, "${", "}", true, false);
			psSendListInsert = new eMsPreparedStatement(buffer.toString(), "@{", "}");
			psSendListInsert.connectTo(emsConnection);
			
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE, SCHEDULE_INFO, "${", "}", true, false);
			psSelectNextSeq = new eMsPreparedStatement(buffer.toString(), "@{", "}");
			psSelectNextSeq.connectTo(emsConnection);
			// The header is parsed once here, because MAPPINGHEADER no longer changes in this
			// stage.
			SpoolHeaderParser.parseSimple(SCHEDULE_INFO.getProperty("MAPPINGHEADER"),"|",__HEADER_MAP__);
			
			log.debug("Souce File Read Ready");
			
        	while(this.BUFFERED_READER.ready()){
        		tmpReadLine = this.BUFFERED_READER.readLine();
        		if (log.isDebugEnabled()) log.debug("read => {}", tmpReadLine);
        		if ((tmpReadLine == null) || (tmpReadLine.trim().length() < 1))  continue;
        		// A line that cannot be split by the header is logged and skipped, with no insert
        		// and no output line.
        		try {
        			AUTO_KEY_VALUE_PARSER.parseSimple(__TMP_SIMPLE_HASH__, tmpReadLine, __HEADER_MAP__);
        		} catch (Exception e) {
        			log.error(new StringBuilder().append(this.getName()).append(" ID/NAME/EMAIL POPUP FAIL => ").append(tmpReadLine).toString(), e);
        			continue;
        		}
        		
        		String mapping = null;
           		// Example: with the default limit of 1000, a line of 1200 characters is sent to
           		// the long-mapping spooler and its return value becomes MAPPING, while a
           		// 900-character line is stored as MAPPING itself. A null return skips the row.
           		if (tmpReadLine.length() > MAPPING_LIMIT) {
           			mapping = StoreLongMapping(this.WORKDAY, this.SEQNO, tmpReadLine);
           		} else {
           			mapping = tmpReadLine;
           		}
           		if (mapping == null)  {
           			log.error(new StringBuilder().append(this.getName()).append(" Mapping is null Or Store Filename is NULL.... so skip=>").append(tmpReadLine).toString());
					continue;
				}
           		
           		__TMP_SIMPLE_HASH__.put("MAPPING",mapping);
           		// A TMS_M_ID_SEQ column from the list keeps its value. Only rows without one get a
           		// new serial from UniqueKey.
           		if(!__TMP_SIMPLE_HASH__.containsKey("TMS_M_ID_SEQ")) {
           			__TMP_SIMPLE_HASH__.put("TMS_M_ID_SEQ", UniqueKey.getSerial());
           		}
           		__TMP_SIMPLE_HASH__.put("WORK_ID", workId);
           		
           		// The channel defaults to the email code when CHANNEL_TYPE is absent. It decides
           		// which column becomes TMS_M_TOKEN and whether encryption applies.
           		String channelType = SCHEDULE_INFO.getProperty(CommonColumn.CHANNEL_TYPE.getCode(), ChannelType.EMAIL.getCode());
           		getMemberToken(channelType, __TMP_SIMPLE_HASH__);
				// DOMAIN is taken from the token before any encryption below. A missing domain
				// becomes an empty string.
				__TMP_SIMPLE_HASH__.put("DOMAIN", StringUtil.trimNull(StringUtil.getDomain(__TMP_SIMPLE_HASH__.get(CommonColumn.TMS_M_TOKEN.getCode()))));
           		
           		String oriVal = "";
               	String encVal = "";
               	try {
               		// Only email tokens are encrypted, and only when member.info.encrypt.yn is
               		// "Y". A null or empty token is stored as "". If encryption throws, the row is
               		// still inserted with its token unchanged.
               		if(__TMP_SIMPLE_HASH__.containsKey(CommonColumn.TMS_M_TOKEN.getCode()) && "Y".equals(MEMBER_INFO_ENCRYPT_YN) && ChannelType.EMAIL.getCode().equals(channelType)){
               			oriVal = __TMP_SIMPLE_HASH__.get(CommonColumn.TMS_M_TOKEN.getCode());
               			if(oriVal != null && !"".equals(oriVal)){
               				encVal = CryptoUtil.enEmailAddr(oriVal.trim());
               			}
               			__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), encVal);
               		}
               	} catch (Exception e) {
               		log.error(new StringBuilder().append(this.getName()).append(" email encrypt fail ==> ").append(oriVal).toString(), e);
               	}
           		
           		// "NY" is each row's starting send state. checkFatigue may replace it with the
           		// fatigue filter code, and the row is inserted either way.
           		__TMP_SIMPLE_HASH__.put(CommonColumn.SEND_STATE.getCode(), "NY");
           		
           		if(isFatigue) {
           			checkFatigue();
           		}
           		
           		if (log.isDebugEnabled()) log.debug("__TMP_SIMPLE_HASH__... {}", __TMP_SIMPLE_HASH__);
           		
           		try {
           			try {
           				if (psSendListInsert.executeUpdate(__TMP_SIMPLE_HASH__)<1) log.error(getName() + " INSERT AFFECT 0");
           			} catch (SQLException dup) {
           				String nextMemberSeq = "";
           				try {
           					rsNextSeq = psSelectNextSeq.executeQuery(__TMP_SIMPLE_HASH__);
           					if (rsNextSeq.next()) {
           						nextMemberSeq = rsNextSeq.getString(1) == null ? "" : rsNextSeq.getString(1);
           					}
           					// The sequence value is used as returned by the query, and the retried
           					// insert is bound with it.
           					if (!"".equals(nextMemberSeq)) {
           						__TMP_SIMPLE_HASH__.put("TMS_M_ID_SEQ", nextMemberSeq);
           						if (psSendListInsert.executeUpdate(__TMP_SIMPLE_HASH__)<1) log.error(getName() + " INSERT AFFECT 0");
           					}
           				} catch (Exception xx) {
           					log.error(new StringBuilder().append(this.getName()).append(" MAX SEQ SELECT FAIL....so skip..").toString(), xx);
           				} finally {
           					if (rsNextSeq != null) rsNextSeq.close();
           				}
           			}
           			
           			// The sequence written first lets execute_FinalProcess split each line at its
           			// first "|". The original line is written even when MAPPING holds a
           			// long-mapping reference.
           			BUFFERED_WRITER.write(__TMP_SIMPLE_HASH__.get("TMS_M_ID_SEQ").toString());
        			BUFFERED_WRITER.write("|");
        			BUFFERED_WRITER.write(tmpReadLine);
       				BUFFERED_WRITER.newLine();
       				BUFFERED_WRITER.flush();
       				
       				// The fatigue list is updated after the spool write. A row whose insert failed
       				// but did not throw still reaches this update.
       				if (psFatigueInsertOrUpdateList.executeUpdate(__TMP_SIMPLE_HASH__) < 1) {
       					log.error(this.getName() + " " + new StringBuilder().append("TMS_FATIGUE_LIST not inserted or updated. [ ").append(__TMP_SIMPLE_HASH__).append(" ]").toString());
					}
           		} catch (Exception eee) {
        			log.error(getName() + " INSERT RETRY ERR.. so skip.", eee);
        		}
        	}
        	log.debug("Souce File Read Done");
		} catch (Exception e) {
			log.error(getName(), e);
			throw e;
		} finally {
			if (rsFatigueInfo != null) rsFatigueInfo.close();
			if (stmtFatigueInfo != null) stmtFatigueInfo.close();
			if (psFatigueInsertOrUpdateList != null) psFatigueInsertOrUpdateList.close();
			if (psSelectNextSeq != null) psSelectNextSeq.close();
			if (psSendListInsert != null) psSendListInsert.close();
			if (emsConnection != null) {
				emsConnection.recycle();
			}
			if (BUFFERED_READER != null) {
				try {BUFFERED_READER.close();} catch (Exception xxx) {}
			}
			if (BUFFERED_WRITER != null) {
				try {BUFFERED_WRITER.flush();BUFFERED_WRITER.close();} catch (Exception xxx) {}
			}
			log.debug("Exit Souce File Read Routine");
		}
		
		// 총 대상자 카운트
       	exec_CountUpdate();
	}
	
	
	/**
	 * Runs the target count query and merges its first row into SCHEDULE_INFO. It then adds
	 * FILTER_CNT from fatigueFilteredCount and runs the schedule count update, which expands from
	 * those values. A count query with no row throws, and the job ends in state 15.
	 */
	protected void exec_CountUpdate() throws Exception
	{
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		eMsResultSet emsRs = null;
		
		final StringBuffer buffer = new StringBuffer(512);
		
		try{
			emsConnection = ConnectionPool.getConnection();
			emsStmt = emsConnection.createStatement();
			
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer,QUERY_SELECT_TARGET_CNT,SCHEDULE_INFO,"${","}",true,false);
			emsRs = emsStmt.executeQuery(buffer.toString(),3600);
			// The count columns must be merged before the update template expands, or their
			// placeholders have no values.
			if (emsRs.next()){
				emsRs.putToMap(SCHEDULE_INFO,false);
			}else{
				throw new java.lang.RuntimeException("Target Cnt Select Error");
			}
			
			// fatigueFilteredCount is an instance field and is never reset here. This value is
			// correct only for a single run per instance.
			SCHEDULE_INFO.setProperty(CommonColumn.FILTER_CNT.getCode(), String.valueOf(fatigueFilteredCount));
			if (log.isDebugEnabled()) log.debug("exec_CountUpdate() in SCHEDULE_INFO: {}", SCHEDULE_INFO);
			
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer,QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE,SCHEDULE_INFO,"${","}",true,false);
			if (log.isDebugEnabled()) log.debug("exec_CountUpdate() in QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE: {}", buffer.toString());
			emsStmt.executeUpdate(buffer.toString());
		} catch(Exception e) {
			throw e;
		} finally {
			if (emsRs != null) emsRs.close();
			if (emsConnection != null) {
				if(emsStmt != null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}
	
	
	/**
	 * With no type-40 queries, it either marks errors (cycle type SEARCH_OF_REALTIME) or updates
	 * the send-list status, then returns. Otherwise each update query rereads the whole .infoadd
	 * spool and runs once per line, bound with the line's fields plus TMS_M_ID_SEQ, WORKDAY and
	 * SEQNO. A row update affecting no rows calls updateErrorList for the schedule, and any
	 * exception calls it and fails the job. The send-list status is updated after all queries
	 * succeed.
	 */
	protected void execute_FinalProcess() throws Exception
	{
	   	int updateQuerySize = this.VECTOR_QUERY_UPDATE_INFO.size();
		if (updateQuerySize < 1) {
			// With no update queries, a SEARCH_OF_REALTIME cycle type sends the job through
			// updateErrorList instead of the normal status update.
			if(AutoSendType.SEARCH_OF_REALTIME.getCode().equals(SCHEDULE_INFO.getProperty(CommonColumn.CYCLE_TYPE.getCode(), ""))) {
				updateErrorList(SCHEDULE_INFO);
			} else {
				updateSendListStatus();
			}
			
			if (log.isDebugEnabled()) log.debug("NO UPDATE QUERY INFO....");
			return;
		}
		
		eMsConnection emsConnection = null;
		eMsStatement  emsStmt = null;
		eMsPreparedStatement emsPs = null;
		ConnectInfo targetConnectInfo = null;
		String targetQuery = null;
		String readLine = null;
		StringBuffer buffer = new StringBuffer(512);
		SpoolHeaderParser.parseSimple(SCHEDULE_INFO.getProperty("MAPPINGHEADER"),"|",__HEADER_MAP__);
		for (int i=0; i<updateQuerySize; i++) {
			try {
				log.debug(".execute_FinalProcess() set source file : {}", this.NEXT_BASE_INFO_FILE_NAME);
				// The reader is reopened for each query, so every update query sees every line of
				// the .infoadd file.
				openReader(this.NEXT_BASE_INFO_FILE_NAME);
				targetConnectInfo = this.VECTOR_QUERY_UPDATE_INFO.get(i);
				
				if(checkConnectionInfo(targetConnectInfo)){
					emsConnection = ConnectionPool.getConnection(); 
				}else{
					emsConnection = ConnectionPool.getConnection(targetConnectInfo);
				}

				emsStmt = emsConnection.createStatement();
				
				log.debug(".execute_FinalProcess() db url: {}", targetConnectInfo.toString());
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,targetConnectInfo.getQUERY(),SCHEDULE_INFO,"${","}",true,false);
				targetQuery = buffer.toString();
				
				boolean isSecondMapping = false;
				// The test matches the mapping stages: "@{" after the first character means a
				// per-row prepared update. Otherwise the same fixed statement runs once per line.
				if (targetQuery.indexOf("@{") > 0) {
				    SpoolHeaderParser.parseSimple(SCHEDULE_INFO.getProperty("MAPPINGHEADER"),"|",__HEADER_MAP__);
					emsPs = new eMsPreparedStatement(targetQuery, "@{", "}");
					emsPs.connectTo(emsConnection);
					isSecondMapping = true;
				} else {
					emsStmt = emsConnection.createStatement();
				}
				String mIdSeq = null;
				String mapping = null;
				int idx1 = 0;
				
				while(this.BUFFERED_READER.ready()){
					readLine = this.BUFFERED_READER.readLine();
					if (log.isDebugEnabled()) log.debug("read => {}", readLine);
					if ((readLine == null) || (readLine.trim().length() < 1)) continue;
					
					// Lines are "seq|mapping" as written by execute_DBInsertProcess. A line with
					// no "|" is skipped.
					idx1 = readLine.indexOf("|");
					if (idx1 < 0) {
						if (log.isDebugEnabled()) log.debug("invalid spool ... so skip => {}", readLine);
						continue;
					}
					
					mIdSeq = readLine.substring(0, idx1);
					mapping = readLine.substring(idx1+1);
					
					try {
						int update_count = -1;
						if (isSecondMapping) {
							// The mapping part is split with the final header, then the run's
							// sequence and schedule keys are added. Those keys override any
							// same-named columns in the line.
							AUTO_KEY_VALUE_PARSER.parseSimple(__TMP_SIMPLE_HASH__, mapping,__HEADER_MAP__);
							__TMP_SIMPLE_HASH__.put("TMS_M_ID_SEQ", mIdSeq);
							__TMP_SIMPLE_HASH__.put("WORKDAY", this.WORKDAY);
							__TMP_SIMPLE_HASH__.put("SEQNO", this.SEQNO);
							update_count = emsPs.executeUpdate(__TMP_SIMPLE_HASH__);
						} else {
							update_count = emsStmt.executeUpdate(emsConnection.encode(targetQuery));
						}
						
						// An update affecting no rows marks errors through the schedule-level
						// properties, not this row, and processing continues with the next line.
						if(update_count < 1){
							if (log.isDebugEnabled()) log.debug("Final Process Update fail => {}", readLine);
							updateErrorList(SCHEDULE_INFO);
						}
					} catch (Exception e) {
						log.error(new StringBuilder().append(this.getName()).append(" Final Process Fail sql =>").append(targetQuery).toString(), e);
						updateErrorList(SCHEDULE_INFO);
						throw e;
					}
				}
			} catch (Exception e) {
				// A failure in one query stops the remaining queries. updateErrorList may already
				// have run in the inner catch, so it can run twice for one failure.
				log.error(new StringBuilder().append(this.getName()).append(" ==> ").append(targetQuery).toString(), e);
				updateErrorList(SCHEDULE_INFO);
				throw e;
			} finally {
				try {
					if (emsStmt != null) emsStmt.close();
				} catch (Exception x) {}
				if (emsPs != null) try {emsPs.close();} catch (Exception xx) {}
				try {
					if (emsConnection!=null) emsConnection.destroy();
				} catch (Exception xx) {}
			}
		}
		
		// This is reached only when every update query finished without throwing.
		updateSendListStatus();
	}
	
	
	/**
	 * Lazily creates one spooler per instance, named "<workDay>_<seqNo>.mapping", and stores the
	 * line through it. Whatever put returns becomes the row's MAPPING, and a null return makes the
	 * caller skip the row.
	 */
	protected String StoreLongMapping(String workDay,String seqNo, final String mappingLine) throws Exception
	{
		if (this.__INNER_LONG_MAPPING_SPOOLER__==null) this.__INNER_LONG_MAPPING_SPOOLER__ = new LongMappingSpooler(workDay.concat("_").concat(seqNo).concat(".mapping"));
		return this.__INNER_LONG_MAPPING_SPOOLER__.put(mappingLine);
	}
	
	
	/**
	 * This list maker exposes no in-memory list. Any call throws a RuntimeException.
	 */
	@Override
	public Object getTargetList() {
		throw new java.lang.RuntimeException("Not Implements");
	}
	

	@Override
	public String getMAPPING_HEADER() {
		return MAPPING_HEADER;
	}
	
	
	/**
	 * Returns "<WORKDAY>_<SEQNO>", for example "W_3" for WORKDAY "W" and SEQNO "3". It returns
	 * null before inner_init has set WORKDAY.
	 */
	@Override
	public String getID() {
		return (this.WORKDAY == null ? null : new StringBuilder().append(this.WORKDAY).append("_").append(this.SEQNO).toString());
	}
	
	
	/**
	 * Runs the delete template for this job on the default pool. The second argument passed to
	 * executeUpdate is kept as is. Failure is logged and rethrown, and inner_process marks state
	 * 15.
	 */
	protected void deleteCurrentList() throws Exception
	{
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		StringBuffer buffer = new StringBuffer(512);
		try {
			emsConnection = ConnectionPool.getConnection();
			emsStmt = emsConnection.createStatement();
			
			StringConvertUtil.ConvertString(buffer,QUERY_DELETE_CURRENT_LIST,SCHEDULE_INFO,"${","}",true,false);
			if (log.isDebugEnabled()) log.debug("DELETE CURRENT LIST START exec query => {}", buffer.toString());
			emsStmt.executeUpdate(buffer.toString(), -1);
		} catch (Exception e) {
			log.error(getName(),e);
			throw e;
		} finally {
			if (emsConnection!=null) {
				if (emsStmt!=null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}
	
	
	/**
	 * Logs the state change as a SYSTEM record through the shared Composer, then writes it to the
	 * state table with UPDATE_JOB_STATUS set in SCHEDULE_INFO. A database failure is rethrown.
	 */
	protected void updateTaskState(String state) throws Exception
	{
		// The Composer instance is shared, so filling its properties and handing it to SmtpLogger
		// must happen under its lock, or another thread could change the fields before it is
		// logged.
		synchronized(composer.getLock()) {
			composer.setProperty("STYPE","SYSTEM");
			composer.setProperty("T_TYPE","41");
			composer.setProperty("T_CODE",state);

			composer.setProperty("POST_ID",this.POST_ID);
			composer.setProperty("M_ID","noid");
			composer.setProperty("STEP","0");
			composer.setProperty("T_DATE",Cal.getDate());
			composer.setProperty("MX_RECORD","");
			composer.setProperty("DELAY","");
			composer.setProperty("TOKEN_ID","noemail");
			composer.setProperty("DOMAIN","");

			composer.setProperty("WORKER",this.getName());
			composer.setProperty("ETC_LOG","MakeInfoStart");
			composer.setProperty("LIST_TABLE","n");

			SmtpLogger.put(composer);
		}
		
		// The state update template reads ${UPDATE_JOB_STATUS}, so this property must be set
		// before the expansion below.
		SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS",state);
		
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		StringBuffer buffer = new StringBuffer(512);
		try {
			emsConnection = ConnectionPool.getConnection();
			emsStmt = emsConnection.createStatement();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer,QUERY_UPDATE_STATE_INFO,SCHEDULE_INFO,"${","}",true,false);
			if (log.isDebugEnabled()) log.debug("exec => {}", buffer.toString());
			emsStmt.executeUpdate(buffer.toString());
		} catch(Exception zz) {
			log.error(getName(), zz);
			throw zz;
		} finally {
			if (emsConnection!=null) {
				if (emsStmt!=null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}
	
	
	/**
	 * Runs the scheduled send-list update template on the default pool connection. Failure is
	 * logged and rethrown to the caller.
	 */
	protected void updateSendListStatus() throws Exception
	{
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		StringBuffer buffer = new StringBuffer(512);
		try {
			emsConnection = ConnectionPool.getConnection();
			emsStmt = emsConnection.createStatement();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer,QUERY_UPDATE_SCHEDULED_SEND_LIST,SCHEDULE_INFO,"${","}",true,false);
			if (log.isDebugEnabled()) log.debug("QUERY_UPDATE_SCHEDULED_SEND_LIST => {}", buffer.toString());
			emsStmt.executeUpdate(buffer.toString());
		} catch(Exception zz) {
			log.error(getName(), zz);
			throw zz;
		} finally {
			if (emsConnection!=null) {
				if (emsStmt!=null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}
	
	/**
	 * The fatigue statement is closed here, not in execute_DBInsertProcess, because checkFatigue
	 * reuses it for every row. Then the parent's resources and the parser are released.
	 */
	@Override
	protected void releaseResource() {
		if (this.psMemberFatigueCount != null) this.psMemberFatigueCount.close();
		super.releaseResource();
		this.destroy();
	}
	
	/**
	 * Returns true only when URL, user and password all equal the ems values from
	 * execute_getConnectInfo. Callers then use the default pool instead of opening a connection
	 * from the target's own settings. A null field on the target gives false.
	 */
	protected boolean checkConnectionInfo(ConnectInfo targetConnInfo) throws Exception {
		
		if( EMS_DB_URL.equals(targetConnInfo.getDB_URL())
		 && EMS_DB_ID.equals(targetConnInfo.getDB_UID())
		 && EMS_DB_PWD.equals(targetConnInfo.getDB_PASS())
		){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * The parser is set to null after release, so repeated calls from releaseResource and finalize
	 * do nothing.
	 */
	@Override
	public void destroy() {
		if (this.AUTO_KEY_VALUE_PARSER != null) {
			this.AUTO_KEY_VALUE_PARSER.destroy();
			this.AUTO_KEY_VALUE_PARSER = null;
		} 
	}

	@Override
	protected void finalize() throws Throwable  {
		this.destroy();
	}
	
	/**
	 * Runs the scheduled error update on the default pool. For SEARCH_OF_REALTIME cycle types, it
	 * also runs the message error update. Both templates expand from the given properties, not
	 * from a row, so they act on the whole schedule. Exceptions propagate to the caller.
	 */
	protected void updateErrorList(java.util.Properties scheduleInfo) throws Exception {
		eMsConnection emsConnection = null;
		eMsStatement  emsStmt = null;
		try {
			emsConnection = ConnectionPool.getConnection();
			emsStmt = emsConnection.createStatement();
			StringBuffer buffer = new StringBuffer(512);

			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer,QUERY_UPDATE_SCHEDULED_ERROR,scheduleInfo,"${","}",true,false);
			emsStmt.executeUpdate(buffer.toString());
			
			if(AutoSendType.SEARCH_OF_REALTIME.getCode().equals(scheduleInfo.getProperty(CommonColumn.CYCLE_TYPE.getCode(), ""))) {
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,QUERY_UPDATE_MSG_ERROR,scheduleInfo,"${","}",true,false);
				emsStmt.executeUpdate(buffer.toString());
			}
		} finally {
			if (emsConnection != null) {
				if (emsStmt != null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}
	
	protected void updateAllErrorList() throws Exception{
	}
	
	/**
	 * Copies the first present source column into TMS_M_TOKEN. Email uses EMS_M_EMAIL, then
	 * TMS_M_EMAIL. SMS and smart SMS use EMS_M_PHONE, then TMS_M_PHONE. Push uses EMS_M_TOKEN,
	 * then EMS_M_PUSH. Any other channel uses EMS_M_TOKEN only. If no source column exists,
	 * TMS_M_TOKEN keeps whatever the spool line supplied. Writes always go to __TMP_SIMPLE_HASH__,
	 * which is also the map the caller passes.
	 */
	private void getMemberToken(String channelType, Map<String,String> tmpSimpleHash) throws Exception{
		if(ChannelType.EMAIL.getCode().equals(channelType)){
			if(tmpSimpleHash.containsKey(CommonColumn.EMS_M_EMAIL.getCode())){
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_EMAIL.getCode()));
			}else if(tmpSimpleHash.containsKey(CommonColumn.TMS_M_EMAIL.getCode())){
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.TMS_M_EMAIL.getCode()));
			}
		}else if(ChannelType.SMS.getCode().equals(channelType) || ChannelType.SMART_SMS.getCode().equals(channelType)){
			if(tmpSimpleHash.containsKey(CommonColumn.EMS_M_PHONE.getCode())){
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_PHONE.getCode()));
			}else if(tmpSimpleHash.containsKey(CommonColumn.TMS_M_PHONE.getCode())){
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.TMS_M_PHONE.getCode()));
			}
		}else if(ChannelType.PUSH.getCode().equals(channelType)){
			if(tmpSimpleHash.containsKey(CommonColumn.EMS_M_TOKEN.getCode())){
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_TOKEN.getCode()));
			}else if(tmpSimpleHash.containsKey(CommonColumn.EMS_M_PUSH.getCode())){
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_PUSH.getCode()));
			}
		}else{
			if(tmpSimpleHash.containsKey(CommonColumn.EMS_M_TOKEN.getCode())){
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_TOKEN.getCode()));
			}
		}
	}

	private boolean isOftenSendingFilter() {
		if("Y".equals(SCHEDULE_INFO.getProperty(CommonColumn.FILTER_USE_YN.getCode(), "N"))  && 
			AutoSendType.OFTEN_SENDING.getCode().equals(SCHEDULE_INFO.getProperty(CommonColumn.CYCLE_TYPE.getCode(), ""))) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when FILTER_USE_YN is exactly "Y". A missing property counts as "N".
	 */
	private boolean isUseFatigue() throws Exception {
		if("Y".equals(SCHEDULE_INFO.getProperty(CommonColumn.FILTER_USE_YN.getCode(), "N"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the current row's day and month send counts and sets the fatigue filter code when
	 * either one is over its limit. Counts stay 0 when the query returns no row. A failed lookup
	 * is only logged, and the row keeps SEND_STATE "NY".
	 */
	private void checkFatigue() {
		int fatigueDaySentCount = 0;
		int fatigueMonthSentCount = 0;
		eMsResultSet rsMemberFatigueCount = null;
		
		try {
			rsMemberFatigueCount = psMemberFatigueCount.executeQuery(__TMP_SIMPLE_HASH__);
			if(rsMemberFatigueCount.next()) {
				fatigueDaySentCount = rsMemberFatigueCount.getInt("DAY_CNT");
				fatigueMonthSentCount = rsMemberFatigueCount.getInt("MONTH_CNT");
			}
			
			// The limits are exclusive. Example: with a day limit of 3, a day count of 4 filters
			// the row, while a count of 3 does not.
			if(fatigueDaySentCount > fatigueDayLimitCount || fatigueMonthSentCount > fatigueMonthLimitCount) {
				__TMP_SIMPLE_HASH__.put(CommonColumn.SEND_STATE.getCode(), ErrorCode.FATIGUE_FILTER.getCode());
				fatigueFilteredCount++;
			}
			
		} catch (Exception e) {
			// Errors stay inside this method, so one failed lookup never stops the insert loop.
			log.error("[ERROR] Get Fatigue Sent Count", e);
		} finally {
			if(rsMemberFatigueCount != null) rsMemberFatigueCount.close();
		}
	}
	
}

/*
 * Builds a real-time spool file for one post. setTaskProperty merges the send info into
 * TASK_PROPERTY and copies the post, row id, OS and notification flag into inherited fields.
 * execute_initiate gives each run a fresh work file id stamped to the millisecond. makeSpoolFile
 * reads the target table rows with the realtime table-info query and, while the spooler is open,
 * hands each one, tagged with WORKDAY and SEQNO, to the inherited execute_ListLoad. addSpool turns
 * a recipient row into one line on the shared SPOOL_ANALYZER, and makeSpoolInfo registers a
 * SpoolInfo whose default mappings are generated from TASK_PROPERTY.
 */
package venus.spool.auto.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.util.Cal;

import venus.spool.auto.basic.BasicDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class RealTimeSpoolTask extends AbstractDbSpoolTask
{
	private static final Logger log = LoggerFactory.getLogger(RealTimeSpoolTask.class);

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// REALTIME SCHEDULE QUERY
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public	static String QUERY_SELECT_REALTIME_SCHEDULE_INFO = null;
	public	static String QUERY_SELECT_LIST_LOAD_QUERY = null;
	public  static String QUERY_UPDATE_LIST_STATE_QUERY = null;
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// RELATED QUERYS
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected static String QUERY_SELECT_REALTIME_TABLE_INFO = null;	
	protected static String QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO = null;
	
	/**
	 * Per-instance table-info query; it stays null until setTaskProperty sets it, and
	 * makeSpoolFile executes it.
	 */
	protected String instance_QUERY_TARGET_TABLE_INFO = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Initialization
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	static
	{
		// If any of the five lookups fails, the failure is logged and the JVM exits with status 1,
		// so no task runs with a null query.
		try
		{
			QUERY_SELECT_REALTIME_SCHEDULE_INFO 	= SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_SCHEDULE_INFO");
			QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("COMMON", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("COMMON", "QUERY_UPDATE_LIST_STATE_QUERY");
			QUERY_SELECT_REALTIME_TABLE_INFO 	= SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_TABLE_INFO");
			QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO 	= SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO");
		}
		catch(Exception e)
		{
		    log.error(e.getMessage());
			 System.exit(1);
		}
	}
	
	public RealTimeSpoolTask()  throws Exception
	{
		// Interval-type task with 1 as the base class's interval argument; the name and id are
		// replaced by setTaskProperty with ones built from POST_ID.
		super(TYPE_INTERVAL, 1L);

		// TASK NAME SETTING
		setName("RealTimeSpoolTask");
		setTaskID("RealTimeSpoolTask");
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC METHOD
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void init(Object tmp) throws Exception { }

	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// setting loading information
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
	public void setTaskProperty(Properties send_info) 
	{
		// Merges into the existing TASK_PROPERTY, so keys from earlier calls persist unless
		// send_info overrides them; a null send_info keeps the current values.
		if (TASK_PROPERTY == null)
		{
			TASK_PROPERTY = new Properties();
		}
		
		if (send_info != null)
		{
			TASK_PROPERTY.putAll(send_info);
		}
		
		// SCHEDULE INFORMATION
		POST_ID 		= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE	= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		// Row id, OS and notification flag are also kept in inherited fields, while addSpool reads
		// its own per-row values from each recipient row.
		rowid			= TASK_PROPERTY.getProperty("ROW_ID");
		os				= TASK_PROPERTY.getProperty("OS");
		notiflag		= TASK_PROPERTY.getProperty("NOTI_FLAG");
		
		LIST_TABLE		= TASK_PROPERTY.getProperty("LIST_TABLE");
		// Throws NullPointerException when POST_ID is absent; this _real_one_ id is replaced by
		// the one execute_initiate builds.
		WORK_FILE_ID 	= POST_ID.concat("_real_one_").concat(Cal.getSerialDateMilli());

		setTaskID(POST_ID);
		setName(POST_ID + "_RealTimeSpoolTask");
		
		// The inherited list load and state update use the COMMON list queries, and
		// makeSpoolFile's table lookup uses the realtime table-info query.
		SELECT_TARGET_LIST_QUERY 		= QUERY_SELECT_LIST_LOAD_QUERY;		
		UPDATE_TARGET_LIST_QUERY 		= QUERY_UPDATE_LIST_STATE_QUERY;
		instance_QUERY_TARGET_TABLE_INFO 	= QUERY_SELECT_REALTIME_TABLE_INFO; 

		SPOOL_ANALYZER.setSendType("AUTO");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
    }
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TASK INITIATE
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
		WORK_FILE_ID - 작업시마다 갱신되어야함.. 
	*/
	
	public void execute_initiate() throws Exception 
	{
		// After base initiation, an id such as realtime_P100_ followed by Cal.getSerialDateMilli()
		// is built, so runs of the same post in different milliseconds write separate spool files;
		// the limit date is reset to today and the step to 0.
		super.execute_initiate();

		WORK_FILE_ID = "realtime_".concat(POST_ID + "_").concat(Cal.getSerialDateMilli());		
	    SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
	    SPOOL_ANALYZER.setStep(0);
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SPOOL FILE 생성
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
	public void makeSpoolFile() throws Exception
	{
		// Two phases: all target table rows are read into memory and the statement recycled first,
		// then the spool file is written while iterating that list, so no result set stays open
		// during list loading.
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet RS_SELECTED_SCHEDULE_INFO = null;
		
		LinkedList TARGET_TABLE_LIST = new LinkedList();
			
		if (log.isDebugEnabled()) { log.debug("CALL GET TARGET TABLE LIST SQL"); }
		
		try 
		{
			__EMS_EXEC_STATEMENT__ = EMS_CONNECTION.createStatement();
			RS_SELECTED_SCHEDULE_INFO = __EMS_EXEC_STATEMENT__.executeQuery(instance_QUERY_TARGET_TABLE_INFO);

			while (RS_SELECTED_SCHEDULE_INFO.next()) 
			{
				Properties prop = new Properties();
				RS_SELECTED_SCHEDULE_INFO.putToMap(prop,false);
				TARGET_TABLE_LIST.addLast(prop);
			}
		} 
		catch (Exception e) 
		{
			log.error("error",e);
			throw e;
		}
		finally
		{
			// Close errors are ignored, including a null result set after a failed executeQuery,
			// so the statement is still recycled.
			try { RS_SELECTED_SCHEDULE_INFO.close(); } catch (Exception ignore) { }
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
		}
		
		String this_day = null;

		// WORKING FILE NAME
		this_day = Cal.getDayDate(); // 년월일 diretory 생성용 날자
		// For example <working dir>/<today>/realtime_P100_<millis>.spool, inside the per-day
		// subdirectory whose path CheckSubDirectory returns.
		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(this.SPOOL_WORKING_DIRECTORY,this_day) + "/" + WORK_FILE_ID + ".spool";
		
		// SPOOL_FILE_LIST 초기화
		SPOOL_FILE_LIST.clear();
		
		// The file list and append flag are reset before opening so a previous run's values cannot
		// decide whether this file is kept.
		LIST_APPEND_FLAG = false;
		
		try
		{
			// OPEN WORK SPOOLER
			openSpooler(__SPOOL_FILE_NAME__);
			
			Properties prop;
			for (Iterator iter = TARGET_TABLE_LIST.iterator(); iter.hasNext();)
			{
				prop = (Properties)iter.next();
				
				// Unlike the personal resend task, POST_ID is not overwritten here, so each row
				// keeps the POST_ID its table-info query returned; WORKDAY and SEQNO must exist in
				// TASK_PROPERTY because setProperty rejects null.
				prop.setProperty("WORKDAY",TASK_PROPERTY.getProperty("WORKDAY"));
				prop.setProperty("SEQNO",TASK_PROPERTY.getProperty("SEQNO"));				

				// 리스트 처리자 호출
				execute_ListLoad(prop);	
			}
		}
		catch(Exception e)
		{
			log.error("error",e);
			throw e;
		}
		finally
		{
			// Closed on success and on failure; if LIST_APPEND_FLAG is still false after the load,
			// the spool file is deleted.
			closeSpooler();
			
			if (!LIST_APPEND_FLAG)
			{
				deleteSpooler();
				if (log.isDebugEnabled()) { log.debug(getName() + "NO APPEND LIST FILE"); }
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// SPOOL CLASS INFO INITIALIZE...
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void makeSpoolInfo() throws Exception
	{
		// A new SpoolInfo with send state REAL is built on each call and registered through
		// registSpoolInfo at the end.
		mailSpoolInfo = new SpoolInfo();
	
		// 현재 쓰레드에서 작업중인 POST_ID 값을 넣는다.
		mailSpoolInfo.setID(POST_ID);
		mailSpoolInfo.setSendState("REAL");

		// The header comes from MAPPING_HEADER_INFO keyed by POST_ID when that map exists, else
		// from the MAPPINGHEADER task property, and becomes map_ when neither yields a value.
		String mapheader = MAPPING_HEADER_INFO == null ? TASK_PROPERTY.getProperty("MAPPINGHEADER"):MAPPING_HEADER_INFO.getProperty(POST_ID);
		if (mapheader == null) mapheader = "map_";
		mailSpoolInfo.setMappingHeader(mapheader == null ? getMappingHeader():mapheader);
		
		// The spool and serial delimiters default to | when spool.delimit or SERIAL_DELIM is not
		// set.
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));

		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value == null ? "|" : value);
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		
		// DEFAULT MAPPING GENERATE
 		BasicDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new BasicDefaultMappingGenerator();
		// Default mappings are generated from the task properties on every call instead of being
		// copied from an earlier registered SpoolInfo.
		__DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);

		mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());
		
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// REALTIME_SPOOL 을 생성한다.
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	protected void addSpool(Properties prop) throws Exception
	{
		// Every analyzer field is overwritten for each row, so a column missing from prop becomes
		// null instead of keeping the previous recipient's value.
		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
		SPOOL_ANALYZER.setPostID(prop.getProperty("POST_ID"));
		
		SPOOL_ANALYZER.setListTable(prop.getProperty("LIST_TABLE"));
		
		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setSecureFlag(prop.getProperty("SECURE_FLAG"));
		SPOOL_ANALYZER.setAdditionalValue(prop.getProperty("ADDITIONAL_INFO"));
		SPOOL_ANALYZER.setMapping(prop.getProperty("MAPPING"));
		
		// One composed line per recipient is written to the spool file opened in makeSpoolFile.
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 이 메소드를 오버라이딩해서 쓰레드로서 동작을 종료시키지 못하게 된다.
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected boolean execute_StopCheck()
	{
		// Logs at info level on every call and never reports a stop signal.
		log.info("CHECK STOP SIGNAL");
		return (false);
	}	
	
	/**
	 * Does nothing with the given spool line.
	 */
	protected void processSyntaxErrorSpool(String spool) throws Exception
	{
	}
}

/*
 * Builds a spool file of recipients for a personal resend of one post. setTaskProperty merges the
 * send info into TASK_PROPERTY, derives POST_ID and the work file id, points the inherited list
 * load and update at the PERSONAL_RESEND queries, and presets the shared SPOOL_ANALYZER.
 * makeSpoolFile reads the target table rows with the resend table-info query. While the spooler is
 * open, it hands each row, tagged with WORKDAY, SEQNO and POST_ID, to the inherited
 * execute_ListLoad. addSpool fills SPOOL_ANALYZER for one recipient and appends the composed line,
 * and makeSpoolInfo registers a SpoolInfo for the post that reuses the default mappings already
 * registered under that POST_ID.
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

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class PersonalResendSpoolTask extends AbstractDbSpoolTask
{
	private static final Logger log = LoggerFactory.getLogger(PersonalResendSpoolTask.class);
	
	// SELECT TARGET TABLE LIST
	protected LinkedList TARGET_INFO_LIST = null;

	// SELECT TARGET TABLE INFO
	protected String instance_QUERY_TARGET_TABLE_INFO = null;

	////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// PERSONAL_RESEND QUERYS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	static protected String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO	= null;
    static protected String QUERY_UPDATE_LIST_STATE_QUERY			= null;
    static protected String QUERY_SELECT_LIST_LOAD_QUERY			= null;
    static protected String QUERY_SELECT_RESEND_TABLE_INFO			= null;
    
	/**
	 * Each query text is looked up once, when the class loads, from the PERSONAL_RESEND group of
	 * SqlManager; any lookup failure is logged and the JVM exits with status 1, so no instance
	 * runs with a null query.
	 */
	static
	{
		try
		{
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO	= SqlManager.getQuery("PERSONAL_RESEND","QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
			QUERY_UPDATE_LIST_STATE_QUERY			= SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");					
			QUERY_SELECT_LIST_LOAD_QUERY			= SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_SELECT_RESEND_TABLE_INFO			= SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");			
		}
		catch(Exception e)
		{
		    log.error(e.getMessage());			
			System.exit(1);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR	
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public PersonalResendSpoolTask()  throws Exception
	{
		// Built as an interval-type task with 1 as the base class's interval argument; the name
		// and id set next hold only until setTaskProperty renames the task after its POST_ID.
		super(TYPE_INTERVAL, 1L);

		// TASK NAME
		setName("PersonalResendSpoolTask");		
		setTaskID("PersonalResendSpoolTask");
		
		TARGET_INFO_LIST = new LinkedList();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// STATIC METHOD
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void init(Object tmp) throws Exception
	{
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// TASK INITIATE
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
 	public void execute_initiate() throws Exception 
	{
 		// The base initiation runs first, then the analyzer's limit date is reset to today and its
 		// step to 0, matching the state setTaskProperty leaves, so each run starts alike.
 		super.execute_initiate();
 		
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 작업 정보를 설정한다..
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setTaskProperty(Properties sendInfo) 
	{
		// Merges into any existing TASK_PROPERTY instead of replacing it, so keys from an earlier
		// call stay unless sendInfo overrides them; a null sendInfo just reuses what is already
		// there.
		if (TASK_PROPERTY == null)
		{
			TASK_PROPERTY = new Properties();
		}
		
		if (sendInfo != null)
		{
			TASK_PROPERTY.putAll(sendInfo);
		}
		
		POST_ID 		= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE	= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE		= TASK_PROPERTY.getProperty("LIST_TABLE");
		// POST_ID must be present or concat throws NullPointerException; for POST_ID P100 the work
		// file id becomes P100_personal_resend_ followed by Cal.getSerialDate().
		WORK_FILE_ID 	= POST_ID.concat("_personal_resend_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID + "_PersonalResendSpoolTask");

		// The inherited list load and list state update use the personal resend queries, and
		// makeSpoolFile's table lookup uses the resend table-info query.
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_LIST_LOAD_QUERY;
		UPDATE_TARGET_LIST_QUERY = QUERY_UPDATE_LIST_STATE_QUERY;
		instance_QUERY_TARGET_TABLE_INFO = QUERY_SELECT_RESEND_TABLE_INFO; 
		
		// Every line composed by this task is marked AUTORESEND with next-spool generation set to
		// Y.
		SPOOL_ANALYZER.setSendType("AUTORESEND");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SPOOL FILE 생성
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
	public void makeSpoolFile() throws Exception
	{
		// Works in two phases: first every target table row is read into memory and the statement
		// released, then the spool file is written while looping over those rows, so the
		// table-info result set is already closed before any list load runs.
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet RS_SELECTED_SCHEDULE_INFO = null;
		
		LinkedList TARGET_TABLE_LIST = new LinkedList();
		
		if (log.isDebugEnabled()) { log.debug("CALL GET TARGET TABLE LIST SQL"); }
		try 
		{
			// The table-info query takes no parameters; each result row is copied into its own
			// Properties object through putToMap.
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
			// Close errors are ignored, including the case where executeQuery failed and the
			// result set is still null, so the statement is still recycled.
			try { RS_SELECTED_SCHEDULE_INFO.close(); } catch (Exception ignore) { }
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
		}
		
		String this_day = null;

		// WORKING FILE NAME
		this_day = Cal.getDayDate(); // 년월일 diretory 생성용 날자
		// The file goes into a per-day subdirectory of the working directory, for example <working
		// dir>/<today>/P100_personal_resend_<serial>.spool, using the directory path
		// CheckSubDirectory returns.
		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(this.SPOOL_WORKING_DIRECTORY,this_day) + "/" + WORK_FILE_ID + ".spool";
		
		// The file list and LIST_APPEND_FLAG are reset before opening so values left by a previous
		// run cannot decide whether this run's file is kept.
		SPOOL_FILE_LIST.clear();
		
		LIST_APPEND_FLAG = false;
		
		try
		{
			// OPEN WORK SPOOLER
			openSpooler(__SPOOL_FILE_NAME__);
			
			Properties prop;
			for (Iterator iter = TARGET_TABLE_LIST.iterator(); iter.hasNext();)
			{
				prop = (Properties)iter.next();
				
				// Properties rejects null values, so TASK_PROPERTY must hold WORKDAY and SEQNO or
				// this throws NullPointerException. Only the rows of this campaign are loaded.
				prop.setProperty("WORKDAY",TASK_PROPERTY.getProperty("WORKDAY"));
				prop.setProperty("SEQNO",TASK_PROPERTY.getProperty("SEQNO"));				
				// POST_ID is forced onto every row, so addSpool reads this task's post whatever
				// the table-info row held.
				prop.setProperty("POST_ID",POST_ID);
				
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
			// The spooler is closed on success and on failure; if LIST_APPEND_FLAG is still false
			// after the load, the spool file is deleted.
			closeSpooler();
			
			if (!LIST_APPEND_FLAG)
			{
				deleteSpooler();
				if (log.isDebugEnabled()) { log.debug("NO APPEND LIST FILE"); }
			}
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// SPOOL CLASS INFO INITIALIZE...
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	protected void makeSpoolInfo() throws Exception
	{
		// mailSpoolInfo is replaced on each call, so it always describes the current run's
		// SPOOL_FILE_LIST.
		mailSpoolInfo = new SpoolInfo();

		mailSpoolInfo.setID(POST_ID);
		mailSpoolInfo.setSendState("PERSONAL_RESEND");

		// The mapping header comes from MAPPING_HEADER_INFO keyed by POST_ID when that map exists,
		// otherwise from the MAPPINGHEADER task property; when neither yields a value it becomes
		// map_.
		String mapheader = MAPPING_HEADER_INFO == null ? TASK_PROPERTY.getProperty("MAPPINGHEADER"):MAPPING_HEADER_INFO.getProperty(POST_ID);
		if (mapheader == null) mapheader = "map_";
		
		mailSpoolInfo.setMappingHeader(mapheader == null ? getMappingHeader():mapheader);
		// The spool delimiter and serial delimiter both default to | when the spool.delimit system
		// property or the SERIAL_DELIM task property is missing.
		mailSpoolInfo.setSpoolDelimit (eMsSystem.getProperty("spool.delimit", "|"));

		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value == null ? "|" : value);
		
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		
		// Default mappings are copied from the SpoolInfo already registered for this POST_ID; if
		// getSpoolInfo returns null, the next line throws NullPointerException.
		SpoolInfo oldSpInfo = SpoolInfoManager.getSpoolInfo(POST_ID);
		mailSpoolInfo.setDefaultMapping(oldSpInfo.getDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(oldSpInfo.getDefaultHashMapping());
		
		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, true);
		
		if (SPOOL_FILE_LIST != null && SPOOL_FILE_LIST.size() > 0)
		{
			mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 스풀에 수신자 정보를 추가한다.
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void addSpool(Properties prop) throws Exception
	{
		// SPOOL_ANALYZER is reused for every recipient, so each field is set per row, and a
		// missing column is passed as null. Row id, OS and notification flag (push) come from the row
		// as in the other spool tasks.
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
		
		// The shared analyzer composes one line from the fields just set, and appendSpooler writes
		// it to the spool file opened in makeSpoolFile.
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 이 메소드를 오버라이딩해서 쓰레드로서 동작을 종료시키지 못하게 된다.
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected boolean execute_StopCheck()
	{
		// Logs at info level on every call and never reports a stop signal.
		log.info("CHECK STOP SIGNAL");
		return (false);
	}	
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// SYNTAX ERROR INFO PROCESS
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	

	protected void processSyntaxErrorSpool(String spool) throws Exception
	{
	}
}

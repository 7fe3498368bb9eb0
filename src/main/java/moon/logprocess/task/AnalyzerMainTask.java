/*
 * Turns rotating log files into database updates and keeps a backup log of every processed line so
 * a later run can resume where the last one stopped. init must run first: it builds the shared
 * static parser, filter, updators, file filters, reader, backup writer and optional actions from
 * one Properties object. execute_initiate takes a pooled connection and, when enabled, loads the
 * mobile device list. execute binds every updator to that connection and calls work, which reads,
 * parses, filters and updates line by line. It then runs any additional actions, and
 * release_Resource closes the files and returns the connection.
 */
package moon.logprocess.task;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import moon.logprocess.module.AdditionalAction;
import moon.logprocess.module.BackLogWriter;
import moon.logprocess.module.LogFileFilter;
import moon.logprocess.module.LogFileNamePatch;
import moon.logprocess.module.LogFileNamingRule;
import moon.logprocess.module.LogFileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.live.monitor.MonitorInfoCollector;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.log.LogFilter;
import pluto.log.LogParser;
import pluto.log.LogUpdator;
import pluto.net.communicator.ServerStatusInfo;
import pluto.schedule.Task;
import pluto.util.StringUtil;
import pluto.util.eMsStringTokenizer;

/**
 * Runs as an interval task whose components are all static and configured once by init, so every
 * instance shares the same reader, writer and updators.
 */
public class AnalyzerMainTask extends Task {
	
	private static final Logger log = LoggerFactory.getLogger(AnalyzerMainTask.class);

	/**
	 * Used as the pre-updator list when the property pre.updator.class is absent.
	 */
	private final static String NULL_LOG_UPDATOR_CLASS_NAME = 
		"pluto.common.log.NullLogUpdator";
	/**
	 * Reader class used when target.reader.class is not given.
	 */
	private final static String DEFAULT_READER_CLASS_NAME = 
		"moon.logprocess.module.LineReadLogFileReader";
	
	/**
	 * Passed to the Task constructor as the interval value; nothing shown changes it from 1.
	 */
	private static long _CHECK_INTERVAL_ = 1;
	private static String _TARGET_LOG_DIRECTORY_ = null;
	/**
	 * Set from update.log.dir; work uses it to find the backup file it resumes from or deletes.
	 */
	private static String _BACK_LOG_DIRECTORY_ = null;
	private static LogParser _LOG_PARSER_ = null;
	private static LogFilter _LOG_FILTER_ = null;
	/**
	 * Holds LogUpdator instances in the order they are listed; each receives every accepted record
	 * before the main updator does.
	 */
	private static LinkedList _DB_PRE_UPDATOR_ = null;
	private static LogUpdator _DB_UPDATOR_ = null;
	private static LogFileFilter _TARGET_LOG_FILE_FILTER_ = null;
	private static LogFileFilter _BACK_LOG_FILE_FILTER_ = null;
	private static LogFileReader _TARGET_LOG_READER_ = null;
	private static BackLogWriter _BACK_LOG_WRITER_ = null;
	private static LogFileNamingRule _TARGET_LOG_NAMING_RULE_ = null;
	private static LogFileNamingRule _BACK_LOG_NAMING_RULE_ = null;
	private static LogFileNamePatch _TARGET_LOG_NAME_PATCH_ = null;
	private static LogFileNamePatch _BACK_LOG_NAME_PATCH_ = null;
	/**
	 * Stays null when addtional.action.class is not set, which execute checks before running
	 * actions.
	 */
	private static LinkedList INNER_ADD_ACTIONS = null;
	/**
	 * Optional channel that receives the raw line whenever the main updator throws; null when
	 * logger.id is missing.
	 */
	private static LogChannel ERROR_LOG_CHANNEL_INSTANCE = null;
	/**
	 * Only the exact value "Y" turns on the mobile device lookup; init sets "N" when the key is
	 * absent.
	 */
	private static String MOBILE_DEVICE_USEYN = null;
	private static String m_QUERY_SELECT_MOBILE_DEVICE_INFO = "";
	private static PreparedStatement EMS_P_STATEMENT = null;
	/**
	 * Refilled on each execute_initiate with the MB_DEVICE column of the mobile device query.
	 */
	public static ArrayList MOBILE_DEVICE_LIST = null;
	private static ResultSet MOBILE_RS = null;
	private static String MOBILE_DEVICE_UPDATOR_URL = "";
	private static String MOBILE_DEVICE_UPDATOR_FILENAME = "";
	private static String MOBILE_DEVICE_UPDATOR_FILE_DELIM = "";
	private static String MOBILE_DEVICE_FILE_PATH = "";
	
	/**
	 * Each component class is loaded by name and built with its no-arg constructor, so a missing
	 * required key or bad class name makes init throw and leaves later components unset.
	 */
	public synchronized static void init(Object o_prop) throws Exception {

		Properties prop = (Properties) o_prop;
		
		// init Updators
		Properties __SETUP_PROPERTY__ = new Properties();

		// [START]LOAD LogParser
		log.debug( "[LOAD]LogParser .... " );		
		// The parser, updators, filter and additional actions receive the whole property set,
		// while naming rules and name patches get only the prefix-stripped subsets built below.
		_LOG_PARSER_ = (LogParser)Class.forName(prop.getProperty("parser.class")).newInstance();
		_LOG_PARSER_.setParsingRules(o_prop);
		log.debug( "[LOAD]LogParser .... [OK]" );
		// [END]LOAD LogParser
		
		// [START]LOAD LogUpdator
		// [START]create and load DB_UPDATOR
		log.debug("[LOAD]Pre Updator .... ");
		_DB_PRE_UPDATOR_ = new LinkedList();
		
		// The value is a comma-separated list of class names; each becomes its own updator,
		// configured with the full properties.
		String pre_class = prop.getProperty("pre.updator.class", NULL_LOG_UPDATOR_CLASS_NAME); 
//		this must be separated with ','
		eMsStringTokenizer TMP_TOKEN = new eMsStringTokenizer();
		TMP_TOKEN.parse(pre_class, ",");
		while(TMP_TOKEN.hasMoreTokens()){
			String tmp_class = TMP_TOKEN.nextToken();
			log.debug("[LOAD]Pre Updator sub classes=>" + tmp_class); 
			LogUpdator tmpUpdator = (LogUpdator)Class.forName(tmp_class).newInstance();
			tmpUpdator.setUpdateRules(o_prop);
			_DB_PRE_UPDATOR_.add(tmpUpdator);
		}
		
		log.debug("[LOAD]Pre Updator .... [OK]");
		
		log.debug( "[LOAD]LogUpdator .... " );
		_DB_UPDATOR_ = (LogUpdator)Class.forName(prop.getProperty("updator.class")).newInstance();
		_DB_UPDATOR_.setUpdateRules(o_prop);
		log.debug( "[LOAD]LogUpdator .... [OK]" );
		// [END]LOAD LogUpdator
		
		log.debug( "[LOAD]LogFilter .... " );
		_LOG_FILTER_ = (LogFilter)Class.forName(prop.getProperty("filter.class")).newInstance();
		_LOG_FILTER_.setFilteringRules(o_prop);
		log.debug( "[LOAD]LogFilter .... [OK]" );
		
		// [START]create and load TARGET_LOG_READER
		__SETUP_PROPERTY__.clear();
		log.debug( "[INIT]Target Parameters .... " );
		Enumeration ENUM = prop.keys();
		while (ENUM.hasMoreElements()) {
			String key = (String) ENUM.nextElement();
			if (key.startsWith("target.")) {
				// Strips the text up to the first dot, so "target.naming.rule" is stored as
				// "naming.rule".
				__SETUP_PROPERTY__.setProperty(key.substring(key.indexOf(".") + 1), prop.getProperty(key));
			}
		}
		log.debug( "[INIT]Target Parameters ....[OK] " );

		log.debug( "[INIT]Target NamingRule .... " );
		_TARGET_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty("target.naming.rule")).newInstance();
		_TARGET_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
		log.debug( "[INIT]Target NamingRule ....[OK] " );

		log.debug( "[INIT]Target NamePatch .... " );
		_TARGET_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty("target.name.patch")).newInstance();
		_TARGET_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
		log.debug( "[INIT]Target NamePatch ....[OK] " );
		
		log.debug("[INIT]Target LogFileFilter .... ");
		_TARGET_LOG_FILE_FILTER_ = (LogFileFilter) Class.forName(prop.getProperty("target.name.filter")).newInstance();
		// The target filter looks for files in target.log.dir and uses the target naming rule and
		// patch to list and order them.
		_TARGET_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("target.log.dir"));
		_TARGET_LOG_FILE_FILTER_.setNameRule(_TARGET_LOG_NAMING_RULE_);
		_TARGET_LOG_FILE_FILTER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
		log.debug("[INIT]Target LogFileFilter ....[OK] ");
		
		log.debug("[INIT]Target LogFileReader .... ");
		// The reader shares the target filter, patch and rule, which lets it move to the next
		// target file by itself when one ends.
		_TARGET_LOG_READER_ = (LogFileReader) Class.forName(prop.getProperty("target.reader.class", DEFAULT_READER_CLASS_NAME)).newInstance();
		_TARGET_LOG_READER_.setFileFilter(_TARGET_LOG_FILE_FILTER_);
		_TARGET_LOG_READER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
		_TARGET_LOG_READER_.setNamingRule(_TARGET_LOG_NAMING_RULE_);
		log.debug("[INIT]Target LogFileReader ....[OK] ");
		// [END]create and load TARGET_LOG_READER

		// [START]create and load BACK_LOG_WRITER
		__SETUP_PROPERTY__.clear();
		log.debug( "[INIT]BackupLog Parameters .... " );
		Enumeration ENUM1 = prop.keys();
		while (ENUM1.hasMoreElements()) {
			String key = (String) ENUM1.nextElement();
			if (key.startsWith("update.")) {
				// Same stripping for backup keys: "update.log.dir" becomes "log.dir".
				__SETUP_PROPERTY__.setProperty(key.substring(key.indexOf(".") + 1), prop.getProperty(key));
			}
		}
		log.debug( "[INIT]BackupLog Parameters ...[OK]. " );

		log.debug( "[INIT]BackupLog LogFileNamingRule .... " );
		_BACK_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty("update.naming.rule")).newInstance();
		_BACK_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
		log.debug( "[INIT]BackupLog LogFileNamingRule ....[OK] " );

		log.debug( "[INIT]BackupLog LogFileNamePatch .... " );
		_BACK_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty("update.name.patch")).newInstance();
		_BACK_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
		log.debug( "[INIT]BackupLog LogFileNamePatch ....[OK] " );

		log.debug("[INIT]BackupLog LogFileFilter .... ");
		_BACK_LOG_FILE_FILTER_ = (LogFileFilter) Class.forName(prop.getProperty("update.name.filter")).newInstance();
		_BACK_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("update.log.dir"));
		_BACK_LOG_FILE_FILTER_.setNameRule(_BACK_LOG_NAMING_RULE_);
		_BACK_LOG_FILE_FILTER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
		log.debug("[INIT]BackupLog LogFileFilter ....[OK] ");

		log.debug("[INIT]BackupLog BackLogWriter .... ");
		// The backup writer is always this class; only its filter, patch and rule come from
		// configuration.
		_BACK_LOG_WRITER_ = new BackLogWriter();
		_BACK_LOG_WRITER_.setFileFilter(_BACK_LOG_FILE_FILTER_);
		_BACK_LOG_WRITER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
		_BACK_LOG_WRITER_.setNamingRule(_BACK_LOG_NAMING_RULE_);
		log.debug("[INIT]BackupLog BackLogWriter ....[OK] ");
		// [END]create and load BACK_LOG_WRITER
		
		String add_action_class = prop.getProperty("addtional.action.class");
		// Actions are kept in listed order and execute runs them in that order after each work
		// pass.
		if (add_action_class != null) {
			TMP_TOKEN = new eMsStringTokenizer();
			TMP_TOKEN.parse(add_action_class, ",");
			INNER_ADD_ACTIONS = new LinkedList();
			while (TMP_TOKEN.hasMoreTokens()) {
				String __CLASS_NAME__ = TMP_TOKEN.nextToken();
				AdditionalAction __ADDITIONAL_ACTION__ = (AdditionalAction) Class.forName(__CLASS_NAME__).newInstance();
				__ADDITIONAL_ACTION__.init(o_prop);
				INNER_ADD_ACTIONS.addLast(__ADDITIONAL_ACTION__);
			}
		}
		
		_BACK_LOG_DIRECTORY_ = prop.getProperty("update.log.dir");
		
		// Without logger.id only an error is logged; update failures then go to the backup log
		// alone.
		String LOGCHANNEL_ID = prop.getProperty("logger.id");
		if(LOGCHANNEL_ID == null){
			log.error("ERROR LOGCHANNEL IS NOT SET.......");
		}else{
			if(log.isDebugEnabled())
				log.debug("ERROR LOGGER=>" + LOGCHANNEL_ID);
			
			ERROR_LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
		}
		
		log.debug("[init]LogUpdateTask .... [OK]");

		if (prop.containsKey("mobile.stat.use")) {
			MOBILE_DEVICE_USEYN = prop.getProperty("mobile.stat.use");
			// The comparison is case-sensitive, so "y" leaves the mobile settings and query
			// unloaded.
			if (MOBILE_DEVICE_USEYN.equals("Y")) {
				MOBILE_DEVICE_UPDATOR_URL = prop.getProperty("mobile.device.updator.url");
				MOBILE_DEVICE_UPDATOR_FILENAME = prop.getProperty("mobile.device.updator.file.name");
				MOBILE_DEVICE_UPDATOR_FILE_DELIM = prop.getProperty("mobile.device.updator.file.delim");
				MOBILE_DEVICE_FILE_PATH = prop.getProperty("mobile.device.file.path");
				//---------------------------------------------------------------------------------------------
				// 모바일 단말 정보 조회 Query
				//---------------------------------------------------------------------------------------------
				
				m_QUERY_SELECT_MOBILE_DEVICE_INFO = SqlManager.getQuery("MOBILE_DEVICE_CHECK", "QUERY_SELECT_MOBILE_DEVICE_INFO");
			}
		} else { 
			MOBILE_DEVICE_USEYN = "N";
		}
		//===> Mobile Device Settle End
	}

	/**
	 * Per-instance connection taken in execute_initiate, shared by every updator and action during
	 * execute, and recycled in release_Resource.
	 */
	private eMsConnection EMS_CONNECTION = null;

	// AnalyzerMainTask 객체를 초기화한다.
	public AnalyzerMainTask() {
		// Registers as an interval task using the shared interval value.
		super(TYPE_INTERVAL, _CHECK_INTERVAL_);
		setName("AnalyzerMainTask");
		setTaskID("AnalyzerMainTask");
	}

	/** 본 Task를 처리하기 위한 prepare() 작업을 수행한다.
	 *  기본적으로 pluto.db.ConnectionPool.getConnection()가 호출된다.
	 * @throws Exception
	 */
	@Override
	public void execute_initiate() throws Exception {

		// Taken outside the try, so a pool failure propagates to the caller, while query failures
		// below are only logged and may leave the device list partly filled.
		EMS_CONNECTION = ConnectionPool.getConnection();
		try {	
			// The list is replaced on each call, so devices removed from the table drop out on the
			// next run.
			if (MOBILE_DEVICE_USEYN.equals("Y")) {
				MOBILE_DEVICE_LIST = new ArrayList();

				EMS_P_STATEMENT = EMS_CONNECTION.prepareStatement(m_QUERY_SELECT_MOBILE_DEVICE_INFO);
				MOBILE_RS = EMS_P_STATEMENT.executeQuery();
				while (MOBILE_RS.next()) {
					String mobile_entry = MOBILE_RS.getString("MB_DEVICE");
					MOBILE_DEVICE_LIST.add(mobile_entry);
				}
			}
		} catch (Exception e) { 
			log.error(e.getMessage());
		} finally {
			// Both statement and result set are closed whether or not the query succeeded.
			if (EMS_P_STATEMENT != null) EMS_P_STATEMENT.close();
			if (MOBILE_RS != null) MOBILE_RS.close();
		}
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("execute init error", thw);
	}

	/** 본 Task를 처리한 후에 release 작업을 수행한다.
	 */
	@Override
	public void release_Resource() {
		// Closes the files opened during work before the updators drop their connection
		// references.
		_TARGET_LOG_READER_.close();
		_BACK_LOG_WRITER_.close();

		_DB_UPDATOR_.clear_connection();

		Iterator iter = _DB_PRE_UPDATOR_.iterator();
		while(iter.hasNext()){
			LogUpdator tmpUpdator = (LogUpdator)iter.next();
			tmpUpdator.clear_connection();
		}
		// Connection을 Pool에 반납한다.
		if (EMS_CONNECTION != null)
			EMS_CONNECTION.recycle();
	}

	@Override
	public synchronized void execute() throws Exception {

		// Each run rebinds the main updator and then each pre-updator to this run's connection and
		// marks its start; setEnd calls below close the run in the same order.
		_DB_UPDATOR_.init_connection(EMS_CONNECTION);
		_DB_UPDATOR_.setStart();
	
		//create PreUpdatorConnection Pool
		Iterator iter = _DB_PRE_UPDATOR_.iterator();
		while(iter.hasNext()){
			LogUpdator tmpUpdator = (LogUpdator)iter.next();
			tmpUpdator.init_connection(EMS_CONNECTION);
			tmpUpdator.setStart();
		}
		
		if (log.isDebugEnabled()) log.debug(" get Connection  INIT OK ");

		//==================================================================================================
		//	실 로그 파일의 제어를 담당하는 메소드 호출
		//==================================================================================================
		work(EMS_CONNECTION);
		
		if (INNER_ADD_ACTIONS != null) {
			Iterator iter1 = INNER_ADD_ACTIONS.iterator();
			while (iter1.hasNext()) {
				AdditionalAction __INNER_ADDITIONAL_ACTION__ = (AdditionalAction) iter1.next();
				// An action runs only when isValidTime allows; a failure is logged, clean still
				// runs, and the next action is tried.
				if (__INNER_ADDITIONAL_ACTION__.isValidTime()) {
					try {
						__INNER_ADDITIONAL_ACTION__.init_connection(EMS_CONNECTION);
						__INNER_ADDITIONAL_ACTION__.execute();
					} catch (Throwable e) {
						log.error(e.getMessage());
					} finally {
						__INNER_ADDITIONAL_ACTION__.clean();
					}
				}
			}
		}

		_DB_UPDATOR_.setEnd();

		Iterator iter1 = _DB_PRE_UPDATOR_.iterator();
		while(iter1.hasNext()){
			LogUpdator tmpUpdator = (LogUpdator)iter1.next();
			tmpUpdator.setEnd();
		}

		log.info("End Log Update....");
	}

	/**
	 * Chooses where to start reading: the target file and position recorded in the newest backup
	 * file, or the first target file from offset 0 when no backup exists.
	 */
	protected void work(eMsConnection EMS_CONNECTION) throws Exception {

		if (log.isDebugEnabled()) log.debug(" Start work ");

		/*======================================
		//	로그 처리 결과에 대한 파일을 open한다.	
		// ---------------------------------------------------
		// TARGET File 지정 작업
		// ---------------------------------------------------
		//	TARGET Log File 명을 무어로 할 것인가?
		//	TARGET Log File 이 존재하는가?	
		//	지정한 파일을 END-read or START-read 
		//	Backup Log 파일이 존재하는가?
		//	Backup Log 파일에서 먼가를 읽었는가?
		// ---------------------------------------------------
		//	[Logic]
		//	Backup Log 파일이 존재하는가?
		//      불명확
		//	Backup Log 파일에서 먼가를 읽었는가?
		//      예
		//     		속한 START-read TARGET Log File 존재하면서 OPEN 가능한가?\
		//      	아니오
		//          최상위 TARGET Log File 존재하면서  START-read OPEN 가능한가?
		//          아니오 => return
		//      예
		//			마지막 NB로그의 LAST_LINE String 읽기
		=========================================*/
		
		// TARGET File 지정 작업
		String __START_LOG_FILE_NAME__ = null;  // wrk file 서비스 시작시 변경될 파일 이름
		String __LAST_LOG_STRING__ = null;
		long __START_LOG_FILE_POINT__ = 0;      // wrk file 서비스 시작시 변경될 시작점
		// Null when the backup directory holds no matching file, meaning nothing has been
		// processed yet.
		String __FINAL_BACK_LOG_FILE__ = _BACK_LOG_FILE_FILTER_.getLastFilename();      // wrk file 현재 서비스 되고 있는 파일 일름

		if (__FINAL_BACK_LOG_FILE__ != null) { // nb 로그가 존재할 때
			// Maps the backup name back to its target name: the backup patch extracts the shared
			// info and the target patch rebuilds a target name from it.
			__START_LOG_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
			log.info("Target Back Log File => " + __FINAL_BACK_LOG_FILE__); // WRK 파일 서비스 시작 로그

			// A backup whose target file is gone is deleted and the run ends, so a later run no
			// longer resumes from it.
			if (!new File(_TARGET_LOG_FILE_FILTER_.getFullName(__START_LOG_FILE_NAME__)).exists()) {
				// nb 로그가 살아 있고 wrk 파일이 존재하지 않을 경우
				log.info("Target Log File Not Exist.... so Delete BackLog ");
				new File(_BACK_LOG_DIRECTORY_, __FINAL_BACK_LOG_FILE__).delete();
				log.debug("Miss Match BackLog Delete => " + __FINAL_BACK_LOG_FILE__);
				return;
			}
		}

		if (__FINAL_BACK_LOG_FILE__ == null) { // wrk 파일이 한번도 업데이트 되지 않았을 경우
			if (log.isDebugEnabled()) log.debug("Backup Log File Not Exist.... so Check First Target Log File.. ");

			// With no backup, processing starts from the first target file the filter reports;
			// none means there is nothing to do.
			__START_LOG_FILE_NAME__ = _TARGET_LOG_FILE_FILTER_.getNextFilename();
			if (__START_LOG_FILE_NAME__ == null) {
				if (log.isDebugEnabled()) log.debug("Start Target Log File is Not Exist.. so return... ");
				return;
			}
			try {
				if (log.isDebugEnabled()) log.debug("Open Target Log File [0] : " + __START_LOG_FILE_NAME__);
				_TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__, 0);
			}
			catch (Throwable e) {
				log.error(e.getMessage());
				return;
			}

		}
		else { // NB 파일이 살아 있고 (wrk 파일 있음)

			__START_LOG_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
			if (log.isDebugEnabled()) log.debug("Choose Target Log File : " + __START_LOG_FILE_NAME__);

			try {
				// The last backup line holds the position recorded by appendBackLog for the last
				// line handled.
				__LAST_LOG_STRING__ = LogFileReader.getLastLine(_BACK_LOG_DIRECTORY_ + "/" + __FINAL_BACK_LOG_FILE__);
			}
			catch (Throwable e) {
				log.error(e.getMessage());
				return;
			}
			try {
				// If that position cannot be extracted, reading restarts from offset 0 of the same
				// target file.
				__START_LOG_FILE_POINT__ = LogFileReader.getFileID(__LAST_LOG_STRING__);
			} catch (Exception e) {
				__START_LOG_FILE_POINT__ = 0;
			}
			
			if (log.isDebugEnabled()) log.debug("Choose Target Log File Pointer: " + String.valueOf(__START_LOG_FILE_POINT__));
			
			try {
				_TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__, __START_LOG_FILE_POINT__);
			}
			catch (Throwable e) {
				log.error(e.getMessage());
				return;
			}
		}
		if (log.isDebugEnabled()) log.debug("Set Start log file : " + __START_LOG_FILE_NAME__);
		if (log.isDebugEnabled()) log.debug("Set Last log String : " + __LAST_LOG_STRING__);
		if (log.isDebugEnabled()) log.debug("Set Work BackLogFile : " + __FINAL_BACK_LOG_FILE__);

		//	로그 처리 결과에 대한 파일을 open한다.
		try {
			// The backup file is named from the same info as the target file, which is what lets
			// the mapping above find the pair again.
			_BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(__START_LOG_FILE_NAME__));
		}
		catch (Throwable e) {
			log.error(e.getMessage());
			return;
		}

		log.info("Start Log Update....");
		//===========================================================
		// 실제 SQL 실행 및 로그 처리 동작 수행 구간
		Object _LOG_INFO_ = null;
		String __UPDATE_RESULT_STRING__ = null;
		while (true) {
			//LOG READ .....
			__LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
			// The reader's position right after this read is stored with the line, so a restart
			// reopens the target file at the recorded position.
			__START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();

			//LOG READ FIN.... CHECK LogFile fin....
			if (__LAST_LOG_STRING__ == null) {
				if (log.isDebugEnabled()) log.debug("Check Next LogFile .... ");
				if (_TARGET_LOG_READER_.next()) {
					if (log.isDebugEnabled()) log.debug("Switch Next LogFile .... " + _TARGET_LOG_READER_.getWorkingFileName());
					_BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(_TARGET_LOG_READER_.getWorkingFileName()));
				}
				else {
					break;
				}
			}
			else {
				// 2자 미만의 라인은 건너뛴다.
				if (__LAST_LOG_STRING__.trim().length() >= 2) {
					ServerStatusInfo.plusUpdateCnt();
					MonitorInfoCollector.addCntUpdate();
					try {
						if (log.isDebugEnabled()) log.debug(__LAST_LOG_STRING__);
						// The parser signals three outcomes: null for an unreadable line, a String
						// holding an error message, or a record object.
						_LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

						// invalid log case 1
						if(_LOG_INFO_ == null){
							//--------------------------------------------------------------------
							//	 ER invalid line
							//-------------------------------------------------------------------
							appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", "invalid log");
							MonitorInfoCollector.addCntUpdateFail();
							continue;
						}

						// invalid log case 2
						if(_LOG_INFO_ instanceof String){
							//--------------------------------------------------------------------
							//	 ER Error line
							//-------------------------------------------------------------------
							appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", _LOG_INFO_.toString());
							MonitorInfoCollector.addCntUpdateFail();
							continue;
						}

						// The filter may also reject a record by returning a String, which is
						// logged as the result instead of updating.
						_LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

						// invalid log case 3
						if(_LOG_INFO_ instanceof String){
							//--------------------------------------------------------------------
							//	 ER Error line
							//-------------------------------------------------------------------
							appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", _LOG_INFO_.toString());
							MonitorInfoCollector.addCntUpdateFail();
							continue;
						}

						// Pre-updator failures are only logged, so one failing pre-updator neither
						// stops the others nor blocks the main update.
						Iterator iter = _DB_PRE_UPDATOR_.iterator();
						while(iter.hasNext()){
							LogUpdator tmpUpdator = (LogUpdator)iter.next();
							try{
								tmpUpdator.update(_LOG_INFO_);
							}catch(Throwable e){
								e.printStackTrace();
								log.error(getName(), e);
							}
						}

						//--------------------------------------------------------------------
						//	db update 결과 return
						//-------------------------------------------------------------------
						try {
							// The main updator returns the text recorded as this line's result.
							__UPDATE_RESULT_STRING__ = _DB_UPDATOR_.update(_LOG_INFO_);
						}
						catch (Throwable e) {
							if( ERROR_LOG_CHANNEL_INSTANCE != null){
								ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
							}
							log.error(getName(), e);
							if(log.isDebugEnabled())
								e.printStackTrace();
							if(e instanceof SQLException){
								// On an SQLException the updator is asked to restore its
								// connection before the next line.
								_DB_UPDATOR_.ensureDBConnection();  // 어디선가 dbconnection을 잃어버렸다면 복구한다.
							}

							// Line breaks become spaces so the backup entry stays on one line;
							// "ERR\nmore" becomes "ERR more".
							__UPDATE_RESULT_STRING__ = e.toString().replace('\r', ' ').replace('\n', ' ');
						}

						appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", __UPDATE_RESULT_STRING__);
					}
					catch (Throwable e) {
						e.printStackTrace();
						log.error( e.getMessage() );
						try{
							appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", StringUtil.nl2blank(e.toString().trim()));
						}catch(Throwable e2){
							log.error("error", e2);
						}
						MonitorInfoCollector.addCntUpdateFail();
						return;
					}
				}
			}
		}
	}

	/**
	 * Writes one backup entry keyed by the position as decimal text, with the line, label and
	 * result joined; position 1024, line "abc" and ext "invalid log" give key "1024" and text
	 * "abc\t UPDATE=>invalid log".
	 */
	protected void appendBackLog(long __START_LOG_FILE_POINT__, String __LAST_LOG_STRING__, String result, String ext) throws Throwable {
		_BACK_LOG_WRITER_.append(String.valueOf(__START_LOG_FILE_POINT__),__LAST_LOG_STRING__.concat(result).concat(ext));
	}
}

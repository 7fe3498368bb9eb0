package moon.logprocess.task;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import moon.logprocess.module.AdditionalAction;
import moon.logprocess.module.BackLogWriterPps;
import moon.logprocess.module.LogFileFilterPps;
import moon.logprocess.module.LogFileNamePatch;
import moon.logprocess.module.LogFileNamingRule;
import moon.logprocess.module.LogFileReaderPps;
import moon.logprocess.updator.AutoMissSummary;
import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.bean.PlanBean;
import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.eMsFileWriter;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.log.LogFilter;
import pluto.log.LogParser;
import pluto.log.LogUpdator;
import pluto.schedule.Task;
import pluto.util.StringUtil;
import pluto.util.eMsStringTokenizer;

/**
 * 자동 발송 로그를 처리하는 Task.<br>
 * Log Parsing, DB Update 후 Summary DB Update를 처리한다.<br>
 */

public class AutoAnalyzerMainTask extends Task {

	/**
	 * init locks the class and execute locks the instance, so they do not exclude each other. Most
	 * state here is static and shared by every instance.
	 */
	private static final Logger log = LoggerFactory.getLogger(AutoAnalyzerMainTask.class);

	/** 등록된 Log Updator가 없는 경우 사용되는 클래스 이름 */
	private static final String NULL_LOG_UPDATOR_CLASS_NAME = "pluto.common.log.NullLogUpdator";
	/** 등록된 Log Reader가 없는 경우 사용되는 클래스 이름 */
	private static final String DEFAULT_READER_CLASS_NAME = "moon.logprocess.module.LineReadLogFileReaderPps";
	
	/** Update Task의 실행 대기 시간 */
	protected static long _CHECK_INTERVAL_ = 1;
	
	/** Update 대상 로그 파일의 경로 */
	protected static String _TARGET_LOG_DIRECTORY_ = null;
	/** 백업 로그 파일의 경로 */
	protected static String _BACK_LOG_DIRECTORY_   = null;
	
	/** Update 대상 로그 데이터를 파싱하는 Parser (pluto.log.LogParser implement) */
	protected static LogParser _LOG_PARSER_ = null;
	/** 파싱된 로그 데이터를 변환하는 필터 (pluto.log.LogFilter implement) */
	protected static LogFilter _LOG_FILTER_ = null;
	/** DBUpdate를 수행하기 전에 실행할 Update Task들<br>
	 * (pluto.log.LogUpdator interface implement) */
	protected static LinkedList _DB_PRE_UPDATOR_ = null;
	/** 최종 DBUpdate를 수행하는 Task (pluto.log.LogUpdator interface implement) */
	protected static LogUpdator	_DB_UPDATOR_ = null;
	
	/** 이름 규칙에 맞게 대상 로그 파일을 선택하여 객체형태로 돌려주는 클래스 */
	protected static LogFileFilterPps  _TARGET_LOG_FILE_FILTER_ = null;
	/** 이름 규칙에 맞게 로그 백업 파일을 선택하여 객체형태로 돌려주는 클래스 */
	protected static LogFileFilterPps  _BACK_LOG_FILE_FILTER_   = null;
	/** Update 대상 로그 파일을 읽어들이는데 사용할 Reader */
	protected static LogFileReaderPps  _TARGET_LOG_READER_ = null;
	/** Update된 로그를 백업 파일로 기록하는 데 사용될 Writer */
	protected static BackLogWriterPps _BACK_LOG_WRITER_   = null;

	/** 파일명 생성 규칙 정보 */
	protected static LogFileNamingRule _TARGET_LOG_NAMING_RULE_ = null;
	protected static LogFileNamingRule _BACK_LOG_NAMING_RULE_   = null;

	/** Update 대상 로그 파일명에서 .이후의 부속 이름을 처리할 리스너 */
	protected static LogFileNamePatch _TARGET_LOG_NAME_PATCH_ = null;
	/** 백업할 로그 파일에 추가될 부속이름에 대한 처리 리스너 */
	protected static LogFileNamePatch _BACK_LOG_NAME_PATCH_   = null;
	
	/**
	* 부가 작업이 필요한 경우 사용되는 Addition Action
	*/
	private static LinkedList INNER_ADD_ACTIONS = null;

	/** error로그를 기록할 로그 채널 인스턴스 (로그 처리에 실패할 경우 기록) */
	protected static LogChannel ERROR_LOG_CHANNEL_INSTANCE = null;
	
	/** 동작 회수 */
	protected static int ACT_CNT = 0;

	/** 로그 처리 중인 LOG FILE의 마지막 포인터의 값 */
	protected static long LAST_FILE_POINT = 0L;
	
	/** 로그 처리 중인 LOG FILE의 마지막 파일 이름 */
	protected static String LAST_FILE_NAME = "";
	
	/** 로그 기록을 남기는 파일 */
	protected static eMsFileWriter LOG_PRC_CHANNEL = null;
	/** 로그 기록을 남기는 파일의 디렉토리 */
	protected static String LOG_PRC_DIR = "";
	
	/** 처리 대상 TYPE */
	public static String PRC_TARGET = null;
	
	/** log파일 처리를 위한 파라메터 객체. */
	protected static AutoMissSummary AUTO_SUMMARY = null;
	
	protected static String QUERY_UPDATE_SEND_SUMMARY = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS","QUERY_UPDATE_SEND_SUMMARY");
	protected static String QUERY_INSERT_SEND_SUMMARY = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS","QUERY_INSERT_SEND_SUMMARY");
	protected static String QUERY_UPDATE_70_SUMMARY = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS","QUERY_UPDATE_70_SUMMARY");
	private static eMsPreparedStatement PPS_SELECT_FLOW_DATA;
	private static eMsPreparedStatement PPS_INSERT_FLOW_DATA;
	protected static String QUERY_SELECT_PLAN_INFO = SqlManager.getQuery("FLOW_PLAN","QUERY_SELECT_PLAN_INFO");
	protected static String QUERY_INSERT_FLOW_DATA = SqlManager.getQuery("FLOW_PLAN","QUERY_INSERT_FLOW_DATA");
	
	/**
	 * 1024>>1 gives an initial capacity of 512 characters.
	 */
	protected StringBuffer LOG_WORK_BUFFER = new StringBuffer(1024>>1);

	public static Hashtable AUTO_DOMAIN_PPT = new Hashtable();
	public static Hashtable AUTO_SCHEDULE_PPT = new Hashtable();

	/** log파일 처리 후 summary 건수. */
	public static int SUMMARY_CNT = 1000;
	
	public eMsPreparedStatement PPS_UPDATE_SEND_SUMMARY = null; 
	public eMsPreparedStatement PPS_INSERT_SEND_SUMMARY = null; 
	public eMsPreparedStatement PPS_UPDATE_70_SUMMARY = null; 
	
	/**
	 * 설정 정보 읽기. <br>
	 *
	 * @param o_prop ResourceManager 로부터 제공되는 Properties객체
	 * @throws Exception 해당 공간에서 발생되는 ERROR에 대한 최종 처리를 시도한다.
	 */
	public synchronized static void init(Object o_prop) throws Exception {

		Properties prop = (Properties)o_prop;
		
		Properties __SETUP_PROPERTY__ = new Properties();

		//<< SUMMARY REF CNT SETTING(If not set this, default is "1000")
		
		SUMMARY_CNT = Integer.parseInt(prop.getProperty("summary.cnt","1000"));
		
		//>>
		
		//<< LOG PARSER LOAD
		
		log.debug("[LOAD]LogParser .... ");
		
		// A missing class key leads Class.forName to throw, so parser.class, updator.class,
		// filter.class and the naming and patch keys are required.
		_LOG_PARSER_ = 
			(LogParser)Class.forName(prop.getProperty("parser.class")).newInstance();
		
		// 초기화 시 LOG PARSER에 설정 정보 전달
		_LOG_PARSER_.setParsingRules(o_prop);
		
		log.debug("[LOAD]LogParser .... [OK]");
		
		//>>
		
		//<< PRE LOG UPDATOR LOAD
		
		log.debug("[LOAD]Pre Updator .... ");

		// 리스트 생성
		_DB_PRE_UPDATOR_ = new LinkedList();
		
		// 대상 updator 추출
		String pre_class = prop.getProperty("pre.updator.class",NULL_LOG_UPDATOR_CLASS_NAME);
		// Pre-updators run in the listed order on every line. Without the key, a single
		// NullLogUpdator is loaded.
		String tmp_class = null;
		
		// 콤마로 구분된 업데이트들을 순차적으로 가져오기 위해 토큰 클래스 생성
		eMsStringTokenizer TMP_TOKEN = new eMsStringTokenizer();

		// 전체 클래스리스트를 콤마로 분할
		TMP_TOKEN.parse(pre_class,",");

		// 전체 클래스리스트를 개별 클래스를 분할
		// 분할된 클래스명을 순차적으로 통해 클래스 로딩 수행
		LogUpdator tmpUpdator = null;
		while(TMP_TOKEN.hasMoreTokens()) {
			
			tmp_class = TMP_TOKEN.nextToken();
			
			log.debug("[LOAD]Pre Updator sub classes=>"+tmp_class);
			
			tmpUpdator = (LogUpdator)Class.forName(tmp_class).newInstance();
			
			// 초기화 시 LOG UPDATOR에 설정 정보 전달
			tmpUpdator.setUpdateRules(o_prop);
			
			// list 적제
			_DB_PRE_UPDATOR_.add(tmpUpdator);
		}
		
		log.debug("[LOAD]Pre Updator .... [OK]");
		
		//>>
		
		//<< LOG UPDATOR LOAD
		
		log.debug("[LOAD]LogUpdator .... ");

		_DB_UPDATOR_ =
			(LogUpdator)Class.forName(prop.getProperty("updator.class")).newInstance();
		
		// 초기화 시 LOG UPDATOR에 설정 정보 전달
		_DB_UPDATOR_.setUpdateRules(o_prop);
		
		log.debug("[LOAD]LogUpdator .... [OK]");
		
		//>>
		
		//<< LOG FILTER LOAD
		
		log.debug("[LOAD]LogFilter .... ");
		
		_LOG_FILTER_ =
			(LogFilter)Class.forName(prop.getProperty("filter.class")).newInstance();
		
		// 초기화 시 LOG FILTER에 설정 정보 전달
		_LOG_FILTER_.setFilteringRules(o_prop);
		
		log.debug("[LOAD]LogFilter .... [OK]");

		//>>
		
		__SETUP_PROPERTY__.clear();
		
		//<< TARGET LOGFILE FILTER LOAD
		
		log.debug("[INIT]Target Parameters .... ");
		
		// Only the first dot is cut, so target.naming.rule is passed on as naming.rule.
		Enumeration eNum = prop.keys();
		String      key  = null;

		while(eNum.hasMoreElements()) {
			
			key = (String)eNum.nextElement();
			
			// target. 으로 시작하는 속성만 접두어를 제거하여 target 설정 정보로 사용한다.
			if ( key.startsWith("target.") ) 
				__SETUP_PROPERTY__.setProperty(
						key.substring(key.indexOf(".")+1),
						prop.getProperty(key));
		}
		
		log.debug("[INIT]Target Parameters ....[OK] ");

		log.debug("[INIT]Target NamingRule .... ");
		
		_TARGET_LOG_NAMING_RULE_ =
			(LogFileNamingRule)Class.forName(prop.getProperty("target.naming.rule")).newInstance();

		// 초기화시 전용 설정 정보를 준비한다.
		_TARGET_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);

		log.debug("[INIT]Target NamingRule ....[OK] ");

		log.debug("[INIT]Target NamePatch .... ");
		
		_TARGET_LOG_NAME_PATCH_ =
			(LogFileNamePatch)Class.forName(prop.getProperty("target.name.patch")).newInstance();

		// 초기화시 전용 설정 정보를 준비한다.
		_TARGET_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);

		log.debug("[INIT]Target NamePatch ....[OK] ");

		log.debug("[INIT]Target LogFileFilterPps .... ");

		_TARGET_LOG_FILE_FILTER_ =
			(LogFileFilterPps)Class.forName(prop.getProperty("target.name.filter")).newInstance();
		
		// 대상이되는 로그 디렉토리를 지정하고 해당 디렉토리에서 검색 대상 이름을
		// 추출하기 위해 필요한 이름 규칙 정보와 이름 변경 정보를 전달한다.
		_TARGET_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("target.log.dir"));
		_TARGET_LOG_FILE_FILTER_.setNameRule(_TARGET_LOG_NAMING_RULE_);
		_TARGET_LOG_FILE_FILTER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);

		log.debug("[INIT]Target LogFileFilterPps ....[OK] ");

		//>>

		//<< TARGET LOGFILE READER LOAD

		log.debug("[INIT]Target LogFileReaderPps .... ");
		
		_TARGET_LOG_READER_ =
			(LogFileReaderPps)Class.forName(				
					prop.getProperty("target.reader.class",DEFAULT_READER_CLASS_NAME)).newInstance();
		
		_TARGET_LOG_READER_.setFileFilter(_TARGET_LOG_FILE_FILTER_);
		_TARGET_LOG_READER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
		_TARGET_LOG_READER_.setNamingRule(_TARGET_LOG_NAMING_RULE_);
		
		log.debug("[INIT]Target LogFileReaderPps ....[OK] ");

		//>>

		__SETUP_PROPERTY__.clear();
		
		//<< BACKUP LOGFILE WRITER LOAD
		
		log.debug("[INIT]BackupLog Parameters .... ");
		
		Enumeration eNum1 = prop.keys();
		String      key1  = null;

		while(eNum1.hasMoreElements()) {
			
			key1 = (String)eNum1.nextElement();

			// update. 으로 시작하는 속성만 접두어를 제거하여 backup 설정 정보로 사용한다.
			if ( key1.startsWith("update.") ) 
				__SETUP_PROPERTY__.setProperty(
						key1.substring(key1.indexOf(".")+1),
						prop.getProperty(key1));
		}
		
		
		log.debug("[INIT]BackupLog Parameters ...[OK]. ");
		
		log.debug("[INIT]BackupLog LogFileNamingRule .... ");
		
		_BACK_LOG_NAMING_RULE_ =
			(LogFileNamingRule)Class.forName(prop.getProperty("update.naming.rule")).newInstance();

		// 초기화시 설정된 이름 규칙에 따라 백업 이름을 생성한다.
		_BACK_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
		
		log.debug("[INIT]BackupLog LogFileNamingRule ....[OK] ");
		
		log.debug("[INIT]BackupLog LogFileNamePatch .... ");
		
		_BACK_LOG_NAME_PATCH_ =
			(LogFileNamePatch)Class.forName(prop.getProperty("update.name.patch")).newInstance();

		// 초기화시 백업 정보를 준비한다.
		_BACK_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);

		log.debug("[INIT]BackupLog LogFileNamePatch ....[OK] ");

        log.debug("[INIT]BackupLog LogFileFilterPps .... ");

        _BACK_LOG_FILE_FILTER_ =
			(LogFileFilterPps)Class.forName(prop.getProperty("update.name.filter")).newInstance();
		
		// 대상이 되는 로그 디렉토리와 로그 백업에 필요한 이름 규칙 정보와 이름 변경 정보를 전달한다.
        _BACK_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("update.log.dir"));
        _BACK_LOG_FILE_FILTER_.setNameRule(_BACK_LOG_NAMING_RULE_);
        _BACK_LOG_FILE_FILTER_.setNamePatch(_BACK_LOG_NAME_PATCH_);

		log.debug("[INIT]BackupLog LogFileFilterPps ....[OK] ");
		
		log.debug("[INIT]BackupLog BackLogWriterPps .... ");

		// The backup writer is always this class and cannot be set through properties.
		_BACK_LOG_WRITER_ = new BackLogWriterPps();

		_BACK_LOG_WRITER_.setFileFilter(_BACK_LOG_FILE_FILTER_);
		_BACK_LOG_WRITER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
		_BACK_LOG_WRITER_.setNamingRule(_BACK_LOG_NAMING_RULE_);
		
		log.debug("[INIT]BackupLog BackLogWriterPps ....[OK] ");

		// The key is read with this spelling. Without it INNER_ADD_ACTIONS stays null and execute
		// skips additional actions.
		String add_action_class = prop.getProperty("addtional.action.class");
		
		if (add_action_class != null) {
			
			TMP_TOKEN = new eMsStringTokenizer();

			TMP_TOKEN.parse(add_action_class, ",");

			INNER_ADD_ACTIONS = new LinkedList();

			// 콤마로 구분된 Addtional Action들을 순차 처리
			AdditionalAction __ADDITIONAL_ACTION__  = null;
			String           __CLASS_NAME__         = null;
			while(TMP_TOKEN.hasMoreTokens()) {

				__CLASS_NAME__ = TMP_TOKEN.nextToken();

				// Addtional Action 클래스 인스턴스
				__ADDITIONAL_ACTION__ = (AdditionalAction)Class.forName(__CLASS_NAME__).newInstance();

				// 초기화
				__ADDITIONAL_ACTION__.init(o_prop);

				// 리스트에 보관
				INNER_ADD_ACTIONS.addLast(__ADDITIONAL_ACTION__);
			}
		}
		
		//>>
		
		// Back Directory setting
		_BACK_LOG_DIRECTORY_ = prop.getProperty("update.log.dir");

		//  error Logger의 정보 가져오기.
		String LOGCHANNEL_ID = prop.getProperty("logger.id");
		// Without logger.id the error channel stays null. Each write to it checks for null first.
		if(LOGCHANNEL_ID == null)
			log.error("ERROR LOGCHANNEL IS NOT SET.......");
		else {
			
			if (log.isDebugEnabled())
				log.debug("ERROR LOGGER=>"+LOGCHANNEL_ID);

			ERROR_LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
		}
		
		// Log 처리를 위한 객체 생성
		AUTO_SUMMARY = (AutoMissSummary)Class.forName(prop.getProperty("auto.summary")).newInstance();
		
		/** 로그 처리 디렉토리 */
		LOG_PRC_DIR = prop.getProperty("check.summary.dir");
		/** 로그 기록을 남기는 파일 */
		LOG_PRC_CHANNEL = new eMsFileWriter(LOG_PRC_DIR+File.separator+"update_point.info",true);
		
		PRC_TARGET = prop.getProperty("auto.summary.type");
		
		log.debug("[init]LogUpdateTask .... [OK]");
	}

	// Task에서 사용하는 DB Connection
	protected eMsConnection EMS_CONNECTION = null;
	
	public AutoAnalyzerMainTask()
	{
		// _CHECK_INTERVAL_ is read when the task is constructed, so changing it later does not
		// affect an existing task.
		super(TYPE_INTERVAL, _CHECK_INTERVAL_);
		
		super.setName("AutoAnalyzerMainTask");
		super.setTaskID("AutoAnalyzerMainTask");
		
	}
	
	
	/**
	 * eMs get DB Connection
	 */
	public void execute_initiate() throws Exception {
		
		// One pooled connection per run is shared by the updators, the summaries and the
		// additional actions. release_Resource recycles it.
		EMS_CONNECTION = ConnectionPool.getConnection();
				 
	}

	/**
	 * log에 기록
	 */
	public void execute_initiateError(Throwable thw) { 
		log.error("execute init error",thw);
	}
	
	/**
	 * 자원 해제
	 */
	public void release_Resource() {
		
		_TARGET_LOG_READER_.close();
		  _BACK_LOG_WRITER_.close();
		  
		_DB_UPDATOR_.clear_connection();
		
		Iterator iter = _DB_PRE_UPDATOR_.iterator();
		LogUpdator tmpUpdator = null;
		
		while (iter.hasNext()) {
			
			tmpUpdator = (LogUpdator)iter.next();
			
			tmpUpdator.clear_connection();
		}
		
		// The statements are nulled after closing so the lazy prepare in the next run binds them
		// to that run's connection.
		if (PPS_UPDATE_SEND_SUMMARY != null) {
			PPS_UPDATE_SEND_SUMMARY.close();
			PPS_UPDATE_SEND_SUMMARY = null;
		}
		if (PPS_INSERT_SEND_SUMMARY != null) {
			PPS_INSERT_SEND_SUMMARY.close();
			PPS_INSERT_SEND_SUMMARY = null;
		}
		if (PPS_UPDATE_70_SUMMARY != null) {
			PPS_UPDATE_70_SUMMARY.close();
			PPS_UPDATE_70_SUMMARY = null;
		}
		if (PPS_SELECT_FLOW_DATA != null) {
			PPS_SELECT_FLOW_DATA.close();
			PPS_SELECT_FLOW_DATA = null;
		}
		if (PPS_INSERT_FLOW_DATA != null) {
			PPS_INSERT_FLOW_DATA.close();
			PPS_INSERT_FLOW_DATA = null;
		}
		
		if (EMS_CONNECTION != null)
			EMS_CONNECTION.recycle();
	}
	
	/**
	 * log DB UPDATE<br>
	 */
	public synchronized void execute() throws Exception {

		_DB_UPDATOR_.init_connection(EMS_CONNECTION);
		
		log.debug("DB UPDATOR DBCONNECTION setting OK");
		
		_DB_UPDATOR_.setStart();
		
		// Pre updator들의 Connection Load
		// Pre updator들의 updator 시작 이벤트 처리
		LogUpdator tmpUpdator = null;

		log.debug("[_DB_PRE_UPDATOR_] size:"+_DB_PRE_UPDATOR_.size());
		
		Iterator iter = _DB_PRE_UPDATOR_.iterator();
		
		while (iter.hasNext()) {

			tmpUpdator = (LogUpdator)iter.next();
			
			tmpUpdator.init_connection(EMS_CONNECTION);
			
			tmpUpdator.setStart();
		}

		if (log.isDebugEnabled())
			log.debug(" get Connection  INIT OK ");
		
		//TASK 최초 START 시 SUMMARY 처리
		if(ACT_CNT == 0){
			
			if (log.isDebugEnabled()){
				log.debug("*****[ MISS SUMMARY  START ]***************************************");
			}

			//Task 최초 Start시 log file 포인트 정보 확인
			
			// true  : 포인트 정보 추출 성공
			// false : 포인트 정보 추출 실패
			if(getMissSummaryInfo()){
				//summary 작업 실행
				setMissSummary(EMS_CONNECTION);

				if (log.isDebugEnabled())
					log.debug("\n[ miss SUMMARY DB UPDATE start]");

				//도메인 summary
				int domain_result_cnt = summaryDomain(EMS_CONNECTION);

				//스케줄 summary
			    int schedule_result_cnt = summarySchedule(EMS_CONNECTION);

				if (log.isDebugEnabled())
			    	log.debug("[ miss SUMMARY DB UPDATE end]\n");

			    // A negative result means an SQLException was caught in the summary. The whole
			    // process exits with status 1 instead of continuing with the regular log work.
			    if (domain_result_cnt < 0 || schedule_result_cnt < 0 ) {

			    	if (domain_result_cnt < 0) log.debug("[MISS DOMAIN SUMMARY ERROR !!! ]");
			    	if (schedule_result_cnt < 0) log.debug("[MISS SCHEDULE SUMMARY ERROR !!! ]");
			    	System.exit(1);
			    }
			    // Clearing here keeps the entries applied by the miss summary from being applied
			    // again by the summary that follows work() in this same run.
			    AUTO_DOMAIN_PPT.clear();
			    AUTO_SCHEDULE_PPT.clear();

			}
			if (log.isDebugEnabled()){
				log.debug("*****[ MISS SUMMARY  END ]*****************************************");
			}

		}
		
		// LOG 작업 수행 부분 
		work(EMS_CONNECTION);


		if (log.isDebugEnabled())
			log.debug("*****[ SUMMARY  START ]***************************************");
		//작업이 수행이 된 경우 summary 처리
		//도메인 summary
		int domain_result_cnt = summaryDomain(EMS_CONNECTION);
		
		//스케줄 summary
	    int schedule_result_cnt = summarySchedule(EMS_CONNECTION);
	    
	    if (domain_result_cnt < 0 || schedule_result_cnt < 0 ) {

	    	if (domain_result_cnt < 0) log.debug("[DOMAIN SUMMARY ERROR !!! ]");
	    	if (schedule_result_cnt < 0) log.debug("[SCHEDULE SUMMARY ERROR !!! ]");
	    	System.exit(1);
	    }

	    if (log.isDebugEnabled())
	    	log.debug("*****[ SUMMARY  END ]*****************************************");

		//  addition action 작업 수행 
		if(INNER_ADD_ACTIONS != null) {

			Iterator iter1 = INNER_ADD_ACTIONS.iterator();

			AdditionalAction __INNER_ADDITIONAL_ACTION__ = null;

			while (iter1.hasNext()) {

				__INNER_ADDITIONAL_ACTION__ =
					(AdditionalAction)iter1.next();

				// 유효 시간인 경우에만 작업 수행
				if (__INNER_ADDITIONAL_ACTION__.isValidTime()) {

					// A failing action is logged and the remaining actions still run. clean() is
					// always called.
					try {

						// Addtional Action 작업 수행
						// 최초 TASK에서 할당 받은 CONNECTION 사용.
						__INNER_ADDITIONAL_ACTION__.init_connection(EMS_CONNECTION);

						__INNER_ADDITIONAL_ACTION__.execute();
					}
					catch(Throwable e) {
						log.error(e.getMessage());
					}
					finally {
						__INNER_ADDITIONAL_ACTION__.clean();
					}
				}
			}
		}
		else if ( log.isDebugEnabled())
        	log.debug(" INNER_ADD_ACTIONS IS NULL  <SKIP> ");
		
		// Log Update를 수행하는 updator의 종료 이벤트 처리
		_DB_UPDATOR_.setEnd();

		// Pre Updator의 종료 이벤트 처리
		Iterator iter1 = _DB_PRE_UPDATOR_.iterator();
		
		while (iter1.hasNext()) {

			tmpUpdator = (LogUpdator)iter1.next();
			tmpUpdator.setEnd();
		}

		log.info("End Log Update....");

		if (log.isDebugEnabled())
			log.debug("[LOG ENGINE ACT CNT :" + ACT_CNT + "]");

		// This is reached only when execute finishes without an exception. An earlier exception
		// leaves ACT_CNT at 0, so the miss summary runs again on the next execution.
		ACT_CNT++;
	}

	/**
	 * <code>setMissSummary</code>에서 사용할 log file 포인트 정보를 추출한다.<br><br>
	 * 포인트 파일에 기록이 없는 case는 init상태이므로 전체 file을 처리하게끔 file 포인트 및 file명을 setting 해주는 조건 설정. 
	 * @return boolean
	 */	
	protected boolean getMissSummaryInfo(){

		//log 처리 포인트 파일 record(마지막 row)
		String last_string = "";
		// The result is false when the point file cannot be read or its last line cannot be
		// parsed. In that case setMissSummary is not called.
		boolean act_flag = true;

		try{
			last_string =
				LogFileReaderPps.getLastLine(LOG_PRC_DIR+"/"+"update_point.info");
			
		}
		catch(Throwable e) {

			act_flag = false;
			
			e.printStackTrace();
			log.error(e.getMessage());

		}

		//포인트 기록이 없는 경우 첫번째 파일의 포인트 0 할당
		if(last_string == null) {
			
			// A null last line means no point has been recorded, so the replay starts at point 0
			// of the first target file.
			LAST_FILE_POINT = 0;
			
			// 첫번째 로그파일 확인
        	// 백업 로그 파일은 없는 상태이고 이전 로그 파일의
        	// 실제 존재 여부만 확인하기 위해서 single 상태의 이름
        	// 추출을 요구한다.
			LAST_FILE_NAME  =
        		_TARGET_LOG_FILE_FILTER_.getNextFilename(false);
				
		}
		else{
		
			// 포인트 기록으로 부터 이전에 처리된 로그의 마지막 위치 파악
	        try {

	        	// 마지막 로그 파일의 처리 위치
	        	// 마지막으로 처리된 로그 파일 이름
	        	LAST_FILE_POINT  = LogFileReaderPps.getFileID(last_string);				
	        	LAST_FILE_NAME   = LogFileReaderPps.getFileName(last_string);
			}
	        catch(Exception ex){

	        	act_flag = false;

	        	log.error("error", ex);

	        }
	        
		}
		if (log.isDebugEnabled())
			log.debug("----------------------------------[getMissSummaryInfo][LOG point]:"
							+LAST_FILE_POINT+" [FILE_NAME]:"+LAST_FILE_NAME);

		return act_flag;
	}	

	/** 
	 * auto log 처리중 miss 발생 시 복구를 위한 로직<br> 
	 * - 메인 프로세스 miss 발생 시 summary 작업에 대한 보장 작업을 여기서 처리.<br>
	 * 
	 * @param EMS_CONNECTION 사용할 DB Connection
	 * @exception Exception
	 */
	protected void setMissSummary(eMsConnection EMS_CONNECTION)
		throws Exception{

		if (log.isDebugEnabled())
			log.debug("[----------------- setMissSummary start------------------]\n");

		String __SUMMARY_END_FILE_NAME__  = null;
		long   __SUMMARY_END_FILE_POINT__ = 0L;

		String __START_LOG_FILE_NAME__  = null;	
		String __LAST_LOG_STRING__      = null;
		long   __START_LOG_FILE_POINT__ = 0L;
		
		// 가장 마지막 백업 로그 추출
		String __FINAL_BACK_LOG_FILE__  =
			_BACK_LOG_FILE_FILTER_.getLastFilename();
		
		log.info("Target Back Log File => "+__FINAL_BACK_LOG_FILE__);
		//백업 로그 파일이 없는 상태는 summary 처리 안함.
		if(__FINAL_BACK_LOG_FILE__ == null){
			return;
		}			
		else{
			
			// 가장 마지막 백업 로그에 해당하는 대상 로그 파일 이름
			__SUMMARY_END_FILE_NAME__ =
				_TARGET_LOG_NAME_PATCH_.getInverseInfo( 
						_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
			
			// With no target file matching the last backup file, there is no range to replay.
			if(!new File(_TARGET_LOG_FILE_FILTER_.getFullName(__SUMMARY_END_FILE_NAME__)).exists())	{				
				return;
			}	
		}
		
		try{ 
			__LAST_LOG_STRING__ =
			LogFileReaderPps.getLastLine(
					_BACK_LOG_DIRECTORY_+"/"+__FINAL_BACK_LOG_FILE__);
		}
		catch(Throwable e) {
			log.error(e.getMessage());
			return;
		}

		try {
			__SUMMARY_END_FILE_POINT__ =
				LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
		}
		catch(Exception _ex) {
			
			// An unparsable last backup line is treated as end point 0.
			__SUMMARY_END_FILE_POINT__ = 0L;   // 남은 로그가 없는 것 으로 확인
		}

		// 백업로그 파일의 마지막 record의 log file명과 마지막 file 포인트가 
		// log 처리 포인트 파일의 record(마지막 row)의 log file명과 마지막 file 포인트와 
		// 동일하다면 처리할 로그가 없으므로 종료.

		if((__SUMMARY_END_FILE_POINT__ == LAST_FILE_POINT) &&	
			(__SUMMARY_END_FILE_NAME__.equals(LAST_FILE_NAME))){

			log.debug("[SUMMARY NOTING!]");
			
			return;  // 처리할 로그가 없음.
		}
		
		if (log.isDebugEnabled())
			log.debug("Choose final Pointer: " + 
					String.valueOf(__SUMMARY_END_FILE_POINT__));

		// 선택된 로그를 기준으로 파일 오픈
		try { 
			_TARGET_LOG_READER_.openFile(
					LAST_FILE_NAME, LAST_FILE_POINT);
		}
		catch(Throwable e) {
			log.error(e.getMessage());
			return;
		}
		
		log.info("Start Log Update....");

		Object          _LOG_INFO_           = null;
		String			__UPDATE_RESULT_STRING__ = null;
		
		// 선택된 Log 파일로 부터 한줄씩 처리
		eMsStatement EMS_UPDATE_STATEMENT =null;
		
		try {

			EMS_UPDATE_STATEMENT = EMS_CONNECTION.createStatement();
			
			while(true)	{

				// 한줄 분석
				__LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();

				__START_LOG_FILE_NAME__ =
					_TARGET_LOG_READER_.getWorkingFileName();

				// LAST_FILE_NAME and LAST_FILE_POINT follow every line, so the point recorded
				// after this replay is where it stopped.
				LAST_FILE_NAME = __START_LOG_FILE_NAME__;
				log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);
				
				__START_LOG_FILE_POINT__ =
					_TARGET_LOG_READER_.getFilePoint();
				
				LAST_FILE_POINT = __START_LOG_FILE_POINT__;
				log.debug("[LAST_FILE_POINT]:"+LAST_FILE_POINT);
				
				// 분석된 내용의 결과에 따라 다음 작업 수행
				if(__LAST_LOG_STRING__ == null) {

					// 다음 파일로 이동
					if(!_TARGET_LOG_READER_.next()) {
						break; // 현재 작업 완료
					}	

					__START_LOG_FILE_NAME__ = _TARGET_LOG_READER_.getWorkingFileName();

					LAST_FILE_NAME = __START_LOG_FILE_NAME__;
					log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);
					
					__START_LOG_FILE_POINT__ = 0L;
					
					LAST_FILE_POINT = __START_LOG_FILE_POINT__;
					log.debug("[LAST_FILE_POINT]:"+LAST_FILE_POINT);
					
					if (log.isDebugEnabled())
						log.debug("summary Switch Next LogFile .... "+
								_TARGET_LOG_READER_.getWorkingFileName());
				}
				else if( __LAST_LOG_STRING__.trim().length() >= 2 ) {

					try {

						_LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

						// In the replay only converted results feed AUTO_SUMMARY. Pre-updators,
						// the DB updator and the backup writer are not called.
						if ( _LOG_INFO_ == null ||
								 _LOG_INFO_ instanceof String ) {
							
							 // Nothing to do !!! return String....
						}
						else {

							// 설정된 FILTER를 통해 결과 생성
							// 후속 FILTER 생성전 DEFAULT 작업
							_LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);
							
							//summary 처리 영역.
							try{
								__UPDATE_RESULT_STRING__ = 
									AUTO_SUMMARY.summary(_LOG_INFO_, EMS_UPDATE_STATEMENT);
							}
							catch(Throwable ex_) {

								if ( ERROR_LOG_CHANNEL_INSTANCE != null )
									ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);

								log.error(this.getName(), ex_);

								if ( log.isDebugEnabled() )
									ex_.printStackTrace();

							}
							
						}	
					}
					catch(Throwable e) {

						e.printStackTrace();
						log.error(e.getMessage());

						// A parse or filter failure ends the replay. A summary failure is logged
						// and the next line is read.
						return;
					}
				}

				// The stop test is exact and runs after every line, blank ones included. The
				// replay stops here only when a read lands exactly on the recorded end point and
				// file. Otherwise it runs until the reader has no next file.
				if ( __START_LOG_FILE_POINT__ == __SUMMARY_END_FILE_POINT__ &&
						__START_LOG_FILE_NAME__.equals(__SUMMARY_END_FILE_NAME__)) {
					
					break;  // 로그 업데이트 중단	
				}

			}	// UPDATE while(true) 문의 끝	
		}
		catch( SQLException se ) {
			log.error("error", se);
			return;
		}
		finally {
			
			eMsStatement.releaseStmt(EMS_UPDATE_STATEMENT);
		}
	}
	
	/**
	 * auto log 처리 로직 (SUMMARY_CNT 건 처리 후 summary 수행)<br> 
	 * 
	 * @param EMS_CONNECTION 사용할 DB Connection
	 */	
	protected void work(eMsConnection EMS_CONNECTION) throws Exception {
		
		if (log.isDebugEnabled())
			log.debug("[----------------- work start------------------]\n");

		String __START_LOG_FILE_NAME__  = null;	
		String __LAST_LOG_STRING__      = null;
		long   __START_LOG_FILE_POINT__ = 0L;
		
		// 가장 마지막 백업 로그 추출
		String __FINAL_BACK_LOG_FILE__  =
			_BACK_LOG_FILE_FILTER_.getLastFilename();
		
		log.info("Target Back Log File => "+__FINAL_BACK_LOG_FILE__);

		// 백업 로그 파일이 없는 경우(최초)에는 첫번째 로그 대상 파일을 처리하여야 한다.
		if(__FINAL_BACK_LOG_FILE__ == null) {

			if ( log.isDebugEnabled() )
				log.debug("Backup Log File Not Exist.... so Check First Target Log File.. ");

			// 첫번째 로그파일 확인
			// 백업 로그 파일은 없는 상태이고 이전 로그 파일의
			// 실제 존재 여부만 확인하기 위해서 single 상태의 이름
			// 추출을 요구한다.
			__START_LOG_FILE_NAME__ =
				_TARGET_LOG_FILE_FILTER_.getNextFilename(false);
			
			// LAST_FILE_NAME is set before the null check, so it becomes null when no target file
			// exists yet.
			LAST_FILE_NAME = __START_LOG_FILE_NAME__;
			
			if (__START_LOG_FILE_NAME__ == null ) {

				if ( log.isDebugEnabled() )
					log.debug("Start Target Log File is Not Exist.. so return... ");

				// 아직 로그 파일이 생성되지 않았다. 즉 아직 작업할
				// 로그가 없다. 후속 작업이 의미 없다.
				return;
			}
			else {
				
				try {

					if ( log.isDebugEnabled() )
						log.debug("Open Target Log File [0] : "+__START_LOG_FILE_NAME__);

					_TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__, 0L);
				}
				catch(Throwable e) {

					log.error(e.getMessage());
					return;
				}
			}	
		}
		else{
			
			// 실제 백업 로그로 부터 이전에 처리된 로그의 마지막 위치 파악
			// 선택된 백업 로그 파일 이름을 이용하여 처리해야 할 대상 로그 파일의
			// 이름 생성
			__START_LOG_FILE_NAME__ =
				_TARGET_LOG_NAME_PATCH_.getInverseInfo( 
						_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
			
			LAST_FILE_NAME = __START_LOG_FILE_NAME__;
			log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);
			
			if(!new File(_TARGET_LOG_FILE_FILTER_.getFullName(__START_LOG_FILE_NAME__)).exists())	{					

				log.info("Target Log File Not Exist.... so Delete BackLog ");

				// 백업파일과 일치하는 이름을 가진 대상 로그 파일이 없는 경우
				new File(_BACK_LOG_DIRECTORY_, __FINAL_BACK_LOG_FILE__).delete();

				log.debug("Miss Match BackLog Delete => "+__FINAL_BACK_LOG_FILE__);

				return;	
			}	
			else {
				
				if (log.isDebugEnabled())
					log.debug("Choose Target Log File : "+__START_LOG_FILE_NAME__);
			
				try{
					__LAST_LOG_STRING__ =
						LogFileReaderPps.getLastLine(
								_BACK_LOG_DIRECTORY_+"/"+__FINAL_BACK_LOG_FILE__);
				}
				catch(Throwable e) {

					log.error(e.getMessage());
					return;
				}

				try {

					__START_LOG_FILE_POINT__ =
						LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
				}
				catch(Exception _ex) {

					// An unparsable last backup line restarts the target file from point 0.
					__START_LOG_FILE_POINT__ = 0L;
				}
				
				if (log.isDebugEnabled())
					log.debug("Choose Target Log File Pointer: " + 
						String.valueOf(__START_LOG_FILE_POINT__));
				
				// 선택된 로그를 기준으로 파일 오픈
				try { 

					_TARGET_LOG_READER_.openFile(
							__START_LOG_FILE_NAME__, __START_LOG_FILE_POINT__);
				}
				catch(Throwable e) {

					log.error(e.getMessage());
					return;
				}
			}
		}
		
		if (log.isDebugEnabled()) {

			log.debug("\nSet Start log file : "+__START_LOG_FILE_NAME__); 
			log.debug("Set Last log String : "+__LAST_LOG_STRING__); 
			log.debug("Set Work BackLogFile : "+__FINAL_BACK_LOG_FILE__ + "\n"); 
		}
		
		try {

			// The backup file name is derived from the target file name through the target name
			// patch. It is opened on every run, including resumed ones.
			_BACK_LOG_WRITER_.openFile(
					_TARGET_LOG_NAME_PATCH_.getInfo(__START_LOG_FILE_NAME__));	
		}  
		catch(Throwable e) {

			log.error(e.getMessage());
			return;
		}
		
		log.info("Start Log Update....");

		Object          _LOG_INFO_           = null;
		int				act_line_cnt		 = 0;
		String			__UPDATE_RESULT_STRING__ = null;
		
		// 선택된 Log 파일로 부터 한줄씩 처리
		while(true) {

			// 한줄 분석
			__LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
			
			// The point stored with each backup line is the one the reader reports after reading
			// that line. The next run's work() reopens the target file at the point parsed from
			// the last backup line, so this value decides where processing resumes.
			__START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
			LAST_FILE_POINT = __START_LOG_FILE_POINT__;

			// 분석된 내용의 결과에 따라 다음 작업 수행
			// --------------------------------------------------

			if(__LAST_LOG_STRING__ == null) {  // EOF file

				if ( log.isDebugEnabled() )
					log.debug("Check Next LogFile .... ");

				// 다음 파일로 이동
				if(!_TARGET_LOG_READER_.next()) {

					// 현재 처리된 로그 파일이 마지막 로그 파일에 해당됨
					// 즉 현재까지 처리가 정상적으로 완료된 상태
					if ( log.isDebugEnabled() )
						log.debug("[NON BAK LOG FILE]");

					// 백업 정보를 유지하고 있는 BackLogWriterPps 인스턴스는  
					// 이후 새로이 처리될 로그가 생성될 경우 재 사용되므로 
					// 바로 return 된다.
					return; // 파일이 더 이상 없음. 즉 종료  
				}
				else {	

					if ( log.isDebugEnabled() )
						log.debug("Switch Next LogFile .... "+
								_TARGET_LOG_READER_.getWorkingFileName());

					// 백업할 로그 파일을 생성한다.
					
					LAST_FILE_NAME = _TARGET_LOG_READER_.getWorkingFileName();
					log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);
					
					// A freshly opened file starts at point 0, and its backup file is opened under
					// the name derived from it.
					LAST_FILE_POINT = 0;
					
					_BACK_LOG_WRITER_.openFile(
							_TARGET_LOG_NAME_PATCH_.getInfo(
									_TARGET_LOG_READER_.getWorkingFileName()));
				}
			}
			else if( __LAST_LOG_STRING__.trim().length() >= 2 ) {

				try {

					if (log.isDebugEnabled())
						log.debug(__LAST_LOG_STRING__);
					
					_LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

					// A null parse result is recorded as "invalid log". A String result is written
					// to the backup log as the result, with no DB work.
					if ( _LOG_INFO_ != null ) {

						if ( _LOG_INFO_ instanceof String ) {
							
							// 파싱 결과 문자열을 그대로 백업 로그에 기록
							appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, 
									"\t UPDATE=>",	_LOG_INFO_.toString());

						}
						else {

							// 설정된 FILTER를 통해 결과 생성
							// 후속 FILTER 생성전 DEFAULT 작업
							_LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

							Iterator iter = _DB_PRE_UPDATOR_.iterator();
							
							LogUpdator tmpUpdator = null;

							while(iter.hasNext()) {
								
								tmpUpdator = (LogUpdator)iter.next();
								
								// Each pre-updator's failure is logged alone, and the remaining
								// pre-updators and the main updator still run.
								try {
									tmpUpdator.update(_LOG_INFO_);
								} catch(Throwable _ex) {

									_ex.printStackTrace();
			
									log.error(this.getName(), _ex);
								}
							}

							// The counter is raised before the DB update runs. Lines whose update
							// or flow insert throws still count toward SUMMARY_CNT. Lines that
							// parse to null or a String never count.
							act_line_cnt++;

							try {
								
								// 로그 처리를 수행 한 후
								// 플로우 플랜 데이터 기록
								__UPDATE_RESULT_STRING__ = 
									_DB_UPDATOR_.update(_LOG_INFO_);
								// This runs only when the DB update did not throw. If it fails,
								// the backup line records the flow exception text even though the
								// DB update itself succeeded.
								String actResult = insertFlowPlanData(_LOG_INFO_);

								if ( log.isDebugEnabled() ) {
									log.debug("[insertFlowPlanData]"+actResult);
								}
							}
							catch(Throwable ex_) {

								if ( ERROR_LOG_CHANNEL_INSTANCE != null )
									ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);

								log.error(this.getName(), ex_);

								if ( log.isDebugEnabled() )
									ex_.printStackTrace();

								// Only SQL failures ask the updator to re-establish its
								// connection. Other failures just record their text.
								if ( ex_ instanceof SQLException )
									_DB_UPDATOR_.ensureDBConnection();

								// CR and LF become spaces so that each backup entry stays on a
								// single line.
								__UPDATE_RESULT_STRING__ =
									ex_.toString().replace('\r', ' ').replace('\n', ' ');
							}

							appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, 
									"\t UPDATE=>",	__UPDATE_RESULT_STRING__);
						}
					}
					else {
						appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, 
								"\t UPDATE=>",	"invalid log");

					}

				}
				catch(Throwable e) {
					log.error(e.getMessage());

					try { 

						appendBackLog(__START_LOG_FILE_POINT__,	__LAST_LOG_STRING__, 
								"\t UPDATE=>", StringUtil.nl2blank(e.toString().trim()));
					}
					catch ( Throwable _ex) {
						log.error("error", _ex);
					}

					// Any parse, filter or backup failure ends this run's work. The summary that
					// follows still runs with the point reached so far.
					return;
				}

			}
			
			// The check follows every line read. With the default SUMMARY_CNT of 1000, a run stops
			// after 1000 counted lines so the summaries can run.
			if ( act_line_cnt >= SUMMARY_CNT ) {
				break;  // 로그 업데이트 중단
			}

		}	// UPDATE while(true) 문의 끝

		return;	
	}

	protected String insertFlowPlanData(Object target)
		throws Exception {
		
		// 로그 FullLine을 담고 있는 Properties
		Properties propLogData = (Properties)target;
		
		// 로그 속성 검사 및 제어 변수 설정
		String sendType	= propLogData.getProperty("STYPE");
		String tType	= propLogData.getProperty("T_TYPE");
		String tCode	= propLogData.getProperty("T_CODE");
		// STEP is parsed before any type check, so a missing or non-numeric STEP throws for every
		// line, including lines that would be skipped. The caller records the exception text as
		// the update result.
		int tStep	= Integer.parseInt(propLogData.getProperty("STEP"));
		String postId	= propLogData.getProperty("POST_ID");
		
		// 로그 관련 정보
		if(log.isDebugEnabled())
			log.debug(new StringBuilder("[insertFlowPlanData] propLogData : \n").append(propLogData.toString()).toString());
		
		/** 처리 상태(성공 처음, 성공 재시도, 실패) */
		String actType = "SKIP";
		
		// 1. sendType 체크 : "AUTO","AUTORESEND" 대상
		if(!(sendType.equals("AUTO") || sendType.equals("AUTORESEND"))){
			// Decision table: only AUTO and AUTORESEND are handled. T_TYPE 54 with T_CODE 00 gives
			// SUCCESS_FIRST at STEP 0, otherwise SUCCESS_RETRY. T_TYPE 55 gives FAIL only at STEP
			// 0. Everything else returns SKIP.
			if (log.isDebugEnabled())
				log.debug("[insertFlowPlanData] skip : !auto && ! autoresend ");
			return "SKIP";
		}

		// 2. T_TYPE 체크
		if(tType.equals("54")){
			// 2.1. T_CODE 체크
			if(!tCode.equals("00")) {
				if (log.isDebugEnabled())
					log.debug("[insertFlowPlanData] skip : 54 / !00");
				return "SKIP";
			}
			// 2.2. STEP 체크
			if(tStep == 0){
				if (log.isDebugEnabled())
					log.debug("[insertFlowPlanData] SUCCESS_FIRST");
				actType = "SUCCESS_FIRST";
			}else{
				if (log.isDebugEnabled())
					log.debug("[insertFlowPlanData] SUCCESS_RETRY");
				actType = "SUCCESS_RETRY";
			}// 2.2 End
			
		}else if(tType.equals("55")){
			
			// 2.3. STEP 체크
			if(tStep != 0){
				if (log.isDebugEnabled())
					log.debug("[insertFlowPlanData] skip : 55 / step >0");
				return "SKIP";
			}
			if(log.isDebugEnabled())
				log.debug("[insertFlowPlanData] FAIL");
			actType = "FAIL";
		}else{
			return "SKIP";
		}// 2 End
		
		// POST_ID 기준 LIST 데이터 추출
		PlanBean bean = PlanBean.getPlanBean(postId);
		if(bean == null){
			bean = new PlanBean();
			if(PPS_SELECT_FLOW_DATA == null)
				PPS_SELECT_FLOW_DATA = EMS_CONNECTION.prepareStatement(QUERY_SELECT_PLAN_INFO, "${", "}");
			eMsResultSet rsFlowData = PPS_SELECT_FLOW_DATA.executeQuery(propLogData);
			
			ArrayList arrTarget = new ArrayList();
			while(rsFlowData.next()){
				Properties prop = new Properties();
				prop.setProperty("MSG_TYPE", rsFlowData.getString("MSG_TYPE"));
				prop.setProperty("MSG_TYPE_SEQ", rsFlowData.getString("MSG_TYPE_SEQ"));
				prop.setProperty("PLAN_DAY", rsFlowData.getString("PLAN_DAY"));
				prop.setProperty("PLAN_HOUR", rsFlowData.getString("PLAN_HOUR"));
				prop.setProperty("PLAN_STATUS", rsFlowData.getString("PLAN_STATUS"));
				arrTarget.add(prop);
			}
			bean.setPostId(postId);
			bean.setArrTarget(arrTarget);
			PlanBean.setPlanBean(bean);
			
		}
		if(!bean.isPlanYn())
			return "SKIP";
		ArrayList<Properties> dataList = bean.getArrTarget();
		int dataCnt = dataList.size();
		Properties propPlanData = null;
		String msgType = "";
		String msgTypeSeq = "";
		String planStatus = "";
		String planDay = "";
		String planHour = "";
		
		boolean actFlag = false;
		// PLAN 데이터의 row 건 만큼 체크 해야 함.
		for(int i =0;i<dataCnt;i++){
			propPlanData = dataList.get(i);
			
			// SEND 정보 PLAN DATA로 분배
			msgType = propPlanData.getProperty("MSG_TYPE");
			msgTypeSeq = propPlanData.getProperty("MSG_TYPE_SEQ");
			planStatus = propPlanData.getProperty("PLAN_STATUS");
			planDay = propPlanData.getProperty("PLAN_DAY");
			planHour = propPlanData.getProperty("PLAN_HOUR");
			
			// 별칭정보 SETTING.
			propLogData.setProperty("MSG_TYPE", msgType);
			propLogData.setProperty("MSG_TYPE_SEQ", msgTypeSeq);
			propLogData.setProperty("PLAN_STATUS", planStatus);
			propLogData.setProperty("PLAN_DAY", StringUtil.isNull(planDay)?"0":planDay);
			propLogData.setProperty("PLAN_HOUR", StringUtil.isNull(planHour)?"0":planHour);
	
			if(log.isDebugEnabled())
				log.debug(new StringBuilder("[planStatus]").append(planStatus).append("[actType]").append(actType).toString());
			
			// 3. A (MSG_TYPE설정)
			if("A".equals(planStatus)){
				// 최초 성공 또는 실패 처리만 대상
				if(!("SUCCESS_FIRST".equals(actType) || "FAIL".equals(actType))){
					if (log.isDebugEnabled())
						log.debug("[insertFlowPlanData] A : ! succ first or ! fail");
					continue;
				}else{
					if (log.isDebugEnabled())
						log.debug("[TARGET_AREA]<Type:ALL> SUCCESS_FIRST / FAIL");
				}
			} // 3. S (MSG_TYPE설정)
			else if("S".equals(planStatus)) {
				
				// 성공 처리만 대상
				if(!("SUCCESS_FIRST".equals(actType) || "SUCCESS_RETRY".equals(actType))){
					if (log.isDebugEnabled())
						log.debug("[insertFlowPlanData] S : ! succ");
					continue;
				}else{
					if (log.isDebugEnabled())
						log.debug("[TARGET_AREA]<Type:SUCCESS> SUCCESS_FIRST / SUCCESS_RETRY");
				}
				
			} // 3. F (MSG_TYPE설정)
			else if("F".equals(planStatus)){
				
				// 실패 처리만 대상
				if(!"FAIL".equals(actType)){
					if (log.isDebugEnabled())
						log.debug("[insertFlowPlanData] F : ! fail");
					continue;
				}else{
					if (log.isDebugEnabled())
						log.debug("[TARGET_AREA]<Type:FAIL> FAIL_FIRST");
				}
				
			}else{
				if (log.isDebugEnabled())
					log.debug("[TARGET_AREA]<no Type> SKIP");
				continue;
			}// END 3.
			
			// 이력데이터 insert 처리.
			if(PPS_INSERT_FLOW_DATA == null)
				PPS_INSERT_FLOW_DATA = EMS_CONNECTION.prepareStatement(QUERY_INSERT_FLOW_DATA, "${", "}");
			
			int cnt_insert = PPS_INSERT_FLOW_DATA.executeUpdate(propLogData);
			if(cnt_insert!=1)
				log.debug(new StringBuilder("[ERROR] insert fail <FLOW_DATA> ").append(propLogData.toString()).toString());
			else
				actFlag = true;
			
		}// COLUMN LOOP 

		// 한 건도 insert 되지 않으면 no Match
		if(!actFlag)
			actType = "no Match";
		return actType;
		
	}

	/**
	 * <p>Back up이 되어야 하는 Log 작업 결과 기록 수행</p>
	 *
	 * @param __START_LOG_FILE_POINT__ 처리중인 LOG FILE의 포인터의 값
	 * @param __LAST_LOG_STRING__      처리중인 LOG
	 * @param result                   처리 항목의 종류
	 * @param ext                      처리 결과
	 * @throws Throwable 처리 중 문제가 발생하는 경우 상위로 전달
	 */
	protected void appendBackLog(long __START_LOG_FILE_POINT__, String __LAST_LOG_STRING__, String result, String ext)
		throws Throwable {

		// Log File 백업
		_BACK_LOG_WRITER_.append(String.valueOf(__START_LOG_FILE_POINT__),
				__LAST_LOG_STRING__.concat(result).concat(ext));
	}

	/**
	 * 도메인 summary
	 * 
	 * @param EMS_CONNECTION 사용할 DB Connection
	 */
	protected int summaryDomain(eMsConnection EMS_CONNECTION) throws Exception {
		DomainUpdateBean domainBean = null;
		int result = 0;
		int count = 0;

		if (log.isDebugEnabled())
			log.debug("[summaryDomain START] AUTO_DOMAIN_PPT size==>" + AUTO_DOMAIN_PPT.size());	
		try{

			// An empty table returns 0 without touching the DB.
			if( AUTO_DOMAIN_PPT.size() <= 0 ){
				return result; //체크할 자료 없음. 
			}else {

				// domain summary start!
				Enumeration e = AUTO_DOMAIN_PPT.elements();
				while(e.hasMoreElements()) {
					result = 0;
					domainBean = (DomainUpdateBean)e.nextElement();
					
					if (log.isDebugEnabled())
						log.debug("[domainBean content]\n\t"+domainBean.toAutoString());
					
					if(PPS_UPDATE_SEND_SUMMARY == null)
						PPS_UPDATE_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_SEND_SUMMARY, "${", "}");
					result =  PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("AUTO"));  
					if(result < 1 ){
						if (log.isDebugEnabled())
							log.debug("[update fail==> insert domain]"+domainBean.getName());
						
						if(PPS_INSERT_SEND_SUMMARY == null)
							PPS_INSERT_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_INSERT_SEND_SUMMARY, "${", "}");
						PPS_INSERT_SEND_SUMMARY.executeUpdate(domainBean.getElement("AUTO"));
						
						// The update is retried once after the insert, so the bean's values are
						// applied by the update query for both new and existing rows. Example: a
						// new domain gets 0 rows from the first update, then an insert, then 1 row
						// from the second update, and is counted.
						result =  PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("AUTO"));
						if ( result >= 1 && log.isDebugEnabled()) {
							log.debug("[update OK]");
						}
						
					}
					if(result > 0 ) {
						count++;
					} else {
						log.debug("[DOMAIN SUMMARY FAIL]:"+domainBean.getName());
					}
				}
				// Success is logged only when every entry updated at least one row.
				if ( count == AUTO_DOMAIN_PPT.size()) {
					log.debug("\t\t\t\t[DOMAIN SUMMARY SUCCESS !!!]");
				}
						
			}

		}catch (SQLException sq_e) {
			log.error("error", sq_e);
			result = -1;
		} 
		
		// This returns 0 for an empty table and -1 after an SQLException. Otherwise it returns the
		// row count of the last entry processed, so earlier failures only show in the debug log.
		return result;
	}

	
	/**
	 * 스케줄링 애그리게이션
	 * 
	 * @param EMS_CONNECTION 사용할 DB Connection
	 */
	protected int summarySchedule(eMsConnection EMS_CONNECTION) throws Exception {
		ScheduleTblBean stBean = null;
		String UPDATE_QUERY = "";
		int result = 0;
		int count = 0;

		if (log.isDebugEnabled())
			log.debug("[summarySchedule START]AUTO_SCHEDULE_PPT size==>" + AUTO_SCHEDULE_PPT.size());	

		try{
			if(AUTO_SCHEDULE_PPT.size() <= 0){
				return result;
			}else{
				// schedule summary start!
				Enumeration e = AUTO_SCHEDULE_PPT.elements();
				while(e.hasMoreElements()) {
					stBean = (ScheduleTblBean)e.nextElement();
					
					if (log.isDebugEnabled())
					log.debug("[stBean content]\n\t"+stBean.toString());	
					
					if(PPS_UPDATE_70_SUMMARY == null)
						PPS_UPDATE_70_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_70_SUMMARY, "${", "}");
					result =  PPS_UPDATE_70_SUMMARY.executeUpdate(stBean.getElement("AUTO"));
					if( result < 1 ){
						log.debug("[SCHEDULE SUMMARY FAIL]:"+stBean.getName());
					} else {
						count++;
					}
				}
				if ( count == AUTO_SCHEDULE_PPT.size() ) {
					log.debug("\t\t\t\t[SCHEDULE SUMMARY SUCCESS !!!]");
				}
			}

		}catch (SQLException sq_e) {
			log.error("error", sq_e);
			result = -1;
		}
		
		// LOG 기록 영역  - 처리 포인트 기록  
		if( AUTO_SCHEDULE_PPT.size() > 0 ) {
			// The processing point is appended only when AUTO_SCHEDULE_PPT has entries, and it is
			// appended even after an SQLException. On the first run the miss summary calls this
			// before the tables are cleared, so the point where the replay stopped is recorded
			// before work() moves on.
			log(LAST_FILE_POINT, LAST_FILE_NAME);
		}		
		
		return result;
	}
	
	/**
	 * 파일 로그 기록 메소드
	 */
	protected static void log(long point, String file_name) {

		try {
			log.debug("[LOG point]:"+point+" [FILE_NAME]:"+file_name);
			// Each record is one line shaped like [2048]\t[file name]. getMissSummaryInfo reads it
			// back through LogFileReaderPps.getFileID and getFileName.
			LOG_PRC_CHANNEL.write("["+point+"]");
			LOG_PRC_CHANNEL.write("\t");
			LOG_PRC_CHANNEL.println("["+file_name+"]");

		} catch(Throwable e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
	}
	
}

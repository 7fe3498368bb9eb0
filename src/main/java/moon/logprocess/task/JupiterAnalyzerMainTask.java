package moon.logprocess.task;

import java.io.File;
import java.sql.SQLException;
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
import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.MassMissSummary;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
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
 * An interval-type Task whose collaborators are all static, so every instance shares the objects
 * built by init, the resume position and the summary tables.
 */
public class JupiterAnalyzerMainTask extends Task{
    private static final Logger log = LoggerFactory.getLogger(JupiterAnalyzerMainTask.class);
    /**
     * Default for pre.updator.class, so when that key is absent the pre-updator list still holds
     * exactly one instance, of this class.
     */
    private static final String 	NULL_LOG_UPDATOR_CLASS_NAME	= "pluto.common.log.NullLogUpdator";
    /**
     * Reader class used when target.reader.class is not set.
     */
    private static final String 	DEFAULT_READER_CLASS_NAME	= "moon.logprocess.module.LineReadLogFileReaderPps";

    /**
     * Read only by the constructor, so changing it affects only instances created afterwards.
     */
    protected static long					_CHECK_INTERVAL_ 			= 1;

    protected static String				_TARGET_LOG_DIRECTORY_ 		= null;
    /**
     * Taken from update.log.dir in init and joined with "/" to build the full path of a back-log
     * file when its last line is read or when it is deleted.
     */
    protected static String				_BACK_LOG_DIRECTORY_		= null;

    protected static LogParser			_LOG_PARSER_ 			= null;
    protected static LogFilter			_LOG_FILTER_			= null;

    /**
     * Ordered list of LogUpdator instances; each parsed record goes through them in list order
     * before the main updator, and an exception from one is logged without stopping the others.
     */
    protected static LinkedList			_DB_PRE_UPDATOR_		= null;
    protected static LogUpdator			_DB_UPDATOR_			= null;

    protected static LogFileFilterPps 		_TARGET_LOG_FILE_FILTER_ = null;
    protected static LogFileFilterPps 		_BACK_LOG_FILE_FILTER_	 = null;

    protected static LogFileReaderPps 		_TARGET_LOG_READER_ 	 = null;
    protected static BackLogWriterPps 		_BACK_LOG_WRITER_ 		 = null;

    protected static LogFileNamingRule		_TARGET_LOG_NAMING_RULE_ = null;
    protected static LogFileNamingRule		_BACK_LOG_NAMING_RULE_   = null;

    protected static LogFileNamePatch		_TARGET_LOG_NAME_PATCH_  = null;
    protected static LogFileNamePatch 		_BACK_LOG_NAME_PATCH_ 	 = null;

    /**
     * Stays null when addtional.action.class is absent; execute checks for null and then skips all
     * actions.
     */
    private static LinkedList				INNER_ADD_ACTIONS = null;

    /**
     * Receives the raw line of every record whose update throws; null when logger.id is missing,
     * so every write to it is guarded.
     */
    protected static LogChannel 	        ERROR_LOG_CHANNEL_INSTANCE = null;

    /**
     * Number of execute() calls that reached their end; zero selects the one-time miss-summary
     * pass, and because it is incremented only as the last step, a run that throws earlier repeats
     * that pass next time.
     */
    protected static int ACT_CNT = 0;

    /**
     * Resume position shared by all instances: loaded from update_point.info by
     * getMissSummaryInfo, advanced by setMissSummary and work as lines are read, and persisted by
     * log().
     */
    protected static long	 LAST_FILE_POINT = 0;
    protected static String LAST_FILE_NAME ="";
    /**
     * Writer for update_point.info in the check.summary.dir directory, opened once in init and
     * shared by every call to log().
     */
    protected static eMsFileWriter LOG_PRC_CHANNEL = null;
    protected static String LOG_PRC_DIR     = "";
    /**
     * Set from mass.summary.type in init; this class only writes it.
     */
    public  static String  PRC_TARGET     = null;

    /**
     * Object built from the mass.summary class name; it consumes each parsed record only during
     * the miss-summary replay.
     */
    protected static MassMissSummary MASS_SUMMARY = null;

//  UPDATE statment
    protected static String QUERY_UPDATE_SEND_SUMMARY = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_SEND_SUMMARY");
    /**
     * These statement texts are fetched from the MASS_LOG_UPDATE_PPS group when the class is
     * loaded, so SqlManager must already hold that group; the send-summary update and insert serve
     * summaryDomain and the third serves summarySchedule.
     */
    protected static String QUERY_INSERT_SEND_SUMMARY = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_INSERT_SEND_SUMMARY");
    protected static String QUERY_UPDATE_70_SUMMARY = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_70_SUMMARY");

    protected StringBuffer  LOG_WORK_BUFFER = new StringBuffer(512);

    /**
     * Static table of DomainUpdateBean values read by summaryDomain; this class never adds entries
     * and clears it only after the miss-summary pass.
     */
    public static Hashtable MASS_DOMAIN_PPT = new Hashtable();
    /**
     * Static table of ScheduleTblBean values read by summarySchedule; when it has entries, that
     * method also persists the resume position.
     */
    public static Hashtable MASS_SCHEDULE_PPT = new Hashtable();

    /**
     * Upper bound on parsed records handed to the updators per work() call; overwritten from
     * summary.cnt in init with 1000 as the default.
     */
    public static int SUMMARY_CNT = 1000;

    /**
     * Prepared on first use in the summary methods and closed and nulled in release_Resource, so
     * each run prepares them again on its own connection.
     */
    public eMsPreparedStatement PPS_UPDATE_SEND_SUMMARY = null;
    public eMsPreparedStatement PPS_INSERT_SEND_SUMMARY = null;
    public eMsPreparedStatement PPS_UPDATE_70_SUMMARY = null;

    /**
     * Builds every collaborator by reflection from class names in the properties, each through its
     * no-argument constructor; naming rules and name patches must exist before the file filters,
     * reader and writer that receive them, which fixes the order below. A missing required class
     * key hands null to Class.forName and init fails with an exception.
     */
    public static synchronized void init(Object o_prop) throws Exception {
        Properties prop = (Properties) o_prop;
        Properties __SETUP_PROPERTY__ = new Properties();

        // A non-numeric summary.cnt throws NumberFormatException and aborts init before any
        // collaborator is built.
        SUMMARY_CNT =  Integer.parseInt(prop.getProperty("summary.cnt", "1000"));

//		PARSER construction
        if (log.isDebugEnabled()) {
            log.debug("[LOAD]LogParser .... ");
        }

        // The parser and the updators and filter below all receive the complete property set, not
        // a prefixed subset.
        _LOG_PARSER_ = (LogParser) Class.forName(prop.getProperty("parser.class")).newInstance();
        _LOG_PARSER_.setParsingRules(o_prop);

        if (log.isDebugEnabled()) {
            log.debug("[LOAD]LogParser .... [OK]");
        }

//		PRE-UPDATOR construction
        if (log.isDebugEnabled()) {
            log.debug("[LOAD]Pre Updator .... ");
        }

        _DB_PRE_UPDATOR_ = new LinkedList();
        // Class names are split on commas, and the list keeps that order, which is the order
        // records are passed to them.
        String pre_class = prop.getProperty("pre.updator.class", NULL_LOG_UPDATOR_CLASS_NAME);
        eMsStringTokenizer TMP_TOKEN = new eMsStringTokenizer();
        TMP_TOKEN.parse(pre_class,",");

        while (TMP_TOKEN.hasMoreTokens()) {
            String tmp_class = TMP_TOKEN.nextToken();
            if (log.isDebugEnabled()) {
                log.debug("[LOAD]Pre Updator sub classes=>"+tmp_class);
            }
            LogUpdator tmpUpdator = (LogUpdator) Class.forName(tmp_class).newInstance();
            tmpUpdator.setUpdateRules(o_prop);
            _DB_PRE_UPDATOR_.add(tmpUpdator);
        }
        if (log.isDebugEnabled()) {
            log.debug("[LOAD]Pre Updator .... [OK]");
        }

//		UPDATOR construction
        if (log.isDebugEnabled()) {
            log.debug("[LOAD]LogUpdator .... ");
        }
        _DB_UPDATOR_ = (LogUpdator) Class.forName(prop.getProperty("updator.class")).newInstance();
        _DB_UPDATOR_.setUpdateRules(o_prop);

        if (log.isDebugEnabled()) {
            log.debug("[LOAD]LogUpdator .... [OK]");
        }

//		FILTER construction
        if (log.isDebugEnabled()) {
            log.debug("[LOAD]LogFilter .... ");
        }
        _LOG_FILTER_ = (LogFilter) Class.forName(prop.getProperty("filter.class")).newInstance();
        _LOG_FILTER_.setFilteringRules(o_prop);

        if (log.isDebugEnabled()) {
            log.debug("[LOAD]LogFilter .... [OK]");
        }

//		TARGET  Naming Rule & Name-Patch CONSTRUCTION
        __SETUP_PROPERTY__.clear();

        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target Parameters .... ");
        }

        // Copies every target.* key with the text up to the first dot removed, for example
        // target.log.dir becomes log.dir, and gives that subset to the target naming rule and name
        // patch.
        Enumeration  eNum = prop.keys();
        while (eNum.hasMoreElements()) {
            String key = (String) eNum.nextElement();
            if (key.startsWith("target.")) {
                __SETUP_PROPERTY__.setProperty(key.substring(key.indexOf(".")+1), prop.getProperty(key));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target Parameters ....[OK] ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target NamingRule .... ");
        }
        _TARGET_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty("target.naming.rule")).newInstance();
        _TARGET_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target NamingRule ....[OK] ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target NamePatch .... ");
        }
        _TARGET_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty("target.name.patch")).newInstance();
        _TARGET_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target NamePatch ....[OK] ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target LogFileFilterPps .... ");
        }
        _TARGET_LOG_FILE_FILTER_ = (LogFileFilterPps) Class.forName(prop.getProperty("target.name.filter")).newInstance();
        // The target filter lists files in target.log.dir and is shared with the reader, so file
        // switching in the reader follows the same directory and naming.
        _TARGET_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("target.log.dir"));
        _TARGET_LOG_FILE_FILTER_.setNameRule(_TARGET_LOG_NAMING_RULE_);
        _TARGET_LOG_FILE_FILTER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target LogFileFilterPps ....[OK] ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target LogFileReaderPps .... ");
        }
        // The reader gets the same filter, name patch and naming rule as the filter itself,
        // keeping the file it opens next consistent with the names the filter produces.
        _TARGET_LOG_READER_ = (LogFileReaderPps) Class.forName(prop.getProperty("target.reader.class" ,DEFAULT_READER_CLASS_NAME)).newInstance();
        _TARGET_LOG_READER_.setFileFilter(_TARGET_LOG_FILE_FILTER_);
        _TARGET_LOG_READER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        _TARGET_LOG_READER_.setNamingRule(_TARGET_LOG_NAMING_RULE_);

        if (log.isDebugEnabled()) {
            log.debug("[INIT]Target LogFileReaderPps ....[OK] ");
        }

//		BACKUPLOG Naming Rule & Name-Patch CONSTRUCTION
        __SETUP_PROPERTY__.clear();
        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog Parameters .... ");
        }

        Enumeration  eNum1 = prop.keys();
        while (eNum1.hasMoreElements()) {
            String key = (String) eNum1.nextElement();
            // Same stripping for update.* keys, for example update.name.patch becomes name.patch.
            if (key.startsWith("update.")) {
                __SETUP_PROPERTY__.setProperty(key.substring(key.indexOf(".")+1), prop.getProperty(key));
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog Parameters ...[OK]. ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog LogFileNamingRule .... ");
        }
        _BACK_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty("update.naming.rule")).newInstance();
        _BACK_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog LogFileNamingRule ....[OK] ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog LogFileNamePatch .... ");
        }
        _BACK_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty("update.name.patch")).newInstance();
        _BACK_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog LogFileNamePatch ....[OK] ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog LogFileFilterPps .... ");
        }
        // The backup filter looks in update.log.dir, the same directory later stored in
        // _BACK_LOG_DIRECTORY_.
        _BACK_LOG_FILE_FILTER_ = (LogFileFilterPps) Class.forName(prop.getProperty("update.name.filter")).newInstance();
        _BACK_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("update.log.dir"));
        _BACK_LOG_FILE_FILTER_.setNameRule(_BACK_LOG_NAMING_RULE_);
        _BACK_LOG_FILE_FILTER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog LogFileFilterPps ....[OK] ");
        }

        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog BackLogWriterPps .... ");
        }
        // The back-log writer is always BackLogWriterPps, not configurable like the other
        // collaborators.
        _BACK_LOG_WRITER_ = new BackLogWriterPps();
        _BACK_LOG_WRITER_.setFileFilter(_BACK_LOG_FILE_FILTER_);
        _BACK_LOG_WRITER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
        _BACK_LOG_WRITER_.setNamingRule(_BACK_LOG_NAMING_RULE_);

        if (log.isDebugEnabled()) {
            log.debug("[INIT]BackupLog BackLogWriterPps ....[OK] ");
        }

        // The key is spelled addtional.action.class; each listed class receives the full
        // properties and the actions run in listed order.
        String add_action_class = prop.getProperty("addtional.action.class");

        if (add_action_class != null) {
            TMP_TOKEN = new eMsStringTokenizer();
            TMP_TOKEN.parse(add_action_class, ",");
            INNER_ADD_ACTIONS = new LinkedList();
            AdditionalAction 	__ADDITIONAL_ACTION__ = null;
            String              __CLASS_NAME__        = null;
            while(TMP_TOKEN.hasMoreTokens()){
                __CLASS_NAME__        = TMP_TOKEN.nextToken();
                __ADDITIONAL_ACTION__ = (AdditionalAction) Class.forName(__CLASS_NAME__).newInstance();
                __ADDITIONAL_ACTION__.init(o_prop);
                INNER_ADD_ACTIONS.addLast(__ADDITIONAL_ACTION__);
            }
        }

//		backupLog Directory Name Retrieve
        _BACK_LOG_DIRECTORY_ = prop.getProperty("update.log.dir");

//      error logger set

        String LOGCHANNEL_ID = prop.getProperty("logger.id");
        // Without logger.id the error channel stays null and failed records go only to the slf4j
        // log.
        if (LOGCHANNEL_ID == null) {
            log.error("ERROR LOGCHANNEL IS NOT SET.......");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("ERROR LOGGER=>"+LOGCHANNEL_ID);
            }
            ERROR_LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
        }

        //load miss summary class and open the processed-point file
        MASS_SUMMARY = (MassMissSummary) Class.forName(prop.getProperty("mass.summary")).newInstance();
        // update_point.info is opened in this directory; getMissSummaryInfo reads the same file
        // back to find where the last run stopped.
        LOG_PRC_DIR = prop.getProperty("check.summary.dir");
        LOG_PRC_CHANNEL = new eMsFileWriter(LOG_PRC_DIR + File.separator + "update_point.info", true);
        PRC_TARGET = prop.getProperty("mass.summary.type");

        if (log.isDebugEnabled()) {
            log.debug("[init]LogUpdateTask .... [OK]");
        }
    }
    /**
     * Per-instance connection taken from the pool in execute_initiate and recycled in
     * release_Resource; execute hands it to every updator, action and summary.
     */
    protected eMsConnection EMS_CONNECTION = null;

    /**
     * Registers the task as interval-driven using the current _CHECK_INTERVAL_ and gives it a
     * fixed name and task ID.
     */
    public JupiterAnalyzerMainTask() {
        super(TYPE_INTERVAL,_CHECK_INTERVAL_);
        this.setName("JupiterAnalyzerMainTask");
        this.setTaskID("JupiterAnalyzerMainTask");
    }

    @Override
    public void execute_initiate() throws Exception {
        // execute relies on this connection, since it passes it straight to the updators with no
        // null check.
        EMS_CONNECTION = ConnectionPool.getConnection();
    }

    @Override
    public void execute_initiateError(Throwable thw){
        log.error(getName(),thw);
    }

    /**
     * Closes the shared reader and writer, detaches every updator from the connection, closes and
     * nulls the three statements, then returns the connection to the pool; the static
     * collaborators are used without null checks, so init must have run.
     */
    @Override
    public void release_Resource() {
        _TARGET_LOG_READER_.close();
        _BACK_LOG_WRITER_.close();
        _DB_UPDATOR_.clear_connection();

        Iterator iter =  _DB_PRE_UPDATOR_.iterator();
        while(iter.hasNext()) {
            LogUpdator tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.clear_connection();
        }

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

        if (EMS_CONNECTION != null) EMS_CONNECTION.recycle();
    }

    @Override
    public synchronized void execute() throws Exception {

        //connection setting
        _DB_UPDATOR_.init_connection(EMS_CONNECTION);

        if (log.isDebugEnabled()) {
            log.debug("DB UPDATOR DBCONNECTION setting OK");
        }

        _DB_UPDATOR_.setStart();

        if (log.isDebugEnabled()) {
            log.debug("\t\t[_DB_PRE_UPDATOR_] size:"+_DB_PRE_UPDATOR_.size());
        }

        Iterator iter =  _DB_PRE_UPDATOR_.iterator();
        while(iter.hasNext()) {
            LogUpdator tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.init_connection(EMS_CONNECTION);
            tmpUpdator.setStart();
        }
        if (log.isDebugEnabled()) {
            log.debug(" get Connection  INIT OK ");
        }

        /*first run: summary of logs missed since the last recorded point start*/
        if(ACT_CNT == 0){
            if (log.isDebugEnabled()) {
                log.debug("*****[ MISS SUMMARY  START ]***************************************");
            }
            int domain_result_cnt = 0;
            int schedule_result_cnt = 0;

            // False means update_point.info could not be read or parsed, and the replay and its
            // summaries are skipped.
            if (getMissSummaryInfo()) {
                setMissSummary(EMS_CONNECTION);

                if (log.isDebugEnabled()) {
                    log.debug("\n[ miss SUMMARY DB UPDATE start]");
                }
                domain_result_cnt = summaryDomain(EMS_CONNECTION);
                schedule_result_cnt = summarySchedule(EMS_CONNECTION);

                if (log.isDebugEnabled()) {
                    log.debug("[ miss SUMMARY DB UPDATE end]\n");
                }

                // A result of -1 comes only from an SQLException in a summary method, and it ends
                // the whole JVM with status 1; a zero result is logged inside the method but does
                // not stop here.
                if (domain_result_cnt < 0 || schedule_result_cnt < 0) {
                    if (domain_result_cnt < 0) {
                        log.debug("[MISS DOMAIN SUMMARY ERROR !!! ]");
                    }
                    if (schedule_result_cnt < 0) {
                        log.debug("[MISS SCHEDULE SUMMARY ERROR !!! ]");
                    }
                    System.exit(1);
                }

                // Cleared so the summaries after work() do not send the replayed entries a second
                // time.
                MASS_DOMAIN_PPT.clear();
                MASS_SCHEDULE_PPT.clear();
            }
            if (log.isDebugEnabled()) {
                log.debug("*****[ MISS SUMMARY  END ]*****************************************");
            }
        }

/*first run: missed log summary process end*/
/*log data summary process start*/
        work(EMS_CONNECTION);
        /*log data summary process end*/

        if (log.isDebugEnabled()) {
            log.debug("*****[ SUMMARY  START ]***************************************");
        }
        int domain_result_cnt = 0;
        int schedule_result_cnt = 0;

        // Each method returns the row count of its last entry, 0 when its table is empty, or -1
        // after an SQLException.
        domain_result_cnt = summaryDomain(EMS_CONNECTION);
        schedule_result_cnt = summarySchedule(EMS_CONNECTION);

        if (domain_result_cnt < 0 || schedule_result_cnt < 0) {
            if (domain_result_cnt < 0) {
                log.debug("[DOMAIN SUMMARY ERROR !!! ]");
            }
            if (schedule_result_cnt < 0) {
                log.debug("[SCHEDULE SUMMARY ERROR !!! ]");
            }
            System.exit(1);
        }
        if (log.isDebugEnabled()) {
            log.debug("*****[ SUMMARY  END ]*****************************************");
        }

//		addtional action
        if (INNER_ADD_ACTIONS != null ) {
            AdditionalAction __INNER_ADDITIONAL_ACTION__ = null;
            Iterator iter1 = INNER_ADD_ACTIONS.iterator();
            while (iter1.hasNext()){
                __INNER_ADDITIONAL_ACTION__ = (AdditionalAction) iter1.next();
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
        } else {
            if (log.isDebugEnabled()) {
                log.debug(" INNER_ADD_ACTIONS IS NULL "+ " <SKIP> ");
            }
        }

        // Both updator groups receive setEnd with the main updator first, the same order as
        // setStart.
        _DB_UPDATOR_.setEnd();
        Iterator iter1 =  _DB_PRE_UPDATOR_.iterator();
        while(iter1.hasNext()) {
            LogUpdator tmpUpdator = (LogUpdator) iter1.next();
            tmpUpdator.setEnd();
        }

        if (log.isDebugEnabled()) {
            log.debug("[LOG ENGINE ACT CNT :"+ACT_CNT+"]");
        }

        // Reached only when nothing above threw, so a failed first run keeps ACT_CNT at zero.
        ++ACT_CNT;
    }

    /**
     * Reads the last line of update_point.info, which log() writes as "[point]\t[file]", and sets
     * LAST_FILE_POINT and LAST_FILE_NAME from it through LogFileReaderPps. A null last line starts
     * from offset 0 of the first file the target filter returns; a read or parse failure returns
     * false so the replay is skipped.
     */
    protected boolean getMissSummaryInfo() {
        String last_string = "";

        boolean act_flag = true;

//      read the last processed point from the log process directory
        try {
            last_string = LogFileReaderPps.getLastLine(LOG_PRC_DIR + "/" + "update_point.info");
        } catch (Throwable e) {
            act_flag = false;
            e.printStackTrace();
            log.error(e.getMessage());
        }

        if (last_string == null) {
            LAST_FILE_POINT = 0;
            LAST_FILE_NAME  = _TARGET_LOG_FILE_FILTER_.getNextFilename(false);
        } else{
            try {
                LAST_FILE_POINT = LogFileReaderPps.getFileID(last_string);
                LAST_FILE_NAME  = LogFileReaderPps.getFileName(last_string);
            }catch(Exception  _ex){
                act_flag = false;
                log.error(getName(),_ex);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("----------------------------------"+"[getMissSummaryInfo][LOG point]:"+LAST_FILE_POINT+" [FILE_NAME]:"+LAST_FILE_NAME);
        }
        return act_flag;
    }

    /**
     * Replays target lines from LAST_FILE_NAME and LAST_FILE_POINT up to the point in the newest
     * back log's last line, passing each parsed record to MASS_SUMMARY. It returns early without
     * reading when there is no back log, when the matching target file is gone, when the back log
     * cannot be read, or when the recorded point already equals its end.
     */
    protected void setMissSummary(eMsConnection EMS_CONNECTION) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("[----------------- setMissSummary start------------------]\n");
        }

        String __SUMMARY_END_FILE_NAME__ = null;
        long   __SUMMARY_END_FILE_POINT__ = 0;
        String __START_LOG_FILE_NAME__ = null;
        String __LAST_LOG_STRING__     = null;
        long   __START_LOG_FILE_POINT__ = 0;
        String __FINAL_BACK_LOG_FILE__ = _BACK_LOG_FILE_FILTER_.getLastFilename();
        log.info("Target Back Log File => "+__FINAL_BACK_LOG_FILE__);

        if (__FINAL_BACK_LOG_FILE__ == null) {
            return;
        } else {
            // The back-log name is turned into the shared info through the backup name patch, then
            // back into a target file name through the target patch's inverse, which reverses how
            // work() names back logs.
            __SUMMARY_END_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
            if (!new File(_TARGET_LOG_FILE_FILTER_.getFullName(__SUMMARY_END_FILE_NAME__)).exists()) {
                return;
            }
        }

        try {
            __LAST_LOG_STRING__ = LogFileReaderPps.getLastLine(_BACK_LOG_DIRECTORY_ + "/" + __FINAL_BACK_LOG_FILE__);
        } catch (Throwable e) {
            log.error(e.getMessage());
            return;
        }
        try{
            // An unparseable last back-log line gives an end point of 0.
            __SUMMARY_END_FILE_POINT__ = LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
        } catch(Exception  _ex){
            __SUMMARY_END_FILE_POINT__ = 0;
        }
        // Equal point and file mean the back log ends exactly where update_point.info says
        // processing stopped, so there is nothing to replay.
        if ((__SUMMARY_END_FILE_POINT__ == LAST_FILE_POINT) && (__SUMMARY_END_FILE_NAME__.equals(LAST_FILE_NAME))) {
            log.debug("[SUMMARY NOTING!]");
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Choose final Pointer: "+ String.valueOf(__SUMMARY_END_FILE_POINT__));
        }
        try {
            // The reader resumes at the offset recorded in update_point.info rather than at the
            // start of the file.
            _TARGET_LOG_READER_.openFile(LAST_FILE_NAME, LAST_FILE_POINT);
        } catch (Throwable e) {
            log.error(e.getMessage());
            return;
        }

        Object _LOG_INFO_ = null;
        String __UPDATE_RESULT_STRING__ = null;

        eMsStatement EMS_UPDATE_STATEMENT = null;
        try {
            EMS_UPDATE_STATEMENT = EMS_CONNECTION.createStatement();
            // Both this loop and work() take getFilePoint right after readLine, so the offset
            // compared with the end point is measured the same way as the offsets stored in the
            // back log, and the loop stops right after the line that ends there.
            do {
                __LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
                __START_LOG_FILE_NAME__ = _TARGET_LOG_READER_.getWorkingFileName();
                LAST_FILE_NAME = __START_LOG_FILE_NAME__;
                log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);

                __START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
                LAST_FILE_POINT = __START_LOG_FILE_POINT__;
                log.debug("[LAST_FILE_POINT]:"+LAST_FILE_POINT);

                // A null line means the current file is exhausted; next() moves to the following
                // file at offset 0, and when there is none the replay stops.
                if (__LAST_LOG_STRING__ == null) {
                    if (!_TARGET_LOG_READER_.next()) {
                        return;
                    } else {
                        __START_LOG_FILE_NAME__ = _TARGET_LOG_READER_.getWorkingFileName();
                        LAST_FILE_NAME = __START_LOG_FILE_NAME__;
                        log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);

                        __START_LOG_FILE_POINT__ = 0;
                        LAST_FILE_POINT = __START_LOG_FILE_POINT__;
                        log.debug("[LAST_FILE_POINT]:"+LAST_FILE_POINT);
                        if (log.isDebugEnabled()) {
                            log.debug("summary Switch Next LogFile .... ".concat(_TARGET_LOG_READER_.getWorkingFileName()));
                        }
                    }
                } else if (__LAST_LOG_STRING__.trim().length() < 2) {
                } else {
                    try {
                        _LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);
                        // A null or String parse result is not a record, and during the replay it
                        // is dropped without any entry in the back log.
                        if ((_LOG_INFO_ != null) && (!(_LOG_INFO_ instanceof String))) {
                            _LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

                            try {
                                // A failing summary call writes the raw line to the error channel
                                // and the loop continues, while a parser or filter exception ends
                                // the replay.
                                __UPDATE_RESULT_STRING__ = MASS_SUMMARY.summary(_LOG_INFO_ , EMS_UPDATE_STATEMENT );
                            } catch (Throwable ex_) {
                                if (ERROR_LOG_CHANNEL_INSTANCE != null) ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
                                log.error(getName(),ex_);
                                if (log.isDebugEnabled()) {
                                    ex_.printStackTrace();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        log.error(e.getMessage());
                        return;
                    }
                }
            } while ((__START_LOG_FILE_POINT__ != __SUMMARY_END_FILE_POINT__) || (!__START_LOG_FILE_NAME__.equals(__SUMMARY_END_FILE_NAME__)));

        } catch (SQLException se) {
            log.error(getName(), se);
            return;
        }finally {
            // The statement is released on every exit, including the early returns inside the
            // loop.
            eMsStatement.releaseStmt(EMS_UPDATE_STATEMENT);
        }

    }

    /**
     * Chooses a start: with no back log, the first target file at offset 0; otherwise the target
     * file matching the newest back log, resumed at the offset in its last line. If that target
     * file no longer exists, the back log is deleted and nothing is read. Each processed line is
     * then appended to the back log with its offset, so the back log's last line is the next run's
     * resume point.
     */
    protected void work(eMsConnection EMS_CONNECTION) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("[----------------- work start------------------]\n");
        }

        String __START_LOG_FILE_NAME__ = null;
        String __LAST_LOG_STRING__     = null;
        long   __START_LOG_FILE_POINT__ = 0;
        String __FINAL_BACK_LOG_FILE__ = _BACK_LOG_FILE_FILTER_.getLastFilename();
        log.info("Target Back Log File => "+__FINAL_BACK_LOG_FILE__);

        if (__FINAL_BACK_LOG_FILE__ == null) {
            if (log.isDebugEnabled()) {
                log.debug("Backup Log File Not Exist.... so Check First Target Log File.. ");
            }
            __START_LOG_FILE_NAME__ = _TARGET_LOG_FILE_FILTER_.getNextFilename(false);
            LAST_FILE_NAME = __START_LOG_FILE_NAME__;
            if (__START_LOG_FILE_NAME__ == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Start Target Log File is Not Exist.. so return... ");
                }
                return;
            } else {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Open Target Log File [0] : " + __START_LOG_FILE_NAME__);
                    }
                    _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__, 0);
                } catch (Throwable e) {
                    log.error(e.getMessage());
                    return;
                }
            }

        } else {
            __START_LOG_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
            LAST_FILE_NAME = __START_LOG_FILE_NAME__;
            if (log.isDebugEnabled()) {
                log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);
            }
            if (!new File(_TARGET_LOG_FILE_FILTER_.getFullName(__START_LOG_FILE_NAME__)).exists()) {
                log.info("Target Log File Not Exist.... so Delete BackLog ");
                new File(_BACK_LOG_DIRECTORY_ + "/" + __FINAL_BACK_LOG_FILE__).delete();
                log.debug("Miss Match BackLog Delete => ".concat(__FINAL_BACK_LOG_FILE__));
                return;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Choose Target Log File : " + __START_LOG_FILE_NAME__);
                }
                try {
                    __LAST_LOG_STRING__ = LogFileReaderPps.getLastLine(_BACK_LOG_DIRECTORY_ + "/" + __FINAL_BACK_LOG_FILE__);
                } catch (Throwable e) {
                    log.error(e.getMessage());
                    return;
                }
                try {
                    // An unparseable last back-log line restarts the matching target file from
                    // offset 0.
                    __START_LOG_FILE_POINT__ = LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
                } catch (Exception _ex) {
                    __START_LOG_FILE_POINT__ = 0;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Choose Target Log File Pointer: " + String.valueOf(__START_LOG_FILE_POINT__));
                }
                try {
                    _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__, __START_LOG_FILE_POINT__);

                } catch (Throwable e) {
                    log.error(e.getMessage());
                    return;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("\nSet Start log file : " + __START_LOG_FILE_NAME__);
            log.debug("Set Last log String : " + __LAST_LOG_STRING__);
            log.debug("Set Work BackLogFile : " + __FINAL_BACK_LOG_FILE__ + "\n");
        }

        Object _LOG_INFO_ = null;
        int act_line_cnt = 0;
        String __UPDATE_RESULT_STRING__ = null;
        try {
            // The back log is named from the target patch's info for the target file, the mapping
            // that setMissSummary and the branch above invert.
            _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(__START_LOG_FILE_NAME__));
        } catch (Throwable e) {
            log.error(e.getMessage());
            return;
        }

        // The loop ends after SUMMARY_CNT parsed records, when no further target file exists, or
        // on an unexpected error; blank and unparseable lines do not count, so with 1000 as the
        // limit a file holding 200 blank and 1000 valid lines is read for 1200 lines.
        do {
            __LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
            __START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
            LAST_FILE_POINT = __START_LOG_FILE_POINT__;
            if (__LAST_LOG_STRING__ == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Check Next LogFile .... ");
                }
                if (!_TARGET_LOG_READER_.next()) {
                    if (log.isDebugEnabled()) {
                        log.debug("[NON BAK LOG FILE]");
                    }
                    return;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Switch Next LogFile .... ".concat(_TARGET_LOG_READER_.getWorkingFileName()));
                    }
                    LAST_FILE_NAME = _TARGET_LOG_READER_.getWorkingFileName();
                    if (log.isDebugEnabled()) {
                        log.debug("[LAST_FILE_NAME]:"+LAST_FILE_NAME);
                    }

                    LAST_FILE_POINT = 0;
                    // Each new target file gets its own back log, keeping back logs matched one to
                    // one with target files.
                    _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(_TARGET_LOG_READER_.getWorkingFileName()));
                }
            } else if (__LAST_LOG_STRING__.trim().length() < 2) {
                // skip near-empty lines
            } else {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(__LAST_LOG_STRING__);
                    }
                    _LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);
                    if (_LOG_INFO_ == null) {
                        // An unparseable line is still written to the back log, as "invalid log"
                        // or with the parser's String message, so its offset is recorded, but it
                        // is not counted.
                        appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", "invalid log" );
                    } else if (_LOG_INFO_ instanceof String) {
                        appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", _LOG_INFO_.toString());
                    } else {
                        _LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

                        // Pre-updator failures are only logged and do not affect the main update
                        // or the back-log entry.
                        Iterator iter =  _DB_PRE_UPDATOR_.iterator();
                        while(iter.hasNext()) {
                            LogUpdator tmpUpdator = (LogUpdator) iter.next();
                            try {
                                tmpUpdator.update(_LOG_INFO_);
                            } catch (Throwable _ex) {
                                _ex.printStackTrace();
                                log.error(getName(),_ex);
                            }
                        }  // end-while

                        // Counted before the main update, so records whose update throws also
                        // count toward SUMMARY_CNT.
                        act_line_cnt++;

                        try {
                            __UPDATE_RESULT_STRING__ = _DB_UPDATOR_.update(_LOG_INFO_);
                        } catch (Throwable ex_) {
                            if (ERROR_LOG_CHANNEL_INSTANCE != null) ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
                            log.error(getName(),ex_);
                            if (log.isDebugEnabled()) {
                                ex_.printStackTrace();
                            }
                            // Only an SQLException asks the main updator to restore its
                            // connection; other exceptions just become the result text.
                            if (ex_ instanceof SQLException) {
                                _DB_UPDATOR_.ensureDBConnection();
                            }
                            // Line breaks are replaced with spaces so the back-log entry stays on
                            // one line and its last line can still be parsed for the offset.
                            __UPDATE_RESULT_STRING__ = ex_.toString().replace('\r', ' ').replace('\n', ' ');
                        }

                        appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", __UPDATE_RESULT_STRING__);
                    }
                } catch (Throwable e) {
                    log.error(getName(),e);
                    try {
                        appendBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", StringUtil.nl2blank(e.toString().trim()));
                    }catch(Throwable _ex){
                        log.error(getName(),_ex);
                    }

                    return;
                }
            }
        } while (act_line_cnt < SUMMARY_CNT);

    }

    /**
     * Writes the offset as the first argument and the line plus marker plus result as the second;
     * for offset 4096, line "abc", marker "\t UPDATE=>" and ext "OK" the call is append("4096",
     * "abc\t UPDATE=>OK").
     */
    protected void appendBackLog(long __START_LOG_FILE_POINT__, String __LAST_LOG_STRING__, String result, String ext) throws Throwable {
        _BACK_LOG_WRITER_.append(String.valueOf(__START_LOG_FILE_POINT__), __LAST_LOG_STRING__.concat(result).concat(ext));
    }

    /**
     * For each DomainUpdateBean it runs the update with the bean's "MASS" element as parameters;
     * when no row changes it inserts and then updates again. The returned value is the row count
     * of the last bean processed, not a total: for three beans updating 1, 1 and 0 rows it returns
     * 0 with count 2. An SQLException stops iteration and returns -1.
     */
    protected int summaryDomain(eMsConnection EMS_CONNECTION) throws Exception {

        Enumeration e;
        DomainUpdateBean domainBean = null;
        int result = 0;
        int count = 0;

        if (log.isDebugEnabled()) {
            log.debug("[summaryDomain START] MASS_DOMAIN_PPT size==>"+MASS_DOMAIN_PPT.size());
        }

        try {
            if (MASS_DOMAIN_PPT.size() > 0) {
                e = MASS_DOMAIN_PPT.elements();
                while (e.hasMoreElements()) {
                    result = 0;
                    domainBean = (DomainUpdateBean) e.nextElement();
                    if (log.isDebugEnabled()) {
                        log.debug("[domainBean content]\n\t"+domainBean.toMassString());
                    }

                    if (PPS_UPDATE_SEND_SUMMARY == null) {
                        // Statements use ${ and } as parameter markers and are prepared once per
                        // connection, then reused for every bean.
                        PPS_UPDATE_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_SEND_SUMMARY,"${","}");
                    }

                    result = PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("MASS"));

                    if (result < 1) {
                        if (log.isDebugEnabled()) {
                            log.debug("[update fail==> insert domain]"+domainBean.getName());
                        }
                        if (PPS_INSERT_SEND_SUMMARY == null) {
                            PPS_INSERT_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_INSERT_SEND_SUMMARY,"${","}");
                        }
                        PPS_INSERT_SEND_SUMMARY.executeUpdate(domainBean.getElement("MASS"));

                        // The insert's own row count is ignored; the repeated update decides
                        // whether this bean counts as summarized.
                        result = PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("MASS"));
                        if (result >= 1) {
                            if (log.isDebugEnabled()) {
                                log.debug("[update OK]");
                            }
                        }
                    }

                    if (result <= 0) {
                        log.debug("[DOMAIN SUMMARY FAIL]:"+domainBean.getName());
                    } else {
                        count++;
                    }
                }
                // The success message appears only when every bean in the table updated at least
                // one row.
                if (count == MASS_DOMAIN_PPT.size()) {
                    if (log.isDebugEnabled()) {
                        log.debug("\t\t\t\t"+"[DOMAIN SUMMARY SUCCESS !!!]");
                    }
                }
            }
        } catch (SQLException sq_e) {
            log.error(getName(),sq_e);
            result = -1;
        }
        return result;
    }

    /**
     * Updates each ScheduleTblBean with its "MASS" element, with no insert fallback; like
     * summaryDomain it returns the last bean's row count, 0 for an empty table, or -1 after an
     * SQLException.
     */
    protected int summarySchedule(eMsConnection EMS_CONNECTION) throws Exception {

        Enumeration elements;
        ScheduleTblBean stBean = null;
        String UPDATE_QUERY = "";
        int result  = 0;
        int count = 0;

        if (log.isDebugEnabled()) {
            log.debug("[summarySchedule START]MASS_SCHEDULE_PPT size==>"+MASS_SCHEDULE_PPT.size());
        }

        try {
            if (MASS_SCHEDULE_PPT.size() > 0) {
                elements = MASS_SCHEDULE_PPT.elements();
                while (elements.hasMoreElements()) {
                    stBean = (ScheduleTblBean) elements.nextElement();
                    if (log.isDebugEnabled()) {
                        log.debug("[stBean content]\n\t"+stBean.toString());
                    }


                    if (PPS_UPDATE_70_SUMMARY == null) {
                        PPS_UPDATE_70_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_70_SUMMARY,"${","}");
                    }

                    result = PPS_UPDATE_70_SUMMARY.executeUpdate(stBean.getElement("MASS"));

                    if (result < 1) {
                        log.debug("[SCHEDULE SUMMARY FAIL]:"+stBean.getName());
                    } else {
                        count++;
                    }
                }
                if (count == MASS_SCHEDULE_PPT.size()) {
                    if (log.isDebugEnabled()) {
                        log.debug("\t\t\t\t"+"[SCHEDULE SUMMARY SUCCESS !!!]");
                    }
                }
            }
        } catch (SQLException sq_e) {
            log.error(getName(),sq_e);
            result = -1;
        }
        // Whenever the schedule table has entries, the current LAST_FILE_POINT and LAST_FILE_NAME
        // are appended to update_point.info whatever the update result was; this is the only place
        // the class persists the resume point.
        if (MASS_SCHEDULE_PPT.size() > 0) {
            log(LAST_FILE_POINT, LAST_FILE_NAME);
        }
        return result;
    }

    /**
     * Appends one line of the form "[point]\t[file]", for example "[4096]\t[a.log]" for point 4096
     * and file a.log, which getMissSummaryInfo later reads back; write failures are printed and
     * logged, never thrown.
     */
    protected static void log(long point, String file_name) {
        try {
            log.debug("[LOG point]:"+point+" [FILE_NAME]:"+file_name);
            LOG_PRC_CHANNEL.write("["+point+"]");
            LOG_PRC_CHANNEL.write("\t");
            LOG_PRC_CHANNEL.println("["+file_name+"]");

        } catch (Throwable e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }

}

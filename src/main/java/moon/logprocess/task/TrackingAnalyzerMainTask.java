/*
 * Reads log lines from a target directory, turns each into a database update and records every
 * handled line with its outcome in a matching backup log, which also marks where the next run
 * resumes. The static init must run before any task instance executes, because it builds the
 * shared parser, filter, updater, naming rules, name patches, file filters, reader and backup
 * writer from class names in the properties. Each scheduled run follows this order:
 * execute_initiate takes a pooled connection, execute passes it to the updater and calls work, and
 * release_Resource closes the reader, writer and updater connection and then recycles the
 * connection. work finds the newest backup log, maps its name back to a target file, restores the
 * read position from the backup's last line and then processes lines, moving to the next target
 * file whenever the current one ends.
 */
package moon.logprocess.task;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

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

/**
 * Scheduled task whose collaborators are static fields, so every instance shares one reader, one
 * writer and one updater; execute is synchronized on the instance.
 */
public class TrackingAnalyzerMainTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(TrackingAnalyzerMainTask.class);

	/**
	 * Reader class used when the properties have no target.reader.class entry.
	 */
	private static final String DEFAULT_READER_CLASS_NAME = "moon.logprocess.module.LineReadLogFileReader";

	/**
	 * Passed to the Task constructor as the second argument, together with the fixed first
	 * argument (short) 2.
	 */
	protected static long		_CHECK_INTERVAL_				= 1L;

	protected static String		_TARGET_LOG_DIRECTORY_	= null;
	protected static String		_BACK_LOG_DIRECTORY_	= null;

	protected static LogParser	_LOG_PARSER_			= null;
	protected static LogFilter	_LOG_FILTER_			= null;
	protected static LogUpdator _DB_UPDATOR_			= null;

	protected static LogFileFilter _TARGET_LOG_FILE_FILTER_		= null;
	protected static LogFileFilter _BACK_LOG_FILE_FILTER_		= null;

	protected static LogFileReader _TARGET_LOG_READER_			= null;

	protected static BackLogWriter _BACK_LOG_WRITER_			= null;

	protected static LogFileNamingRule _TARGET_LOG_NAMING_RULE_	= null;
	protected static LogFileNamingRule _BACK_LOG_NAMING_RULE_	= null;

	protected static LogFileNamePatch _TARGET_LOG_NAME_PATCH_	= null;
	protected static LogFileNamePatch _BACK_LOG_NAME_PATCH_	= null;

	/**
	 * Receives the raw text of each line whose update threw; stays null when logger.id is missing,
	 * and then such lines are only recorded in the backup log.
	 */
	protected static LogChannel		  ERROR_LOG_CHANNEL_INSTANCE 	= null;

	/**
	 * Holds "N" when mobile.stat.use is absent; only the value "Y" makes init load the device
	 * list.
	 */
	protected static String MOBILE_DEVICE_USEYN					= null;
	protected static String m_QUERY_SELECT_MOBILE_DEVICE_INFO	= "";
	protected static PreparedStatement EMS_P_STATEMENT			= null;
	/**
	 * Filled once in init with the MB_DEVICE column of every row the mobile device query returns.
	 */
	public static ArrayList MOBILE_DEVICE_LIST					= null;
	public static ResultSet MOBILE_RS							= null;

	/**
	 * Connection owned by one run: taken in execute_initiate, passed to the updater and work, and
	 * recycled in release_Resource.
	 */
	protected eMsConnection EMS_CONNECTION						= null;


	/**
	 * Expects a Properties object. The full set goes to the parser, updater and filter, while keys
	 * starting with "target." or "update." are copied into a scratch set with the prefix removed
	 * for the naming rules and name patches. A missing class name makes Class.forName fail, and
	 * init then throws before the later fields are set.
	 */
	public static synchronized void init(Object o_prop) throws Exception {
        Properties prop = (Properties)o_prop;
		Properties __SETUP_PROPERTY__ = new Properties();


        /**
         *  1. Set Parser Info
         */
		log.debug("[LOAD]LogParser .... ");
		_LOG_PARSER_ = (LogParser)Class.forName(prop.getProperty("parser.class")).newInstance();
		_LOG_PARSER_.setParsingRules(o_prop);
		log.debug("[LOAD]LogParser .... [OK]");

        /**
         *  2. Set Updater Info
         */
        log.debug("[LOAD]LogUpdator .... ");
        _DB_UPDATOR_ = (LogUpdator)Class.forName(prop.getProperty("updator.class")).newInstance();
        _DB_UPDATOR_.setUpdateRules(o_prop);
		log.debug("[LOAD]LogUpdator .... [OK]");


        /**
         *  3. Set Filter Info
         */
		log.debug("[LOAD]LogFilter .... ");
		_LOG_FILTER_ = (LogFilter)Class.forName(prop.getProperty("filter.class")).newInstance();
        _LOG_FILTER_.setFilteringRules(o_prop);
		log.debug("[LOAD]LogFilter .... [OK]");



        /**
         *  4. Set Target Log Info
         */

        __SETUP_PROPERTY__.clear();

		log.debug("[INIT]Target Parameters .... ");
        {
            String key;
	        // Only the text up to the first dot is cut off, so "target.naming.rule" is stored as
	        // "naming.rule".
	        for(Enumeration e = prop.keys(); e.hasMoreElements(); ){
	            key = (String)e.nextElement();
				if(key.startsWith("target.")){
	                __SETUP_PROPERTY__.setProperty(key.substring(key.indexOf(".")+1), prop.getProperty(key));
				}
			}
		}
		log.debug("[INIT]Target Parameters ....[OK] ");

        log.debug("[INIT]Target NamingRule .... ");
        _TARGET_LOG_NAMING_RULE_ = (LogFileNamingRule)Class.forName(prop.getProperty("target.naming.rule")).newInstance();
        _TARGET_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]Target NamingRule ....[OK] ");

        log.debug("[INIT]Target NamePatch .... ");
        _TARGET_LOG_NAME_PATCH_ = (LogFileNamePatch)Class.forName(prop.getProperty("target.name.patch")).newInstance();
        _TARGET_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]Target NamePatch ....[OK] ");


        log.debug("[INIT]Target LogFileFilter .... ");
        _TARGET_LOG_FILE_FILTER_ = (LogFileFilter)Class.forName(prop.getProperty("target.name.filter")).newInstance();
        _TARGET_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("target.log.dir"));
        _TARGET_LOG_FILE_FILTER_.setNameRule(_TARGET_LOG_NAMING_RULE_);
        _TARGET_LOG_FILE_FILTER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        log.debug("[INIT]Target LogFileFilter ....[OK] ");


        /**
         * Reader Setting
         */
        log.debug("[INIT]Target LogFileReader .... ");
        // The reader gets the same filter, patch and naming rule as the target file filter, so the
        // files it opens and switches to follow the same naming.
        _TARGET_LOG_READER_	= (LogFileReader)	Class.forName(prop.getProperty("target.reader.class",DEFAULT_READER_CLASS_NAME)).newInstance();
        _TARGET_LOG_READER_.setFileFilter(_TARGET_LOG_FILE_FILTER_);
        _TARGET_LOG_READER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        _TARGET_LOG_READER_.setNamingRule(_TARGET_LOG_NAMING_RULE_);

        log.debug("[INIT]Target LogFileReader ....[OK] ");

        /**
         * Backup Log Setting
         */

        __SETUP_PROPERTY__.clear();
        log.debug("[INIT]BackupLog Parameters .... ");
        {
            String key;
	        // The scratch set was cleared before this loop, so the backup rule and patch see only
	        // "update." keys and none of the "target." keys.
	        for(Enumeration e = prop.keys(); e.hasMoreElements(); ){
	            key = (String)e.nextElement();
				if(key.startsWith("update.")){
	                __SETUP_PROPERTY__.setProperty(key.substring(key.indexOf(".")+1), prop.getProperty(key));
				}
			}
        }
        log.debug("[INIT]BackupLog Parameters ...[OK]. ");


        log.debug("[INIT]BackupLog LogFileNamingRule .... ");
        _BACK_LOG_NAMING_RULE_ = (LogFileNamingRule)Class.forName(prop.getProperty("update.naming.rule")).newInstance();
        _BACK_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]BackupLog LogFileNamingRule ....[OK] ");

        log.debug("[INIT]BackupLog LogFileNamePatch .... ");
        _BACK_LOG_NAME_PATCH_ = (LogFileNamePatch)Class.forName(prop.getProperty("update.name.patch")).newInstance();
        _BACK_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]BackupLog LogFileNamePatch ....[OK] ");

        log.debug("[INIT]BackupLog LogFileFilter .... ");
        _BACK_LOG_FILE_FILTER_= (LogFileFilter)Class.forName(prop.getProperty("update.name.filter")).newInstance();
        _BACK_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("update.log.dir"));
        _BACK_LOG_FILE_FILTER_.setNameRule(_BACK_LOG_NAMING_RULE_);
        _BACK_LOG_FILE_FILTER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
        log.debug("[INIT]BackupLog LogFileFilter ....[OK] ");

        log.debug("[INIT]BackupLog BackLogWriter .... ");
        // The backup writer is wired to its own filter, patch and rule, which is how work later
        // finds the newest backup file.
        _BACK_LOG_WRITER_= new BackLogWriter();
        _BACK_LOG_WRITER_.setFileFilter(_BACK_LOG_FILE_FILTER_);
        _BACK_LOG_WRITER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
        _BACK_LOG_WRITER_.setNamingRule(_BACK_LOG_NAMING_RULE_);
        log.debug("[INIT]BackupLog BackLogWriter ....[OK] ");


        // The same directory is given to the backup file filter; work builds paths into it for
        // reading the last line and for deleting a backup that matches no target file.
        _BACK_LOG_DIRECTORY_ = prop.getProperty("update.log.dir");

        String LOGCHANNEL_ID = prop.getProperty("logger.id");

        if ( LOGCHANNEL_ID == null ) {
            log.error("ERROR LOGCHANNEL IS NOT SET.......");
        } else {
            if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("ERROR LOGGER=>").append(LOGCHANNEL_ID).toString());
			}

            ERROR_LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
        }


		log.debug("[init]LogUpdateTask .... [OK]");


		// Any exception while loading devices is only logged, so init still finishes and the list
		// may be empty or partly filled.
		if(prop.containsKey("mobile.stat.use")) {
			MOBILE_DEVICE_USEYN = prop.getProperty("mobile.stat.use");

			if(MOBILE_DEVICE_USEYN.equals("Y")) {
				m_QUERY_SELECT_MOBILE_DEVICE_INFO = SqlManager.getQuery("MOBILE_DEVICE_CHECK", "QUERY_SELECT_MOBILE_DEVICE_INFO");

				eMsConnection EMS_CON_MOBILE = null;
				try {
					if(MOBILE_DEVICE_USEYN.equals("Y")) {
						MOBILE_DEVICE_LIST = new ArrayList();
						EMS_CON_MOBILE = ConnectionPool.getConnection();

						EMS_P_STATEMENT = EMS_CON_MOBILE.prepareStatement(m_QUERY_SELECT_MOBILE_DEVICE_INFO);
						MOBILE_RS = EMS_P_STATEMENT.executeQuery();

						while(MOBILE_RS.next()) {
							String mobile_entry = MOBILE_RS.getString("MB_DEVICE");
							MOBILE_DEVICE_LIST.add(mobile_entry);
						}
						EMS_P_STATEMENT.close();
					}
				}
				catch(Exception e) {
					log.error(e.getMessage());
				}
				finally {
					// Runs on success and on failure: the statement is closed and the pooled
					// connection is returned to the pool.
					if(EMS_P_STATEMENT != null)	EMS_P_STATEMENT.close();

					if (EMS_CON_MOBILE != null) {
						EMS_CON_MOBILE.recycle();
						EMS_CON_MOBILE = null;
					}
				}
			}

		} else MOBILE_DEVICE_USEYN = "N";
	}

	public TrackingAnalyzerMainTask() {
		// The task ID and name set below also label the error log entries written by the error
		// handlers.
		super( (short) 2, _CHECK_INTERVAL_ );

		setName("TrackingAnalyzerMainTask");
		setTaskID("TrackingAnalyzerMainTask");
	}

	@Override
	public void execute_initiate() throws Exception{
		// A failure here goes to execute_initiateError, which logs it with the task name.
		EMS_CONNECTION = ConnectionPool.getConnection();
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	@Override
	public void release_Resource() {
        // Releases the reader and writer first, then the updater's connection, and the pooled
        // connection last.
        _TARGET_LOG_READER_.close();

        _BACK_LOG_WRITER_.close();

        _DB_UPDATOR_.clear_connection();

        if(EMS_CONNECTION != null) EMS_CONNECTION.recycle();
	}

	@Override
	public synchronized void execute() throws Exception {

        // The updater must receive the run's connection before setStart and the update calls made
        // from work.
        _DB_UPDATOR_.init_connection(EMS_CONNECTION);

        _DB_UPDATOR_.setStart();
        if (log.isDebugEnabled()) {
			log.debug(" get Connection  INIT OK ");
		}
        work(EMS_CONNECTION);
        _DB_UPDATOR_.setEnd();
	}


    protected void work(eMsConnection EMS_CONNECTION) throws Exception {
        if (log.isDebugEnabled()) {
			log.debug(" Start work ");
		}
        String  __START_LOG_FILE_NAME__ = null;

        String  __LAST_LOG_STRING__         = null;
        Object _LOG_INFO_                 = null;
        long    __START_LOG_FILE_POINT__    = 0;

        String  __UPDATE_RESULT_STRING__    = null;

        // Null means no backup file exists yet, so reading starts at position 0 of the first
        // target file.
        String  __FINAL_BACK_LOG_FILE__     = _BACK_LOG_FILE_FILTER_.getLastFilename();

        if ( __FINAL_BACK_LOG_FILE__ != null ) {
            // The backup name is reduced to its info part and turned back into a target file name,
            // pairing each backup with the target file it was written for.
            __START_LOG_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
			log.info(new StringBuilder("Target Back Log File => ").append(__FINAL_BACK_LOG_FILE__).toString());

			File fw = null;
			fw = new File(_TARGET_LOG_FILE_FILTER_.getFullName(__START_LOG_FILE_NAME__));
			// If that target file is gone, the backup is deleted and this run ends without reading
			// any lines.
			if ( ! fw.exists() ) {
                log.info("Target Log File Not Exist.... so Delete BackLog ");
                new File(_BACK_LOG_DIRECTORY_, __FINAL_BACK_LOG_FILE__).delete();
				log.debug(new StringBuilder("Miss Match BackLog Delete => ").append(__FINAL_BACK_LOG_FILE__).toString());
				return;
			}
        }



        if ( __FINAL_BACK_LOG_FILE__ == null ) {

        	if (log.isDebugEnabled()) {
				log.debug("Backup Log File Not Exist.... so Check First Target Log File.. ");
			}
            // With no backup, the filter supplies the first target file, and if there is none the
            // run ends.
            __START_LOG_FILE_NAME__ = _TARGET_LOG_FILE_FILTER_.getNextFilename();
            if ( __START_LOG_FILE_NAME__ == null ) {
            	if (log.isDebugEnabled()) {
					log.debug("Start Target Log File is Not Exist.. so return... ");
				}
                return;
            }
            try {
            	if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Open Target Log File [0] : ").append(__START_LOG_FILE_NAME__).toString());
				}
                _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__,0L);
            } catch (Throwable e2 ) {
                log.error(e2.getMessage());
				return;
            }

        } else {

            __START_LOG_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(__FINAL_BACK_LOG_FILE__));
            if ( log.isDebugEnabled())  {
				log.debug(new StringBuilder("Choose Target Log File : ").append(__START_LOG_FILE_NAME__).toString());
			}


            try {
                // Only the backup's last line is needed, since it holds the position of the most
                // recently handled target line.
                __LAST_LOG_STRING__ = LogFileReader.getLastLine(new StringBuilder(String.valueOf(_BACK_LOG_DIRECTORY_)).append("/").append(__FINAL_BACK_LOG_FILE__).toString());
			} catch (Throwable e4) {
                log.error(e4.getMessage());
				return;
            }
            try {
                // appendBackLog writes the reader's file point as its first argument, and that
                // point is recovered here; if it can't be parsed, reading restarts at 0.
                __START_LOG_FILE_POINT__ = LogFileReader.getFileID(__LAST_LOG_STRING__);
			} catch (Exception e3) {
				__START_LOG_FILE_POINT__ = 0;
            }
            if ( log.isDebugEnabled()) {
				log.debug(new StringBuilder("Choose Target Log File Pointer: ").append(String.valueOf(__START_LOG_FILE_POINT__)).toString());
			}


            try {
                _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__,__START_LOG_FILE_POINT__);
			} catch (Throwable e1) {
                log.error(e1.getMessage());
				return;
            }
        }


        if (log.isDebugEnabled())  {
        	log.debug(new StringBuilder("Set Start log file : ").append(__START_LOG_FILE_NAME__).toString());
			log.debug(new StringBuilder("Set Last log String : ").append(__LAST_LOG_STRING__).toString());
			log.debug(new StringBuilder("Set Work BackLogFile : ").append(__FINAL_BACK_LOG_FILE__).toString());
		}


        try {
            // The backup file is named from the target file's info part; if it can't be opened,
            // the run ends before any line is read.
            _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(__START_LOG_FILE_NAME__));
		} catch (Throwable e9) {
			log.error(e9.getMessage());
			return;
        }


        //loop Update process
        while( true ) {


            __LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
            // The position is taken after the read, and it is stored with the line so a later run
            // can resume from the last entry.
            __START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
            // A null line means the current file is used up. next() moves the reader to another
            // file and the backup writer is reopened to match it; otherwise the run ends and the
            // next scheduled run continues.
            if ( __LAST_LOG_STRING__ == null ) {
            	if (log.isDebugEnabled()) {
					log.debug("Check Next LogFile .... ");
				}
                if ( _TARGET_LOG_READER_.next() ) {
                	if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Switch Next LogFile .... ").append(_TARGET_LOG_READER_.getWorkingFileName()).toString());
					}
                    _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(_TARGET_LOG_READER_.getWorkingFileName()));
                    continue;
                } else {
                    return;
                }
            }


            // Lines shorter than two characters after trimming, such as "" or "x", are skipped
            // without counting and without a backup entry.
            if ( __LAST_LOG_STRING__.trim().length() < 2 ) {
                continue;
            }

            // Every line that gets this far is counted as an update attempt; parse, filter and
            // update failures are counted separately below.
            ServerStatusInfo.plusUpdateCnt();
            MonitorInfoCollector.addCntUpdate();
            try {
                if ( log.isDebugEnabled() ) {
					log.debug(__LAST_LOG_STRING__);
				}
                 // The parser returns null for an unreadable line, a String holding a rejection
                 // reason, or another object to pass on; both failure cases are recorded and
                 // skipped.
                 _LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

                 if ( _LOG_INFO_ == null ) {
                     appendBackLog(__START_LOG_FILE_POINT__,__LAST_LOG_STRING__,"\t UPDATE=>","invalid log");
                     MonitorInfoCollector.addCntUpdateFail();
                     continue;
                 } else if ( _LOG_INFO_ instanceof String ) {
                     appendBackLog(__START_LOG_FILE_POINT__,__LAST_LOG_STRING__,"\t UPDATE=>",_LOG_INFO_.toString());
                     MonitorInfoCollector.addCntUpdateFail();
                     continue;
                 }

                 // The filter may also reject a parsed line by returning a String, which becomes
                 // that line's recorded result.
                 _LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

                 if ( _LOG_INFO_ instanceof String ) {
                    appendBackLog(__START_LOG_FILE_POINT__,__LAST_LOG_STRING__,"\t UPDATE=>",_LOG_INFO_.toString());
                    MonitorInfoCollector.addCntUpdateFail();
                    continue;
                }

                // 2. Update
                try {
                    // A failed update doesn't stop the loop. The raw line goes to the error
                    // channel, an SQLException makes the updater check its connection, and the
                    // error text is flattened to one line so the backup entry stays on a single
                    // line.
                    __UPDATE_RESULT_STRING__ = _DB_UPDATOR_.update(_LOG_INFO_);
		        } catch ( Throwable ex) {
                    if ( ERROR_LOG_CHANNEL_INSTANCE != null ) ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
		            log.error(getName(), ex);
                    if ( ex instanceof SQLException ) {
                        _DB_UPDATOR_.ensureDBConnection();
                    }
                    __UPDATE_RESULT_STRING__ = ex.toString().replace('\r',' ').replace('\n',' ');
		        }

                // Both successful and failed updates end up here, so every processed line leaves
                // exactly one backup entry.
                appendBackLog(__START_LOG_FILE_POINT__,__LAST_LOG_STRING__,"\t UPDATE=>",__UPDATE_RESULT_STRING__);
            } catch ( Throwable e) {
                //backup..
				e.printStackTrace();
                // Errors outside the update call, including a failing appendBackLog, end the run
                // after one try to record the line.
                log.error(e.getMessage());
                try {
                    appendBackLog(__START_LOG_FILE_POINT__,
	                              __LAST_LOG_STRING__,"\t UPDATE=>",
	                              StringUtil.nl2blank(e.toString().trim()));
                 } catch (Throwable _ex) {
                     log.error(getName(), _ex);
                 }
                MonitorInfoCollector.addCntUpdateFail();
                return;
		    }
		}
    }


	/**
	 * Writes one backup entry, keyed by the file point, whose text is the log line, then the
	 * result label, then the detail. For example, point 1024, line "abc", label "\t UPDATE=>" and
	 * detail "invalid log" give append("1024", "abc\t UPDATE=>invalid log").
	 */
	protected void appendBackLog(long __START_LOG_FILE_POINT__, String __LAST_LOG_STRING__, String result, String ext) throws Throwable {
		_BACK_LOG_WRITER_.append( String.valueOf(__START_LOG_FILE_POINT__),
				__LAST_LOG_STRING__.concat(result).concat(ext) );
	}
}

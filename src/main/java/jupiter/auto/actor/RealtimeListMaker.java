/*
 * Creates or reuses the delivery schedule row for one realtime message type, then prepares its
 * content before handing off to the base list maker. The static block loads the SQL templates,
 * init reads the maker class name, and inner_init binds an instance to its schedule properties.
 * execute_DBInsertProcess runs a last-schedule lookup into the shared SCHEDULE_INFO; if that finds
 * nothing, it inserts a new schedule through the class-locked MaxSeqDataSet. The WORKDAY and SEQNO
 * read back from SCHEDULE_INFO then drive the content check and the base class insert.
 */
package jupiter.auto.actor;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.log.Composer;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.parser.SpoolHashParser;

public class RealtimeListMaker extends BasicListMaker {
	private final static Logger log = LoggerFactory.getLogger(RealtimeListMaker.class);
	
	public static String QUERY_SELECT_REALTIME_LAST_SCHEDULE = null;
	
	/**
	 * Multi-statement template run in list order by MaxSeqDataSet, with each result row feeding
	 * the placeholders of the next statement and of the insert.
	 */
	public static List QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO = null;

	public static String QUERY_INSERT_REALTIME_SCHEDULE = null;
	
	public static String QUERY_UPDATE_QUERY_STATUS_REALTIME = null;
	
	public static String QUERY_SELECT_BASE_SCHEDULE_INFO = null;
	
	public static String QUERY_UPDATE_REALTIME_CONTENT_CREATE = null;

	/**
	 * Set from the make.class property by init.
	 */
	protected static String CONTENT_MAKER_CLASS_NAME = null;
	
	static {
		// Every template comes from the COMMON group, and all of them are fixed once the class
		// loads.
		try {
			QUERY_SELECT_REALTIME_LAST_SCHEDULE=SqlManager.getQuery("COMMON" , "QUERY_SELECT_REALTIME_LAST_SCHEDULE");
			QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO=SqlManager.getMultiQuery("COMMON" , "QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO");
			QUERY_INSERT_REALTIME_SCHEDULE=SqlManager.getQuery("COMMON" , "QUERY_INSERT_REALTIME_SCHEDULE");									
			QUERY_UPDATE_QUERY_STATUS_REALTIME=SqlManager.getQuery("COMMON" , "QUERY_UPDATE_QUERY_STATUS_REALTIME");														
			QUERY_SELECT_BASE_SCHEDULE_INFO=SqlManager.getQuery("COMMON" , "QUERY_SELECT_BASE_SCHEDULE_INFO");							
			QUERY_UPDATE_REALTIME_CONTENT_CREATE=SqlManager.getQuery("COMMON" , "QUERY_UPDATE_REALTIME_CONTENT_CREATE");	
		}catch(Exception ex){
			log.error("query init error", ex);
			// Any template that fails to load ends the whole JVM, because later steps would expand
			// a null query.
			System.exit(1);
		}
	}

	/**
	 * The argument must be a Properties instance, or the cast throws ClassCastException.
	 */
	public static void init(Object tmp)throws Exception{
		final Properties prop = (Properties)tmp;
		CONTENT_MAKER_CLASS_NAME = prop.getProperty("make.class");
	}

	public RealtimeListMaker()throws Exception{
	}

	/**
	 * Must run before execute_DBInsertProcess, since SCHEDULE_INFO and the POST_ID field are set
	 * only here.
	 */
	protected void inner_init(Properties prop)throws Exception{
		SCHEDULE_INFO= prop;

		composer = Composer.getComposerInstance();
		AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|");

		// For example, MSG_TYPE "A" and MSG_TYPE_SEQ "3" give POST_ID "A_3", which also prefixes
		// the thread name and WORK_FILE_ID.
		POST_ID = SCHEDULE_INFO.getProperty("MSG_TYPE")+"_"+SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ");
		SCHEDULE_INFO.setProperty("LUNARDAY", Cal.getLunarDate());

		this.setName(POST_ID+"_RealtimeListMaker");

		WORK_FILE_ID = POST_ID+"_realtime_"+Cal.getSerialDate();
		
		// Cleared so a reused instance carries no stale schedule; execute_DBInsertProcess fills
		// them again.
		WORKDAY = null;
		SEQNO = null;
	}
	
	/**
	 * Static synchronized, so only one thread per class loader creates a schedule at a time. The
	 * result is the new WORKDAY and SEQNO joined by "_", and either part is empty when no query
	 * supplied it.
	 */
	private static synchronized  String MaxSeqDataSet(String  map_header, String mail_type, String mail_type_seq, String channel_type) throws Exception {
		eMsConnection EMS_CONNECTION = null;
		eMsStatement  __EMS_EXEC_STMT__ = null;
		eMsResultSet __SELECT_RESULT__ = null;
		
		final Properties prop = new Properties();
		prop.setProperty("MAPPINGHEADER", map_header);
		prop.setProperty("MSG_TYPE",      mail_type);
		prop.setProperty("MSG_TYPE_SEQ",  mail_type_seq);
		prop.setProperty("CHANNEL_TYPE",  channel_type);
		
		try {
			EMS_CONNECTION =  ConnectionPool.getConnection();
			__EMS_EXEC_STMT__ = EMS_CONNECTION.createStatement();
			StringBuffer buffer = new StringBuffer();

			// Each ${...} placeholder is filled from prop, which grows with the columns of every
			// earlier result row.
			synchronized(QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO) {
	                       final Iterator iter = QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO.iterator();
	                       while ( iter.hasNext() ) {
		                       final String __EXEC_QUERY__ = (String)iter.next();
		                       buffer.setLength(0);
		                       StringConvertUtil.ConvertString(buffer, __EXEC_QUERY__, prop, "${", "}", true, false);

		                        __SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(buffer.toString());
		                        // Each lookup statement must return a row; an empty result aborts
		                        // the insert with RuntimeException.
		                        if( !__SELECT_RESULT__.next() ){
		                                throw new RuntimeException("INFO RESULT SET SELECT FAIL");
		                        }
		
					__SELECT_RESULT__.putToMap(prop, false);
					if( __SELECT_RESULT__!=null )  __SELECT_RESULT__.close();
                        	}
	                }

			buffer.setLength(0);
			// The insert is expanded from the accumulated prop, so it can use any column that the
			// lookups returned.
			StringConvertUtil.ConvertString(buffer, QUERY_INSERT_REALTIME_SCHEDULE, prop, "${", "}" , true, false);
			
			if(log.isDebugEnabled()) {
				log.debug("REALTIME SCHEDULE CREATE QUERY {}", buffer.toString());
			}
			
			final int count = __EMS_EXEC_STMT__.executeUpdate(buffer.toString());
			
			// Zero affected rows counts as failure, so the caller never gets a key for a schedule
			// that was not stored.
			if(count < 1)
				throw new RuntimeException("SCHEDULE INSERT FAIL");
					
			return prop.getProperty("WORKDAY","")+"_"+prop.getProperty("SEQNO","");
		} catch (Exception e) {
			log.error ("Max Seq error", e);
			throw e;
		} finally {
			if(__SELECT_RESULT__ != null)
				__SELECT_RESULT__.close();	

			if(__EMS_EXEC_STMT__ != null)
				__EMS_EXEC_STMT__.close();	
		
			if(EMS_CONNECTION != null)
				EMS_CONNECTION.recycle();
		}
	}

	/**
	 * Sets WORKDAY and SEQNO before super.execute_DBInsertProcess, which runs only when every step
	 * here succeeds, because exceptions are rethrown.
	 */
	protected  synchronized void execute_DBInsertProcess()throws Exception{
		eMsStatement  __EMS_EXEC_STMT__ = null;
		eMsResultSet __SELECT_RESULT__ = null;
		StringBuffer buffer = new StringBuffer(1024);
		eMsConnection EMS_CONNECTION = null;

		// WORK_ID stamps this run and is set before the first template is expanded, so all three
		// queries can use it.
		final String workId = Cal.getSerialDate();
		
		SCHEDULE_INFO.setProperty("WORK_ID",	workId);

		try{
			EMS_CONNECTION =	ConnectionPool.getConnection();
			__EMS_EXEC_STMT__ = EMS_CONNECTION.createStatement();

            buffer.setLength(0);
            StringConvertUtil.ConvertString(buffer, QUERY_SELECT_REALTIME_LAST_SCHEDULE, SCHEDULE_INFO, "${", "}", true, false);

            __SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(buffer.toString());

            // A matching schedule row is merged into SCHEDULE_INFO and reused, and no new schedule
            // is inserted.
            if(__SELECT_RESULT__.next()) {
				__SELECT_RESULT__.putToMap(SCHEDULE_INFO, false);
			}
			else {
                   		// With no existing schedule, a new one is inserted and its key is loaded.
                   		if( __SELECT_RESULT__!=null ) __SELECT_RESULT__.close();

				String map_header = SCHEDULE_INFO.getProperty("MAPPINGHEADER","");
				String key_value = "";
				key_value = MaxSeqDataSet(map_header, 
						SCHEDULE_INFO.getProperty("MSG_TYPE"), 
						SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"), 
						SCHEDULE_INFO.getProperty("CHANNEL_TYPE"));

				// For example, the key "123_45" gives WORKDAY "123", SEQNO "45" and POST_ID
				// "123_45", replacing any earlier POST_ID property.
				String[] map_info = key_value.split("\\_");
				SCHEDULE_INFO.setProperty("WORKDAY", map_info[0]);
				SCHEDULE_INFO.setProperty("SEQNO", map_info[1]);
				SCHEDULE_INFO.setProperty("POST_ID", map_info[0]+"_"+map_info[1]);
		
                    		buffer.setLength(0);
                    		synchronized (QUERY_SELECT_BASE_SCHEDULE_INFO){
                        		StringConvertUtil.ConvertString(buffer, QUERY_SELECT_BASE_SCHEDULE_INFO, SCHEDULE_INFO, "${", "}", true, false);

                        		__SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(buffer.toString());
                        		// The base schedule must exist for the new key; otherwise the run
                        		// fails before content creation.
                        		if( !__SELECT_RESULT__.next() ){
                                		throw new RuntimeException("INFO RESULT SET SELECT FAIL");
                        		}

                        		__SELECT_RESULT__.putToMap(SCHEDULE_INFO, false);

                        		if( __SELECT_RESULT__!=null )  __SELECT_RESULT__.close();
                    		}
			}
		
			// Copied into the inherited fields that the base class insert reads.
			WORKDAY = SCHEDULE_INFO.getProperty("WORKDAY");
			SEQNO = SCHEDULE_INFO.getProperty("SEQNO");
			
			if(log.isDebugEnabled()) {
				log.debug("REALTIME FINAL SCHEDULE_INFO {}", SCHEDULE_INFO.toString());
			}
			// Content is built when none is registered under POST_ID, or rebuilt when MODIFY_FLAG
			// is "Y"; a missing flag counts as "N".
			if(!ContentInfoManager.checkContentInfo(SCHEDULE_INFO.getProperty("POST_ID")) 
					|| SCHEDULE_INFO.getProperty("MODIFY_FLAG", "N").equals("Y")) {
				if(log.isDebugEnabled()) {
					log.debug("CONTENT INFO MAKE PROPERTIES=>{}", SCHEDULE_INFO.toString());
				}

				// The factory picks the producer from SCHEDULE_INFO; process must run before
				// getContentInfo returns the built info.
				final ContentPD INNER_CONTENT_PD = (ContentPD)MailSendingInstanceFactory.getInstance(SCHEDULE_INFO, (short) 5);

				INNER_CONTENT_PD.process(SCHEDULE_INFO);	//content info 획득

				final ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();
				ContentInfoManager.registContentInfo(__CONTENT_INFO__);

				buffer.setLength(0);
				// The path is read back from the registry after registration and saved as
				// CONTENT_CONF for the update template.
				SCHEDULE_INFO.setProperty("CONTENT_CONF", ContentInfoManager.getContentInfo(SCHEDULE_INFO.getProperty("POST_ID")).getContentInfoPath());
				StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_REALTIME_CONTENT_CREATE, SCHEDULE_INFO, "${", "}", true, false);
				__EMS_EXEC_STMT__.executeUpdate(buffer.toString());
			}
		} catch(Exception e){
			// Logged under the thread name, then rethrown so the base insert is skipped.
			log.error(getName(), e);
			throw e;
		} finally{
			if(EMS_CONNECTION != null) {
				EMS_CONNECTION.recycleStatement(__EMS_EXEC_STMT__);
				EMS_CONNECTION.recycle();
			}
		}

		super.execute_DBInsertProcess();
	}

	/**
	 * Builds a separate property set, so the status template sees only these four keys and never
	 * the full schedule.
	 */
	protected void updateQueryStatus(String querySeq, String queryType) {
		if(log.isDebugEnabled()) {
			log.debug("updateQueryStatus =>"+SCHEDULE_INFO.toString());
		}
		
		eMsConnection EMS_CONNECTION = null;
		eMsStatement		__EMS_EXEC_STATEMENT__	 = null;
		StringBuffer buffer  = new StringBuffer(512);

		Properties prop = new Properties();
		
		try{
            prop.setProperty("MSG_TYPE", SCHEDULE_INFO.getProperty("MSG_TYPE", ""));
            prop.setProperty("MSG_TYPE_SEQ", SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ", ""));
			// A null querySeq or queryType makes setProperty throw; the catch below logs it and
			// carries on.
			prop.setProperty("QUERY_SEQ", querySeq);
			prop.setProperty("QUERY_TYPE", queryType);

			EMS_CONNECTION = ConnectionPool.getConnection();
			__EMS_EXEC_STATEMENT__ = EMS_CONNECTION.createStatement();

			buffer.setLength(0); 
			StringConvertUtil.ConvertString(buffer , QUERY_UPDATE_QUERY_STATUS_REALTIME, prop, "${", "}", true, false);

			if(log.isDebugEnabled()) {
				log.debug("QUERY_STATUS =>"+buffer.toString());
			}
		} catch(Exception ex) {
			// Failures are logged and swallowed, so callers never see an exception from this
			// method.
			log.error("{} SKIP.....", getName());
		} finally{
			if(EMS_CONNECTION != null) {
				EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
				EMS_CONNECTION.recycle();
			}
		}
	}
	/**
	 * Both overrides are empty, so any call returns at once without touching the database.
	 */
	protected void updateTaskState(String __STATE__) throws Exception {}
	protected void deleteCurrentList() throws Exception {}
}

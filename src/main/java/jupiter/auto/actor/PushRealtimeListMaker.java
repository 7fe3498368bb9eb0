/*
 * Prepares one realtime push dispatch round, then hands list extraction to BasicListMaker. SQL
 * templates are loaded into static fields when the class loads, and init stores the content maker
 * class name. inner_init seeds per-task schedule properties. execute_DBInsertProcess then reuses
 * the latest schedule row, or creates a new WORKDAY/SEQNO round through MaxSeqDataSet, and
 * registers content info before calling the parent insert. Every template is filled from a
 * Properties map via ${NAME} placeholders, and that map grows as each query's first row is merged
 * into it.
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

public class PushRealtimeListMaker extends BasicListMaker
{
	private static final Logger log = LoggerFactory.getLogger(PushRealtimeListMaker.class);
	
	/**
	 * 실시간 발송 기초 정보 쿼리
	 */
	public static String QUERY_SELECT_REALTIME_LAST_SCHEDULE = null;
	
	/**
	 * 실시간 발송 테이블 INSERT시 참조 쿼리
	 */
	public static List QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO = null;

	/**
	 * 실시간 발송 테이블 INSERT쿼리
	 */
	public static String QUERY_INSERT_REALTIME_SCHEDULE = null;

	/**
	 * DBATCH 상태 추적 관련 쿼리 실행 
	 */
	public static String QUERY_UPDATE_QUERY_STATUS_REALTIME = null;

	/**
	 * 발송정보 초기 설정 점보 쿼리
	 */
	public static String QUERY_SELECT_BASE_SCHEDULE_INFO = null;

	/**
	 * Content Class  이름
	 */
	protected static String CONTENT_MAKER_CLASS_NAME = null;

	/**
	 * 초기화 함
	 */
	static
	{
		// If any template fails to load, the error is logged and the JVM exits with status 1, so
		// nothing runs without its SQL.
		try
		{
			QUERY_SELECT_REALTIME_LAST_SCHEDULE = SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_LAST_SCHEDULE");
			QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO");
			QUERY_INSERT_REALTIME_SCHEDULE = SqlManager.getQuery("COMMON", "QUERY_INSERT_REALTIME_SCHEDULE");
			QUERY_UPDATE_QUERY_STATUS_REALTIME = SqlManager.getQuery("COMMON", "QUERY_UPDATE_QUERY_STATUS_REALTIME");
			QUERY_SELECT_BASE_SCHEDULE_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SCHEDULE_INFO");
		}
		catch (Exception e)
		{ 
			log.error("query init error", e);
			System.exit(1);
		}		
	}
	
	/**
	 *  실시간 발송 init
	 * @param config
	 * @throws Exception
	 */
	public static void init( Object config ) throws Exception
	{
		// The cast throws ClassCastException unless config is a Properties instance.
		Properties prop = (Properties)config;

		// The value is held statically and shared by every instance; it is null when the
		// make.class property is absent.
		CONTENT_MAKER_CLASS_NAME = prop.getProperty("make.class");
	}
	
	public PushRealtimeListMaker() throws Exception
	{
	}

	/**
	 * 각 Task에서 Row 정보를 받아 실시간 발송을 실행 하기 전에 발송에 필요한 값들을 초기화하는 함수
	 */
	@Override
	protected void inner_init(Properties prop) throws Exception
	{
		SCHEDULE_INFO = prop;
		composer = Composer.getComposerInstance();
		AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|");
		// For example, MSG_TYPE "A", MSG_TYPE_SEQ "3" and CHANNEL_TYPE "P" give POST_ID "A_3_P"
		// and thread name "A_3_P_RealtimeListMaker". A missing property is concatenated as "null".
		POST_ID = SCHEDULE_INFO.getProperty("MSG_TYPE") + "_" + SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") + "_" + SCHEDULE_INFO.getProperty("CHANNEL_TYPE");
		SCHEDULE_INFO.setProperty("LUNARDAY", Cal.getLunarDate()); //YYYYMMDD의 음력 날짜 String
		this.setName(POST_ID + "_RealtimeListMaker");
		WORK_FILE_ID = POST_ID + "_realtime_" + Cal.getSerialDate();
		// These are cleared so that a reused instance does not carry the previous round's values
		// before execute_DBInsertProcess sets them again.
		WORKDAY= null;
		SEQNO= null;
	}

	/**
	 * 실시간 발송 테이블의 POST_ID 발송회차의 필드(WORKDAY,SEQNO) 생성
	 */
	private synchronized static String MaxSeqDataSet(String map_header, String msg_type, String msg_type_seq, String channel_code ) throws Exception
	{
		// Being static and synchronized, this method holds a class-wide lock, so only one thread
		// at a time creates a round. It runs each lookup query in list order and merges each first
		// row into prop, so later queries and the insert can reference earlier columns. It returns
		// "WORKDAY_SEQNO".
		eMsConnection dbConn = null;
		eMsStatement stmt =  null;
		eMsResultSet rs = null;
		Properties prop = new Properties();
		prop.setProperty("MAPPINGHEADER", map_header);
		prop.setProperty("MSG_TYPE", msg_type);
		prop.setProperty("MSG_TYPE_SEQ", msg_type_seq);
		prop.setProperty("CHANNEL_TYPE", channel_code);

		int _ret = 0;
		try{
			dbConn = ConnectionPool.getConnection();
			stmt = dbConn.createStatement();
			StringBuffer query = new StringBuffer();

			synchronized(QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO)
			{
				Iterator iter = QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO.iterator();
				while (iter.hasNext())
				{
					String query_string = (String) iter.next();
					query.setLength(0);
					StringConvertUtil.ConvertString(query, query_string ,prop,"${" ,"}",true,false);
					rs = stmt.executeQuery(query.toString());

					// A lookup returning no row aborts the round; the finally block still closes
					// the statement and recycles the connection.
					if(rs.next())
						rs.putToMap(prop,false);
					else{
						throw new RuntimeException("INFO RESULT SET SELECT FAIL");
					}
					if( rs!=null ) {
						rs.close();
					}
				}
			}
			query.setLength(0);

			StringConvertUtil.ConvertString(query, QUERY_INSERT_REALTIME_SCHEDULE, prop ,"${" ,"}",true,false);
			if (log.isDebugEnabled()) log.debug("REALTIME SCHEDULE CREATE QUERY {}", query.toString());
			_ret = stmt.executeUpdate(query.toString());

			// An insert that affects zero rows is treated as failure rather than returning a round
			// key.
			if ( _ret < 1 )
			{
				throw new RuntimeException("SCHEDULE INSERT FAIL");
			}

			// With WORKDAY "W1" and SEQNO "7" this returns "W1_7". The caller splits on the
			// underscore, so neither value may contain one.
			return prop.getProperty("WORKDAY", "") + "_" + prop.getProperty("SEQNO", "");
		}
		catch(Exception e)
		{
			log.error("Max Seq error", e);
			throw e;
		}
		finally{
			if( rs!=null )
				rs.close();
			if( stmt!=null )
				stmt.close();
			if( dbConn!=null )
				dbConn.recycle();
		}
	}

	/**
	 * 배포 목록 추출 요청을 하기 위해 실시간 발송 테이블에 Insert하는 함수
	 */
	@Override
	protected synchronized void execute_DBInsertProcess() throws Exception
	{
		eMsStatement stmt =  null;
		eMsResultSet rs = null;
		StringBuffer buffer = new StringBuffer(1024);
		eMsConnection dbConn = null;

		// WORK_ID is set before any query is built, so the lookup templates can reference it as a
		// placeholder.
		String workId =  Cal.getSerialDate();
		SCHEDULE_INFO.setProperty("WORK_ID", workId);
		try
		{
			dbConn = ConnectionPool.getConnection();
			stmt = dbConn.createStatement();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_SELECT_REALTIME_LAST_SCHEDULE,SCHEDULE_INFO, "${" , "}", true, false);
			rs = stmt.executeQuery(buffer.toString());
			// An existing schedule row supplies WORKDAY, SEQNO and the rest directly; otherwise a
			// new round is created and the base info is queried for it.
			if(rs.next())
			{
				rs.putToMap(SCHEDULE_INFO, false);// prop에 복사
			}
			else{
				//POST_INFO Key값이 없는 신규정보는  WORKDAY, WORK_QUERY 결과의 SEQNO 맥스값에 +1, 나머지 + 1 순번 처리
				if( rs!=null ) rs.close();
				String map_header = SCHEDULE_INFO.getProperty("MAPPINGHEADER" ,"");
				String key_value = "";

				key_value = MaxSeqDataSet(map_header, SCHEDULE_INFO.getProperty("MSG_TYPE"), SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"), SCHEDULE_INFO.getProperty("CHANNEL_TYPE"));

				// For "W1_7", map_info is ["W1","7"] and the POST_ID property becomes "W1_7". This
				// property is the key checked against ContentInfoManager below; the POST_ID field
				// set in inner_init is unchanged.
				String[] map_info = key_value.split("\\_");
				SCHEDULE_INFO.setProperty("WORKDAY",map_info[0]);
				SCHEDULE_INFO.setProperty("SEQNO",map_info[1]);
				SCHEDULE_INFO.setProperty("POST_ID",map_info[0]+"_"+map_info[1]);

				buffer.setLength(0);

				// Locking the shared static template string serializes this base-info lookup
				// across all instances, not just this one.
				synchronized(QUERY_SELECT_BASE_SCHEDULE_INFO)
				{
					StringConvertUtil.ConvertString(buffer, QUERY_SELECT_BASE_SCHEDULE_INFO, SCHEDULE_INFO, "${", "}", true, false);
					rs = stmt.executeQuery(buffer.toString());
					if(rs.next())
						rs.putToMap(SCHEDULE_INFO, false);
					else{
						throw new RuntimeException("INFO RESULT SET SELECT FAIL");
					}
					if( rs!=null ) rs.close();
				}
			}
			// These fields are read from whichever branch filled SCHEDULE_INFO.
			WORKDAY=SCHEDULE_INFO.getProperty("WORKDAY");
			SEQNO=SCHEDULE_INFO.getProperty("SEQNO");

			if (log.isDebugEnabled()) log.debug("REALTIME FINAL SCHEDULE_INFO {}", SCHEDULE_INFO.toString() );

			// Content is built only when no content info is registered yet under the POST_ID
			// property; factory type 5 yields a ContentPD, whose result is then registered.
			if( !ContentInfoManager.checkContentInfo( SCHEDULE_INFO.getProperty("POST_ID") ) )
			{
				if (log.isDebugEnabled()) log.debug("CONTENT INFO MAKE PROPERTIES=>{}", SCHEDULE_INFO.toString() );

				// 5: 컨텐츠 생성기(ContentPD) 인스턴스 유형
				ContentPD content = (ContentPD)MailSendingInstanceFactory.getInstance(SCHEDULE_INFO, (short) 5);

				content.process( SCHEDULE_INFO );
				ContentInfo conInfo = content.getContentInfo();

				ContentInfoManager.registContentInfo(conInfo);
			}
		}
		catch(Exception e)
		{
			log.error( getName(), e );
			throw e;
		}
		finally{
			if( dbConn!=null )
			{
				// The statement is handed back to its connection before the connection is returned
				// to the pool.
				dbConn.recycleStatement(stmt);
				dbConn.recycle();
			}
		}
		// The parent insert runs only if setup succeeded, because every failure above is rethrown.
		// It still runs under this instance's lock.
		super.execute_DBInsertProcess();
	}

	/**
	 * 추적을 하기 위한 작업 상태 업데이트 쿼리를 생성한다.
	 */
	protected void updateQueryStatus(String querySeq, String queryType)
	{
		// The status SQL is built from a separate map holding only message type, message sequence,
		// query sequence and query type, so only these four can be substituted into it.
		if (log.isDebugEnabled()) log.debug( "updateQueryStatus =>" + SCHEDULE_INFO.toString() );

		eMsConnection dbConn = null;
		eMsStatement stmt =  null;
		StringBuffer buffer = new StringBuffer(512);
		Properties prop = new Properties();
		try
		{
			prop.setProperty("MSG_TYPE", SCHEDULE_INFO.getProperty("MSG_TYPE","") );
			prop.setProperty("MSG_TYPE_SEQ", SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ","") );
			prop.setProperty("QUERY_SEQ", querySeq );
			prop.setProperty("QUERY_TYPE", queryType );

			dbConn = ConnectionPool.getConnection();
			stmt = dbConn.createStatement();
			buffer.setLength(0);

			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_QUERY_STATUS_REALTIME, prop, "${", "}", true, false);
			if (log.isDebugEnabled()) log.debug( "QUERY_STATUS =>" +  buffer.toString());
		}
		catch(Exception ignore)
		{
			// Failures here are logged and swallowed, so status tracking never makes the dispatch
			// fail.
			log.error( getName(), ignore);
			log.error( getName() + " SKIP.....");
		}
		finally
		{
			if( dbConn!=null )
			{
				dbConn.recycleStatement(stmt);
				dbConn.recycle();
			}
		}

	}

	/**
	 * 실시간 발송에서는 작업 상태를 갱신하지 않는다.
	 */
	@Override
	protected void updateTaskState(String task_query) throws Exception
	{
	}

	/**
	 * 실시간 발송에서는 현재 목록을 삭제하지 않는다.
	 */
	@Override
	protected void deleteCurrentList() throws Exception
	{
	}
}

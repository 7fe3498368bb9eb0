package jupiter.auto.send.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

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
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

/**
 * <pre>
 * TMS RealTime 일반 Task
 * 
 * 실시간 처리 중 Content 구성 작업을 처리하기 위해 CONTENT_PD 를 사용할 수 있도록
 * Content 처리에 대한 기능을 포함한다. 
 * </pre> 
 *
 */
public class RealTimeSendTask extends CommonStepMailSendTask
{
	private static final Logger log = LoggerFactory.getLogger( RealTimeSendTask.class );

	/**	==================================================================================================
	 *  	Static Variable Field
	 *  ================================================================================================== */
	
	/** 실시간 수신 SQL */
	public static String QUERY_SELECT_REALTIME_SCHEDULE_INFO = null;
	
	/** 실시간 수신 처리 대상 */
	public static String QUERY_SELECT_REALTIME_WORK_INFO = null;
	
	/** 실시간 발송  UPDATE SQL */
	public static String QUERY_UPDATE_LIST_STATE_QUERY = null;

	/** 실시간 처리 대상 데이터  조회  */
	protected static String QUERY_SELECT_REALTIME_TABLE_INFO = null;

	/** 실시간 스케줄링 Input */
	protected static String QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO = null;
	
	/** 실시간 스케줄링 Content 설정 UPDATE  */
	protected static String QUERY_UPDATE_CONTENT_CONF = null;
	
	/** 실시간 스케줄링 SPOOL 설정 UPDATE  */
	protected static String QUERY_UPDATE_SPOOL_CONF = null;
	
	/** 실시간 스케줄링 상태 UPDATE  */
	protected static String QUERY_UPDATE_STATE_INFO = null;
	
	
	/**
	 * Every query comes from the "COMMON" SQL group when the class loads. Any failure here logs
	 * the error and exits the JVM with status 1, so a missing query key stops the whole process
	 * before any task runs.
	 */
	static
	{
		try
		{
			QUERY_SELECT_REALTIME_SCHEDULE_INFO = SqlManager.getQuery( "COMMON", "QUERY_SELECT_REALTIME_SCHEDULE_INFO" );
			QUERY_SELECT_REALTIME_WORK_INFO = SqlManager.getQuery( "COMMON", "QUERY_SELECT_REALTIME_WORK_INFO" );
			QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery( "COMMON", "QUERY_UPDATE_LIST_STATE_QUERY" );
			QUERY_SELECT_REALTIME_TABLE_INFO = SqlManager.getQuery( "COMMON", "QUERY_SELECT_REALTIME_TABLE_INFO" );
			QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO = SqlManager.getQuery( "COMMON", "QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO" );
			QUERY_UPDATE_CONTENT_CONF = SqlManager.getQuery( "COMMON", "QUERY_UPDATE_CONTENT_CONF" );
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery( "COMMON", "QUERY_UPDATE_SPOOL_CONF" );
			QUERY_UPDATE_STATE_INFO = SqlManager.getQuery( "COMMON", "QUERY_UPDATE_STATE_INFO" );
			QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = SqlManager.getQuery( "COMMON", "QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO" );
			
		} catch ( Exception e )
		{
			log.error( "query init error", e );
			System.exit( 1 );
		}
	}


	/** ==================================================================================================
	 *  	Object Field
	 *  ================================================================================================== */

	/**	MAIL_ID */
	protected String MAIL_ID = "";
	/**
	 * 생성된 Spool 의 정보를 관리한다. 
	 */
	public ArrayList spoolInfoList = new ArrayList();
	
	/**	Target List Select SQL */
	public String SELECT_TARGET_LIST_QUERY = null;
	
	/**	Target List Update SQL */
	public String UPDATE_TARGET_LIST_QUERY = null;
	
	/** List Maker Class Name  */
	public static String LIST_MAKER_CLASS_NAME = null;
	protected ListMaker INNER_LIST_MAKER = null;

	/**	Target List Select SQL */
	protected String instance_QUERY_TARGET_TABLE_INFO = null;
	
	/** Contents Mapping Header 정보 임시 저장 (ID 별) */
	protected Properties MAPPING_HEADER_INFO = null;
	
	
	/** ==================================================================================================
	 * 	 Constructors
	 * ================================================================================================== */
	
	/**
	 * 기본 생성자
	 * @throws Exception
	 */
	public RealTimeSendTask() throws Exception 
	{
		super();
		
		// Each instance starts with the statically loaded update and table queries.
		UPDATE_TARGET_LIST_QUERY = QUERY_UPDATE_LIST_STATE_QUERY;
		instance_QUERY_TARGET_TABLE_INFO = QUERY_SELECT_REALTIME_TABLE_INFO;

		if ( log.isDebugEnabled() )
		{
			log.debug( "REAL TIME Instance Create..." );
		}
	}

	/** ==================================================================================================
	 *  	Public Method
	 *  ================================================================================================== */

	/**
	 * 태스크 설정 및 정보 변경 
	 * 
	 * @param 	send_info	태스크 Properties 
	 */
	@Override
	public void setTaskProperty(Properties send_info) 
	{
		TASK_PROPERTY = send_info ;
		
		// LIST_MAKER_CLASS_NAME is static, so every instance shares it. execute_initiate reads
		// the class name from this task's own properties.
		LIST_MAKER_CLASS_NAME = TASK_PROPERTY.getProperty("LIST_MAKER", "");
		/* Thread Name Setting */
		String task_seq = String.valueOf(System.nanoTime());
		String msg_type = TASK_PROPERTY.getProperty( "MSG_TYPE" );
        String msg_type_seq = TASK_PROPERTY.getProperty( "MSG_TYPE_SEQ" );
        // nanoTime makes the thread name unique per instance. The task ID leaves it out, so tasks
        // with the same MSG_TYPE and MSG_TYPE_SEQ share one ID.
        setName( new StringBuilder("RealTimeSendTask_").append(msg_type).append("_").append(msg_type_seq).append("_").append(task_seq).toString() );
        setTaskID( new StringBuilder("RealTimeSendTask_").append(msg_type).append("_").append(msg_type_seq).toString() );
	}

	/**
	 * 태스크 초기화 등 변경 사항 수행.  
	 */
	@Override
	public void execute_initiate() throws Exception
	{
		super.execute_initiate();

		// Each run writes to a work file named after the current serial date.
		WORK_FILE_ID = "realtime_".concat( Cal.getSerialDate() );
		SPOOL_ANALYZER.setLimitDate( Cal.getDayDate() );
		SPOOL_ANALYZER.setStep( 0 );

		if ( log.isDebugEnabled() )
		{
			log.debug( "REAL TIME Instance Initiate..." );
		}

		// An empty or unknown LIST_MAKER value makes Class.forName throw, so initiation fails.
		INNER_LIST_MAKER = (ListMaker) Class.forName( TASK_PROPERTY.getProperty("LIST_MAKER", "") ).newInstance();

	}

	/**
	 * TASK 시작 처리. 스레드 상태를 A0 로 갱신한다. 
	 */
	@Override
	protected void execute_Startup() throws Exception
	{	
		// Each phase writes its own thread status, A0 through F0, in run order.
		update_thread_status("A0"); 
	}
	
	
	/**
	 * Content 정보 로딩 작업 수행 
	 * <pre>
	 * CYCLE_TYPE 이 06 이고 등록된 Content 정보가 없는 경우 Content 정보를 생성, 등록하고
	 * CONTENT_CONF 를 갱신한다.
	 * </pre>
	 **/
	@Override
	protected void execute_ContentLoad() throws Exception
	{	
		update_thread_status("B0");

		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsConnection emsConnection = null;
		
		try
		{
			emsConnection = ConnectionPool.getConnection();
			__EMS_EXEC_STATEMENT__ = emsConnection.createStatement();
			
			Properties REALTIME_INSERT_SCHEDULE_INFO;
			
			/* realtime(06) 인경우에만 처리 된다.  */
			if( "06".equals(TASK_PROPERTY.getProperty("CYCLE_TYPE")))
			{
				// This is the same object as TASK_PROPERTY, not a copy. CONTENT_CONF set below
				// stays on the task properties for later phases.
				REALTIME_INSERT_SCHEDULE_INFO = TASK_PROPERTY;
				// Content is built only when nothing is registered for this POST_ID. Later runs
				// with the same POST_ID reuse the registered content.
				if (!ContentInfoManager.checkContentInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"))) 
				{
					if (log.isDebugEnabled()) 
					{
						log.debug(new StringBuilder("CONTENT INFO MAKE PROPERTIES=>").append(REALTIME_INSERT_SCHEDULE_INFO.toString()).toString());
					}
					ContentPD INNER_CONTENT_PD = (ContentPD) MailSendingInstanceFactory.getInstance( REALTIME_INSERT_SCHEDULE_INFO, (short) 5);
	
					/* exception 은 상위에서 처리 */
					INNER_CONTENT_PD.process(REALTIME_INSERT_SCHEDULE_INFO);
	
					ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();
	
					ContentInfoManager.registContentInfo(__CONTENT_INFO__);
	
					/* 등록된 Content 정보의 경로를 CONTENT_CONF 로 설정 */
					REALTIME_INSERT_SCHEDULE_INFO.setProperty("CONTENT_CONF",ContentInfoManager.getContentInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID")).getContentInfoPath());
					
					// TMP_STRING_BUFFER is a shared scratch buffer and must be reset before reuse.
					TMP_STRING_BUFFER.setLength(0);
					
					// ${...} placeholders in the query are filled from the schedule properties.
					StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_CONTENT_CONF, REALTIME_INSERT_SCHEDULE_INFO, "${", "}", true, false);
					
					/* UPDATE 오류는 exception 처리 하지 않는다. 로그만 뿌린다. */
					try
					{
						__EMS_EXEC_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString());
					} catch(Exception e) {
						log.error(getName(), e);
					}
				}
			}
		} catch (Exception e) {		
			// Failures are logged and not rethrown, so the task goes on to list making even when
			// content building failed.
			log.error(getName(),e);
		} finally {
			if (emsConnection != null) {
				emsConnection.recycleStatement(__EMS_EXEC_STATEMENT__);
				emsConnection.recycle();
			}
		}
	}
	
	
	/**
	 * CYCLE_TYPE 이 05 인 경우 ListMaker 로 수신자 List 처리를 수행하고
	 * 생성된 Mapping Header 정보를 저장한다.
	 */
	@Override
	protected void execute_ListMake() throws Exception
	{
	    update_thread_status("C0");

	    String postId = "";
        if( "05".equals(TASK_PROPERTY.getProperty("CYCLE_TYPE"))){
            Properties __TARGET_INFO__ = TASK_PROPERTY;
            if (log.isDebugEnabled()) log.debug("CALL LIST MAKER=>".concat(__TARGET_INFO__.toString()));
            try {
                // MAIL_ID is kept in a field so doErrorProcess can tag its report. It falls back
                // to "NO ID".
                MAIL_ID = __TARGET_INFO__.getProperty("MAIL_ID", "NO ID");
                postId = __TARGET_INFO__.getProperty("POST_ID", "NO ID");
                INNER_LIST_MAKER.process(__TARGET_INFO__);
                // The map is created lazily and kept across runs. Entries are keyed by the list
                // maker ID, while execute_ListLoad looks them up by POST_ID. A header is found
                // there only when the two IDs match.
                if ( MAPPING_HEADER_INFO == null )
                {
                    MAPPING_HEADER_INFO = new Properties();
                }
                if ( INNER_LIST_MAKER.getID() != null )
                {
                    MAPPING_HEADER_INFO.setProperty( INNER_LIST_MAKER.getID(), INNER_LIST_MAKER.getMAPPING_HEADER() );
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) log.debug("CALL LIST MAKER ERROR ".concat(e.toString()));
                log.error(getName(), e);
                // The error is reported with a "[MAIL_ID] POST_ID" tag and swallowed, so later
                // phases still run.
                Reporter.report( new StringBuilder("[").append(MAIL_ID).append("] ").append(postId).toString(), getName(), "list.make.err", e );
            }
        }
	}
	

	
	/**
	 * 메세지 유형에 맞게 직접 Property 를 생성하고 Spool 을 생성. 
	 * Spool info List 에 저장 
	 **/
	@Override
	protected void execute_ListLoad() throws Exception
	{
		update_thread_status("D0");

		// The list is cleared so that each run sends only the spools built in that run.
		spoolInfoList.clear();
		SpoolInfo sInfo = null;
		
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet rsSelectedWorkInfo = null;
		eMsConnection emsConnection = null;
		try
		{
			emsConnection = ConnectionPool.getConnection();
			__EMS_EXEC_STATEMENT__ = emsConnection.createStatement();

			// REALTIME_SCHEDULER 의  POST_ID 별 유형 조회.
			rsSelectedWorkInfo = __EMS_EXEC_STATEMENT__.executeQuery( QUERY_SELECT_REALTIME_WORK_INFO, TASK_PROPERTY, "${", "}" );
			Properties REALTIME_INSERT_SCHEDULE_INFO = new Properties( );
			while ( rsSelectedWorkInfo.next() )
			{
				// The properties object is reused for every row. It is cleared first so columns
				// from the previous row cannot leak into this one.
				REALTIME_INSERT_SCHEDULE_INFO.clear();
				rsSelectedWorkInfo.putToMap( REALTIME_INSERT_SCHEDULE_INFO, false );

				MAIL_ID = REALTIME_INSERT_SCHEDULE_INFO.getProperty("MAIL_ID", "NO ID");

				SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance( REALTIME_INSERT_SCHEDULE_INFO, (short) 7);
				targetTask.setTaskProperty(REALTIME_INSERT_SCHEDULE_INFO);
				// No header from the list maker leaves header_str empty. The fallback below then
				// reads the header registered with SpoolInfoManager and stores it under the spool
				// info ID.
				String header_str = MAPPING_HEADER_INFO == null ? null : MAPPING_HEADER_INFO.getProperty(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"));
				
				/* 생성된 MAPPING Header 정보가 없을경우 SpoolInfo Manager 에 등록된 정보를 불러와서 사용 한다 */
				if( StringUtil.isNull(header_str) )
				{
				    boolean spoolInfoYn = SpoolInfoManager.checkSpoolInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"));
				    if(spoolInfoYn)
				    {
				        sInfo = SpoolInfoManager.getSpoolInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"));
				        if ( MAPPING_HEADER_INFO == null )
		                {
		                    MAPPING_HEADER_INFO = new Properties();
		                }
				        MAPPING_HEADER_INFO.setProperty(sInfo.getID(),sInfo.getMappingHeader());
				    }
				}
				// The whole map is passed, not only the entry for this POST_ID.
				targetTask.setMAPPING_HEADER_INFO( MAPPING_HEADER_INFO );
				targetTask.internal_execute();

				sInfo = targetTask.getSpoolInfo();
				// Only spools with at least one file are queued for sending.
				if ((sInfo.getSpoolFilesInfo() != null) && (sInfo.getSpoolFilesInfo().size() > 0) )
				{
					spoolInfoList.add(sInfo);
				}

				// Rows are paced at one per second, so ten work rows take at least ten seconds.
				try{ Thread.sleep( 1000 );} catch( Exception e ){}
			}
		} catch ( Exception e ) {
			log.error( getName(), e );
		} finally {
			// Only the statement is returned here. The connection is still needed by the second
			// block and is recycled at the end of that block.
			if (emsConnection != null) emsConnection.recycleStatement( __EMS_EXEC_STATEMENT__ );
		}
		
		try
        {
            __EMS_EXEC_STATEMENT__ = emsConnection.createStatement();

            Properties REALTIME_INSERT_SCHEDULE_INFO = null;
            /* realtime(06) 인경우 TASK_PROPERTY 로 직접 Spool 을 생성하고 SPOOL_CONF 를 갱신한다. */
            if( "06".equals(TASK_PROPERTY.getProperty("CYCLE_TYPE"))){
                // This aliases TASK_PROPERTY, so SPOOL_CONF ends up on the task properties.
                REALTIME_INSERT_SCHEDULE_INFO = TASK_PROPERTY;
                
                MAIL_ID = REALTIME_INSERT_SCHEDULE_INFO.getProperty("MAIL_ID", "NO ID");
    
                SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance( REALTIME_INSERT_SCHEDULE_INFO, (short) 7);
                targetTask.setTaskProperty(REALTIME_INSERT_SCHEDULE_INFO);
                targetTask.internal_execute();
    
                sInfo = targetTask.getSpoolInfo();
                // The spool info is registered before the lookup below. That lookup reads the path
                // back by POST_ID, so registration must come first.
                SpoolInfoManager.registSpoolInfo(sInfo);
                if ((sInfo.getSpoolFilesInfo() != null) && (sInfo.getSpoolFilesInfo().size() > 0) )
                {
                    spoolInfoList.add(sInfo);
                }
    
                try{ Thread.sleep( 1000 );} catch( Exception e ){}
                
                /* 등록된 Spool 정보의 경로를 SPOOL_CONF 로 설정 */
                REALTIME_INSERT_SCHEDULE_INFO.setProperty("SPOOL_CONF",SpoolInfoManager.getSpoolInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID")).getSpoolInfoPath());
                TMP_STRING_BUFFER.setLength(0);
                
                StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, REALTIME_INSERT_SCHEDULE_INFO, "${", "}", true, false);
                
                /* UPDATE 오류는 exception 처리 하지 않는다. 로그만 뿌린다. */
                try
                {
                    __EMS_EXEC_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString());
                } catch(Exception e) {
                    log.error(getName(), e);
                }
            }
            
        } catch ( Exception e ) {
            log.error( getName(), e );
        } finally {
            if (emsConnection != null) {
                emsConnection.recycleStatement( __EMS_EXEC_STATEMENT__ );
                emsConnection.recycle();
            }
        }
		
	}

	/**
	 *  생성된 Spool LIST 처리 수행 
	 */
	@Override
	protected synchronized void execute_ListSend() throws Exception
	{
		update_thread_status("E0");

		/* 스풀 정보 목록이 없는 경우 로그를 남긴다. */
		if(spoolInfoList == null)
		{
			log.debug(" No Real Data.... So Skip ");
		}

		Iterator it = spoolInfoList.iterator();
		while(it.hasNext())
		{
			// The superclass sends whatever mailSpoolInfo holds, so the field is set before each
			// call.
			mailSpoolInfo = (SpoolInfo)it.next();
			super.execute_ListSend();

			try{ Thread.sleep( 100 );} catch( Exception e ){}
		}

		// Buffered agents are flushed once, after every spool has been handed off.
		BufferedAgentPool.flushAll();
	}


	/**
	 * 종료 처리. 스레드 상태를 F0 로 갱신한다. 
	 */
	@Override
	protected void execute_Finish() throws Exception
	{
		update_thread_status("F0");

	}

	/**
	 * REALTIME 은 STOP Check 를 수행 하지 않음. 
	 */
	@Override
	protected boolean execute_StopCheck()
	{
		// Always returns false, so stop checks never fire in this class or in subclasses that call
		// this method.
		return false;
	}
	/**
	 *  "single" BufferedPool 을 리턴한다. 
	 *  @throws	Exception
	 */
	@Override
	protected  BufferedAgentPool getBufferedObjectPool(String domain) throws Exception
	{
		// Every domain uses the "single" pool group.
		return BufferedAgentPool.getBufferedObjectPool( "single", domain );
	}

	@Override
	public void doErrorProcess(Throwable thr) {
		log.error( getName(), thr);

		/* MAIL_ID, POST_ID 와 함께 오류 보고 */
		Reporter.report( new StringBuilder("[").append(MAIL_ID).append("] ").append(POST_ID).toString(), getName(), "mailsendtask.exec.err" , thr);

	}

}

/*
 * On each run, reads campaigns from the remain-mail list query and tracks each campaign's
 * PUSHED_CNT. When the count has not changed since a cutoff WAIT_TIME minutes back, it runs the
 * resend update for that campaign. init loads the settings and both queries into static fields and
 * must run before execute, because execute reads those fields. execute_initiate opens a pooled
 * connection and two statements, execute uses them, and release_Resource returns them. Between
 * runs, state lives in statics: REMAIN_CAMP_LIST holds each campaign's last pushed count and when
 * it last changed, and DO_ACT_CAMP counts successful resends per WORKDAY_SEQNO id.
 */
package moon.logprocess.task;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import moon.logprocess.bean.AutoRemainBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.log.LogChannel;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class AutoRemainSendTask extends Task
{ private final static Logger log = LoggerFactory.getLogger( AutoRemainSendTask.class );
	protected static long		_CHECK_INTERVAL_		= 1L;


	protected static	  LogChannel ERROR_LOG_CHANNEL_INSTANCE					= null;		
	/**
	 * Beans kept for the next run; at the start of execute this list becomes REMAIN_OLD_CAMP_LIST.
	 */
	protected static ArrayList	REMAIN_CAMP_LIST            = null;          
	/**
	 * Previous run's beans, searched by isBeanInList to find a campaign's earlier pushed count and
	 * check time.
	 */
	protected static ArrayList	REMAIN_OLD_CAMP_LIST        = null;  
	/**
	 * Maps a WORKDAY_SEQNO id to its number of successful resends, stored as a decimal string.
	 */
	protected static Properties	DO_ACT_CAMP                 = null; 
	private        String 					now_time										="";
	/**
	 * Cutoff time from getAddMin(WAIT_TIME); with the default WAIT_TIME of -30 it is 30 minutes
	 * before now.
	 */
	private				 String 					before_30min								="";
	/**
	 * Shared buffer that holds the filled-in update SQL; execute empties it before each fill.
	 */
	protected static StringBuffer		TMP_WORK_BUFFER							= null;	

	public static int REMAIN_ACT_CNT = 0;
	public static int WAIT_TIME      = 0;
		
	protected eMsConnection		EMS_CONNECTION			= null;
	protected eMsStatement		EMS_UPDATE_STATEMENT= null;
	protected eMsStatement		EMS_RESEND_STATEMENT= null;


	protected eMsResultSet		EMS_RESULTSET				= null;
//수행할쿼리
	public static String		QUERY_REMAIN_MAIL_LIST	= null;		
	public static String		QUERY_REMAIN_RESEND_UPDATE		= null;		
	
	public static synchronized void init( Object o_prop ) throws Exception
	{ Properties prop = ( Properties ) o_prop;
		
		// One is subtracted, so the default "2" gives 1 and a campaign is skipped once it has one
		// recorded resend.
		REMAIN_ACT_CNT = Integer.parseInt( prop.getProperty( "remain.act.cnt", "2" ) )-1;
		log.debug("[init] REMAIN_ACT_CNT .... " + REMAIN_ACT_CNT);

		

		// Negated so that getAddMin moves back in time: "30" becomes -30, a cutoff 30 minutes ago.
		WAIT_TIME = Integer.parseInt( prop.getProperty( "wait.time", "30" ) )*-1;
		log.debug("[init] WAIT_TIME .... " + WAIT_TIME);


		try
		{ QUERY_REMAIN_MAIL_LIST	= SqlManager.getQuery( "REMAIN_SEND_QUERY", "QUERY_REMAIN_MAIL_LIST" );

			QUERY_REMAIN_RESEND_UPDATE		= SqlManager.getQuery( "REMAIN_SEND_QUERY", "QUERY_REMAIN_RESEND_UPDATE" );

		
			log.debug("[init] query .... [OK]");
		}
		catch( Exception ex ) { ex.printStackTrace(); log.error( ex.getMessage() ); System.exit( 1 ); }

		// Re-running init discards all tracked beans and resend counts.
		REMAIN_CAMP_LIST         = new ArrayList();
		DO_ACT_CAMP              = new Properties();
		TMP_WORK_BUFFER     		 = new StringBuffer();	

		log.debug( "[init]RemainSendTask .... [OK]" );
	}


	public AutoRemainSendTask()
	{ super( (short) 2, _CHECK_INTERVAL_ );

		setName( "AutoRemainSendTask" );
		setTaskID( "AutoRemainSendTask" );
	}



	public void execute_initiate() throws Exception
	{	
		EMS_CONNECTION							= ConnectionPool.getConnection();
		if( log.isDebugEnabled() ) log.debug( "[execute_initiate] connection .... [OK]" );
	
		EMS_UPDATE_STATEMENT			= EMS_CONNECTION.createStatement();
		if( log.isDebugEnabled() ) log.debug( "[execute_initiate] update statement .... [OK]" );
		
		EMS_RESEND_STATEMENT			= EMS_CONNECTION.createStatement();
		if( log.isDebugEnabled() ) log.debug( "[execute_initiate] resend statement .... [OK]" );
	}

	public void execute_initiateError( Throwable thw )
	{ log.error(getName(), thw);
	}

	public void release_Resource()
	{
		// Statements are handed back through the connection, so they are recycled before the
		// connection itself.
		if		( EMS_UPDATE_STATEMENT					!= null ) { EMS_CONNECTION.recycleStatement( EMS_UPDATE_STATEMENT ); if( log.isDebugEnabled() ) log.debug( "[release_Resource] update statement .... [OK]"  ); 	}
		if		( EMS_RESEND_STATEMENT					!= null ) { EMS_CONNECTION.recycleStatement( EMS_RESEND_STATEMENT ); if( log.isDebugEnabled() ) log.debug( "[release_Resource] resend statement .... [OK]"  ); 	}
		if		( EMS_CONNECTION				!= null ) { EMS_CONNECTION.recycle(); 	if( log.isDebugEnabled() ) log.debug( "[release_Resource] connection .... [OK]" ); }
	}

	public synchronized void execute() throws Exception
	{ 
		// Swaps the lists: only beans re-added during this run survive to the next one.
		REMAIN_OLD_CAMP_LIST=REMAIN_CAMP_LIST;
		REMAIN_CAMP_LIST = new ArrayList();


		now_time = Cal.getSerialDate();
		before_30min = getAddMin( WAIT_TIME);
		if( log.isDebugEnabled() ) log.debug("[now_time]:" + now_time + " [before_"+WAIT_TIME+"min]:"+before_30min);

		AutoRemainBean	bean 				= null;
		String 					bean_id 		= "";
		Properties			bean_info 	= new Properties();
		int 						update_return 	= 0;
		int 				    while_cnt 		=0;
		// Each row must supply WORKDAY, SEQNO, PUSHED_CNT, CYCLE_TYPE, END_DATE and TARGET_CNT.
		EMS_RESULTSET 			= EMS_UPDATE_STATEMENT.executeQuery( QUERY_REMAIN_MAIL_LIST );
		while (EMS_RESULTSET.next())
		{	 if( log.isDebugEnabled() ) log.debug("[EMS_UPDATE_STATEMENT] ACT_CNT:" +(++while_cnt)); 
			bean_id = EMS_RESULTSET.getString( "WORKDAY" )+ "_" + EMS_RESULTSET.getString( "SEQNO" );	
			String doActCamp_str = DO_ACT_CAMP.getProperty(bean_id);			

			//아이디(yyyymmdd/seq)가 캠페인 리스트에서 관리되고 있는가(현재캠페인이 작동한 AR몇회인가 체크)
			if(doActCamp_str != null && doActCamp_str.equals(REMAIN_ACT_CNT + ""))
			{				if( log.isDebugEnabled() ) log.debug("[" +bean_id +"] - 3times ACT : SKIP!!");
				continue;
			}
			bean = isBeanInList( bean_id );
			if( bean != null )
			{					if( log.isDebugEnabled() ) log.debug("[" +bean_id +"] - before list:match. [ACT:COMPARE]");
				if( bean.samePushCnt(EMS_RESULTSET.getString( "PUSHED_CNT" )) )	//bean값과 같나
				{ if( log.isDebugEnabled() )	log.debug("[" +bean_id +"] - pushed_cnt:no change. [ACT:ATTANTION]");		
											// Reached only when the pushed count is unchanged; the
											// resend runs when doActTime accepts the cutoff time.
											if( bean.doActTime(before_30min) )	//30분 지났냐
											{	log.debug("[" +bean_id +"] - check_time: over 30minute. [ACT: RESEND(job_status-35)]");		
		
													
													// Fills the ${WORKDAY} and ${SEQNO} placeholders in
													// QUERY_REMAIN_RESEND_UPDATE for this campaign.
													bean_info.clear();
													bean_info.setProperty( "WORKDAY", bean.getWorkday() );
													bean_info.setProperty( "SEQNO", bean.getSeqno() );
													TMP_WORK_BUFFER.setLength( 0 );
													StringConvertUtil.ConvertString(TMP_WORK_BUFFER,QUERY_REMAIN_RESEND_UPDATE,bean_info,"${","}",true,false);
													if( log.isDebugEnabled() ) log.debug("update_exec=>" +TMP_WORK_BUFFER.toString());												
													update_return= EMS_RESEND_STATEMENT.executeUpdate(TMP_WORK_BUFFER.toString());	
													// Whether the update succeeds or not, the bean is
													// not re-added to REMAIN_CAMP_LIST. On the next run
													// the row is treated as new, and its wait restarts
													// from that run's time.
													if(update_return>0)
													{			log.debug("[RESEND] ID:"+ bean.getBeanId() +"<SUCCESS>");
							
																//관리리스트(runlist)에 있는 놈들은 처줘
																String act_cnt = DO_ACT_CAMP.getProperty(bean.getBeanId());
																// The first success stores "1"; later successes
																// parse and increment, so "1" becomes "2".
																if(act_cnt == null)
																{				DO_ACT_CAMP.setProperty(bean.getBeanId(),"1");
																				log.debug("[DO_ACT_CAMP-ADD] ID:"+ bean.getBeanId() +" [CNT]:1");
																}
																else
																{
																				DO_ACT_CAMP.setProperty(bean.getBeanId(),(Integer.parseInt(act_cnt)+1)+"");
																				log.debug("[DO_ACT_CAMP-MODY] ID:"+ bean.getBeanId() +" [CNT]:"+DO_ACT_CAMP.getProperty(bean.getBeanId()));
																}
													}else
													{
																log.debug("[RESEND] ID:"+ bean.getBeanId() +"<FAIL>");
													}
											}else
											{	if( log.isDebugEnabled() )	log.debug("[" +bean_id +"] - check_time: yet "+WAIT_TIME+"minute. [ACT: PASS & ATTANTION]");
												if( log.isDebugEnabled() )	log.debug("\t\t\tcheck_time:" +bean.getCheck_time());
												// Kept with its earlier check time, so the unchanged
												// period keeps growing across runs.
												REMAIN_CAMP_LIST.add(bean);
											}
				}else
				{				if( log.isDebugEnabled() ) log.debug("[" +bean_id +"] - pushed_cnt: change. [ACT: PASS & LOOK]");
								bean.setPushed_cnt(EMS_RESULTSET.getString( "PUSHED_CNT" ));
								// A changed count restarts the wait from this run's time.
								bean.setCheck_time(now_time);	//최근 pushed_cnt변환된 시간 업데이트
								log.debug("\t\t[~ING] ID:" + bean.getBeanId() + " PUSH:"+EMS_RESULTSET.getString( "PUSHED_CNT" )+ " CHECK_TIME:"+now_time);

								REMAIN_CAMP_LIST.add(bean);
				}

			}else		//before list !match. [first add]
			{
								// First sighting of this id: the bean starts its wait now and is
								// only compared on a later run.
								bean  = new AutoRemainBean();
								bean.setWorkday(EMS_RESULTSET.getString( "WORKDAY" ));
								bean.setSeqno(EMS_RESULTSET.getString( "SEQNO" ));
								bean.setCycle_type(EMS_RESULTSET.getString( "CYCLE_TYPE" ));
								bean.setEnd_date(EMS_RESULTSET.getString( "END_DATE" ));
								bean.setTarget_cnt(EMS_RESULTSET.getString( "TARGET_CNT" ));
								bean.setPushed_cnt(EMS_RESULTSET.getString( "PUSHED_CNT" ));
								bean.setCheck_time(now_time);	//최근 pushed_cnt변환된 시간 처음값으로 업데이트
		
								REMAIN_CAMP_LIST.add(bean);
								if( log.isDebugEnabled() ) log.debug("["  +bean_id +"] - before list: no match. [ACT:ADD REMAIN_CAMP_LIST]");
			}							
		}


	  if (EMS_RESULTSET != null)  EMS_RESULTSET.close();

		// Yesterday's date from Cal, parsed as an int so cleanList can compare it with the date
		// prefix of each id.
		int now_before_2day = Integer.parseInt(Cal.getAddDayDate(-1));
		

		//duplist reset
	cleanList(now_before_2day);

		if( log.isDebugEnabled() )log.debug("[execute] end");

	}

	/**
	 * Left empty; execute does all of this task's work.
	 */
	protected void work( eMsConnection EMS_CONNECTION ) throws Exception
	{
	}








	//분만큼 계산한 날자데이트 얻기
	public static String getAddMin(int add_min)
	{	return Cal.getSerialDate(System.currentTimeMillis() + (add_min*1000*60));
	}


	/**
	 * Linear search of the previous run's list by WORKDAY_SEQNO id; returns null when the list is
	 * empty or has no match. Depends on execute having set REMAIN_OLD_CAMP_LIST first.
	 */
	public static AutoRemainBean isBeanInList(String id)
	{
		if( REMAIN_OLD_CAMP_LIST.isEmpty() ) return null;

		int list_size = REMAIN_OLD_CAMP_LIST.size();
  	AutoRemainBean  extr = null;
  	for(int i = 0; i < list_size; i++ ) 
    { extr = (AutoRemainBean)REMAIN_OLD_CAMP_LIST.get( i );
      if( id.equals( extr.getBeanId() ) ) return extr;
    }

		return null;
	}	



	//1.1일(전날)만 복재리스트에 저장해두기
	//2.현재시간 (-1)일지난거 지우기
	public static void cleanList(int yyyymmdd)
	{			
		
		// With no resend counts recorded there is nothing to prune.
		if( DO_ACT_CAMP.size() < 1)
		{	    log.debug("[cleanList ACTION SKIP] - DUP LIST is Null");
					return;
		}else
		{		
						

						String id_str="";		
			
						Enumeration e = DO_ACT_CAMP.propertyNames();
	 					while( e.hasMoreElements() )
          { 
          		
          		id_str = (String)e.nextElement();		
          	
          		// Ids are built as WORKDAY_SEQNO, so the first 8 characters are WORKDAY. A shorter
          		// or non-numeric prefix throws here.
          		int workday =  Integer.parseInt(id_str.substring(0,8));
          		// Example: with yyyymmdd 20240102, an id starting 20240101 is removed and one
          		// starting 20240102 is kept.
          		if(workday < yyyymmdd)
          		{ 		DO_ACT_CAMP.remove(id_str);
          					log.debug("[cleanList]  ID:"+id_str+" - remove in DO_ACT_CAMP ");								

          		}
         	}
		}	
	}	








}

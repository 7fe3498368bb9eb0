/*
 * Applies per-record send results to the database and to in-memory counters. init_connection
 * clears the shared domain and schedule maps, stores the connection and passes it to any added
 * modules. update then picks a cached prepared-statement group by LIST_TABLE and, by T_TYPE,
 * T_CODE and STEP, runs a start, success or error update and adjusts schedule and domain counters.
 * clear_connection closes every cached group. A STEP above zero takes a retry path that first
 * reads the row's current code, so a repeated result is not counted twice.
 */
package jupiter.auto.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.db.AutoPreparedStatementGroup;
import moon.logprocess.task.AutoAnalyzerMainTask;
import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.log.LogUpdator;
import pluto.util.StringUtil;

public class AutoSendSepCodeLogUpdatorPps extends LogUpdatorImpl
{
	private static final Logger log = LoggerFactory.getLogger(AutoSendSepCodeLogUpdatorPps.class);
	
    /**
     * Statement groups keyed by LIST_TABLE and shared with subclasses; getPpsGroup fills it lazily
     * and only clear_connection empties it.
     */
    public static Hashtable	AUTO_PPS_GRP_PPT	= new Hashtable();
    
    //auto
    public static String		QUERY_UPDATE_START_60         = null;
    public static String		QUERY_UPDATE_SUCCESS_60       = null;
    public static String		QUERY_UPDATE_ERROR_60         = null;
    public static String		QUERY_SELECT_CURRENT_ERROR_CODE = null;
    
    public static String 	  QUERY_INSERT_HARDBOUNCE_SUMMARY = null; // 하드 바운스 요약 데이터 삽입
    public static String 	  QUERY_UPDATE_HARDBOUNCE_SUMMARY = null; // 하드 바운스 요약 데이터 수정
    
   static
   {

     // A failure loading any query logs the message and ends the process during class loading.
     try {
    	 QUERY_UPDATE_START_60         = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS","QUERY_UPDATE_START_60");
         QUERY_UPDATE_SUCCESS_60       = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS","QUERY_UPDATE_SUCCESS_60");
         QUERY_UPDATE_ERROR_60         = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS","QUERY_UPDATE_ERROR_60");
         QUERY_SELECT_CURRENT_ERROR_CODE = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS","QUERY_SELECT_CURRENT_ERROR_CODE");
         
         QUERY_INSERT_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO","QUERY_INSERT_HARDBOUNCE_SUMMARY");
         QUERY_UPDATE_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO","QUERY_UPDATE_HARDBOUNCE_SUMMARY");
     } catch (Exception e) {
				log.error(e.getMessage());
				System.exit(1);
	}
    } 
    
	public void
	init_connection(eMsConnection conn) throws Exception
	{
		// The caches are emptied before the null check, so a null connection still discards the
		// counters gathered so far.
		AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.clear();
		AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.clear();
		
		EMS_CONNECTION = conn	;			
		if (EMS_CONNECTION == null)	throw new NullPointerException(getName()+"CONNECTION IS NULL");
		
		if(log.isDebugEnabled())
		{
		 log.debug("[AutoSendSepCodeLogUpdatorPps] <init_connection>");
		}
		
		if(ADDITIONAL_MODULES != null)
		{
		 log.debug("[ADDITIONAL_MODULES]:"+ADDITIONAL_MODULES.size());
		 Iterator iterator = ADDITIONAL_MODULES.iterator();
		 while(iterator.hasNext())
		 {
			 ((LogUpdator)iterator.next()).init_connection(conn); // 하위 updator에도 커넥션 할당
		 }
		}
	}
	
	public void 
	clear_connection()
	{
	 if(log.isDebugEnabled())
	 {
		 log.debug("\t\t\t[AutoSendSepCodeLogUpdatorPps] <clear_connection>");
	 }
	 
	 // Added modules are cleared first, then every cached group is closed and the cache emptied,
	 // so the next update rebuilds groups on whatever connection init_connection stored.
	 if(ADDITIONAL_MODULES != null)
	 {
	  Iterator iterator = ADDITIONAL_MODULES.iterator();
	  while(iterator.hasNext())
	  {
		 ((LogUpdator)iterator.next()).clear_connection(); // 하위 updator 커넥션도 정리
	  }
	 }
	 
	 Enumeration e  = AUTO_PPS_GRP_PPT.elements();
	 AutoPreparedStatementGroup PPS_GRP = null;
	 while(e.hasMoreElements())
	 {
	   PPS_GRP = (AutoPreparedStatementGroup)e.nextElement();
	   
	   if(log.isDebugEnabled())
	   {
	    log.debug("[PPS_GRP:close]"+PPS_GRP.TABLE_LIST);
	   }
	   
	   if(PPS_GRP != null)
	   {
	    PPS_GRP.close();
	    PPS_GRP = null;
	   }
	 }
	 
	 AUTO_PPS_GRP_PPT.clear();
	}
	
	public LogUpdator
	getLogUpdator(String __SEND_TYPE__)
	{
	 // No sub-updator is returned for any send type.
	 return null;
	}
	
	public String
	update(Object obj)throws Exception
	{
        Properties __LOG_DATA__ = (Properties)obj;
        
        String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
        String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");

        DomainUpdateBean domainBean = null;

	  	// The schedule bean is keyed by POST_ID alone and created on first sight, so every later
	  	// record of the same post adds to one bean.
	  	ScheduleTblBean stBean = (ScheduleTblBean) AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID"));
	  	
	  	if(stBean == null)
	  	{
	  	 stBean =  new ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
	  	 AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID"), stBean);
	  	}

	  	String domain_key = "";
	  	boolean lock = false;

	  	//******************* send stat *********************
	  	AutoPreparedStatementGroup PPS_GRP = getPpsGroup(EMS_CONNECTION,__LOG_DATA__.getProperty("LIST_TABLE"));
	  	
        try
        {
         // Domain counters skip "--" start records and records without DOMAIN; the key joins
         // DOMAIN with the T_DATE_YYYYMMDD value that SendLogFilter adds, giving one bean per
         // domain per day. Any exception here is logged and swallowed so the status update below
         // still runs.
         if(!__T_CODE__.equals("--") && !StringUtil.isNull(__LOG_DATA__.getProperty("DOMAIN")))
         {
           domain_key = __LOG_DATA__.getProperty("DOMAIN")+"_"+__LOG_DATA__.getProperty("T_DATE_YYYYMMDD");
  
           domainBean = (DomainUpdateBean) AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.get(domain_key);
              if(domainBean == null)
              {
            	lock = true;
               	domainBean =  new DomainUpdateBean(__LOG_DATA__.getProperty("DOMAIN"), __LOG_DATA__.getProperty("T_DATE_YYYYMMDD"));
               	AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.put(domain_key,domainBean);
              }
  
           domainBean.addCodeCnt("AUTO", __T_CODE__);
           domainBean.addDur("AUTO", __T_CODE__, __LOG_DATA__.getProperty("DELAY") );
         }
        }catch(Exception e){log.error("error", e);}
        
        int __QUE_STEP__ = 0;
        
        try{
         // A missing or non-numeric STEP leaves 0, which is handled as a first attempt.
         __QUE_STEP__ = Integer.parseInt(__LOG_DATA__.getProperty("STEP"));
        }catch(Exception e){ }
        
        if(__T_TYPE__.equals("54") && __T_CODE__.equals("--"))
        {
          // Start records with a non-zero STEP change nothing.
          if(__QUE_STEP__ != 0) return "QUE OR EXT SEND";
          
          PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);
          stBean.addPush();
            
          return "START";

        }
        else if (__T_TYPE__.equals("54") && __T_CODE__.equals("00"))
        {
          
            // On a retry the row's current code is read into the record as CURRENT_CODE; no row,
            // or a row already at "00", returns without updating, and the finally block closes the
            // result set on each of these returns.
            if(__QUE_STEP__ > 0) //que for update
            {
                    eMsResultSet RS = null;
                    try
                    {
                    	 RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
                        
                        if(RS.next()) RS.putToMap(__LOG_DATA__,false);
                        else          return "NO CURRENT DATA";
                        
                        String curr = __LOG_DATA__.getProperty("CURRENT_CODE");
                        
                        if(curr.equals("00"))  return "BEFORE SUCCESS AND NOW SUCCESS?";
                        
                    }catch (Exception e){throw e;}
                    finally{if(RS != null) RS.close();RS=null;}
            }
            
          PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);   
          // A retry that now succeeds undoes the error and fail counts its earlier failure added,
          // under the code just read.
          if(__QUE_STEP__ > 0)
          {
           stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
           stBean.minusFailCnt();
           
           return "QUE SUCCESS OK";
          }
          else
          {
           return "1ST OK";
          }
        }
        else if(__T_TYPE__.equals("55") && __T_CODE__.equals("00"))
        {
          return "OK";
        }
        else if (__T_TYPE__.equals("55"))
        {
            if(__QUE_STEP__ > 0) //que for update
            {
                    eMsResultSet RS = null;
                    try
                    {
                        RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
                        
                        if(RS.next()) RS.putToMap(__LOG_DATA__,false);
                        else          return "NO CURRENT DATA";
                        
                    }catch (Exception e){throw e;}
                    finally{if(RS != null) RS.close();RS=null;}
                    
                    // A retry failing with the code already stored is skipped so the same error is
                    // not counted twice.
                    if(__T_CODE__.equals(__LOG_DATA__.getProperty("CURRENT_CODE")))
                    {
                     return "QUE SAME ERROR SKIP";
                    }
            }
            
            PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);
            
  			// 코드 20 이하는 하드 바운스 요약 갱신, 없으면 삽입
  			if (Integer.parseInt(__LOG_DATA__.getProperty("T_CODE")) <= 20) {
  				// Only codes that parse to 20 or less touch the hard-bounce summary: the update
  				// runs first and the insert only when it changed zero rows. A non-numeric T_CODE
  				// makes the parse throw after the error update has already run.
  				try 
  				{
  					if (PPS_GRP.PPS_UPDATE_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__) == 0)
  					{
  						PPS_GRP.PPS_INSERT_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__);	
  					}
  				}
  				catch (Exception e)
  				{
  					throw e;
  				}
  			}
            
            // A retry moves one count from the previous code to the new one and leaves the fail
            // count unchanged, since the record was already counted as failed.
            if(__QUE_STEP__ > 0)
            {
                    stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
                    stBean.addErrorCnt(__T_CODE__);

                    return "QUE DEF ERROR OK";
            }
    
            // A first failure adds to both this code's error count and the fail count.
            stBean.addErrorCnt(__T_CODE__);
            stBean.addFailCnt();
            
            return "FIRST ERROR OK";
        }
        
     return "NO UPDATE";
	}
	
	private AutoPreparedStatementGroup 
	getPpsGroup(eMsConnection conn, String list_table)throws Exception
	{
	 // A LIST_TABLE seen for the first time gets a new group created on the given connection and
	 // stored for later records.
	 AutoPreparedStatementGroup PPS_GRP = (AutoPreparedStatementGroup)AUTO_PPS_GRP_PPT.get(list_table);
	 if(PPS_GRP == null)
	 {
	  PPS_GRP = setPpsConn(conn,list_table);
	  AUTO_PPS_GRP_PPT.put(list_table, PPS_GRP);
	 }
	  
	 return PPS_GRP;
	}
	
	private AutoPreparedStatementGroup 
	setPpsConn(eMsConnection conn, String list_table)throws Exception
	{
	 log.debug("["+list_table+"] Properties group Create !!");
	 AutoPreparedStatementGroup pps_grp = new AutoPreparedStatementGroup(list_table);
	 pps_grp.create(conn);
	 
	 return pps_grp;
	}
}

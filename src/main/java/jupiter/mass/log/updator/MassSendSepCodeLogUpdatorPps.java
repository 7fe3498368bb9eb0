/*
 * Applies parsed send-result log records to per-list-table status tables and keeps in-memory
 * statistics. Each record is a Properties map: update reads its type and code, adds to per-domain
 * daily counters in the shared JupiterAnalyzerMainTask maps and to per-post counters in a
 * ScheduleTblBean, then runs one of the prepared statements held by a MassPreparedStatementGroup
 * cached per LIST_TABLE. init_connection must run before update, because it clears those shared
 * maps and supplies the connection the groups are built on. clear_connection closes every cached
 * group, so the next connection starts with an empty cache.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.db.MassPreparedStatementGroup;
import moon.logprocess.task.JupiterAnalyzerMainTask;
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

public class MassSendSepCodeLogUpdatorPps extends LogUpdatorImpl {

	private static final Logger log = LoggerFactory.getLogger(MassSendSepCodeLogUpdatorPps.class);
	
	/**
	 * Static cache of statement groups keyed by LIST_TABLE, shared by every instance of this
	 * updater; getPpsGroup fills it lazily and clear_connection empties it.
	 */
	public static Hashtable MASS_PPS_GRP_PPT = new Hashtable();
	public static String QUERY_UPDATE_START_60              = null;
	public static String QUERY_UPDATE_SUCCESS_60            = null;
	public static String QUERY_UPDATE_ERROR_60              = null;
	public static String QUERY_SELECT_CURRENT_ERROR_CODE    = null;
	public static String QUERY_INSERT_HARDBOUNCE_SUMMARY	= null;
	public static String QUERY_UPDATE_HARDBOUNCE_SUMMARY	= null;
	
	/**
	 * Query texts are loaded once at class load; if any lookup throws, the process exits with
	 * status 1, so a missing query entry stops startup instead of failing later in update.
	 */
	static 
	{ 
		try 
		{
			QUERY_UPDATE_START_60 				= SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_START_60"             );
			QUERY_UPDATE_SUCCESS_60 			= SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_SUCCESS_60"           );
			QUERY_UPDATE_ERROR_60				= SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_ERROR_60"             );
			QUERY_SELECT_CURRENT_ERROR_CODE		= SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_SELECT_CURRENT_ERROR_CODE"   );
			QUERY_INSERT_HARDBOUNCE_SUMMARY		= SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_INSERT_HARDBOUNCE_SUMMARY");
			QUERY_UPDATE_HARDBOUNCE_SUMMARY		= SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_UPDATE_HARDBOUNCE_SUMMARY");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	@Override
	public void init_connection(eMsConnection conn) throws Exception {
		
		// Statistics kept from an earlier connection are dropped before the new connection is
		// taken, so counts start over with each connection cycle.
		JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.clear();
		JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.clear();
		
		EMS_CONNECTION = conn;
		
		if(EMS_CONNECTION==null){
			throw new NullPointerException(getName()+"CONNECTION IS NULL");
		}
		
		// Each additional updater is initialised with the same connection as this one.
		if(ADDITIONAL_MODULES!=null){
			
			log.debug("[ADDITIONAL_MODULES]:"+ADDITIONAL_MODULES.size());
			
			Iterator iterator = ADDITIONAL_MODULES.iterator();
			while(iterator.hasNext()){
				((LogUpdator)iterator.next()).init_connection(conn);
			}
		}
	}	
	
	@Override
	public void clear_connection(){
		
		if(ADDITIONAL_MODULES!=null){
			Iterator iterator = ADDITIONAL_MODULES.iterator();
			while(iterator.hasNext()){
				((LogUpdator)iterator.next()).clear_connection();
			}
		}
		
		// The groups were prepared on the old connection, so all are closed and the cache is
		// emptied; the next update on a list table builds a new group through getPpsGroup.
		Enumeration e = MASS_PPS_GRP_PPT.elements();
		MassPreparedStatementGroup PPS_GRP = null;
		
		while(e.hasMoreElements()){
			PPS_GRP = (MassPreparedStatementGroup)e.nextElement();
			
			if(log.isDebugEnabled()) 
				log.debug("[PPS_GRP:close]"+PPS_GRP.TABLE_LIST);
			
			if(PPS_GRP!=null){
				PPS_GRP.close();
				PPS_GRP=null;
			}
		}
		
		MASS_PPS_GRP_PPT.clear();	
	}
	
	@Override
	public String update(Object obj) throws Exception
	{
		// T_TYPE and T_CODE must be present: a missing one makes the equals calls below throw.
		Properties __LOG_DATA__ = (Properties)obj;
		
		String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");                   //TYPE
		String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");                   //CODE
		
		DomainUpdateBean domainBean = null;
		
		// One ScheduleTblBean per POST_ID is created on first sight and kept in the shared
		// schedule map, so later records of the same post update the same counters.
		ScheduleTblBean stBean = (ScheduleTblBean)JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID"));
		
		if(stBean==null){
			stBean = new ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
			JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID"),stBean);
		}
		
		String domain_key = "";
		boolean lock = false;
		
		MassPreparedStatementGroup PPS_GRP = this.getPpsGroup(EMS_CONNECTION, __LOG_DATA__.getProperty("LIST_TABLE"));
		
		try{
			
			// Domain statistics are skipped for the start record (code --) and when
			// StringUtil.isNull reports DOMAIN as absent; the key joins DOMAIN and T_DATE_YYYYMMDD
			// with an underscore, giving one bean per domain per day.
			if(!__T_CODE__.equals("--") && !StringUtil.isNull(__LOG_DATA__.getProperty("DOMAIN"))){
				domain_key = __LOG_DATA__.getProperty("DOMAIN")+"_"+__LOG_DATA__.getProperty("T_DATE_YYYYMMDD");
				
				domainBean = (DomainUpdateBean)JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.get(domain_key);
				
				if(domainBean==null){
					lock = true;
					
					domainBean = new DomainUpdateBean(__LOG_DATA__.getProperty("DOMAIN"),__LOG_DATA__.getProperty("T_DATE_YYYYMMDD"));
					
					JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.put(domain_key,domainBean);
				}
				
				domainBean.addCodeCnt("MASS",__T_CODE__);
				domainBean.addDur("MASS",__T_CODE__,__LOG_DATA__.getProperty("DELAY"));
			}
			
		}catch(Exception e){
			// Failures while counting domain statistics are only logged, so the status update
			// below still runs.
			log.error("error",e);
		}
		
		//__QUE_STEP__ 0 : 단발성 (예약없음), 0보다 크면 : 예약메세지
		int __QUE_STEP__ =0;
		// A missing or non-numeric STEP leaves the value at 0, so the record is treated as a
		// one-off send.
		try{__QUE_STEP__ = Integer.parseInt(__LOG_DATA__.getProperty("STEP"));}catch(Exception e){}
		
		//START
		if(__T_TYPE__.equals("54") && __T_CODE__.equals("--"))
		{
			// A queued or extended send (STEP not 0) records no start; only a one-off send updates
			// the start state and adds to the post's push count.
			if(__QUE_STEP__!=0) return "QUE OR EXT SEND";
			log.debug("__LOG_DATA__: {}", __LOG_DATA__);
			PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);
			stBean.addPush();
			return "START";
		}
		
		//SUCCESS CASE : 최종성공, 예약성공
		if(__T_TYPE__.equals("54") && __T_CODE__.equals("00"))
		{
			//예약성공 처리
			if(__QUE_STEP__>0)
			{
				eMsResultSet RS = null;
				try 
				{
					// For a queued retry the row's stored code is read into CURRENT_CODE first; no
					// row means there is nothing to update, and a stored 00 means the success was
					// already recorded, so it is not counted twice.
					RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
					
					if(!RS.next())
					{
						return "NO CURRENT DATA";
					}
					
					RS.putToMap(__LOG_DATA__,false);
					
					String curr = __LOG_DATA__.getProperty("CURRENT_CODE");
					
					if(curr.equals("00"))
					{
						//이미 성공 처리된 경우
						return "BEFORE SUCCESS AND NOW SUCCESS?";
					}
					
				} finally
				{ 
					if(RS!=null) RS.close();
				}
			}
			// Reached for one-off successes and for queued retries whose stored code was not 00.
			PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);

			if(__QUE_STEP__>0)
			{
				// A retry that now succeeds undoes the earlier failure: the count for the previous
				// error code (CURRENT_CODE) and the post's fail count each drop by one.
				stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
				stBean.minusFailCnt();
				return "QUE SUCCESS OK";
			}

			return "1ST OK";
		}
		else if(__T_TYPE__.equals("55") && __T_CODE__.equals("00"))
		{
			// Type 55 with code 00 is acknowledged without any update.
			return "OK";
		}
		
		//ERROR CASE : 최종실패, 예약실패
		if(__T_TYPE__.equals("55"))
		{
			//예약메세지 error분류처리
			if(__QUE_STEP__>0)
			{
				eMsResultSet RS = null;
				
				try {
					// For a queued error the stored code is loaded, so a repeat of the same error
					// code is skipped instead of being counted again.
					RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
					
					if(!RS.next()){
						return "NO CURRENT DATA";
					}
					
					RS.putToMap(__LOG_DATA__,false);
				}
				finally {
					if(RS!=null) RS.close();
				}
				
				//현재의 코드와 이전의 코드가 같은 경우 SKIP
				if(__T_CODE__.equals(__LOG_DATA__.getProperty("CURRENT_CODE")))
				{
					return "QUE SAME ERROR SKIP";
				}
			}
			
			log.info("__LOG_DATA__: {}", __LOG_DATA__);
			PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);
			
			//HARD BOUNCE ERROR의 경우 별도로 관리
			int T_CODE = Integer.parseInt(__LOG_DATA__.getProperty("T_CODE"));
			if(T_CODE <= 20) {
				try {
					int cnt = PPS_GRP.PPS_UPDATE_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__);
					if(cnt == 0)
						PPS_GRP.PPS_INSERT_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__);
				} catch (Exception e) {
					throw e;
				}
			}
		}
		else
		{
			// Any other type and code pair, such as type 54 with a code other than -- or 00,
			// changes nothing.
			return "NO UPDATE";
		}
		
		//error처리
		if(__QUE_STEP__>0)
		{
				stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
				stBean.addErrorCnt(__T_CODE__);
				return "QUE DEF ERROR OK";
		}
		else
		{
				stBean.addErrorCnt(__T_CODE__);
				stBean.addFailCnt();
				return "FIRST ERROR OK";
		}
	}
	
	/**
	 * Returns the cached group for the list table, building and caching it on first use; the
	 * connection passed in only matters when the group is created.
	 */
	private MassPreparedStatementGroup getPpsGroup(eMsConnection conn, String list_table) throws Exception{
		MassPreparedStatementGroup PPS_GRP = (MassPreparedStatementGroup)MASS_PPS_GRP_PPT.get(list_table);
		if(PPS_GRP==null){
			PPS_GRP = setPpsConn(conn, list_table);
			MASS_PPS_GRP_PPT.put(list_table, PPS_GRP);
		}
		
		return PPS_GRP;
	}
	
	private MassPreparedStatementGroup setPpsConn(eMsConnection conn, String list_table) throws Exception{
		
		log.debug("["+list_table+"] "+"Properties group Create !!");
		
		// Builds a statement group for the given list table and prepares it on the connection.
		MassPreparedStatementGroup pps_grp = new MassPreparedStatementGroup(list_table);
		pps_grp.create((eMsConnection)conn);
		
		return pps_grp;
	}
	
	/**
	 * Returns null for every send type.
	 */
	public LogUpdator getLogUpdator(String __SEND_TYPE__){
		return null;
	}
}

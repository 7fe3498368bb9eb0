/*
 * Overrides the parent's update so that type 54 with code 30, 38 or 37 runs the start update, any
 * other type 54 runs the success update, and type 55 other than "00" runs the error update and
 * adds to the schedule bean's error and fail counts. It reuses the parent's connection,
 * statement-group cache and schedule map, but keys schedule beans by POST_ID plus ":" plus
 * SERVER_ID. It reads no STEP, so there is no retry path and no domain counting.
 */
package jupiter.auto.log.updator;

import java.util.Properties;

import moon.logprocess.db.AutoPreparedStatementGroup;
import moon.logprocess.task.AutoAnalyzerMainTask;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;

public class AutoSendPushLogUpdatorPps extends AutoSendSepCodeLogUpdatorPps  
{
	private static final Logger log = LoggerFactory.getLogger(AutoSendPushLogUpdatorPps.class);
	
    public String
    update(Object obj)throws Exception
    {
          	Properties __LOG_DATA__ = (Properties)obj;
      
          	String  __T_TYPE__  = __LOG_DATA__.getProperty("T_TYPE"); 
          	String  __T_CODE__  = __LOG_DATA__.getProperty("T_CODE");
          	String serverId		= __LOG_DATA__.getProperty("SERVER_ID");
          	
          	// Keying by server as well as POST_ID keeps beans for one post on different servers
          	// apart in the map the parent keys by POST_ID alone.
          	ScheduleTblBean stBean = (ScheduleTblBean) AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID") + ":" + serverId);
        	if(stBean == null)
        	{
      	  		stBean =  new ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
      	  		stBean.setServerId(serverId);
      	  		AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID") + ":" + serverId,stBean);
        	}
        	
        	AutoPreparedStatementGroup PPS_GRP =  getPpsGroup(EMS_CONNECTION,__LOG_DATA__.getProperty("LIST_TABLE"));
    	
        	if(__T_TYPE__.equals("54") && (__T_CODE__.equals("30") || __T_CODE__.equals("38") || __T_CODE__.equals("37")))
            {
        		log.debug("__LOG_DATA__: {}",__LOG_DATA__);
        		PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);
                return "START";        
            }
        	
            else if (__T_TYPE__.equals("54"))
            {
            	PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);   
                return "1ST OK";        
            }
            else if(__T_TYPE__.equals("55") && __T_CODE__.equals("00"))
            {
              // A type 55 "00" record changes no row and no count.
              return "OK";
            }
            else if (__T_TYPE__.equals("55"))
            {
            	PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);
            	stBean.addErrorCnt(__T_CODE__);
				stBean.addFailCnt();
         
                return "FIRST ERROR OK";
            }
            
         return "NO UPDATE";
    }
    
    private AutoPreparedStatementGroup 
    getPpsGroup(eMsConnection conn, String list_table)throws Exception
    {
     // Groups are created once per LIST_TABLE on EMS_CONNECTION and shared with the parent through
     // AUTO_PPS_GRP_PPT, so the parent's clear_connection closes them too.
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

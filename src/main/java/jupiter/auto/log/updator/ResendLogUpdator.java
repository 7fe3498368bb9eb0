/*
 * Updates resend records by running a list of SQL statements chosen by T_TYPE and T_CODE: start
 * for type 54 "--", success for type 54 "00", and failure for every type 55 code; other records
 * return "NO UPDATE". The lists load once at class load, and a load failure ends the process.
 */
package jupiter.auto.log.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;

public class ResendLogUpdator extends LogUpdatorImpl
{
	private static final Logger log = LoggerFactory.getLogger(ResendLogUpdator.class);
	
	protected static List QUERY_UPDATE_START	= null;
	protected static List QUERY_UPDATE_SUCCESS		= null;
	protected static List QUERY_UPDATE_FAIL   = null;

	static
	{
		try
		{
			QUERY_UPDATE_START		= SqlManager.getMultiQuery("PERSONAL_RESEND","QUERY_UPDATE_START");
			QUERY_UPDATE_SUCCESS	= SqlManager.getMultiQuery("PERSONAL_RESEND","QUERY_UPDATE_SUCCESS");
			QUERY_UPDATE_FAIL		= SqlManager.getMultiQuery("PERSONAL_RESEND","QUERY_UPDATE_FAIL");
		}
	  catch (Exception e)
		{
		 log.error(e.getMessage());
	   System.exit(1);
		}
	}
	
	public ResendLogUpdator() 
	{
		super();
		setName("ResendLogUpdator");
		if(log.isDebugEnabled());
	}
	
	public String
	update(Object obj)throws Exception
	{
		Properties __LOG_DATA__ = (Properties)obj;
	
		String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
		String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");
		
		// T_TYPE and T_CODE must be present, or equals throws.
		if(__T_TYPE__.equals("54") && __T_CODE__.equals("--"))
		{
			executeUpdateList(QUERY_UPDATE_START,__LOG_DATA__);
		 
			return "START";
		}
		else if (__T_TYPE__.equals("54") && __T_CODE__.equals("00"))
		{

			executeUpdateList(QUERY_UPDATE_SUCCESS,__LOG_DATA__);
			
			return "SUCCESS OK";
			
		}
		else if(__T_TYPE__.equals("55"))
		{
			// obj is the same map as __LOG_DATA__, so every branch passes the record itself.
			executeUpdateList(QUERY_UPDATE_FAIL,obj);
			
			return "ERROR OK";
		}
		
		return "NO UPDATE";
	}
}

/*
 * Builds a one-off test spool for a post. setTaskProperty copies the task properties into
 * inherited fields and primes SPOOL_ANALYZER. makeSpoolFile reads one sample recipient row and
 * writes one spool line per token in TEST_LIST. makeSpoolInfo registers the resulting spool
 * description, and execute_Finish writes its path back to the database after a successful run.
 * Both SQL texts are loaded once in the static block and filled from a Properties map through
 * ${...} placeholders; TMP_STRING_BUFFER is shared by makeSpoolFile and execute_Finish and is
 * cleared before each use. setTaskProperty must run first, since the later steps read POST_ID,
 * TASK_PROPERTY and the analyzer settings it sets.
 */
package venus.spool.mass.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.mass.basic.MassBasicDefaultMappingGenerator;
import venus.spool.parallel.task.AbstractDbSpoolTask;

public class SingleTestSpoolTask extends AbstractDbSpoolTask
{
	private static final Logger	log	= LoggerFactory.getLogger(SingleTestSpoolTask.class);
    public static String QUERY_TEST_LIST_SAMPLING_QUERY = null;
    public static String QUERY_UPDATE_TEST_SPOOL_CONF = null;

	// 명령어 Argument 중.
    private String                  seq = null;

    /**
     * Runs once at class load; if either query cannot be loaded, the process exits with status 1,
     * so no task is built without its SQL.
     */
    static
    {
        try
        {
            QUERY_TEST_LIST_SAMPLING_QUERY = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_TEST_LIST_SAMPLING_QUERY");
            QUERY_UPDATE_TEST_SPOOL_CONF = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_UPDATE_TEST_SPOOL_CONF");
        }
        catch (Exception ex)
        {
        	log.error(ex.getMessage());
        	System.exit(1);
        }
    }
    
	public SingleTestSpoolTask() throws Exception
	{
		super();
	}
	
	public void setTaskProperty(Properties prop)
    {
		TASK_PROPERTY = prop;
		
		// POST_ID must be present in prop because it is concatenated below; the task ID appends
		// System.currentTimeMillis, so POST_ID "P1" at 1234 ms gives "P11234", distinct for each
		// run.
		POST_ID      = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE   = TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// SuperClass's Method.
		setTaskID(POST_ID.concat(String.valueOf(System.currentTimeMillis())));
    	setName(POST_ID + "_SingleTestSpoolTask"); 
    	
    	setSeq(TASK_PROPERTY.getProperty("SEQ"));

    	WORK_FILE_ID = POST_ID.concat("_real_test_").concat(Cal.getSerialDate());
    	
    	// These analyzer settings are the same for every test run; only the post ID and list table
    	// come from the task properties.
    	SPOOL_ANALYZER.setSendType("MTEST");
    	SPOOL_ANALYZER.setNextSpoolGenerate("N");
    	SPOOL_ANALYZER.setLimitDate("19000101");
    	SPOOL_ANALYZER.setPostID(POST_ID);
    	SPOOL_ANALYZER.setListTable(LIST_TABLE);
    	SPOOL_ANALYZER.setStep(0);
    }
	
	public void makeSpoolFile() throws Exception
	{
		String this_day  = Cal.getDayDate();
		// FileElement.CheckSubDirectory yields a per-day subdirectory of SPOOL_WORKING_DIRECTORY,
		// so each day's test spools are kept apart.
		String __WORK_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + "_test.spool";
		
		if(log.isDebugEnabled())
		{
			log.debug("spool filename:" + __WORK_FILE_NAME__);
		}
		
		openSpooler(__WORK_FILE_NAME__);

		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet base_rs   = null;
				
		// Any failure is parked in ex so the finally block can release the result set, statement
		// and spool file before rethrowing it.
		Exception ex = null;
		
		try
		{
			__EMS_EXEC_STATEMENT__ = EMS_CONNECTION.createStatement();
			
			TMP_STRING_BUFFER.setLength(0);
			// Fills the sampling query's ${...} placeholders from TASK_PROPERTY; the buffer is
			// cleared first because execute_Finish reuses it.
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_TEST_LIST_SAMPLING_QUERY, TASK_PROPERTY, "${", "}", true, false);
			
			base_rs = __EMS_EXEC_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());
			
			Properties prop = new Properties();
			
			// 샘플링 리스트에서 한라인 가져온다.
			if(base_rs.next())
			{
				// Only this first row is read: its member ID, name and mapping columns go into
				// prop and are reused for every test token.
				base_rs.putToMap(prop, true);
				String __TMP_SAMPLING_STRING__ = prop.getProperty("TOTAL_SPOOL_LINE");

			    // TEST_LIST is colon-separated, so "a:b:c" yields three tokens and, unless any are
			    // skipped, three spool lines.
			    List __TARGET_LIST__ = 
				StringUtil.toStringList(TASK_PROPERTY.getProperty("TEST_LIST"), ":", new LinkedList());
						
				if(__TARGET_LIST__ != null && __TARGET_LIST__.size() >= 1)
				{
					String _TARGET_TOKEN_ = null;
					Iterator iter = __TARGET_LIST__.iterator();
					
					while(iter.hasNext())
					{
						_TARGET_TOKEN_ = iter.next().toString();

						// A token flagged by StringUtil.isError produces no line but does not stop
						// the loop.
						if(StringUtil.isError(_TARGET_TOKEN_))
						{
							continue;
						}			
						
						SPOOL_ANALYZER.setTokenID(_TARGET_TOKEN_);
						SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
						SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
						// 리스트를 만든 ListMaker 의 헤더이면 그 리스트의 MAPPING 을 쓴다.
						SPOOL_ANALYZER.setMapping(DEFAULT_SINGLE_MAPPING_HEADER.equals(getMappingHeader()) ? __TMP_SAMPLING_STRING__ : prop.getProperty("SERIAL_MAPPING"));
					
						appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
					}	
				}
				else
				{
					// A missing or empty TEST_LIST and an empty sampling result both fail the task
					// instead of leaving an empty spool file.
					throw new RuntimeException("NO TEST LIST...");
				}				
			}
			else
			{
				throw new RuntimeException("NO SAMPLE LIST...");
			}
		}
		catch (Exception e)
		{
			ex = e;	
			
		}
		finally
		{
			try
			{
				// base_rs is still null when the query never ran; the exception that close then
				// throws is absorbed by the empty catch, so cleanup continues.
				base_rs.close();
			}
			catch (Exception ignore) {}
			
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
			
			// The spooler is closed on success and failure alike, so the file is finished before
			// any exception from the try block is rethrown.
			closeSpooler();
			
			if(ex != null)
			{
				throw ex;
			}
		}	
	}
	
	protected void addSpool(Properties prop) throws Exception
	{
		
	}
	
	/**
	 * Base-class finishing runs first. After a successful run, SEQ and the spool info path stored
	 * for POST_ID are written through QUERY_UPDATE_TEST_SPOOL_CONF. A failed update is logged and
	 * rethrown, with the statement recycled in the finally block.
	 */
	protected void execute_Finish(boolean success) throws Exception
	{
		super.execute_Finish(success);
		
		if(success)
		{
            eMsStatement stmt = null;
            
            try
            {
                stmt = EMS_CONNECTION.createStatement();
                Properties prop = new Properties();
                
                prop.setProperty("SEQ", getSeq());
                prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(POST_ID).getSpoolInfoPath());
                
                TMP_STRING_BUFFER.setLength(0);
                StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_TEST_SPOOL_CONF, prop, "${", "}", true, false);
                
                stmt.executeUpdate(TMP_STRING_BUFFER.toString());
            }
            catch (Exception e) 
            { 
            	log.error(getName(),e);
                throw e;
            }
            finally
            {
                EMS_CONNECTION.recycleStatement(stmt);
            }
		}
	}
	
    /**
     * @return Returns the seq.
     */
    public String getSeq() {
        return seq;
    }
    
    /**
     * @param value The seq to set.
     */
    public void setSeq(String value) {
        seq = value;
    }
    

    /**
     * Describes the files from makeSpoolFile and registers them under POST_ID + "_TEST_" + SEQ,
     * for example "P1_TEST_7". The spool delimiter comes from the system property spool.delimit
     * and the serial delimiter from SERIAL_DELIM, each defaulting to "|".
     */
    protected void makeSpoolInfo() throws Exception
    {
    	mailSpoolInfo = new SpoolInfo(); 

		mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));
		mailSpoolInfo.setMappingHeader(getMappingHeader());
		
		// spool file's delimit
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));

		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		
		if(value == null)
		{
			value = "|";
		}
			
		mailSpoolInfo.setSerialDelimit(value);
		
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_URL_LIST);
        
        if(log.isDebugEnabled())
        {   
        	log.debug("=================START test content ===================");
        }
    	// The generator derives the default key/value mapping from the whole TASK_PROPERTY set,
    	// and the result is attached to the spool info.
    	MassBasicDefaultMappingGenerator KEYVALUE_MAPPING_GENERATOR = new MassBasicDefaultMappingGenerator(); 
    	
    	KEYVALUE_MAPPING_GENERATOR.process(TASK_PROPERTY);
    	mailSpoolInfo.setDefaultMapping(KEYVALUE_MAPPING_GENERATOR.getMapOfDefaultMapping());
    	
    	if(log.isDebugEnabled())
        {   
        	log.debug("========================END===========================");
        }
    	String file_name = TASK_PROPERTY.getProperty("POST_ID") + "_TEST_" + TASK_PROPERTY.getProperty("SEQ");
		
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo, file_name);
    }
}

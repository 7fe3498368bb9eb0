/*
 * Builds a key-to-text substitution map for a scheduled task from one database query. process
 * stores the schedule properties and names the instance. It returns early, with no connection
 * taken, when AREA_ID is missing or "-". Otherwise it borrows a pooled connection and runs
 * exec_setKeyValueDefaultMapping, which expands the SQL template from the schedule properties and
 * stores column 1 as key and column 2 as value. Values starting with "URL:" are replaced by the
 * body FileElement reads for the rest of the string, decoded with the file-system charset. Callers
 * read the result through getMapOfDefaultMapping.
 */
package venus.spool.mass.basic;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.DefaultMappingGenerator;

public class MassBasicDefaultMappingGenerator extends Name implements DefaultMappingGenerator{

	private static final Logger log = LoggerFactory.getLogger(MassBasicDefaultMappingGenerator.class);
	/**
	 *	기본 매핑 조회 쿼리.
	 */
	protected static String QUERY_SELECT_MASS_KEY_VELUE_MAPPING_SQL		                = null;
    
	static{
		// The template is loaded once per class load and shared by every instance; each run
		// expands it into a fresh string, so the template itself is never changed.
		QUERY_SELECT_MASS_KEY_VELUE_MAPPING_SQL = SqlManager.getQuery("DEFAULT_MAPPING", "QUERY_SELECT_MASS_KEY_VELUE_MAPPING_SQL");
	};
	
	/**
	 *	사용할컨넥션.
	 */
	protected eMsConnection EMS_CONNECTION                                              = null;
	/**
	 *	테스크 기본 정보.
	 */
	protected Properties SCHEDULE_INFO                                                  = null;
	/**
	 *	기본매핑 결과 담음 ({치환자,내용}...)
	 */
	protected Map DEFAULT_MAPPPING_MAP		                                            = new Hashtable();
	/**
	 * 미리 할당해놓을 스트림
	 */
	protected ByteArrayOutputStream INNER_BYTE_ARRAY_STREAM                             = null;
	/**
	 *	미리 할당해놓을 스트링 저장소.
	 */
	protected StringBuffer TMP_STRING_BUFFER                                            = null;
    

    
	public MassBasicDefaultMappingGenerator(){
		super();
		
		// Allocated once per instance and reused for every "URL:" value; it is reset before each
		// use, so earlier content never leaks into the next value.
		INNER_BYTE_ARRAY_STREAM		                    = new ByteArrayOutputStream(1024);
	}
    
    protected void inner_init(Properties prop)throws Exception{
    	
        SCHEDULE_INFO                                   = prop;

        // String.valueOf keeps a missing POST_ID from failing here: the name becomes
        // "null_MassBasicDefaultMappingGenerator".
        setName(new StringBuilder(String.valueOf(SCHEDULE_INFO.getProperty("POST_ID"))).append("_MassBasicDefaultMappingGenerator").toString());        
    }
    
    /**
     * DefaultMapping Generate
     */
    public void process(Properties schedule_info)throws Exception{
        
        inner_init(schedule_info);

        //AREA_ID가 없으면 매핑하지 않는다.
        String area_id = SCHEDULE_INFO.getProperty("AREA_ID", "-");
                
        // The default "-" stands for a missing AREA_ID, so both absent and "-" leave the map
        // untouched.
        if(area_id.equals("-") || StringUtil.isNull(area_id)){
            return;
        }        
        
    	try {    
            log.debug(new StringBuilder(String.valueOf(getName())).append(" Request Connection").toString());            
            EMS_CONNECTION	                                = ConnectionPool.getConnection();
            log.debug(new StringBuilder(" Get Connetion ").append(EMS_CONNECTION.getName()).toString());            
    		
    	} 
    	catch (Exception e) {
    	    // On a failed borrow, any connection the field still holds is destroyed instead of
    	    // recycled, and the error goes back to the caller.
    	    if(EMS_CONNECTION != null){
    	    	EMS_CONNECTION.destroy();
    	    }
            log.debug(new StringBuilder(String.valueOf(getName())).append(" Request Connection Error").toString());                   
    	    throw e;
    	} 
    	try {			    
            // The buffer exists only while mapping runs and the finally block nulls it, so
            // exec_setKeyValueDefaultMapping must only be called from inside process.
            TMP_STRING_BUFFER                           = new StringBuffer(256);                        
        	//기본 매핑
            if(log.isDebugEnabled())
            	log.debug("exec_setKeyValueDefaultMapping START");            	
        	exec_setKeyValueDefaultMapping();
            if(log.isDebugEnabled())
            	log.debug("exec_setKeyValueDefaultMapping END");            	        		    
    	}
    	catch (Exception e) {                   
    	    throw e;
    	}
        finally {
            TMP_STRING_BUFFER                           = null;
            // The connection goes back to the pool whether mapping succeeds or fails. The map is
            // never cleared, so repeated calls on one instance add to or overwrite earlier
            // entries.
            EMS_CONNECTION.recycle();
            
        	//기본 매핑
            if(log.isDebugEnabled())
            	log.debug("default_mapping {}", DEFAULT_MAPPPING_MAP.toString());
    	}
    }
    
    
    /**
	 *	기본치환값을 돌려준다...
	 * @return
	 */
	public Map getMapOfDefaultMapping(){
		
		// Returns the live map rather than a copy, so later process calls on this instance change
		// what the caller holds.
		return DEFAULT_MAPPPING_MAP;
	}  


	/**
	 *	해시 매핑은 사용하지 않으므로 null을 돌려준다.
	 * @return
	 */
	public Map getMapOfDefaultHashMapping(){
		
		return null;
	}  

	
    /**
     *  테스크 기본 매핑정보를 셋한다.
     *
     *          key           value
     */
    protected void exec_setKeyValueDefaultMapping()throws Exception{
        
        eMsResultSet rs                           	 	= null;
        eMsStatement stmt	                            = null;
        
    	String __KEY_STRING__	                    	= null;
    	String __VALUE_STRING__	                    	= null;
        String __EXEC_TARGET_QUERY__                    = null;    
        
       	try{
       	    
       	    stmt	                                    = EMS_CONNECTION.createStatement();

            //쿼리 치환
            TMP_STRING_BUFFER.setLength(0);
            // Placeholders between "${" and "}" are filled from the schedule properties; for
            // example "${POST_ID}" with POST_ID "123" becomes "123" in the executed SQL.
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SELECT_MASS_KEY_VELUE_MAPPING_SQL, SCHEDULE_INFO,"${","}",true,false);
            __EXEC_TARGET_QUERY__                		= TMP_STRING_BUFFER.toString();	  
            
            if(log.isDebugEnabled())
            	log.debug("=======================query===========================\n"+ __EXEC_TARGET_QUERY__);	
            
            if(log.isDebugEnabled())
            	log.debug(new StringBuilder(String.valueOf(getName())).append(".setKeyValueDefaultMapping() exe query:").append(__EXEC_TARGET_QUERY__).toString());	
          	    
        	rs							                = stmt.executeQuery(__EXEC_TARGET_QUERY__);
        	
			if(log.isDebugEnabled())
				log.debug(new StringBuilder(String.valueOf(getName())).append(".setKeyValueDefaultMapping() exe query:[OK]").toString());	
			
        	// Rows are stored in result order, and Map.put means a later row with a duplicate key
        	// replaces the earlier value.
        	while(rs.next()) {
        
                // KEY
        	    __KEY_STRING__			                = rs.getString(1);

                // value
        		__VALUE_STRING__		 	        	= rs.getString(2);

        		if(log.isDebugEnabled())
        			log.debug("[KEY]"+__KEY_STRING__+"[VALUE]"+__VALUE_STRING__);	
        		
        		
        		// For "URL:/data/a.html", substring(4) passes "/data/a.html" to FileElement, and
        		// the key maps to that body instead of the literal text.
        		if(__VALUE_STRING__.startsWith("URL:")){
	                // Locking the shared per-instance stream keeps reset, fill and decode atomic
	                // if the same instance is used from several threads.
	                synchronized(INNER_BYTE_ARRAY_STREAM){
	                	
	                	//스트림 초기화
	                	INNER_BYTE_ARRAY_STREAM.reset();
	                	
	                	//내용을 채운다.
	                	FileElement.putFileBodyToStream(__VALUE_STRING__.substring(4),INNER_BYTE_ARRAY_STREAM);


	                	//파일 시스템 인코딩으로 문자열 변환해 저장
	             		DEFAULT_MAPPPING_MAP.put(__KEY_STRING__,    	INNER_BYTE_ARRAY_STREAM.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	             		
	                }
        		}
        		else{
        			
        			DEFAULT_MAPPPING_MAP.put(__KEY_STRING__,	__VALUE_STRING__);
        			
        		}
             
			} 		
        } 
        catch(Exception e) {              
			// The expanded query is logged with the error and rethrown, so process still reaches
			// its finally and recycles the connection.
			log.error(__EXEC_TARGET_QUERY__,e);
            throw e;
        }
        finally {              
            // rs is still null if createStatement or executeQuery failed; the empty catch absorbs
            // that and any close error, so the statement is always recycled.
            try { rs.close(); }                                         catch(Exception e) {}
            EMS_CONNECTION.recycleStatement(stmt);
        }                          	
    	
		if(log.isDebugEnabled())
			log.debug("setKeyValueDefaultMapping END");	
    }


}

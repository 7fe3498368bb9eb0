/*
 * Builds content for realtime sends by first loading the matching schedule row from the DB into
 * the given properties and then running the inherited initialization, tracking setup included. The
 * schedule query is loaded once per class and copied into each instance.
 */
package mercury.contents.auto.producer;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;

/**
 * <p>Description: 실시간 이메일 발송시 컨텐츠 Producer</p>
 */
public class RealtimeContentPD extends BasicContentPD {
	/**
	 * Constant <code>log</code>
	 */
	private static final Logger log = LoggerFactory.getLogger(RealtimeContentPD.class);
	/**
	 * Constant <code>QUERY_SELECT_SCHEDULE_INFO=null</code>
	 */
	protected static  String QUERY_SELECT_SCHEDULE_INFO = null;

	static{
		try{
			QUERY_SELECT_SCHEDULE_INFO = SqlManager.getQuery("COMMON","QUERY_SELECT_SCHEDULE_INFO");
		}catch(Exception e){
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	protected String INSTANCE_QUERY_SELECT_SCHEDULE_INFO=null;
	
	/**
	 * <p>Constructor for RealtimeContentPD.</p>
	 */
	public RealtimeContentPD() {
		super();
		INSTANCE_QUERY_SELECT_SCHEDULE_INFO = QUERY_SELECT_SCHEDULE_INFO;
	}

	/** {@inheritDoc} */
	protected void initProperty(Properties prop) throws Exception {
		// init_property runs first, so prop already holds the DB row when it is passed to the
		// inherited initialization.
		init_property(prop);
		super.initProperty(prop);
		// Replaces the name that the parent just set.
		setName(POST_ID+" 's RealtimeContentPD");
		log.isDebugEnabled();
	}


	// Loads the matching schedule row from the DB into prop.
	final void init_property(Properties prop) throws Exception {
		refreshDBConnection();
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet RS_SELECTED_SCHEDULE_INFO = null;
		try{
			__EMS_EXEC_STATEMENT__ = EMS_CONNECTION.createStatement();
			TMP_BUFFER.setLength(0);
			// ${key} placeholders in the query are filled from prop into TMP_BUFFER before
			// execution.
			StringConvertUtil.ConvertString(
				TMP_BUFFER,INSTANCE_QUERY_SELECT_SCHEDULE_INFO,prop,"${","}",true,false
			);
			RS_SELECTED_SCHEDULE_INFO = __EMS_EXEC_STATEMENT__.executeQuery(TMP_BUFFER.toString());

			// Only the first row is copied into prop. No row is treated as an error.
			if(RS_SELECTED_SCHEDULE_INFO.next()){
				RS_SELECTED_SCHEDULE_INFO.putToMap(prop,false);
			}else{
				throw new RuntimeException("NO SCHEDULE INFO=>"+prop.toString());
			}
			
		}catch(Throwable e){
			// Every failure, the missing-row case included, becomes a plain Exception with only
			// the text.
			throw new Exception(e.toString());
		}finally{
			// The statement goes back to the connection whether or not the query succeeded.
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
		}
	}
}

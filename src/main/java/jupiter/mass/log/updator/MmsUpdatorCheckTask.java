/*
 * A periodic task that finds the list tables returned by the MMS list-table query for the
 * configured channel type and reads an ID range for each. It splits that range into chunks and
 * hands each chunk to a new task of the class named by update.class.name. init must be called with
 * the configuration first; execute_initiate takes a pooled connection and statement, execute uses
 * them, and release_Resource returns them. getThreadInfo and divideCeil do the chunking, producing
 * at most ten chunks per table, cut from the top of the range downward.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.AlreadyRegistTaskException;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;

public class MmsUpdatorCheckTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(MmsUpdatorCheckTask.class);

	/**
	 * Configuration defaults, overwritten by init; ONE_THREAD_CNT is the target number of IDs per
	 * chunk.
	 */
	private static String MAX_THREAD_SIZE = "10";
	private static String ONE_THREAD_CNT = "1000";
	private static String CHANNEL_TYPE = "";
	private static String UPDATE_CLASS_NAME = "";

	public static String QUERY_SELECT_TARGET_RANGE = null;
	public static String QUERY_SELECT_TARGET_MMS_LIST_TABLE = null;
	
	static {
		// Missing query texts stop the process with status 1 at class load.
		try {
			QUERY_SELECT_TARGET_RANGE		= SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_RANGE");
			QUERY_SELECT_TARGET_MMS_LIST_TABLE	= SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_MMS_LIST_TABLE");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Runs as an interval task; the name carries a serial date stamp and is refreshed on each
	 * execute_initiate.
	 */
	public MmsUpdatorCheckTask()
	{
		super(TYPE_INTERVAL);
		
		setName("MmsUpdatorCheckTask_at_".concat(Cal.getSerialDate()));
		setTaskID("MmsUpdatorCheckTask");
	}
	
	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties)tmp;
		// Reads the chunk size, thread count, channel type (default PU) and the task class to
		// spawn; with an empty class name, task creation fails for each chunk and is only logged.
		ONE_THREAD_CNT = prop.getProperty("one.thread.cnt", "1000");
		MAX_THREAD_SIZE = prop.getProperty("max.thread.size", "10");
		CHANNEL_TYPE = prop.getProperty("channel.type", "PU"); 
		UPDATE_CLASS_NAME = prop.getProperty("update.class.name", "");
	}

	protected eMsConnection EMS_CONNECTION = null;
	protected eMsStatement __SELECT_SEARCH_STATEMENT__ = null;

	@Override
	public void execute_initiate() throws Exception {
		
		setName("MmsUpdatorCheckTask_at_".concat(Cal.getSerialDate()));
		
		if(log.isDebugEnabled()) 
			log.info("MmsUpdatorCheckTask_START");
		
		// If creating the statement fails, the connection is recycled and one more pooled
		// connection is tried; a second failure is thrown to the caller.
		EMS_CONNECTION = ConnectionPool.getConnection();
		
		try {
			__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
		} catch(Exception e) {
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = ConnectionPool.getConnection();
			__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
		}	
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("{} Request Connection Error", this.getName());
		log.error(this.getName(),thw);	
	}

	@Override
	public void release_Resource() {
		// The statement is handed back before the connection it belongs to is recycled.
		if(EMS_CONNECTION!=null){
			EMS_CONNECTION.recycleStatement(__SELECT_SEARCH_STATEMENT__);
			EMS_CONNECTION.recycle();
		}
	}

	@Override
	public void execute() throws Exception {

		eMsResultSet __RESULT_OF_TARGET_RANGE = null;
		eMsResultSet __SMS_LIST_TABLE = null;
		Properties TARGET_RANGE_INFO = new Properties();
		Hashtable info = null;
		
		Properties tValue = new Properties();

		try{
			tValue.setProperty("CHANNEL_TYPE", CHANNEL_TYPE);
			// The channel type is passed as the parameter map, with ${ and } as markers; tValue is
			// then cleared and reused to collect table names.
			__SMS_LIST_TABLE = __SELECT_SEARCH_STATEMENT__.executeQuery(QUERY_SELECT_TARGET_MMS_LIST_TABLE, tValue, "${", "}");
			tValue.clear();
			
			while(__SMS_LIST_TABLE.next()){
				// When both columns name the same table, it is stored once under LIST_TABLE;
				// otherwise the whole row is merged in with putToMap. Because tValue is keyed, a
				// later row that writes the same key replaces an earlier one, and the remaining
				// values become the tables to process.
				if(__SMS_LIST_TABLE.getString("LIST_TABLE1").equals(__SMS_LIST_TABLE.getString("LIST_TABLE2"))) {
					tValue.setProperty("LIST_TABLE", __SMS_LIST_TABLE.getString("LIST_TABLE1").toString());
				} else {
					__SMS_LIST_TABLE.putToMap(tValue, false);
				}
			}
			
			// th_id numbers the tables that produce chunks, starting at 1; it advances only for a
			// table whose TO_CNT is above 0.
			int  th_id = 1;
			
			Iterator iter = tValue.values().iterator();
			while(iter.hasNext()){
				
				String smsListTable = iter.next().toString();
				
				info = new Hashtable();
				info.put("SMS_LIST_TABLE", smsListTable);
				TARGET_RANGE_INFO = new Properties();
				
				__RESULT_OF_TARGET_RANGE = __SELECT_SEARCH_STATEMENT__.executeQuery(QUERY_SELECT_TARGET_RANGE, info,"${","}");
				
				// All rows of the range query are merged into one Properties, so MIN_ID, MAX_ID
				// and TO_CNT come from the last row holding each key.
				while(__RESULT_OF_TARGET_RANGE.next()){
					__RESULT_OF_TARGET_RANGE.putToMap(TARGET_RANGE_INFO, false);
				}
				
				if(TARGET_RANGE_INFO.size() > 0){
					// A table with no range row or a TO_CNT of 0 starts no tasks; when one chunk's
					// task fails, the error is logged and the remaining chunks still run.
					if(Integer.parseInt(TARGET_RANGE_INFO.getProperty("TO_CNT")) > 0){					
						info = getThreadInfo(TARGET_RANGE_INFO.getProperty("MIN_ID"), TARGET_RANGE_INFO.getProperty("MAX_ID"), smsListTable, th_id++);						
						Enumeration myEnum = info.elements();						
						while(myEnum.hasMoreElements()){
							TARGET_RANGE_INFO = (Properties)myEnum.nextElement();
							try{
								log.debug("TEST {}", TARGET_RANGE_INFO.toString());
								this.execute_createTask(TARGET_RANGE_INFO);
							}catch(Exception e){
								log.error("POOL FLUSH EXCEPTION",e);
							}
						}
					}
				}
				else
					log.info("no data skip .....[OK]");
			}
			
		} catch (Exception e) {
			log.error("MMS update error", e);
			throw e;
		} finally {
			try {
				if (__RESULT_OF_TARGET_RANGE != null)
					__RESULT_OF_TARGET_RANGE.close();
			} catch (Exception e) {	}
		}

		if(log.isDebugEnabled()) 
			log.debug("START is execute execute_createTask method...[OK]");
	
	}
	
	/**
	 * Synchronized and followed by a 500 ms pause, so tasks start one at a time with a gap between
	 * them. A task that is already registered is skipped, and other failures are logged without
	 * stopping the caller's loop.
	 */
	private synchronized void execute_createTask(Properties info) throws Exception {
		try{
			try {
				
				Task make_info = (Task)getInstance(UPDATE_CLASS_NAME);
				make_info.setTaskProperty(info);
				TaskManager.executeTask(make_info);
				
				try { Thread.sleep(500); } catch(Exception e){}
				
			} catch (AlreadyRegistTaskException e) {
				log.error("AlreadyRegistTaskException is skip");
			} catch (Exception e){
				log.error(this.getName(),e);
			}
		} catch(Exception e){
			log.error(e.getMessage());
			throw e;
		}		
	}
	
	
	/**
	 * Splits MIN_ID..MAX_ID into chunks keyed by index. With min 1, max 2501 and 1000 per chunk,
	 * the range is 2500, which gives 3 chunks: 2501-1501, 1501-501 and 501-1. The last chunk
	 * always ends at min, and neighbouring chunks share a boundary ID. Past ten chunks, the count
	 * is held at 10 and the chunk size grows instead: a range of 25000 gives 10 chunks of 2500.
	 */
	public static Hashtable getThreadInfo(String min, String max, String listTable, int th_id) throws Exception{
		
		int oneThreadCnt = Integer.parseInt(ONE_THREAD_CNT);
		int threadSize = 1;
		long maxSeq = Long.parseLong(max);
		long minSeq = Long.parseLong(min);
		// The difference is cast to int, so max minus min must fit in an int.
		int range = (int)(maxSeq-minSeq);
		
		long maxVal = 0;
		long minVal = 0;
		
		Properties info = null;
		Hashtable selectInfo = new Hashtable();
		
		int remain = range;
		
		log.info("range ==> {}", range);
		
		threadSize = divideCeil(remain, oneThreadCnt);
		if (threadSize > 10)
		{
			threadSize = 10;
			oneThreadCnt = divideCeil(remain, threadSize);
		}
		
		log.info("threadSize ==> {}", threadSize);
		log.info("oneThreadCnt ==> {}", oneThreadCnt);
		
		// A single chunk covers the whole range, keyed 1 with THREAD_ID set to th_id; this branch
		// also covers a range of 0, where divideCeil gives 0 chunks.
		if(threadSize == 1 || maxSeq == minSeq)
		{
			info = new Properties();
			info.setProperty("MAX_ID", Long.toString(maxSeq));
			info.setProperty("MIN_ID", Long.toString(minSeq));
			info.setProperty("SMS_LIST_TABLE", listTable);
			info.setProperty("THREAD_ID", Integer.toString(th_id));
			selectInfo.put("1",info);
			
		}
		else
		{
			for(int i=0; i< threadSize; i++) {
				info = new Properties();
				maxVal = maxSeq - (oneThreadCnt * i);				
				if(i+1 == threadSize)
					minVal = minSeq;				
				else
					minVal = maxVal - oneThreadCnt;
				
				info.setProperty("MAX_ID", Long.toString(maxVal));
				info.setProperty("MIN_ID", Long.toString(minVal));
				info.setProperty("SMS_LIST_TABLE", listTable);
				// Chunk THREAD_IDs take the form th_id_i, for example 2_0 and 2_1 for the second
				// table that has data.
				info.setProperty("THREAD_ID", th_id + "_" + i);
				log.info("info : {}", info.toString());
				selectInfo.put(Integer.toString(i), info);
			}	
		}
		
		return selectInfo;
	}
	
	public Object getInstance(String className) throws Exception{
		// Creates the named class through its no-argument constructor.
		return Class.forName(className).newInstance();
	}
	
	/**
	* 나눈 값을 올림
	* ex) dividend= 124, divisor=2, return=62
	* ex) dividend= 125, divisor=2, return=63
	* 
	* @param dividend the numerator
	* @param divisor the divisor
	* @return Integer
	*/
	public static int divideCeil(int dividend, int divisor) {
	     int temp = 0;
	     try {
	         // Intended for a non-negative dividend and a positive divisor; a zero divisor makes
	         // the remainder step throw ArithmeticException, which is caught and returns 0.
	         float remainder = dividend % divisor;
	         if (remainder != 0)
	             temp = (dividend / divisor) + 1;
	         else
	             temp = dividend / divisor;

	     } catch(Exception e) {
	         return 0;
	     }
	     return temp;
	}

}

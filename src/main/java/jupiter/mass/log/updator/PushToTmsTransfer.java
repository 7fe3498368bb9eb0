/*
 * Copies push send-result rows from an external push database into the local log table as a
 * scheduled interval task. Each run opens a pooled local connection and an external connection
 * built from the push.db.* properties, then calls update_process. Under the "push" switching lock,
 * update_process repeatedly compares the local and external maximum IDs and batch-inserts the
 * external query's rows locally until the two line up or 20 rounds pass. Both connections and the
 * shared statement fields are per-run state, filled by execute_init and released by
 * releaseResource in execute's finally.
 */
package jupiter.mass.log.updator;

import java.sql.PreparedStatement;
import java.util.Properties;

import jupiter.mass.log.updator.sync.SwitchingFactory;
import jupiter.mass.log.updator.sync.SwitchingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;

public class PushToTmsTransfer extends Task {
	private static final Logger log = LoggerFactory.getLogger(PushToTmsTransfer.class);
	/**
	 * Built once per class load from the push.db.* system properties; every run's external
	 * connection is obtained with it.
	 */
	private static ConnectInfo TARGET_CONNECT_INFO = null;
	static {
		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("push.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("push.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("push.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("push.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("push.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("push.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("push.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("push.db.in.charset"));
	}

	/**
	 * Shared by both insert methods, which are synchronized on the instance so only one of them
	 * uses it at a time; each reassigns and closes it.
	 */
	private eMsPreparedStatement PSTMT = null;
	protected eMsConnection LOCAL_CONNECTION = null;
	private eMsConnection EX_PUSH_CONNECTION = null;// connection pool 적용
	/**
	 * Created in execute_init and reused by every round of update_process, which closes it in its
	 * finally.
	 */
	private eMsStatement MODULE_PUSH_SELECT_STMT = null;
	private String QUERY_TARGET_PUSH_RESULT_QUERY = null;// external push_query

	private String INSERT_TMS_SENDED_LOG = null;
	private String LOCAL_MAX_PUSH_LOG_ID=null;
	private String EXTERNAL_MAX_PUSH_LOG_ID=null;
	/**
	 * Read by waiting as the previous external maximum; starts at zero.
	 */
	private int preExternalMaxValue=0;
	/**
	 * Countdown used by waiting when the external maximum has barely grown.
	 */
	private int intervalCount=5;
	public PushToTmsTransfer() {
		// Runs as an interval task; the task ID gets the creation time in milliseconds appended.
		super(TYPE_INTERVAL, 2L);
		this.setName("PushToTmsTransfer");
		this.setTaskID("PushToTmsTransfer" + System.currentTimeMillis());
		// The four SQL texts are loaded once here from the MASS_UPDATE group and reused on every
		// run.
		LOCAL_MAX_PUSH_LOG_ID=SqlManager.getQuery("MASS_UPDATE","LOCAL_MAX_PUSH_LOG_ID");
		EXTERNAL_MAX_PUSH_LOG_ID=SqlManager.getQuery("MASS_UPDATE","EXTERNAL_MAX_PUSH_LOG_ID");
		QUERY_TARGET_PUSH_RESULT_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_RESULT_QUERY"); // external push_query
		INSERT_TMS_SENDED_LOG = SqlManager.getQuery("MASS_UPDATE", "INSERT_TMS_SENDED_LOG");
	}

	/**
	 * Any Throwable from setup or copying is logged and swallowed so the scheduler is not
	 * disturbed, and the finally still releases whatever connections were opened.
	 */
	@Override
	public void execute() {
		if (log.isDebugEnabled())
			log.debug("CALL PushToTmsTransfer===> execute()");
		try {
			execute_init();
			execute_main();
		} catch (Throwable thw) {
			log.error("CALL " + "execute() ERROR", thw);
			thw.printStackTrace();
			return;
		} finally {
			releaseResource();
		}
	}

	protected void execute_init() throws Throwable {
		if (log.isDebugEnabled())
			log.debug("CALL PushToTmsTransfer===> execute_init()");
		LOCAL_CONNECTION = ConnectionPool.getConnection();
		// The external connection comes from the pool keyed by the push.db.* settings, separate
		// from the default local connection.
		EX_PUSH_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);
		MODULE_PUSH_SELECT_STMT = EX_PUSH_CONNECTION.createStatement();
	}

	protected void releaseResource() {
		if (log.isDebugEnabled())
			log.debug("CALL PushToTmsTransfer===> releaseResource()");
		// The null checks let this run after execute_init failed partway. The local connection
		// goes back to the pool, and the external one is closed.
		if (LOCAL_CONNECTION != null)
			LOCAL_CONNECTION.recycle();
		if (EX_PUSH_CONNECTION != null)
			EX_PUSH_CONNECTION.close();
	}

	/**
	 * Only Exception is caught here, so an Error thrown while copying reaches execute's handler
	 * instead.
	 */
	protected void execute_main() throws Throwable {
		try {
			if (log.isDebugEnabled())
				log.debug("CALL PushToTmsTransfer===> " + "execute_main()"); 
			this.update_process("TB_SEND_QUE_LOG");
		} catch (Exception e) {
			log.error("execute_main", e);
		}
	}

	/**
	 * Row-by-row variant: each row executes immediately, and the first failing row makes the
	 * method return 0 even though earlier rows were already executed.
	 */
	public synchronized int singlePushSendLogToTmsRepository(eMsResultSet rs) throws Exception {
		int insertedCount = 0;

		try {
			PSTMT = LOCAL_CONNECTION.prepareStatement(INSERT_TMS_SENDED_LOG, "${", "}");
			int count = 0;
			while (rs.next()) {
				try {
					Properties p = new Properties();
					rs.putToMap(p, false);
					PSTMT.executeQuery(p);
					insertedCount = ++count;
				} catch (Exception e) {
					log.error("pushSendLogToTmsRepository", e);
					return 0;
				}
			}
		} catch (Exception e) {
			log.error("pushSendLogToTmsRepository_finish ", e);
			return 0;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) { 
			}
			try {
				if (PSTMT != null)
					PSTMT.close();
			} catch (Exception e) {
			}
		}
		return insertedCount;
	}

	/**
	 * Collects every row into one batch on the local connection with autocommit off. It returns
	 * the count worked out by getBatchResultCnt, or 0 if a row cannot be added.
	 */
	public synchronized int pushSendLogToTmsRepository(eMsResultSet rs) throws Exception {
		int insertedCount = 0;
		try {
			LOCAL_CONNECTION.setAutoCommit(false);
			PSTMT = LOCAL_CONNECTION.prepareStatement(INSERT_TMS_SENDED_LOG, "${", "}");
			int count = 0;
			while (rs.next()) {
				try {
					Properties p = new Properties();
					rs.putToMap(p, false);
					// Each row's columns are copied into Properties by name so the ${...}
					// placeholders of the insert SQL can be filled from them.
					PSTMT.addBatchLong(p);
					count++;
				} catch (Exception e) {
					log.error("pushSendLogToTmsRepository", e);
					e.printStackTrace();
					return 0;

				}
			}
			insertedCount += getBatchResultCnt(PSTMT.executeBatch());
			if (log.isDebugEnabled())
				log.debug("External Push select Count[" + count + "] Local Insert Count [" + insertedCount + "]");
		} catch (Exception e) {
			// A batch failure rolls back and returns 0. The finally below still runs commit and
			// restores autocommit unless closing throws first.
			LOCAL_CONNECTION.rollback();
			log.error("pushSendLogToTmsRepository_finish ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (PSTMT != null)
					PSTMT.close();
			} catch (Exception e) {
				log.error("pushSendLogToTmsRepository_finally ", e);
				throw e;
			}
			LOCAL_CONNECTION.commit();
			LOCAL_CONNECTION.setAutoCommit(true);
		}
		return insertedCount;
	}

	/**
	 * Sums JDBC batch results: SUCCESS_NO_INFO counts as one row, EXECUTE_FAILED is logged and
	 * counts as none, and any other value adds its row count. For example, [1, SUCCESS_NO_INFO,
	 * EXECUTE_FAILED, 2] gives 1+1+0+2 = 4.
	 */
	private static int getBatchResultCnt(int[] updates) {
		int tmpCnt = 0;
		for (int i = 0; i < updates.length; i++) {
			if (updates[i] == PreparedStatement.SUCCESS_NO_INFO) {
				tmpCnt++;
			} else if (updates[i] == PreparedStatement.EXECUTE_FAILED) {
				log.error("Push Result Insert Fail Position[" + i + "]");
				if (log.isDebugEnabled())
					log.debug("Push Result Insert Fail Position[" + i + "]");
			} else {
				tmpCnt += updates[i];
			}
		}
		return tmpCnt;
	}

	/**
	 * The table name, the local max as ID and the external max as MAX_ID are held in one
	 * Properties object. That object fills the ${...} placeholders of the external query each
	 * round.
	 */
	public void update_process(String list_table) throws Exception {
		eMsResultSet modulePushResult = null;
		Properties prePushSendResultValue=new Properties();
		SwitchingService switching = null;
		try {
			prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
			String localMax="";
			String externalMax="";
			
			// The "push" switching lock is held while copying and released on both normal exits
			// from the loop, and in finally when a round fails.
			switching=SwitchingFactory.getSwitchingFactory().getInstance("push");

			switching.doLock();
			
			// copy external push results in at most 20 rounds, until the local log catches up
			for (int i=0;i<20;i++) {
				// Both maxima are read again every round, so rows inserted in the previous round
				// move the local value forward.
				localMax=this.getLocalPushLogMaxId();
				prePushSendResultValue.setProperty("ID", localMax);
				externalMax=this.getExternalPushLogMaxId();
				prePushSendResultValue.setProperty("MAX_ID", externalMax);
				// Copying stops once the local max is one above the external max. For example,
				// local "101" and external "100" give 101-1 = 100, so the method returns before
				// querying.
				if((Long.parseLong(localMax)-1 == Long.parseLong(externalMax))) {
					log.debug("external Push data(MAX_ID="+externalMax+") --> local push log(MAX_ID="+(Long.parseLong(localMax)-1)+")");
					switching.unLock();
					return;
				}

				modulePushResult = MODULE_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_RESULT_QUERY,
						prePushSendResultValue, "${", "}");
				
				// This call closes the result set it is given, so each round's result set is
				// closed before the next query replaces it.
				pushSendLogToTmsRepository(modulePushResult);
			}
			// Reached after 20 rounds without the IDs lining up; the next scheduled run carries on
			// from the new local max.
			switching.unLock();
			log.debug("external Push data(MAX_ID="+externalMax+") --> local push log(MAX_ID="+localMax+"-1 )");
		} catch (Exception e) {
			e.printStackTrace();
			log.debug("Exception external Push data --> local push log ="+e.toString());
			log.error("execute_main", e);
		} finally {
			// Cleanup errors are only logged, so a failing close cannot hide the outcome of the
			// copy.
			try {
				if (switching != null)
					switching.unLock();
				prePushSendResultValue.clear();
				if (modulePushResult != null)
					modulePushResult.close();
				if (MODULE_PUSH_SELECT_STMT != null)
					MODULE_PUSH_SELECT_STMT.close();
				if(LOCAL_CONNECTION!=null)
					LOCAL_CONNECTION.setAutoCommit(true);
			} catch (Exception e) {
				log.error("execute_main", e);
			}
		}
	}

	/**
	 * If the external max grew by less than 2 since preExternalMaxValue, it counts intervalCount
	 * down and returns false only on the call that brings it to exactly 0. For example, from 5,
	 * the fifth such call returns false. Otherwise it returns false when the external max is more
	 * than 10000 ahead of the local max.
	 */
	private boolean waiting(int localMax, int externalMax) {

		if (externalMax - preExternalMaxValue < 2) {
			intervalCount--;
			if (intervalCount != 0) {
				return true;
			}
			return false;
		}

		if (externalMax - localMax > 10000) {
			return false;
		}
		return true;
	}

	/**
	 * Each call makes a new statement, which getPushLogMaxId closes after reading.
	 */
	private String getLocalPushLogMaxId() throws Exception {
		eMsStatement statement = null;
		statement = LOCAL_CONNECTION.createStatement();
		return getPushLogMaxId(statement, LOCAL_MAX_PUSH_LOG_ID);
	}
	
	private String getExternalPushLogMaxId() throws Exception {
		eMsStatement statement = null;
		statement = EX_PUSH_CONNECTION.createStatement();
		return getPushLogMaxId(statement, EXTERNAL_MAX_PUSH_LOG_ID);
	}
	
	private String getPushLogMaxId(eMsStatement statement, String sql) throws Exception {
		eMsResultSet localResultSet = null;
		// If the query returns no row the ID defaults to "1", so an empty local log matches only
		// an external max of 0 in update_process.
		String id = "1";
		try {
			localResultSet = statement.executeQuery(sql);
			if (localResultSet.next()) {
				id = localResultSet.getString("ID");
			}
		} catch (Exception e) {
			// Errors are logged under the task name and rethrown, so update_process abandons the
			// copy; both closes below still run.
			log.error(this.getName(), e);
			throw e;
		} finally {
			try {
				if (localResultSet != null) {
					localResultSet.close();
				}
			} catch (Exception e) {
			}
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
			}
		}
		return id;
	}

	@Override
	public void release_Resource() {
	}

	@Override
	public void execute_initiate() throws Exception {
		// Renames the task with the current serial date each time it is initiated.
		this.setName("PushToTmsTransfer_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("init error", thw);
	}
}

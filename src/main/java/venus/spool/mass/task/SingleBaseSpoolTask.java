/*
 * Runs a one-to-one mass send task that reads target rows with a shared select query and composes
 * one spool line per row. The select, status and update queries are loaded once per class from the
 * WINDFORCE_COMMON query set into static fields. setTaskProperty copies the job's properties into
 * inherited fields and into the shared spool analyzer. execute_Startup refuses to run unless the
 * job's stored status equals startTaskState, addSpool handles each row, and execute_Finish records
 * spool configuration paths before writing the end state. Subclasses override setTaskProperty to
 * swap the select query, the analyzer settings and the three state codes.
 */
package venus.spool.mass.task;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.parallel.task.AbstractDbSpoolTask;

public class SingleBaseSpoolTask extends AbstractDbSpoolTask {
	private static final Logger log = LoggerFactory.getLogger(SingleBaseSpoolTask.class);
	/**
	 * Every statement in this list runs, in order, on each state update, filled from
	 * TASK_PROPERTY.
	 */
	protected static List QUERY_UPDATE_STATE_INFO = null;
	protected static String QUERY_SELECT_ONE_TO_ONE_LIST = null;
	protected static String QUERY_CHECK_STOP_FLAG = null;
	protected static String QUERY_UPDATE_SPOOL_CONF = null;
	protected static String QUERY_CHECK_STATUS = null;
	protected static String QUERY_UPDATE_PARALLEL_SPOOL_CONF = null;

	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;

	/**
	 * State codes checked at startup and written at finish; subclasses replace them in
	 * setTaskProperty, so that override must run before execute_Startup.
	 */
	protected String startTaskState = "91";
	protected String endSuccessTaskState = "30";
	protected String endFailTaskState = "96";
	
	static {
		// If a lookup throws, the error is only logged, and that query and every one after it in
		// this block stay null.
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_INFO");
        	QUERY_SELECT_ONE_TO_ONE_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_ONE_TO_ONE_LIST");
        	QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_CHECK_STOP_FLAG");
        	QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_UPDATE_SPOOL_CONF");
        	QUERY_CHECK_STATUS = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_CHECK_STATUS");
        	QUERY_UPDATE_PARALLEL_SPOOL_CONF = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_UPDATE_PARALLEL_SPOOL_CONF");
		} catch (Exception ignore) {
			log.error(ignore.getMessage());
		}
	}
	public SingleBaseSpoolTask() throws Exception {
	}
	

	/**
	 * Must be called before the task runs, because it fills the fields execute_Startup and
	 * execute_Finish read. POST_ID must be present, since WORK_FILE_ID is built by concatenating
	 * onto it.
	 */
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = prop.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = prop.getProperty("LIST_TABLE");
		AB_ID = prop.getProperty("AB_ID");
		REAL_POST_ID = prop.getProperty("REAL_POST_ID");
		setTaskID(POST_ID);
		setName(POST_ID+"_SingleBaseSpoolTask");
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_ONE_TO_ONE_LIST;
		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		APPEND_TOTAL_SPOOL = true;
		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;
		// The post ID, then _real_one_, then Cal.getSerialDate(); post P1 gives P1_real_one_
		// followed by that serial.
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
		SPOOL_ANALYZER.setSendType("MASS");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// Without QUE_CLOSE_DATE the limit date defaults to Cal.getAddDayDate(1).
		SPOOL_ANALYZER.setLimitDate(prop.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(0);
	}

	/**
	 * The row's token, member ID, name and mapping are set on the shared analyzer just before
	 * composing, so each composed line carries this row's values. The mapping is the one the spool
	 * header names: TOTAL_SPOOL_LINE under the default header, the list's own MAPPING (SERIAL_MAPPING)
	 * under the header of the list maker that made the list at this send.
	 */
	protected void addSpool(Properties prop) throws Exception {
		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setMapping(prop.getProperty(DEFAULT_SINGLE_MAPPING_HEADER.equals(getMappingHeader()) ? "TOTAL_SPOOL_LINE" : "SERIAL_MAPPING"));
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}
	
	protected void updateTaskState(String __TYPE__, String __STATE__) {
		// Passes StateUpdate as the message.
		updateTaskState(__TYPE__, __STATE__,"StateUpdate");
	}

	/**
	 * Stores the state in TASK_PROPERTY as UPDATE_JOB_STATUS, then fills the ${...} placeholders
	 * of each state-update statement from TASK_PROPERTY and executes it on a pooled connection.
	 * Failures are logged, not thrown, so a caller cannot tell whether the state was written.
	 */
	protected void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__) {
		TASK_PROPERTY.setProperty("UPDATE_JOB_STATUS", __STATE__);
		eMsConnection emsConnection = null;
		eMsStatement stmt = null;
		try {
			String query;
			emsConnection = ConnectionPool.getConnection();
			stmt = emsConnection.createStatement();
			// The list comes from a static field shared by every task, so iteration and conversion
			// run under a lock on it.
			synchronized (INSTANCE_QUERY_UPDATE_STATE_INFO) {
				Iterator iter = INSTANCE_QUERY_UPDATE_STATE_INFO.iterator();
				while (iter.hasNext()) {
					query = iter.next().toString();
					TMP_STRING_BUFFER.setLength(0);
					StringConvertUtil.ConvertString(TMP_STRING_BUFFER, query, TASK_PROPERTY, "${", "}", true, false);
					stmt.executeUpdate(TMP_STRING_BUFFER.toString());
				}
			}
		} catch (Exception e) {
			log.error(getName(), e);
		} finally {
			// Statement and connection go back to the pool even when an update fails; if
			// getConnection failed there is nothing to return.
			if (emsConnection != null) {
				emsConnection.recycleStatement(stmt);
				emsConnection.recycle();
			}
		}
	}

	/**
	 * Looks up the job row through QUERY_CHECK_STATUS and throws unless JOB_STATUS equals
	 * startTaskState; a missing row leaves status empty in the message.
	 */
	protected void execute_Startup() throws Exception {
		eMsStatement stmt = null;
		eMsResultSet rs = null;
		boolean check = false;
		String status = "";
		try {
			stmt = EMS_CONNECTION.createStatement();
			Properties prop = new Properties();
			prop.setProperty("POST_ID", POST_ID);
			prop.setProperty("LIST_TABLE", LIST_TABLE);
			prop.setProperty("REAL_POST_ID", REAL_POST_ID);
			prop.setProperty("AB_ID", AB_ID);
			TMP_STRING_BUFFER.setLength(0);
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_CHECK_STATUS, prop, "${", "}", true, false);
			rs = stmt.executeQuery(TMP_STRING_BUFFER.toString());
			if (rs.next()) {
				status = rs.getString("JOB_STATUS");
				check = status.equals(startTaskState);
				try {
					// A TARGET_CNT that is absent or not an integer becomes 0 rather than failing
					// startup.
					__TARGET_CNT = Integer.parseInt(rs.getString("TARGET_CNT"));
				} catch (Exception ee) {
					__TARGET_CNT = 0;
				}
			} else {
				check = false;
			}
		} catch (Exception e) {
			log.error(getName(), e);
			check = false;
		}finally {
			if(rs != null) {
				try {rs.close();}catch(Exception ignore) {}
			}
			EMS_CONNECTION.recycleStatement(stmt);
		}
		if (!check) throw new Exception(" INVALID TYPE [" + status + "], NOT STARTED! ");
	}
	
	/**
	 * Runs the parent's finish first. On success it writes the spool conf path per server, then
	 * the overall one; any error there turns the outcome into failure, so endFailTaskState is
	 * written instead.
	 */
	protected void execute_Finish(boolean success) throws Exception {
		super.execute_Finish(success);
		if (success) {
			eMsStatement stmt = null;
			try {
				stmt = EMS_CONNECTION.createStatement();
				Properties prop = new Properties();
				prop.setProperty("POST_ID", POST_ID);
				prop.setProperty("AB_ID", AB_ID);
				prop.setProperty("REAL_POST_ID", REAL_POST_ID);
				// Parallel mode writes one row per server name, keyed by POST_ID|server (post P1
				// on server S2 gives P1|S2); otherwise one row with SERVER_ID 01 and the task's
				// own spool info path.
				if(PARALLEL_FLAG) {
					String tmpSvrNm = "";
					for(int i=0;i<PARALLEL_SERVER_NAME_LIST.size();i++){
						TMP_STRING_BUFFER.setLength(0);
						tmpSvrNm = (String) PARALLEL_SERVER_NAME_LIST.get(i);
						prop.setProperty("SERVER_ID", tmpSvrNm);
						prop.setProperty("SPOOL_CONF",SpoolInfoManager.getParallelSvrSpoolInfo(POST_ID+"|"+tmpSvrNm));
						StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_PARALLEL_SPOOL_CONF, prop, "${", "}", true, false);
						stmt.executeUpdate(TMP_STRING_BUFFER.toString());
					}
				}else{
					TMP_STRING_BUFFER.setLength(0);
					prop.setProperty("SERVER_ID", "01");
					prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(POST_ID).getSpoolInfoPath());
					StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_PARALLEL_SPOOL_CONF, prop, "${", "}", true, false);
					stmt.executeUpdate(TMP_STRING_BUFFER.toString());
				}
				// SPOOL_CONF is reset to the task's own path because the parallel loop left the
				// last server's value in prop.
				prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(POST_ID).getSpoolInfoPath());
				TMP_STRING_BUFFER.setLength(0);
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);
				stmt.executeUpdate(TMP_STRING_BUFFER.toString());
			} catch (Exception e) {
				log.error(getName(), e);
				success = false;
			} finally {
				EMS_CONNECTION.recycleStatement(stmt);
			}
		}
		if (success) {
			updateTaskState("", endSuccessTaskState);
		} else {
			updateTaskState("", endFailTaskState);
		}
	}

}

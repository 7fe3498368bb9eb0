/*
 * Turns pending personal resend work rows into spools and sends them, repeating on an interval.
 * execute_ListLoad reads the rows and skips push and SMS channels. It builds a spool for each
 * remaining row and keeps only spools that have spool files in spoolInfoList. execute_ListSend
 * walks that list, sets the inherited mailSpoolInfo to each spool and calls the base send step,
 * then flushes every buffered agent pool. The list is shared between the two steps, so loading
 * must run before sending in each cycle.
 */
package jupiter.auto.send.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class PersonalResendTask extends CommonStepMailSendTask {

	private final static Logger log = LoggerFactory.getLogger(PersonalResendTask.class);

	public List<Object> spoolInfoList = new ArrayList<>();
	
	protected static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
	protected static String QUERY_UPDATE_LIST_STATE_QUERY = null;
	protected static String QUERY_SELECT_LIST_LOAD_QUERY = null;
	protected static String instance_QUERY_TARGET_TABLE_INFO = null;
	protected static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;

	
	static {
		// Queries are resolved once at class load; if any lookup fails, the process exits with
		// status 1 instead of running with a null query.
		try {
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
			QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
			QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	public PersonalResendTask() throws Exception {
		super(TYPE_INTERVAL, 1L);
		setName("PersonalResendTask");
		setTaskID("PersonalResendTask");
		if (log.isDebugEnabled()){
			log.debug("PERSONAL RESEND Instance Create...");
		}
	}

	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties)tmp;
		if (log.isDebugEnabled()){
			log.debug(new StringBuilder().append("PERSONAL RESEND INIT...").append(prop.toString()).toString());
		}
		
	}

	public void setTaskProperty(Properties prop) {}

	public void doErrorProcess(Throwable thr)
	  {
	  }

	protected void execute_ListMake() throws Exception {}

	protected void execute_ContentLoad() throws Exception {}

	public void execute_initiate() throws Exception {
		if (log.isDebugEnabled()) {
			log.info("execute_initiate");
		}
	    super.execute_initiate();
	    // The work file id is set after the base initiation so it overrides any id set there,
	    // giving "personal_resend_" plus the current serial date each cycle.
	    super.WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());

	    // Sets the spool analyzer's limit date to the current day date and resets its step to 0
	    // before each cycle.
	    SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
	    SPOOL_ANALYZER.setStep(0);
	}

	public void release_Resource()
	{
		if (log.isDebugEnabled()) {
			log.info("release_Resource");
		}

		super.release_Resource();
	}

	protected void updateTaskState(String P1, String P2, String P3) {}

	@SuppressWarnings("resource")
	protected void execute_ListLoad() throws Exception {
		// Drops the previous cycle's spools so already sent spools are not sent again.
		spoolInfoList.clear();
		SpoolInfo spInfo = null;
		eMsConnection emsConnection = null;
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet rs = null;
		Properties prop = null;
		try {
			emsConnection = ConnectionPool.getConnection();
			__EMS_EXEC_STATEMENT__ = emsConnection.createStatement();

			rs = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);
			// One Properties object is cleared and refilled for every row. After a failure it
			// still holds the columns of the row being processed, and the recovery update below is
			// filled from them.
			prop = new Properties();
			while (rs.next()) {
				if ("PU".equals(rs.getString("CHANNEL_TYPE")) || "SM".equals(rs.getString("CHANNEL_TYPE"))) continue; // push / SMS resends: PushPersonalResendTask / SmsPersonalResendTask
				prop.clear();
				rs.putToMap(prop, false);
				// Copies the mapping header of the spool info already registered under the row's
				// POST_ID, so that spool info must exist before a resend is built.
				prop.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(prop.getProperty("POST_ID")).getMappingHeader());
				SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(prop, (short)7);
				targetTask.setTaskProperty(prop);
				targetTask.internal_execute();
				spInfo = targetTask.getSpoolInfo();
				// The registration key is the spool id, an underscore, the send state and the
				// serial date. A spool with id P1 and state R is stored as "P1_R" followed by the
				// date.
				SpoolInfoManager.registSpoolInfo(spInfo, new StringBuilder().append(spInfo.getID())
						.append("_").append(spInfo.getSendState())
						.append(Cal.getSerialDate()).toString());
				// A spool with a null or empty file list is still registered but never queued, so
				// execute_ListSend does not see it.
				if ((spInfo.getSpoolFilesInfo() != null) && (!spInfo.getSpoolFilesInfo().isEmpty())) {
					spoolInfoList.add(spInfo);
				}
				try
				{
					wait(1000L);
				}
				catch (Exception e) {
				}
			}
		}
		catch(Exception e) {
			log.error(getName(), e);
			// Any failure ends the whole load and skips the remaining rows. The work-info update
			// query then has its ${} placeholders filled from the current row's properties.
			try {
				if (__EMS_EXEC_STATEMENT__ != null) {
					__EMS_EXEC_STATEMENT__.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO, prop, "${", "}", false, false));
				} else {
					log.error("__EMS_EXEC_STATEMENT__ is null");
				}
			} catch (Exception e2) {
				log.error(getName(), e2);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (__EMS_EXEC_STATEMENT__ != null)
				__EMS_EXEC_STATEMENT__.close();
			if (emsConnection != null)
				emsConnection.recycle();
		}
	}

	protected void execute_Startup() throws Exception {}

	protected void execute_Finish() throws Exception {}

	protected synchronized void execute_ListSend() throws Exception {
		if (spoolInfoList == null) {
			log.info(" No Real Data.... So Skip ");
		}

		// The base send step reads each spool from mailSpoolInfo; there is a 100 ms pause between
		// spools.
		Iterator<Object> it = spoolInfoList.iterator();
		while (it.hasNext()) {
			mailSpoolInfo = (SpoolInfo)it.next();
			super.execute_ListSend();
			try {
				Thread.currentThread(); Thread.sleep(100L);
			} catch (Exception ex) {  }
		}
		// Runs once after the loop, even when the list is empty.
		BufferedAgentPool.flushAll();
	}

	@Override
	protected BufferedAgentPool getBufferedObjectPool(String PoolID) throws Exception {
		
		return BufferedAgentPool.getBufferedObjectPool("single", PoolID);
	}
}

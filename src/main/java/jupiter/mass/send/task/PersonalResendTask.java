/*
 * An interval task that on each run queries pending personal-resend work rows and, for each row,
 * runs a SpoolControlTask to build spool info. Infos that have spool files are kept in
 * SPOOLINFO_LIST. execute_ListSend then makes each kept info the current mailSpoolInfo, runs the
 * inherited mass-resend send over it, and flushes every pool once at the end. Pools are keyed
 * "single" rather than "bulk". execute_ListLoad must run before execute_ListSend, since it
 * rebuilds the shared list. Several lifecycle hooks here do nothing.
 */
package jupiter.mass.send.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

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

public
class PersonalResendTask
      extends CommonStepMailSendTask
{

  private static final Logger log = LoggerFactory.getLogger(PersonalResendTask.class);
  /**
   * Shared between load and send. It is cleared at the start of every execute_ListLoad, so it only
   * ever holds the current run's infos.
   */
  public ArrayList SPOOLINFO_LIST = new ArrayList();
  protected static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
  protected static String QUERY_UPDATE_LIST_STATE_QUERY = null;
  protected static String QUERY_SELECT_LIST_LOAD_QUERY = null;
  protected static String QUERY_SELECT_RESEND_TABLE_INFO = null;
  protected static String instance_QUERY_TARGET_TABLE_INFO = null;
  protected static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;

  /**
   * The queries are loaded once per class. Any failure logs the message and exits the JVM with
   * status 1.
   */
  static
  {
    try {
      QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
      QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
      QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
      QUERY_SELECT_RESEND_TABLE_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");
      QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO");
    } catch (Exception e) {
      log.error(e.getMessage());
      System.exit(1);
    }
  }

  public PersonalResendTask()
                        throws Exception
  {
    super(TYPE_INTERVAL, 1L);
    setName("PersonalResendTask");
    setTaskID("PersonalResendTask");
    if(log.isDebugEnabled()) log.debug("PERSONAL RESEND Instance Create...");
  }

  /**
   * The argument is cast to Properties, so any other non-null type throws ClassCastException.
   */
  public static
  void init(Object tmp)
            throws Exception
  {
    Properties prop = (Properties)tmp;

    if(log.isDebugEnabled()) log.debug("PERSONAL RESEND INIT...");
  }


  /**
   * Ignores the given properties; the name and task ID are fixed in the constructor.
   */
  public
  void setTaskProperty(Properties prop)
  {
  }


  public
  void doErrorProcess(Throwable thr)
  {
  }

  protected
  void execute_ListMake()
       throws Exception
  {
  }


  protected
  void execute_ContentLoad()
       throws Exception
  {
  }


  public
  void execute_initiate()
       throws Exception
  {
    super.execute_initiate();
    // This runs after the superclass initiate, so these values are the ones in effect. The work
    // file ID gets a new serial date, the limit date is today, and the step is 0.
    WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());
    SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
    SPOOL_ANALYZER.setStep(0);
    if(log.isDebugEnabled()) log.debug("REAL TIME Instance Initiate...");
  }


  public
  void release_Resource()
  {
    super.release_Resource();
  }


  /**
   * State updates do nothing for this task.
   */
  protected
  void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__)
  {
  }

  protected
  void execute_ListLoad()
       throws Exception
  {
    SPOOLINFO_LIST.clear();
    SpoolInfo spInfo = null;
    SpoolControlTask targetTask = null;
    Vector v = null;
    eMsConnection conn = null;
    eMsStatement __EMS_EXEC_STATEMENT__ = null;
    eMsResultSet rs = null;
    Properties oProp = null;
    String sPostId = "";
    try {
      conn = ConnectionPool.getConnection();
      __EMS_EXEC_STATEMENT__ = conn.createStatement();

      rs = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);

      Properties prop = new Properties();

      while(rs.next())
      {
        // One Properties object is reused for every row and cleared first, so columns from the
        // previous row cannot carry over.
        prop.clear();

        rs.putToMap(prop, false);
        sPostId = prop.getProperty("POST_ID", "");

        prop.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(prop.getProperty("POST_ID")).getMappingHeader());

        // The control task is built from the row's properties, given the same properties, and run
        // through internal_execute. Its spool info is read once that call returns.
        targetTask = (SpoolControlTask)InstanceFactory.getInstance(prop, (short)7);
        targetTask.setTaskProperty(prop);
        targetTask.internal_execute();
        spInfo = targetTask.getSpoolInfo();
        // The registration key joins the ID, an underscore, the send state and the serial date;
        // for example, ID "A1" with state "R" gives "A1_R" plus the date.
        SpoolInfoManager.registSpoolInfo(spInfo, spInfo.getID() + "_" + spInfo.getSendState() + Cal.getSerialDate());
        v = spInfo.getSpoolFilesInfo();

        // Only infos with at least one spool file are queued for sending.
        if((v != null) && (v.size() > 0)) {
          SPOOLINFO_LIST.add(spInfo);
        }

        try { wait(1000L); } catch(Exception ee) {
        }
      }

    }
    catch (Exception e)
    {
      // Any failure ends the row loop. The task then tries to update the work info for the last
      // POST_ID read, or "" if no row was read. If the statement was never created, that attempt
      // fails and is logged by the inner catch.
      log.error(getName(), e);
      e.printStackTrace();

      try
      {
        oProp = new Properties();
        oProp.setProperty("POST_ID", sPostId);

        if(log.isDebugEnabled()) log.debug("QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO : " + QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO);

        if(log.isDebugEnabled()) log.debug("oProp : " + oProp);
        if(log.isDebugEnabled()) log.debug("__EMS_EXEC_STATEMENT__ :  " + __EMS_EXEC_STATEMENT__);

        // The "${" and "}" delimiters mark placeholders in the update query, which are filled from
        // oProp (here only POST_ID).
        __EMS_EXEC_STATEMENT__.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO, oProp, "${", "}", false, false));
      }
      catch (Exception ex1)
      {
        log.error(getName(), ex1);
      }
    }
    finally {
      // Errors closing the result set are ignored. The statement is closed and the connection is
      // recycled even when loading failed.
      if ((rs != null)) {
        try { rs.close(); } catch(Exception _er) {
        }  }
      if (__EMS_EXEC_STATEMENT__ != null) __EMS_EXEC_STATEMENT__.close();
      if (conn != null) conn.recycle();
    }
  }


  protected
  void execute_Startup()
       throws Exception
  {
  }


  protected
  void execute_Finish()
       throws Exception
  {
  }


  protected synchronized
  void execute_ListSend()
       throws Exception
  {
    if(SPOOLINFO_LIST == null) {
      log.debug(" No Real Data.... So Skip ");
    }

    Iterator it = SPOOLINFO_LIST.iterator();

    while(it.hasNext())
    {
      // Each queued info in turn becomes the current mailSpoolInfo for the inherited resend send.
      this.mailSpoolInfo = ((SpoolInfo)it.next());

      super.execute_MassResend_ListSend();
      try {
        // A 100 ms sleep separates consecutive spool infos, and an interrupted sleep is ignored.
        Thread.currentThread().sleep(100L);
      }
      catch (Exception _errr) {
      }
    }
    // Pools are flushed once, after every queued info has been sent.
    BufferedAgentPool.flushAll(); }

  /**
   * The "single" key keeps this task's per-domain pools separate from the "bulk" pools.
   */
  protected
  BufferedAgentPool getBufferedObjectPool(String domain)
                                throws Exception
  {
    return BufferedAgentPool.getBufferedObjectPool("single", domain);
  }
}

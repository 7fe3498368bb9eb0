/*
 * Defines a database spool task for automatic sends, configured from a task-property set. Its
 * query texts are loaded once from the COMMON SQL group in a static block. setTaskProperty merges
 * the properties, derives identifiers and the work file ID, picks the base send-list queries, and
 * configures the shared spool analyzer for AUTO sends. addSpool then sets per-recipient fields on
 * that same analyzer and appends one composed record per call. makeSpoolInfo registers the spool
 * description and its default mappings under POST_ID, and execute_Finish looks that entry up to
 * store its path in the database.
 */
package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.auto.basic.BasicDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class AutoBaseSpoolTask extends AbstractDbSpoolTask {
    private static final Logger log = LoggerFactory.getLogger(AutoBaseSpoolTask.class);

    /**
     * Shared by all instances; the multi-query entries come back as lists of statements.
     */
    public static List QUERY_UPDATE_STATE_START                         = null;
    public static List QUERY_UPDATE_STATE_END                           = null;
    public static List QUERY_UPDATE_STATE_INFO                          = null;
    public static String QUERY_SELECT_BASE_SEND_LIST                    = null;
    public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST             = null;
    public static String QUERY_CHECK_STOP_FLAG                          = null;

    protected static String QUERY_UPDATE_SPOOL_CONF                     = null;

    /**
     * Per-instance copies of the static queries, assigned in setTaskProperty.
     */
    protected String  INSTANCE_QUERY_CHECK_STOP_FLAG                    = null;
    protected List INSTANCE_QUERY_UPDATE_STATE_INFO                     = null;

    static {
        try {
            QUERY_UPDATE_STATE_START                = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");
            QUERY_UPDATE_STATE_END                  = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");
            QUERY_CHECK_STOP_FLAG                   = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
            QUERY_UPDATE_STATE_INFO                 = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
            QUERY_SELECT_BASE_SEND_LIST             = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");
            QUERY_SELECT_BASE_DIVIDE_SEND_LIST      = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");
            QUERY_UPDATE_SPOOL_CONF                 = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");
        } catch(Exception e) {
            log.error(e.getMessage());
            // The JVM exits with status 1 when any query fails to load, since no instance could
            // run without them.
            System.exit(1);
        }
    }

    public AutoBaseSpoolTask() throws Exception {
    }

    public void setTaskProperty(Properties prop) {
        // Properties merge into any existing set, so repeated calls overwrite matching keys and
        // keep the rest.
        if (TASK_PROPERTY == null)
            TASK_PROPERTY = new java.util.Properties();

        if (prop != null)
            TASK_PROPERTY.putAll(prop);

        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        rowid = TASK_PROPERTY.getProperty("ROW_ID");
        os = TASK_PROPERTY.getProperty("OS");
        notiflag = TASK_PROPERTY.getProperty("NOTI_FLAG");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
        // POST_ID is required here, because a null POST_ID throws a NullPointerException on
        // concat. POST_ID P1 yields "P1_real_one_" followed by the serial date.
        WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);
        setName(new StringBuilder(String.valueOf(POST_ID)).append("_AutoBaseSpoolTask").toString());

        SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;
        SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;
        UPDATE_TARGET_LIST_QUERY = null;
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
        APPEND_TOTAL_SPOOL = false;
        INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;

        //BroadCast Spool Setting
        SPOOL_ANALYZER.setSendType("AUTO");
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        // When QUE_CLOSE_DATE is absent, the limit defaults to one day ahead.
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
        SPOOL_ANALYZER.setPostID(POST_ID);
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        SPOOL_ANALYZER.setRowid(rowid);
        SPOOL_ANALYZER.setOs(os);
        SPOOL_ANALYZER.setNotiflag(notiflag);
        SPOOL_ANALYZER.setStep(0);
    }

    /**
     * The analyzer is shared across calls, so every per-recipient field is set from prop on each
     * call; a missing key passes null to its setter.
     */
    protected void addSpool(Properties prop) throws Exception {
        SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
        SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
        SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
        SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
        SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
        SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
        SPOOL_ANALYZER.setSecureFlag(prop.getProperty("SECURE_FLAG"));
        SPOOL_ANALYZER.setAdditionalValue(prop.getProperty("ADDITIONAL_INFO"));

        SPOOL_ANALYZER.setMapping(prop.getProperty("MAPPING"));

        // One record is composed from the analyzer's current state for each call.
        appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
    }

    protected void makeSpoolInfo() throws Exception {
        mailSpoolInfo = new SpoolInfo();

        mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
        mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));
        mailSpoolInfo.setMappingHeader(getMappingHeader());

        // Both delimiters default to "|": the spool delimiter comes from system configuration, the
        // serial delimiter from the task properties.
        mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));

        String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
        mailSpoolInfo.setSerialDelimit( value == null ? "|" : value );

        mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);

        BasicDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new BasicDefaultMappingGenerator();
        __DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);

        mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
        mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());

        // Registered under POST_ID, which execute_Finish uses to look the entry up again.
        SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
    }

    protected void execute_Startup() throws Exception {
    }

    /**
     * The success flag is not consulted; the update runs either way.
     */
    protected void execute_Finish(boolean success) throws Exception  {
        eMsStatement stmt = null;
        try {
            stmt = EMS_CONNECTION.createStatement();
            Properties prop = new Properties();

            // Properties.setProperty rejects null values, so a missing WORKDAY, SEQNO or
            // CHANNEL_TYPE throws a NullPointerException, which the catch below logs.
            prop.setProperty("WORKDAY"      , TASK_PROPERTY.getProperty("WORKDAY"));
            prop.setProperty("SEQNO"        , TASK_PROPERTY.getProperty("SEQNO"));
            prop.setProperty("CHANNEL_TYPE" , TASK_PROPERTY.getProperty("CHANNEL_TYPE"));
            // Depends on the SpoolInfo that makeSpoolInfo registered under the same POST_ID.
            prop.setProperty("SPOOL_CONF"   , SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());

            // fill the ${...} placeholders of the update query
            TMP_STRING_BUFFER.setLength(0);
            // Each ${KEY} in the query is replaced from prop, so ${SEQNO} becomes the task's SEQNO
            // value.
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);
            stmt.executeUpdate(TMP_STRING_BUFFER.toString());

        }catch(Exception e) {
            // Errors are logged and not rethrown, so a failed update does not fail the finish
            // step.
            log.error(getName(), e);
        }finally {
            // The statement is handed back to the connection on every path.
            EMS_CONNECTION.recycleStatement(stmt);
        }
    }

}

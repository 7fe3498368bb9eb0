/*
 * Builds a post's recipient list without sending anything. setTaskProperty reads the identifiers
 * from the property set and must come first, since every other hook reads TASK_PROPERTY or
 * POST_ID. execute_ContentLoad builds and registers the content, then stores its info path with
 * QUERY_UPDATE_CONTENT_CONF on a separate pooled connection. execute_ListLoad runs a spool-control
 * task and keeps its spool info. Startup and finish write task states, the send hooks do nothing,
 * and the stop-check and pool hooks throw.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;

import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.task.SpoolControlTask;

public class ListMakeTask extends AutoBaseSendTask {
    private static final Logger log = LoggerFactory.getLogger(ListMakeTask.class);


    public ListMakeTask() throws Exception {

    }

    /**
     * Loaded once at class load; a failure exits the JVM with status 1, so the class never runs
     * without this query.
     */
    public static String QUERY_UPDATE_CONTENT_CONF    = null;

    static {
        try {
            QUERY_UPDATE_CONTENT_CONF             = SqlManager.getQuery("COMMON",     "QUERY_UPDATE_CONTENT_CONF"     );
        } catch (Exception e) {
            log.error(e.getMessage());
            System.exit(1);
        }
    }



    @Override
    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY           = prop;
        // POST_ID must be present, because the concat for WORK_FILE_ID below throws on null.
        POST_ID                 = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE            = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE              = TASK_PROPERTY.getProperty("LIST_TABLE");
        // For example, POST_ID "1001" gives "1001_real_one_" followed by Cal.getSerialDate()'s
        // value.
        WORK_FILE_ID            = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);
        setName(POST_ID + "_ListMakeTask");

        // Makes this instance's state query the class-level QUERY_UPDATE_STATE_INFO for the later
        // updateTaskState calls.
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
    }

    @Override
    protected void execute_ContentLoad() throws Exception {
        // The cast requires the factory's result to be a ContentPD; anything else throws
        // ClassCastException.
        ContentPD targetContentPD = (ContentPD) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);

        targetContentPD.process(TASK_PROPERTY);

        SEND_CONTENT_INFO = targetContentPD.getContentInfo();
        ContentInfoManager.registContentInfo(SEND_CONTENT_INFO);

        // The path is read back through ContentInfoManager by POST_ID right after the registration
        // above.
        String content_conf = ContentInfoManager.getContentInfo(POST_ID).getContentInfoPath();

        eMsStatement      stmt          = null;
        eMsConnection     emsConnection = null;

        try {

            emsConnection = ConnectionPool.getConnection();
            stmt          = emsConnection.createStatement();

            // A fresh Properties holds only these four keys, so the query's other ${...}
            // placeholders get no value from TASK_PROPERTY.
            Properties prop = new Properties();
            prop.setProperty("CONTENT_CONF",  content_conf);
            prop.setProperty("WORKDAY",       TASK_PROPERTY.getProperty("WORKDAY"   ));
            prop.setProperty("SEQNO",         TASK_PROPERTY.getProperty("SEQNO"     ));
            prop.setProperty("CHANNEL_TYPE",  TASK_PROPERTY.getProperty("CHANNEL_TYPE"));

            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_CONTENT_CONF, prop  , "${", "}", true, false);
            stmt.executeUpdate(TMP_STRING_BUFFER.toString());
        } catch (Exception e) {
            // A failed path update is only logged, so the content load still completes normally.
            log.error(this.getName(), e);
        } finally {
            // The statement and connection are returned only when the connection was obtained.
            if (emsConnection != null) {
                emsConnection.recycleStatement(stmt);
                emsConnection.recycle();
            }
        }

    }

    @Override
    protected void execute_ListLoad() throws Exception {
        SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);

        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        // internal_execute runs the spool task directly on this thread, and its spool info is read
        // back right after.
        targetTask.internal_execute();

        mailSpoolInfo = targetTask.getSpoolInfo();
    }

    @Override
    protected void execute_Startup()throws Exception {
        updateTaskState("41", "10");
    }

    @Override
    protected void execute_SendStartUpdate() throws Exception {
    }

    @Override
    protected void execute_Finish() throws Exception {
        updateTaskState("41", "20");
    }

    @Override
    protected boolean execute_StopCheck() {
        // Calling this hook on this class always throws.
        throw new RuntimeException("NOT IMPLEMENT METHOD");
    }

    @Override
    protected BufferedAgentPool getBufferedObjectPool(String DOMAIN_INFO) throws Exception {
        throw new RuntimeException("NOT IMPLEMENT METHOD");
    }

    @Override
    protected synchronized void execute_ListSend() throws Exception {
    }
}

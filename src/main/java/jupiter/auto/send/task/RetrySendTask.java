/*
 * Re-sends the spool of one POST_ID. setTaskProperty copies POST_ID, CHANNEL_TYPE and LIST_TABLE
 * from the properties and names the task. execute_ListLoad rebuilds the spool through a
 * spool-control task, using the mapping header already registered for that POST_ID. Startup and
 * finish write fixed state codes through updateTaskState.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class RetrySendTask extends AutoBaseSendTask
{
    public RetrySendTask() throws Exception
    {
        super();
    }
    @Override
    public void setTaskProperty( Properties prop )
    {
        TASK_PROPERTY = prop;
        POST_ID = TASK_PROPERTY.getProperty( "POST_ID" );
        CHANNEL_TYPE = TASK_PROPERTY.getProperty( "CHANNEL_TYPE" );
        LIST_TABLE = TASK_PROPERTY.getProperty( "LIST_TABLE" );

        // POST_ID must be present, because concat on a missing value throws. For POST_ID P1 this
        // gives P1_real_retry_ followed by Cal.getSerialDate().
        WORK_FILE_ID = POST_ID.concat( "_real_retry_" ).concat( Cal.getSerialDate() );
        setTaskID( POST_ID );
        setName( new StringBuilder( POST_ID ).append( "_AutoRetrySendTask" ).toString() );

        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
    }

    @Override
    protected void execute_ListLoad() throws Exception
    {
        SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance( TASK_PROPERTY, (short) 7);
        // The header comes from the spool info registered in SpoolInfoManager under this POST_ID,
        // such as the one RealTimeSendTask registers for cycle 06.
        TASK_PROPERTY.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO( MAPPING_HEADER_INFO );
        targetTask.internal_execute();
        mailSpoolInfo = targetTask.getSpoolInfo();
    }

    @Override
    protected void execute_Startup() throws Exception
    {
        updateTaskState( "90", "36" );
    }

    @Override
    protected void execute_Finish() throws Exception
    {
        updateTaskState( "90", "40" );
    }
}

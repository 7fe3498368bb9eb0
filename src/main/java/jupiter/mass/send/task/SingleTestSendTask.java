/*
 * Runs a one-off test send for a single post. setTaskProperty copies POST_ID, CHANNEL_TYPE and
 * LIST_TABLE from the given properties and builds the work file and task IDs. execute_ContentLoad
 * produces and registers the content, execute_ListMake only copies the existing list's mapping
 * header, and execute_ListLoad spools the recipients and registers the resulting spool info. Lines
 * go to the "single" buffered agent pool, and spool lines with a syntax error, an unresolved
 * domain or a rejected domain are only logged. setTaskProperty has to run first, since every step
 * reads TASK_PROPERTY and POST_ID.
 */
package jupiter.mass.send.task;

import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractDBMailSendTask;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.parallel.task.SpoolControlTask;

public class SingleTestSendTask extends AbstractDBMailSendTask
{
	private static final Logger log = LoggerFactory.getLogger(SingleTestSendTask.class);

	public static String QUERY_TEST_LIST_SAMPLING_QUERY = null;

	static
	{
		try
		{
			QUERY_TEST_LIST_SAMPLING_QUERY = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_TEST_LIST_SAMPLING_QUERY");
		}
		catch (Exception err)
		{
			log.error(err.getMessage());
			// If the query cannot be loaded, the whole JVM exits, so this class never runs without
			// it.
			System.exit(1);
		}
	}

	public SingleTestSendTask() throws Exception
	{
		if(log.isDebugEnabled())
		{

		}
	}

	@Override
	public void setTaskProperty(Properties prop)
	{
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// A missing POST_ID throws NullPointerException here. Otherwise POST_ID "P1" gives
		// "P1_real_test_" followed by the serial date.
		WORK_FILE_ID = POST_ID.concat("_real_test_").concat(Cal.getSerialDate());

		// Appending the current millisecond time gives repeated test runs of the same post
		// distinct task IDs.
		setTaskID(POST_ID.concat(String.valueOf(System.currentTimeMillis())));
		setName(new StringBuilder(this.POST_ID).append("_SingleTestSendTask").toString());
	}

	@Override
	protected void execute_ContentLoad() throws Exception
	{
		// String.valueOf turns a missing POST_ID into "null_CONTENTS" instead of throwing; "P1"
		// gives "P1_CONTENTS".
		this.TASK_PROPERTY.setProperty("TASK_ID", new StringBuilder(String.valueOf(this.TASK_PROPERTY.getProperty("POST_ID"))).append("_CONTENTS").toString());

		String send_state = this.TASK_PROPERTY.getProperty("SEND_STATE");
		String send_type = this.TASK_PROPERTY.getProperty("SEND_TYPE");

		// The content producer is chosen by the SEND_TYPE and SEND_STATE properties, and it reads
		// TASK_PROPERTY, including the TASK_ID set above.
		ContentPD targetContentPD = (ContentPD) InstanceFactory.getInstance(send_type, send_state, (short) 5);
		targetContentPD.process(this.TASK_PROPERTY);

		ContentInfo sendContentInfo = targetContentPD.getContentInfo();

		// # 작업정보에 ( 트랜잭션 ) 발송정보를 붙인다.
		ContentInfoManager.registContentInfo(sendContentInfo);
		ContentInfoManager.putContentInfo(sendContentInfo, false);

		if (log.isDebugEnabled())
		{
			log.debug("call execute_ContentLoad");
		}
	}

	/** 발송리스트 생성 : 무시한다. 리스트를 만든 발송의 스풀 헤더(ListMaker 가 만든 MAPPING 의 컬럼 이름)만 가져온다. */
	@Override
	protected void execute_ListMake() throws Exception
	{
		SingleBaseSendTask.setListMappingHeader(TASK_PROPERTY);
	}

	@Override
	protected void execute_ListLoad() throws Exception
	{
		// # 메일 단위의 Spool Information
		TASK_PROPERTY.setProperty("TASK_NAME", this.POST_ID + "_SPOOLING");
		// The spooling task receives the same TASK_PROPERTY object, including the TASK_NAME set
		// just above.
		SpoolControlTask task = (SpoolControlTask) venus.spool.common.basic.InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		task.setTaskProperty(this.TASK_PROPERTY);
		task.setParallelInfo(false, "서버 설정값");

		// A spooling failure is logged and swallowed, so whatever spool info the task holds is
		// still read and registered below.
		try
		{
			task.internal_execute();
		}
		catch (Throwable error)
		{
			log.error(getName(), error);
			error.printStackTrace();
		}

		this.mailSpoolInfo = task.getSpoolInfo();

		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, false);
	}

	@Override
	protected void execute_Finish() throws Exception
	{

	}

	@Override
	protected void execute_Startup() throws Exception
	{

	}

	@Override
	protected boolean execute_StopCheck()
	{
		return false;
	}

	@Override
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception
	{
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

	@Override
	protected void processSyntaxErrorSpool(String spool) throws Exception
	{
		log.error("TEST SPOOL SYNTAX ERROR {}", spool);
	}

	@Override
	protected void passDomainNotFound(String spool, Throwable e) throws Exception
	{
		log.error("TEST SPOOL DOMAIN INVALID {}", spool.concat("=>").concat(e.toString()));
	}

	@Override
	protected void passRejectDomain(String spool) throws Exception
	{
		log.error("TEST SPOOL DOMAIN REJECTED {}", spool);
	}
}

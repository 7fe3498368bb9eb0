package jupiter.mass.actor;

import java.util.concurrent.atomic.AtomicInteger;

import jupiter.common.actor.BufferedCommunicationActor;
import jupiter.common.communicator.SmtpCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.ErrorSpoolLogger;
import pluto.util.PlutoLinkedList;
import pluto.util.StringConvertUtil;
import pluto.util.recycle.BufferBin;
import pluto.util.recycle.Bufferable;

import venus.spool.common.parser.MultiSpoolTokenizer;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * <b> Abstract Bulk Communication Actor</b><br>
 * ABstractBufferedCommunicationActor Factory에서 실제 메일 전송을 위해서 기본적으로 구현하는 Actor Class.
 */
public abstract class AbstractBufferedCommunicationActor extends SmtpCommunicator
                            implements
                                    BufferedCommunicationActor,Bufferable 
{
	private final static Logger log = LoggerFactory.getLogger(AbstractBufferedCommunicationActor.class);
	/**
	 * rcpt to 항목의 고객 정보를 최대 5개까지 처리하도록 하는 옵션.
	 *
	 */
	public final static int RCPT_CONTAIN_LIMIT = 5;
	/**
	 * 발송 결과 정상 수신 여부 flag.
	 */
	public final static String PARSING_RESULT_OK  = "OK";
	/**
	 * 발송 결과 오류 수신 여부 flag.
	 */
	public final static String PARSING_RESULT_CONTENT_INFO_FAIL = "UNREGIST CONTENT INFO";
	/**
	 * 발송 결과 처리용 변수 파라메터 항목 이다.
	 */
	protected String[] RCPT_ARRAY = new String[SIZE_OF_RCPT_ARRAY];
	/**
	 * 발송 대상을 가져오는 BufferBin.
	 */
	protected BufferBin INNER_BUFFERED_BIN = null;
	/**
	 * CommunicationActor의 구동 여부 판별 변수.
	 */
	protected volatile boolean alive = false;
	/**
	 * Actor를 구동하는 Worker 쓰레드.
	 */
	private Thread inner_worker = null; 
	/**
	 * 메일 전송간 Thread Sleep 설정 부분이다.
	 */
	protected int connection_delay = 0;
	/**
	 * 메일 전송간 RSET 을 보내는 홧수를 의미 한다.
	 */
	protected int rset_count = 10;
	/**
	 * Buffer에서 한번 보고 온 리스트 값이 멤버 정보 와 연계하여 리턴 되는 리스트 이다.
	 */
	protected PlutoLinkedList PARSED_RCPT_INFO = null;
	/**
	 * 로컬 리스트가 여러개의 멤버 정보를 가지는 경우 이에 멤버 정보를 분리해 내기 위한 파서 유틸리티 이다.
	 */
	protected MultiSpoolTokenizer RCPT_INFO_TOKEN = null;
	/**
	 * 발송 메시지 정보를 분석 하는 분석기.
	 */
	protected SpoolAnalyzer SPOOL_ANALYZER = null;
	
	/**
	 * 전체 발송 건수. 버퍼가 비면 초기화 된다.
	 */
	protected static AtomicInteger totalSendCount = new AtomicInteger(0);
	
	/**
	 * 여유 시간(분). 버퍼가 비면 초기화 된다.
	 */
	protected static Integer spareMinute = 0;
	
	/**
	 * 생성자.
	 *
	 */
	public AbstractBufferedCommunicationActor() throws Exception
	{  
		super(false);
		PARSED_RCPT_INFO = new PlutoLinkedList();
		RCPT_INFO_TOKEN = new MultiSpoolTokenizer("<*>");
		SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
	}  
	@Override
	public void setBufferBin(BufferBin bin)
	{
		this.INNER_BUFFERED_BIN = bin;
	} 
	
	@Override
	public void setParameter(BufferBin bin,
						ThreadGroup group,
						int name_idx,
						Integer inter_delay,
						int rset)
	{ 
		String name = bin.getName() + "_Worker_" + String.valueOf(name_idx) ;
		setBufferBin(bin);
		setName(name);
		// A null delay becomes 0.
		this.connection_delay = (inter_delay==null)?0:inter_delay.intValue();
		
		if (log.isDebugEnabled()) {
			log.debug(name+"=>" + "INIT ORG SLEEP VALUE:" + inter_delay);
			log.debug(name+"=>" + "INIT CONVERT SLEEP VALUE:" + this.connection_delay );
		}
		this.rset_count = rset; 
		this.AGENT_IDX = name_idx;
		// The worker thread runs this actor itself and is created only here, so execute() before
		// setParameter() throws NullPointerException.
		this.inner_worker = new Thread(group, this, name);
	} 
	 
	/**
	 * Worker Thread를 기동 한다.
	 */
	public void execute()
	{
		this.inner_worker.start();
	} // end execute()
	
	public void destroy()
	{   
		log.error(" Call destroy Method... from : "+Thread.currentThread().getName());
		this.clean();
		// Runs after clean(), so the connection is closed before the actor is handed back to its
		// bin.
		this.INNER_BUFFERED_BIN.destroy(this);
	} // end destroy()
	
	public void setEnd()
	{   
		log.error(" Call setEnd Method... from : "+Thread.currentThread().getName());
		// Clears alive first, then wakes any thread waiting on this actor's monitor so it sees the
		// new state.
		this.alive= false;
		synchronized(this) { 
			this.notifyAll();
		} // end synchronized 
	} // end setEnd() 
	/**
	 * 도메인 설정은 사용하지 않는다.
	 */
	public void setDomain(String domain) { }
	
	public void clean()
	{  
		this.sendState.reset();
		this.domain = null;
		this.RCPT_TO = null;
		super.close();
	} // end clean()
	
	/**
	 * 메일 발송 메인 쓰레드 이다. 버퍼를 감시 하며 메일을 전송 하는 곳이다.
	 */
	public void run()
	{     
		this.alive = true;
		
		// Wakes waiters only after alive is true, so they see the actor as running.
		synchronized(this) { 
            this.notifyAll();
        } // end synchronized 
		while(alive)
		{  
			int bufferSize = INNER_BUFFERED_BIN.getBufferSize();
			log.debug("getBufferSize()... bufferSize: {}", bufferSize);
			// These counters are static, so an empty buffer seen by any actor resets them for
			// every actor.
			if(bufferSize < 1) {
				log.debug("Buffer is empty...");
				spareMinute = 0;
				totalSendCount = new AtomicInteger(0);
			}
				
			
			// Keeps calling popup() until it returns a target or alive turns false.
			while(this.RCPT_TO == null && this.alive) {
				this.RCPT_TO = INNER_BUFFERED_BIN.popup();
			}
 
			// alive false 되면서 빠져나온 경우, 
			if(RCPT_TO == null) continue;
				
				
			try { 
				work();
			} catch (Throwable error) { 
				log.error(" is catch Throwable : "+error.toString());
				log(StringConvertUtil.exToString(this.getName(),error));
				sendState.set(error.toString(),"99");
				this.all_error_process();
				// A ThreadDeath still gets its error results logged, and then the loop ends.
				if( error instanceof ThreadDeath ) this.alive = false;
			} // end try catch
			finally
			{
				// Runs for every target, whether work() succeeded or threw.
				this.closeConnection();
			} // end finally

			if (!this.alive) break;
		} // end while alive
		log(getName()+" is die....");
		this.destroy();
	} // end run()  
	public void log(String log)
	{ 
		INNER_BUFFERED_BIN.log(log);
	} // end log()
	/**
	 * 레코드 결과 구간의 BackEnd 데이터 처리용 클래스에서 구현되어야 한다.
	 */
	abstract protected void all_success_process();
	/**
	 * 개별 수신자의 성공 결과 로그 처리.
	 * @param _AGENT_ARRAY_
	 */
	protected void success_process(String[] _AGENT_ARRAY_)
	{  
		resultLog(
		_AGENT_ARRAY_,
		"54",
		"10",
		this.sendState.getMESSAGE(),
		(short)2,
		this.sendState.getMGS_SEQ() );
	} // end success_process()
	/**
	 * 개별 수신자의 시작 결과 로그 처리.
	 * @param _AGENT_ARRAY_
	 */
	protected void start_process(String[] _AGENT_ARRAY_)
	{ 
		resultLog(
		_AGENT_ARRAY_,
		"54",
		"00",
		"250 Start",
		(short)1,
		this.sendState.getMGS_SEQ() );
	} // end start_process()
	/**
	 * 개별 수신자의 에러 결과 로그 처리.
	 * @param _AGENT_ARRAY_
	 */
	protected void error_process(String[] _AGENT_ARRAY_)
	{  
		resultLog(
		_AGENT_ARRAY_,
		"55",
		sendState.getRETURN_CODE(),
		this.sendState.getMESSAGE(),
		this.sendState.getLogLevel(),
		this.sendState.getMGS_SEQ() );
	} // end error_process()
	/**
	 * spool 저장 정보를 통한 개인화 정보 parsing 내부 호출.
	 * @param target
	 * @return parsing 성공 여부
	 */
	protected boolean parseMemberInfoOnly(Object target)
	{   
		try {
			this.SPOOL_ANALYZER.parse(target.toString());
			RCPT_ARRAY[INDEX_OF_SEND_KIND] = SPOOL_ANALYZER.getSendType();
			RCPT_ARRAY[INDEX_OF_POST_ID] = SPOOL_ANALYZER.getPostID();
			RCPT_ARRAY[INDEX_OF_MEMBER_ID] = SPOOL_ANALYZER.getMemberID();
			RCPT_ARRAY[INDEX_OF_STEP] = SPOOL_ANALYZER.getStep();
			
			RCPT_ARRAY[INDEX_OF_TOKEN_ID] = SPOOL_ANALYZER.getTokenID();
			RCPT_ARRAY[INDEX_OF_DOMAIN] = SPOOL_ANALYZER.getDomain();
			
			RCPT_ARRAY[INDEX_OF_LIST_TABLE] = SPOOL_ANALYZER.getListTable();
			RCPT_ARRAY[INDEX_OF_EMAIL_ENCRYPT] = SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT");
			
			// The step is raised before compose(), so the next spool carries step + 1 while
			// RCPT_ARRAY[9] keeps the current step. For example, step "2" is stored and the next
			// spool is composed with 3.
			SPOOL_ANALYZER.setStep( SPOOL_ANALYZER.getIntStep() + 1 );
			
			// RCPT_ARRAY[5] is null when there is no valid next spool.
			if( ! SPOOL_ANALYZER.isNextSpoolValid() )
				RCPT_ARRAY[INDEX_OF_SPOOL] = null;
			else
				RCPT_ARRAY[INDEX_OF_SPOOL] = SPOOL_ANALYZER.compose();
						
			
			return true;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.error(target.toString(),e);
			
			this.log("error=>".concat(StringConvertUtil.exToString(e)));
			
			// Slots not written here, such as 4, keep the values from the previous call.
			RCPT_ARRAY[INDEX_OF_MAIL_FROM] = e.toString();
			ErrorSpoolLogger.put(target.toString().concat(" =>").concat(e.toString()));
			return false;
		} // end try catch
	} // end parseMemberInfoOnly()
	
	/**
	 * 멀티 발송을 위한 리스트 파서용 메소드.
	 * @return 도메인, 파싱된 수신자가 없으면 null
	 */
	protected String splitRcptInfo()
	{ 
		try { 
			this.RCPT_INFO_TOKEN.parse(RCPT_TO.toString());
			this.PARSED_RCPT_INFO.clear();
			String NEXT = null;
			while (this.RCPT_INFO_TOKEN.hasMoreTokens()) {
				NEXT = this.RCPT_INFO_TOKEN.nextToken();
				// Blank tokens are skipped, so returning null means no non-blank recipient was
				// found.
				if (NEXT.trim().length() < 1) {
					continue;
				} // end if
				this.PARSED_RCPT_INFO.add(NEXT);
			} // end while
			
			if (this.PARSED_RCPT_INFO.size() == 0)
				return null;
			else
				return this.RCPT_INFO_TOKEN.getDomain();
		} catch (Exception e) {
			if (log.isDebugEnabled()) 
				log.error(this.RCPT_TO.toString(),e);
			ErrorSpoolLogger.put(RCPT_TO.toString().concat(" =>").concat(e.toString()));
			return null;
		} finally {
			// RCPT_TO is cleared on every path, so the run loop pops a new target on its next
			// pass.
			RCPT_TO = null;
		} // end fianlly
	} // end splitRcptInfo()
	
	/**
	 * 실제 발송 처리 부분.
	 */
	abstract protected void work() throws Exception;
	/**
	 * 시작 구간의 BackEnd 데이터 처리용 클래스에서 구현되어야 한다.
	 */   
	abstract protected void all_start_process(); 
	/**
	 * 에러 로그 구간의 BackEnd 데이터 처리용 클래스에서 구현되어야 한다.
	 */   
	abstract protected void all_error_process();
} // end class

package pluto.schedule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsFileWriter;
import pluto.lang.Name;
import pluto.util.Cal;

/**
 * Task 기초 클래스 어플리케이션에서 사용하기 위한 TASK클래스
 * 
 */
public abstract class Task extends Name 
{

	private final static Logger log = LoggerFactory.getLogger(Task.class);

	/**
	 * 트랜젝셔널 타입
	 */
	public static final short TYPE_TRANSACTION = 1;

	/**
	 * 일반 정기 인터벌 타입
	 */
	public static final short TYPE_INTERVAL = 2;

	/**
	 * 디폴트 인터벌 실행 시간 : 1Min
	 */
	public static final long DEFAULT_EXECUTE_INTERVAL = 60000;

	/**
	 * 태스크의 작동상태를 의미한다. 실행 중에는 true, 실행 종료 후에는 false
	 * - 재실행 처리시에는 자동으로 설정된다. 
	 */
	protected boolean work_flag = true;
	
	/**
	 * 태스크의 실행시작 상태를 의미한다. 시작 후에는 true, 시작 이전에는 false 
	 */
	protected boolean start_flag = false;

	/**
	 * 다음 실행될 시간정보. 인터벌 타입 태스크의 실행이 종료될 때 설정된다. 
	 */
	protected long next_execute_time = -1;

	/**
	 * 실행에 앞서서 반드시 다른 태스크가 수행되어야 하는 경우 
	 * 해당 테스크의 ID를 가지고 있는 리스트
	 */
	protected List<String> dependsList = new ArrayList<String>();

	/**
	 * Task에 설정된 프라퍼티 객체
	 */
	protected Properties TASK_PROPERTY = null;

	/**
	 * 테스크의 실행 타입을 설정하는 데이터, 생성자를 통해서 설정하며 설정되지 않으면, 
	 * 트랜젝셔널 타입으로 설정된다. 
	 */
	private short TASK_TYPE = TYPE_TRANSACTION;
	
	/**
	 * 테스크의 인터벌을 정의한다. 
	 */
	private long TASK_EXEC_INTERVAL = DEFAULT_EXECUTE_INTERVAL;

	/**
	 * 테스크를 식별하는 ID변수 : 중복 등록을 방지하는 데 사용
	 */
	private String TASK_ID = "1";

	/**
	 * 태스크별 기록하는 로거라이터정보, eMsFileWriter
	 */
	protected eMsFileWriter LOG_CHANNEL = null;

	/**
	 * 트랜젝셔널 타입으로 테스크를 생성하는 기본생성자
	 */
	protected Task() {
		this(TYPE_TRANSACTION, DEFAULT_EXECUTE_INTERVAL);
	}

	/**
	 * 특정 실행 타입을 갖는 태스크를 기본 인터벌로 생성하는 생성자
	 * 
	 * @param type Task 타입
	 */
	protected Task(short type) {
		this(type, DEFAULT_EXECUTE_INTERVAL);
	}

	/**
	 * 특정 실행 타입을 갖는 태스크를 생성하는 생성자
	 * 
	 * 
	 * @param type Task type
	 * @param interval 태스크 수행 간격
	 */
	protected Task(short type, long interval) 
	{
		TASK_TYPE = type;
		TASK_EXEC_INTERVAL = interval;
	}

	/**
	 * 테스크의 실행 타입과 실행간격을 설정한다. 
	 * 실행간격이 숫자가 아니면 기본 인터벌로 설정된다.
	 * @param type Task type
	 * @param interval 실행간격, msec단위
	 */
	public final void setExecutionType(short type, String interval) 
	{
		// A null or non-numeric interval falls back to 60000 ms.
		TASK_TYPE = type;
		try 
		{
			TASK_EXEC_INTERVAL = Long.parseLong(interval);
		} catch (Exception ignore) 
		{
			TASK_EXEC_INTERVAL = Task.DEFAULT_EXECUTE_INTERVAL;
		}
	}

	public final void setExecutionType(short type, long interval) 
	{
		TASK_TYPE = type;
		TASK_EXEC_INTERVAL = interval;
	}

	/**
	 * 테스크의 로그채널을 직접 설정한다. 
	 * 
	 * @param out log의 writer파일
	 */
	protected final void setLogWrtier(eMsFileWriter out) 
	{
		LOG_CHANNEL = out;
	}

	/**
	 * Task 단위의 로깅 처리 log전달하고, 라인피드 문자를 붙여서 전달
	 * @param logStr 로그문자열
	 */
	public void log(String logStr) 
	{

		if (LOG_CHANNEL == null)
		{
			log.debug(logStr);
			return;
		}

		try 
		{
			// Each entry is the date, a tab, the message and a newline. Write failures are logged,
			// not thrown.
			LOG_CHANNEL.write(Cal.getDate());
			LOG_CHANNEL.write("\t");
			LOG_CHANNEL.println(logStr);
			
		} catch (Throwable e) 
		{
			log.error("error", e);
		}
	}

	/**
	 * Task 수행중 예외 처리를 위한 로깅 이벤트 전달
	 */
	public void log(Throwable thw) {
		if (LOG_CHANNEL == null) {
			log.error("default logging:", thw);
			return;
		}

		try {
			LOG_CHANNEL.print(Cal.getDate());
			LOG_CHANNEL.print(" ---- STACK TRACE ----");
			LOG_CHANNEL.println();
			StringWriter sw = new StringWriter();
			thw.printStackTrace(new PrintWriter(sw));
			LOG_CHANNEL.println(sw.toString());
		} catch (Throwable e) {
			log.error("log write error", e);
		}
	}

	/**
	 * 테스크의 식별자 설정(null 또는 빈 문자열은 무시)
	 * @param ID 태스크ID
	 */
	public void setTaskID(String ID) 
	{
		// A null or empty ID keeps the current one, "1" by default. Tasks that never set an ID
		// therefore share "1", and TaskManager rejects the second one as already registered.
		if (ID != null && !"".equals(ID))
		{
			TASK_ID = ID;
		}
		
	}

	/**
	 * Task ID 전달 metod
	 */
	public String getTaskID() 
	{
		return TASK_ID;
	}

	public void setTaskProperty(Properties prop) 
	{
		TASK_PROPERTY = prop;
		// The ID and name come from the TASK_ID and TASK_NAME properties. prop must not be null.
		setTaskID(TASK_PROPERTY.getProperty("TASK_ID"));
		setName(TASK_PROPERTY.getProperty("TASK_NAME"));
	}

	/**
	 * dependsList 묶음을 설정한다. null이면 빈 리스트로 설정된다. 
	 * @param list dependTask
	 */
	public void setDependsList(List<String> list) 
	{
		if (list == null)
			dependsList = new ArrayList<String>();
		else
			dependsList = list;
	}

	/**
	 * 현재 등록된 태스크가 특정 테스크에 대해서 선행관계가 있으면 true리턴 
	 * 
	 * @param taskId 테스크ID
	 * @return 특정 테스크에 대해서 선행관계 여부
	 */
	public boolean depends(String taskId) 
	{
		return dependsList == null ? false : dependsList.contains(taskId);
	}

	/**
	 * 태스크를 실행한다. 
	 * 1. execute_initiate()로 초기화하고, 실패하면 execute_initiateError()를 호출한 뒤 종료한다. 
	 * 2. execute()를 수행하고 결과에 따라 doSuccessProcess() 또는 doErrorProcess()를 호출한다. 
	 * 3. 마지막으로 자원을 해제하고 종료 상태로 설정한다. 
	 */
	public void internal_execute() 
	{

		long startTime = System.currentTimeMillis();

		// Flags are set before initialization, so while running isEnd() is false and isValidTime()
		// never reschedules the task.
		start_flag = true;
		work_flag = true;

		try 
		{
			if (log.isDebugEnabled())
			{
				
				log.debug("[{}] execute_initiate start", getName());
			}
			execute_initiate();
			if (log.isDebugEnabled())
			{
				log.debug("[{}] execute_initiate end", getName());
			}

		} catch (Throwable thw) 
		{
			log.error("[{}], execute_initiate error", getName(), thw);
			// When initialization fails, execute() and the success or error hooks are skipped.
			// Resources are still released and the task is still marked ended.
			execute_initiateError(thw);
			release_Resource();
			setEnd();
			return;
		}

		try 
		{
			execute();
			// doSuccessProcess runs only if execute() returns normally. An exception thrown from
			// doSuccessProcess itself goes to doErrorProcess.
			doSuccessProcess();
		} 
		catch (Throwable thw) 
		{
			log.error("["+getName()+"], execute error", thw);
			doErrorProcess(thw);
		} 
		finally 
		{
			long elapseTime = System.currentTimeMillis() - startTime;
			// Only runs longer than 5 seconds are logged.
			if (elapseTime > 5000) 
			{
				log.info("{} execute  [elapseTime:{} ms]", getTaskID(), elapseTime);
			}

			release_Resource();
			setEnd();
		}

	}

	/**
	 * 에러 처리
	 */
	public void doErrorProcess(Throwable thw) 
	{
		log.error(getName(), thw);
	}

	/**
	 * 성공처리
	 */
	public void doSuccessProcess() 
	{
	}

	/**
	 * 종료여부를 체크한다. 트랜젝션 타입의 테스크인 경우 work_flag의 상태에 따라서 결과를 리턴한다. 
	 *  - 트랜젝션 타입 이면서, work_flag가 false 인경우 테스크는 삭제 처리 되어져야 함 
	 * @return true : 종료, false : 계속 유효한 태스크로 관리
	 */
	public final boolean isEnd() 
	{
		// Interval tasks never report ended, so they stay registered. A transaction task ends once
		// a run has finished.
		if (TASK_TYPE == TYPE_INTERVAL)
		{
			return false;
		}

		return !work_flag;
	}

	/**
	 * 태스크의 시작 상태를 전달한다. 
	 * 
	 * @return true : 시작됨, false : 시작되지 않음
	 */
	public final boolean isStarted() {
		return start_flag;
	}

	/**
	 * 테스크 실행이 종료된 상태로 상태값을 설정한다. 
	 */
	private void setEnd() {

		if (LOG_CHANNEL != null)
			LOG_CHANNEL.close();

		work_flag = false;

		if (TASK_TYPE == TYPE_INTERVAL) 
		{
			// The next run is measured from the end of this run. For example, ending at T with
			// interval 60000 makes the task due after T + 60000.
			next_execute_time = System.currentTimeMillis() + TASK_EXEC_INTERVAL;
		}
	}

	/**
	 * 인터벌 테스크의 재실행 가능 여부를 체크한다. 
	 * 테스크 수행중에는 항상 false를 리턴한다. 
	 * @return true : 실행가능 일시, false : 실행 불가능 일시
	 */
	public boolean isValidTime() 
	{

		if (TASK_TYPE == TYPE_TRANSACTION)
		{
			return false;
		}

		// Stays -1 until the first run of an interval task has finished.
		if (next_execute_time < 0)
		{
			return false;
		}

		if (work_flag == false)
		{
			if (System.currentTimeMillis() > next_execute_time)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 테스크 타입을 전달한다. 
	 * 
	 * @return short : Type
	 */
	public short getType() 
	{
		return TASK_TYPE;
	}

	/**
	 * 실제적으로 수행되어야할 테스크의 수행클래스를 정의한다. 
	 * @throws Exception 실행 오류 발생시 첨부되는 예외
	 */
	public abstract void execute() throws Exception;

	/**
	 * 실제적으로 테스크에 필요한 준비작업을 진행한다. 필요한 자원을 설정하고, 
	 * 작업을 준비한다. 
	 */
	public void execute_initiate() throws Exception 
	{
	}

	/**
	 * 초기화 실패시 호출된다. 
	 *  
	 * @param thw 예외 객체
	 */
	public abstract void execute_initiateError(Throwable thw);

	/**
	 * 자원해제 메서드
	 */
	public abstract void release_Resource();
	
	public void destroy() {
	}
	
	public String toString() {
		return getName();
	}
}

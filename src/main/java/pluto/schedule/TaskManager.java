package pluto.schedule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * SINGLE TASK MANAGER
 * 
 */
public class TaskManager extends ScheduledMonitor {

	private final static Logger log = LoggerFactory.getLogger(TaskManager.class);

	public static ThreadGroup taskThreadGroup = new ThreadGroup(eMsLocale.EMS_ROOT_THREAD_GROUP,"TaskThreadGroup");

	/**
	 * 워커 갯수 설정 N
	 */
	public final static String KEY_WORKER_SIZE = "worker.size";

	/**
	 * 체크 주기 설정(대기큐 체크) msec 단위
	 */
	public final static String KEY_CHECK_INTERVAL = "check.interval";

	/**
	 * 생성된 TaskManager 스레드 번호
	 */
	public static int TASK_THREAD_NUM = 0;

	/**
	 * 기본 워커 갯수(워커 갯수를 정의하지 않았을 경우)
	 */
	public final static int DEFAULT_WORKER_SIZE = 10;

	/**
	 * 기본 정기 체크 주기 인터벌(msec)
	 */
	public final static long DEFAULT_CHECK_INTERVAL = 1000L * 30L;

	/**
	 * 모니터 락 객체
	 */
	private static Object __INNER_LOCK__ = new Object();

	/**
	 * 초기화 여부
	 */
	private static boolean init_flag = false;

	/**
	 * 미등록 테스크 예외
	 */
	private static NoIDTaskRegistException __NO_ID_EXCEPTION__ = new NoIDTaskRegistException();

	/**
	 * A missing or non-numeric worker.size or check.interval is logged and the defaults are kept
	 * (10 and 30000 ms). Each call builds and starts a new manager and replaces singleTaskManager.
	 */
	public static synchronized void init(Object prop) throws Exception {
		Properties tmp = (Properties) prop;
		int size = DEFAULT_WORKER_SIZE;
		long inter = DEFAULT_CHECK_INTERVAL;

		try {
			size = Integer.parseInt(tmp.getProperty(KEY_WORKER_SIZE));
		} catch (Exception ignore) {
			log.error("error",ignore);
		}

		try {
			inter = Integer.parseInt(tmp.getProperty(KEY_CHECK_INTERVAL));
		} catch (Exception ignore) {
			log.error("error",ignore);
		}

		// Incremented before construction, so thread names start at TaskManager1.
		TASK_THREAD_NUM++;

		if (singleTaskManager != null) {
			singleTaskManager.close();
		}
		singleTaskManager = new TaskManager(size, inter);
		singleTaskManager.start();
		init_flag = true;
	}


	/**
	 * 종료 작업
	 * @throws Exception 예외
	 */
	public static void unload() throws Exception {
		if (singleTaskManager != null) {
			singleTaskManager.close();
		}
	}

	private List<Task> taskList = new LinkedList<Task>();
	private static TaskManager singleTaskManager;

	private TaskManager(int size, long check_interval) {
		super(check_interval, "TaskManager" + String.valueOf(TASK_THREAD_NUM));
		setName("TaskManager" + String.valueOf(TASK_THREAD_NUM));
	}
	
	
	  /**
     * 테스크를 실행요청 메소드
     * <p>테스크를 등록하고, 선행 테스크가 없으면 즉시 실행한다.</p>
     * 
     * @param work 태스크 
     * @throws NoIDTaskRegistException, AlreadyRegistTaskException
     */
	public final static void executeTask(Task work) throws NoIDTaskRegistException, AlreadyRegistTaskException
	{
						   
		if(init_flag == false)
		{	
			throw new RuntimeException("TaskManager is not Initialized... First init TaskManager");
		}
			
		synchronized(__INNER_LOCK__)
		{			
			String __TARGET_TASK_ID__ = work.getTaskID();		
			log.debug("[CURRENT TASK]="+__TARGET_TASK_ID__);
			// A task with a null ID is rejected with a single shared exception instance.
			if(__TARGET_TASK_ID__ == null)
			{
				//아이디가 등록되지 않으면 태스크는 등록처리 되지 않음....
				throw __NO_ID_EXCEPTION__;					
			}
			Task __CHECK_TASK__;
			int i=0;
			// Duplicates are checked by ID against every registered task, including transaction
			// tasks that ended but were not yet removed by check(). Interval tasks are never
			// removed, so their IDs stay taken.
			for(java.util.Iterator iter = singleTaskManager.taskList.iterator(); iter.hasNext();)
			{
				__CHECK_TASK__ = (Task)iter.next();
				i++;
				if(__TARGET_TASK_ID__.equals(__CHECK_TASK__.getTaskID()))
				{
					log.info("CURRENT TASK="+__TARGET_TASK_ID__+" ["+i+"]TASK="+__CHECK_TASK__.getTaskID());
					throw new AlreadyRegistTaskException(__TARGET_TASK_ID__+" is already regist");
				}
			}	
			  
			//등록 처리
			singleTaskManager.getTaskList().add(work);
			
			// The task is already in the list here, so timeToStart also checks it against its own
			// ID.
			if((singleTaskManager.timeToStart(work) == true)  )
			{
				TaskWorker tmpWorker = new TaskWorker(taskThreadGroup,work);
				tmpWorker.start();						
			}
		
		}
	}
	
	public final static boolean isRegistTask(Task work)
	{
		if(init_flag == false)
		{	
			throw new RuntimeException("TaskManager is not Initialize... First init TaskManager");
			
		}
		synchronized (__INNER_LOCK__) {
			String __TARGET_TASK_ID__ = work.getTaskID();
			// A null ID is reported as registered, so a caller will not try to add it.
			if(__TARGET_TASK_ID__ == null)
			{
				//아이디가 등록되지 않으면 태스크는 등록처리 되지 않음....
				return true;
			}			
			Task __CHECK_TASK__;
			for(java.util.Iterator iter = singleTaskManager.getTaskList().iterator(); iter.hasNext();)
			{
				__CHECK_TASK__ = (Task)iter.next();
				if(__TARGET_TASK_ID__.equals(__CHECK_TASK__.getTaskID()))
				{
					return true;
				}
			}
			return false;	
		}
	}
	
    /**
     * 태스크 등록 여부를 체크하는 메소드
     * 
     * @param __TARGET_TASK_ID__ 태스크 ID
     * @return 등록되어 있으면 true
     */
	public final static boolean isRegistTask(String __TARGET_TASK_ID__)
	{
		if(init_flag == false)
		{
			throw new RuntimeException("TaskManager is not Initialize... First init TaskManager");
		}
		synchronized (__INNER_LOCK__) {
						
			if(__TARGET_TASK_ID__ == null)
			{
				//아이디가 등록되지 않으면 태스크는 등록처리 되지 않음....
				return true;
			}
			if(log.isDebugEnabled())
			{
				if(log.isDebugEnabled()) log.debug("CHECK ID {}", __TARGET_TASK_ID__);
			}
			Task __CHECK_TASK__;
			for(java.util.Iterator iter = singleTaskManager.getTaskList().iterator(); iter.hasNext();)
			{
				__CHECK_TASK__ = (Task)iter.next();
				if(log.isDebugEnabled()) log.debug("REGIST CHECK {}", __CHECK_TASK__.getTaskID());
				if(__TARGET_TASK_ID__.equals(__CHECK_TASK__.getTaskID()))
				{
					return true;
				}
			}
			return false;	
		}
		
	}
	
    /**
     * 현재 등록되어진 테스크의 리스트 이름을 전달하는 메소드
     * 
     * @return String : 등록되어진 테스크 리스트
     */  
	public static String getTaskNames()
	{
		StringBuffer buffer = new StringBuffer(128);
		singleTaskManager.getInternalTaskNames(buffer);
		return buffer.toString();
	}


	/**
     * 현재 등록되어진 테스크 리스트 내부적으로 전달하는 메소드
     * 
     * @param __BUFFER__ 버퍼
     */  
	public void getInternalTaskNames(StringBuffer __BUFFER__) {
		synchronized (__INNER_LOCK__) {
			java.util.Iterator it = getTaskList().iterator();
			while (it.hasNext()) {
				__BUFFER__.append(it.next().toString());
				// Names come from Task.toString(), separated by CR LF.
				__BUFFER__.append("\r\n");
			}

		}
	}

	/**
     * 정기적인 검사를 수행
     * <ol>
     *   <li>종료된 테스크는 destroy 후 taskList에서 삭제</li>
     *   <li>재실행 시간이 된 테스크는 다시 실행</li>
     *   <li>시작되지 않은 테스크 중 선행 테스크가 없는 테스크 실행</li>
     * </ol>
     */
	protected void check() throws Exception {
		// Uses the same lock as executeTask, so registration never changes the list during this
		// iteration.
		synchronized (__INNER_LOCK__) {
			TaskWorker worker;
			Task task;
			boolean start_flag = false;

			for (java.util.Iterator iter = taskList.iterator(); iter.hasNext();) {
				task = (Task) iter.next();
				start_flag = task.isStarted();
				// Started tasks are either removed once ended or restarted when their interval is
				// due.
				if (start_flag)	
				{
					if (task.isEnd()) { //현재의 테스크가 종료되어진 테스크인지를 체크						
						log.debug("{} is destroy ",task.getTaskID());
						task.destroy();						
						iter.remove();
						continue;
					}
					if (task.isValidTime()) { //재실행 시간이 되었으면 다시 실행
						log.debug(task.getName()+" valid time... so execute...");
						worker = new TaskWorker(taskThreadGroup,task);
						worker.start();
						continue;
					} 
					if(log.isDebugEnabled())
					{
						log.debug(task.getName()+" not valid time... so skip...");
					}
				} 				
				else 
				{ 
					// A task that has not started waits while any registered task's ID is in its
					// depends list. It starts on a later check, once those tasks have ended and
					// been removed.
					if (timeToStart(task) == true) 
					{ 
						/* depends블록을 체크해서 등록된 다른 테스크에 의존성을 가지고 있는 경우 작동되지 않음 */
						
						worker = new TaskWorker(taskThreadGroup,task);
						worker.start();
					} 
				}
			}
		}

	}

	/**
     * 테스크 시작 가능 여부를 체크
     * <p>특정 테스크가 의존하는 선행(depend)테스크가 등록되어 있는지 여부를 체크</p>
     * 
     * @param task 테스크 클래스 객체
     * @return 테스크 작동가능여부 (true : 실행가능, false : 실행 불가능)
     */
	private boolean timeToStart(Task task) {

		// Returns true only when no registered ID appears in the task's depends list. An empty
		// list or no dependencies gives true.
		Task tmpTask2;
		boolean check_result = false;
		java.util.Iterator inner_iter = taskList.iterator();
		while (inner_iter.hasNext()) {
			tmpTask2 = (Task) inner_iter.next();
			check_result = check_result || task.depends(tmpTask2.getTaskID());
			if (check_result) {
				break;
			}
		}
		return !check_result;
	}

	public List<Task> getTaskList() {
		return taskList;
	}

}

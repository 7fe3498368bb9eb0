/*
 * An interval task that polls send schedules and launches a mail-sending task for each due one.
 * All SQL is loaded once, when the class loads. execute_initiate takes one pooled connection and
 * opens four statements on it. execute then runs execute_createTask for the main query set, then
 * the test set, then the workflow-test set. For each schedule row, DB-stored content is first
 * saved to a file, then a sending task is built and handed to TaskManager, and the row's status is
 * written back. The connection and statements are shared instance state, so execute_initiate must
 * run before execute, and release_Resource returns them afterwards.
 */
package jupiter.common.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.mail.MailSendingInstanceFactory;
import pluto.schedule.AlreadyRegistTaskException;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * ScheduleCheckTask
 * 
 * 주기적으로 발송 스케쥴을 조회하여, 대상 스케쥴을 UPDATE 하고 MailSendTask 실행 <br>
 * 쿼리는 MAIN_SCHEDULE_CHECK 그룹에서 로드
 */
public class ScheduleCheckTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(ScheduleCheckTask.class);

		/**
		 * Selects the due schedules for the main run; the columns of each returned row become the
		 * ${...} values for the content query and the update list.
		 */
		public static String QUERY_SELECT_TARGET_SCHEDULE = null;

		public static String QUERY_SELECT_TARGET_CONTENT  = null;

		public static String QUERY_SELECT_TEST_SCHEDULE	  = null;

		public static String QUERY_SELECT_TEST_CONTENT    = null;

		public static String QUERY_SELECT_WF_TEST_SCHEDULE = null;

		public static String QUERY_SELECT_WF_TEST_CONTENT  = null;

		/**
		 * Ordered lists of update statements, run per schedule row through executeUpdateList with
		 * placeholders filled from the row plus UPDATE_JOB_STATUS.
		 */
		protected static List QUERY_LIST_UPDATE_TARGET_SCHEDULE = null;
	
		protected static List QUERY_LIST_UPDATE_TEST_SCHEDULE = null;

		protected static List QUERY_LIST_UPDATE_WF_TEST_SCHEDULE = null;

		/**
		 * Base directory for content of DB-rooted schedules; each file is written into a per-day
		 * subdirectory below it.
		 */
		public static String CONTENTS_STORE_DIRECTORY = null;

	/**
	 * Set to the current row's MAIL_ID ("NO ID" when absent) and overwritten by every row; it is
	 * only used in the error log for that row.
	 */
	public  String MAIL_ID = "";

		public static String QUERY_SELECT_TARGET_AB_TIME_SCHEDULE = null;

		/**
		 * Filled from each A/B row and run only for rows whose AB_ID is "RS", and only when the
		 * send-type check value is 13 characters long.
		 */
		public static String QUERY_UPDATE_AB_INFO = null;
		/**
		 * When this query is null, s_Type_chk stays empty and the whole A/B update step is
		 * skipped.
		 */
		public static String QUERY_SEND_TYPE_CHECK		= null;

		// use EMS_CONNECTION
		protected eMsConnection EMS_CONNECTION 	     												= null;
		/**
		 * Created in execute_initiate on EMS_CONNECTION and recycled in release_Resource; null
		 * until the first initiate.
		 */
		protected eMsStatement __SELECT_STATEMENT__   												= null;
		protected eMsStatement __EMS_EXEC_STATEMENT__                						= null;
		protected eMsStatement __SELECT_AB_TIME_CHK_STATEMENT__                						= null;
	protected eMsStatement __SEND_TYPE_CHECK__                 = null;

	/**
	 * Runs once when the class loads; any exception while loading queries or the store directory
	 * logs the message and exits the JVM with status 1.
	 */
	static 
	{
			try 
			{
					QUERY_SELECT_TARGET_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TARGET_SCHEDULE");
					QUERY_SELECT_TARGET_CONTENT  = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TARGET_CONTENT");
					QUERY_LIST_UPDATE_TARGET_SCHEDULE = 
													SqlManager.getMultiQuery("MAIN_SCHEDULE_CHECK", "QUERY_LIST_UPDATE_TARGET_SCHEDULE");
					QUERY_SELECT_TEST_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TEST_SCHEDULE");
					QUERY_SELECT_TEST_CONTENT  = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TEST_CONTENT");
					QUERY_LIST_UPDATE_TEST_SCHEDULE = 
													SqlManager.getMultiQuery("MAIN_SCHEDULE_CHECK", "QUERY_LIST_UPDATE_TEST_SCHEDULE");
					
					QUERY_SELECT_WF_TEST_SCHEDULE  = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_WF_TEST_SCHEDULE");
					
					QUERY_SELECT_WF_TEST_CONTENT  = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_WF_TEST_CONTENT");
					QUERY_LIST_UPDATE_WF_TEST_SCHEDULE = 
													SqlManager.getMultiQuery("MAIN_SCHEDULE_CHECK", "QUERY_LIST_UPDATE_WF_TEST_SCHEDULE");
					QUERY_SELECT_TARGET_AB_TIME_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TARGET_AB_TIME_SCHEDULE");
					QUERY_UPDATE_AB_INFO = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_UPDATE_AB_INFO");
					QUERY_SEND_TYPE_CHECK = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SEND_TYPE_CHECK");				

					CONTENTS_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");
			}
			catch (Exception e)
			{
					log.error(e.getMessage());
					System.exit(1);
			}
	}
	
	/**
	 * Default Constructor.
	 * <code>ScheduleCheckTask</code>
	 */	
	public ScheduleCheckTask()
	{
		// TYPE_INTERVAL is handed to the Task base, which treats this as an interval task.
		super(TYPE_INTERVAL);

			// The name carries the current serial date; execute_initiate resets it so each run
			// gets a fresh name.
			setName("ScheduleCheckTask_at_".concat(Cal.getSerialDate()));
			setTaskID("ScheduleCheckTask");
	}

	/**
	 * <code>execute_initiate</code>
	 */
	public void execute_initiate() throws Exception
	{
			setName("ScheduleCheckTask_at_".concat(Cal.getSerialDate()));

			if (log.isDebugEnabled()) {  log.debug("execute_initiate"); }

			// If the first statement cannot be created, the connection is replaced by a fresh
			// pooled one, the failed one is recycled, and creation is retried once; a second
			// failure propagates, and the other three statements get no retry.
			EMS_CONNECTION = ConnectionPool.getConnection();
			try {
			__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
			} catch (Exception e) {

				final eMsConnection failedConnection = EMS_CONNECTION;
				EMS_CONNECTION = ConnectionPool.getConnection();
				failedConnection.recycle();
				__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();

			}
			__EMS_EXEC_STATEMENT__ = EMS_CONNECTION.createStatement();
			__SELECT_AB_TIME_CHK_STATEMENT__ = EMS_CONNECTION.createStatement();
			__SEND_TYPE_CHECK__ = EMS_CONNECTION.createStatement();			
	}

	/**
	 * Called when initiation fails; it only logs, so the run has no connection to release.
	 */
	public void execute_initiateError(Throwable thw)
	{
			log.error(" Request Connection Error", thw);
	}

	/**
	 * <code>release_Resource</code>
	 */
	public void release_Resource()
	{
			// The null guard covers an initiate that never got a connection; statements are
			// recycled before the connection itself.
			if (EMS_CONNECTION != null) 
			{ 
					EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__); 
					EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__); 
					EMS_CONNECTION.recycleStatement(__SELECT_AB_TIME_CHK_STATEMENT__); 
					EMS_CONNECTION.recycleStatement(__SEND_TYPE_CHECK__); 
					EMS_CONNECTION.recycle();
			}
	}

	/**
	 * <code>execute</code>
	 * 실시간 예약등록분 스케쥴링 Task 실행부
	 */
	public void execute() throws Exception
	{
				// The main set always runs. The test set runs only when its select and update list
				// are loaded, and the workflow-test set is nested inside it, so it needs the test
				// queries too.
				execute_createTask(ScheduleCheckTask.QUERY_SELECT_TARGET_SCHEDULE, 
															 ScheduleCheckTask.QUERY_SELECT_TARGET_CONTENT, 
															 ScheduleCheckTask.QUERY_LIST_UPDATE_TARGET_SCHEDULE);
				
			if (log.isDebugEnabled()) { log.debug("execute execute_createTestTask method...[OK]"); }

			if (ScheduleCheckTask.QUERY_SELECT_TEST_SCHEDULE != null &&
				  ScheduleCheckTask.QUERY_LIST_UPDATE_TEST_SCHEDULE != null)
			{
				execute_createTask(ScheduleCheckTask.QUERY_SELECT_TEST_SCHEDULE, 
															 ScheduleCheckTask.QUERY_SELECT_TEST_CONTENT, 
															 ScheduleCheckTask.QUERY_LIST_UPDATE_TEST_SCHEDULE);
				
				if (log.isDebugEnabled()) { log.debug("execute execute_createTestTask method...[OK]"); }

				if (ScheduleCheckTask.QUERY_SELECT_WF_TEST_SCHEDULE != null && ScheduleCheckTask.QUERY_LIST_UPDATE_WF_TEST_SCHEDULE != null)
				{
					execute_createTask(ScheduleCheckTask.QUERY_SELECT_WF_TEST_SCHEDULE, 
							 ScheduleCheckTask.QUERY_SELECT_WF_TEST_CONTENT, 
							 ScheduleCheckTask.QUERY_LIST_UPDATE_WF_TEST_SCHEDULE);

					if (log.isDebugEnabled()) { log.debug("execute execute_createTestTask method...[OK]"); }
				}
			}

	}

	/**
	 * <code>execute_createTask</code>
	 * 실시간 예약등록분 스케쥴링 Task 실행부
	 */
	private synchronized void execute_createTask(final String TARGET_QUERY, 
		                                           final String CONTENT_QUERY, 
																							 final List UPDATE_QUERY) throws Exception
	{
				// The method is synchronized on this task instance. It first runs the optional A/B
				// update step, then loops over the schedule rows, with per-row failures handled
				// inside the loop.
				eMsResultSet __RESULT_OF_SCHEDULE__ = null;
								eMsResultSet __RESULT_AB_TIME = null;
								eMsResultSet __RESULT_TYPE_CHK = null;							

			// The buffers are reused for every query they build and are cleared with setLength(0)
			// before each fill.
			final StringBuffer buffer = new StringBuffer(256);
			final StringBuffer buffer_ab = new StringBuffer(256);
			final StringBuffer buffer_date = new StringBuffer(256);
			try
			{
								String s_Type_chk = "";
				
								// s_Type_chk gets a value only if the check query exists and
								// returns a row; only its SEND_CHK column is read.
								if ( QUERY_SEND_TYPE_CHECK != null )
								{
																__RESULT_TYPE_CHK = __SEND_TYPE_CHECK__.executeQuery(QUERY_SEND_TYPE_CHECK);							
																														 
																if ( __RESULT_TYPE_CHK.next() )
												s_Type_chk = __RESULT_TYPE_CHK.getString("SEND_CHK");
								}

								if ( s_Type_chk.length() == 13 )
								{
												// A/B rows are read into one Properties object. Each
												// row with a non-empty AB_TYPE and AB_ID "RS" runs
												// QUERY_UPDATE_AB_INFO on its own short-lived
												// statement.
												boolean b_Time_chk = true;

												__RESULT_AB_TIME = __SELECT_AB_TIME_CHK_STATEMENT__.executeQuery(QUERY_SELECT_TARGET_AB_TIME_SCHEDULE);							
												Properties AB_INFO = new Properties();
												
												while( __RESULT_AB_TIME.next() )
												{
																__RESULT_AB_TIME.putToMap(AB_INFO, false);

																if ( !AB_INFO.getProperty("AB_TYPE").equals("") )
																{
																						
																				if ( AB_INFO.getProperty("AB_ID").equals("RS") && b_Time_chk )
																				{
																				eMsStatement __UPDATE_AB_STATEMENT__ = null;
																								try
																								{
																												buffer_date.setLength(0);
																												__UPDATE_AB_STATEMENT__ = EMS_CONNECTION.createStatement();
																												// Replaces each ${NAME} in the update query with the
																												// matching AB_INFO value.
																												StringConvertUtil.ConvertString(buffer_date, QUERY_UPDATE_AB_INFO, AB_INFO, "${", "}", true, false);
																												__UPDATE_AB_STATEMENT__.executeUpdate(buffer_date.toString());
																												buffer_ab.setLength(0);
																												buffer_date.setLength(0);
																								}
																								catch (Exception e)
																								{
																												// A failed update for one A/B row is only logged;
																												// the loop continues with the next row, and the
																												// finally block still recycles the statement.
																												log.error("UPDATE_AB_INFO error", e);
																								}
																								finally
																								{
																												if (__UPDATE_AB_STATEMENT__ != null)
																												{
																																EMS_CONNECTION.recycleStatement(__UPDATE_AB_STATEMENT__);
																												}
																								}
																				}
																}																
												}
								}
				
			if (log.isDebugEnabled()) { log.debug(new StringBuilder("exec=>").append(TARGET_QUERY).toString()); }

			// Rows are read from __SELECT_STATEMENT__, while per-row queries use their own
			// statements, so this open result set is not replaced mid-loop.
			__RESULT_OF_SCHEDULE__ = __SELECT_STATEMENT__.executeQuery(TARGET_QUERY);

			if (log.isDebugEnabled()) { log.debug("exec=>[OK]"); }

			while (__RESULT_OF_SCHEDULE__.next())
			{
					//SCHEDULING CHECK INFO
					final Properties SCHEDULE_INFO = new Properties();
					// Each row gets a new Properties object, so values from one schedule do not
					// carry into the next.
					__RESULT_OF_SCHEDULE__.putToMap(SCHEDULE_INFO, false);
					this.MAIL_ID = SCHEDULE_INFO.getProperty("MAIL_ID", "NO ID");
					//DB 모드일 경우, 실제 contents 가져와서 file 처리
					if (SCHEDULE_INFO.getProperty("CONTENT_ROOT", "WEB").equalsIgnoreCase("DB"))
					{
							eMsStatement __CONTENT_STATEMENT__ = null;
							eMsResultSet __RESULT_OF_CONTENT__ = null;
							String __REAL_CONTENTS__ = null;

							try
							{
									//RETRIEVE CONTENTS
									__CONTENT_STATEMENT__ = EMS_CONNECTION.createStatement();
									buffer.setLength(0);
									StringConvertUtil.ConvertString(buffer, CONTENT_QUERY, SCHEDULE_INFO, "${", "}", true, false);

									if (log.isDebugEnabled()) { log.debug(new StringBuilder("exec=>").append(buffer.toString()).toString()); }

									__RESULT_OF_CONTENT__ = __CONTENT_STATEMENT__.executeQuery(buffer.toString());

									if (log.isDebugEnabled()) { log.debug("exec=>[OK]"); }

									if (__RESULT_OF_CONTENT__.next())
									{
											// Only column 1 of the first content row is read, as a
											// character stream; any further rows are ignored.
											__REAL_CONTENTS__ = __RESULT_OF_CONTENT__.getCharStreamAsString(1);
											if (log.isDebugEnabled()) { log.debug("CONTENT=>{}", __REAL_CONTENTS__); }
									}
									else
									{
											log.error("DB CONTENT GET no content next");

											// With no content row, status 41 is written through
											// the update list and the row is skipped with no task
											// created.
											SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "41");
											EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);

											continue;
									}
							}
							catch (final Exception ex)
							{
									log.error("content update error", ex);

									// Any failure while fetching content is handled like a missing
									// row: status 41, update list run, row skipped.
									SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "41");
									EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);

									continue;
							}
							finally
							{
									// This finally block also runs on the continue statements
									// above, so the content statement and result set are released
									// in every case.
									if (__CONTENT_STATEMENT__ != null) { EMS_CONNECTION.recycleStatement(__CONTENT_STATEMENT__); }
									if (__RESULT_OF_CONTENT__ != null) { __RESULT_OF_CONTENT__.close(); }
							}

							// WRITE
							final String __CONTENT_SAVE_FILE_NAME__ = new StringBuilder(String.valueOf(FileElement.CheckSubDirectory(CONTENTS_STORE_DIRECTORY, Cal.getDayDate()))).append("/")
							                                            .append(SCHEDULE_INFO.getProperty("POST_ID", Cal.getSerialDate())).append(".db").toString();
							eMsFileWriter wt = null;
							try
							{
									wt = new eMsFileWriter(__CONTENT_SAVE_FILE_NAME__);
									wt.write(__REAL_CONTENTS__);
									wt.flush();

									SCHEDULE_INFO.setProperty("CONTENT", new StringBuilder("file://").append(__CONTENT_SAVE_FILE_NAME__).toString());
							}
							catch (final Exception e)
							{
									log.error("content file write error", e);
									// A write failure marks the row 41, runs the update list and
									// skips task creation; the writer is still closed in finally.
									SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "41");
									EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);

									continue;
							}
							finally
							{
									try { if (wt != null) { wt.close(); } } catch (final Exception ignore) { }
							}
					}

					// "--" is the status written for rows that reach task creation.
					SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "--");

			if (log.isDebugEnabled()) {  log.debug(new StringBuilder(" is create new MakeSendInfoTask ").append(SCHEDULE_INFO.getProperty("POST_ID")).toString());  }

					try
					{
							//NEXT STATE
							log.debug(SCHEDULE_INFO.toString());

							// The factory receives the row and (short)4. Its result is cast to
							// Task, and a failed cast falls into the generic catch below.
							Task make_info = (Task)MailSendingInstanceFactory.getInstance(SCHEDULE_INFO, (short)4);

							log.info(new StringBuilder(" is Popup MailSendTask => ").append(SCHEDULE_INFO.getProperty("SEND_TYPE")).append("_").append(SCHEDULE_INFO.getProperty("SEND_STATE")).append(" =>").append(make_info.getClass().getName()).toString());

							make_info.setTaskProperty(SCHEDULE_INFO);

							// The update list runs only after executeTask returns normally. If
							// registration throws, the row's status is not written, and the same
							// schedule can be selected again on a later run.
							TaskManager.executeTask(make_info);

							EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);

							// Pauses 500 ms after each launched task, while still holding this
							// instance's lock; an interrupt during the sleep is ignored.
							try { Thread.sleep(500); } catch(final Exception ignore) { }
					}
					catch (AlreadyRegistTaskException e)
					{
						// A duplicate registration is only logged at info level, and the loop
						// moves on to the next row.
						log.info("AlreadyRegistTaskException is skip [msg:{}]", e.getMessage());
					}
					catch (final Exception e)
					{
							// Any other failure is logged with the mail id, POST_ID and task name,
							// and the next row is still processed.
							log.error(new StringBuilder("[").append(this.MAIL_ID).append("] ").append(SCHEDULE_INFO.getProperty("POST_ID")).append(" ").append(getName()).append(" schedulechecktask.create.info.err").toString());
							log.error(getName(), e);
					}
			}
			}
			catch (final Exception e) { throw e; }
			finally 
			{
					try
					{
							// Only the result sets are closed here, and errors while closing are
							// swallowed; the shared statements stay open until release_Resource.
							if (__RESULT_OF_SCHEDULE__ != null) { __RESULT_OF_SCHEDULE__.close(); }
							if (__RESULT_AB_TIME != null) { __RESULT_AB_TIME.close(); }
							if (__RESULT_TYPE_CHK != null) { __RESULT_TYPE_CHK.close(); }
					}
					catch (final Exception ignore) { }
			}


	}

}

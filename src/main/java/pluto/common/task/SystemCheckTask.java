/*
 * Records this process and, when analysis.type is server, the host's disk and database usage into
 * status tables. init reads configuration into static fields, then upserts the daemon row and, in
 * server mode, the server row with limits and current values. Each scheduled run borrows a pooled
 * statement in execute_initiate, and execute then updates those rows with fresh readings. The SQL
 * comes from four named queries whose ${NAME} placeholders are filled from a Properties map. Disk
 * figures come from File space calls, and database figures come from a separate JDBC login read
 * from the db.info file.
 */
package pluto.common.task;

import java.io.File;
import java.io.FileInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class SystemCheckTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(SystemCheckTask.class);

	public static String QUERY_UPDATE_SYSTEM_SERVER_INFO = null;

	public static String QUERY_UPSERT_SYSTEM_SERVER_INFO = null;
	
	public static String QUERY_UPDATE_SYSTEM_DAEMON_INFO = null;
	
	public static String QUERY_UPSERT_SYSTEM_DAEMON_INFO = null;

	/**
	 * Configuration lives in static fields shared by every instance; init must run before any task
	 * executes, or the queries are built from these defaults.
	 */
	public static String server_id = "";
	
	public static String daemon_id = "";

	public static String daemon_name = "daemon";
	
	public static String analysis_type = "daemon";
	
	public static String hdd_path = "";

	public static String db_type = "";

	public static String db_url = "";

	public static String db_id = "";

	public static String db_pw = "";
	
	public static String db_info = "";

	// max db 사용량
	public static double max_db = 1048576;

	// db 정보 사용 % 설정
	public static double warning_db_percent = 80;

	// hdd 사용 % 설정
	public static double warning_hdd_percent = 80;

	protected eMsConnection EMS_CONNECTION = null;

	// Select용 Statement
	protected eMsStatement __SELECT_STATEMENT__ = null;

	static {
		// All four query texts must load; if any one is missing, the JVM stops.
		try {
			QUERY_UPSERT_SYSTEM_SERVER_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK",
					"QUERY_UPSERT_SYSTEM_SERVER_INFO");
			
			QUERY_UPDATE_SYSTEM_SERVER_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK",
					"QUERY_UPDATE_SYSTEM_SERVER_INFO");
			
			QUERY_UPSERT_SYSTEM_DAEMON_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK",
					"QUERY_UPSERT_SYSTEM_DAEMON_INFO");
			
			QUERY_UPDATE_SYSTEM_DAEMON_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK",
					"QUERY_UPDATE_SYSTEM_DAEMON_INFO");

		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
    
    public SystemCheckTask() {
    	// Scheduled as an interval task, so execute repeats on each interval.
    	super(TYPE_INTERVAL);
        setName("SystemCheckTask_at_".concat(Cal.getSerialDate()));
        setTaskID("SystemCheckTask");
        
    }
	
	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;
		server_id = prop.getProperty("tms.server.id");
		daemon_id = prop.getProperty("tms.daemon.id");
		daemon_name = prop.getProperty("tms.daemon.name");
		analysis_type = prop.getProperty("analysis.type", "daemon");
		
		// Only server mode reads disk and database settings; in daemon mode these fields keep
		// their defaults and the server row is never touched.
		if(canUpdateServerInfo()) {
			db_type = prop.getProperty("db.type");
			hdd_path = prop.getProperty("hdd.path");
			db_info = prop.getProperty("db.info");
			
			File dbInfo = new File(db_info);
			Properties tmpinfo = new Properties();
			
			// db.info names a separate properties file whose ems.url, ems.id and ems.pass give the
			// JDBC login used by GetDBSpace.
			FileInputStream dbInfoStream = new FileInputStream(dbInfo);
			try {
				tmpinfo.load(dbInfoStream);
			} finally {
				dbInfoStream.close();
			}
			
			db_url = tmpinfo.getProperty("ems.url");
			db_id = tmpinfo.getProperty("ems.id");
			db_pw = tmpinfo.getProperty("ems.pass");
			
			// Each of these three properties must be present and numeric; Double.valueOf throws on
			// null or malformed text, so init fails before any row is written.
			warning_hdd_percent = Double.valueOf(prop.getProperty("warning.hdd.percent"));
			
			max_db = Double.valueOf(prop.getProperty("max.db"));
			warning_db_percent = Double.valueOf(prop.getProperty("warning.db.percent"));
		}
		if(log.isDebugEnabled()) {
			log.debug("SYSTEM CHECK TASK INIT...");
		}
		// Its own errors are logged, not thrown, so init can return normally even if no row was
		// written.
		initDaemonAndServerInfo();
	}

	public static boolean canUpdateServerInfo() {
		return "server".equals(analysis_type);
	}
	
	private static void initDaemonAndServerInfo() {
		eMsConnection connection = null;
		eMsStatement  stmt = null;
		
		try {
			Properties prop = new Properties();
			prop.setProperty("SERVER_ID",  server_id);
			prop.setProperty("DAEMON_ID",   daemon_id);
			prop.setProperty("DAEMON_NAME", daemon_name);
			// The daemon row is upserted in both modes, filled from SERVER_ID, DAEMON_ID and
			// DAEMON_NAME.
			String execDaemonQuery = StringConvertUtil.ConvertString(QUERY_UPSERT_SYSTEM_DAEMON_INFO, prop, "${", "}", true, false);
			connection = ConnectionPool.getConnection();
			stmt = connection.createStatement();
			stmt.executeUpdate(execDaemonQuery);
			
			if(canUpdateServerInfo()) {
				prop.setProperty("SERVER_NAME", server_id);
				long totalHdd = GetMaxHddSpace(hdd_path);
				prop.setProperty("MAX_HDD", String.valueOf(totalHdd));
				// Thresholds are percentages of the maximum: a 500000 MB disk at 80 gives
				// WARNING_HDD 400000.0, and max_db 1048576 at 80 gives WARNING_DB 838860.8.
				prop.setProperty("WARNING_HDD", String.valueOf((totalHdd * warning_hdd_percent) / 100.0));
				prop.setProperty("MAX_DB", String.valueOf(max_db));
				prop.setProperty("WARNING_DB", String.valueOf((max_db * warning_db_percent) / 100.0));
				prop.setProperty("HDD_PATH", hdd_path);
				// CURRENT_HDD holds free space, not used space, in MB; SERVER_NAME simply repeats
				// the server id.
				prop.setProperty("CURRENT_HDD",String.valueOf(GetFreeHDDSpace(hdd_path)));
				prop.setProperty("CURRENT_DB", String.valueOf(GetDBSpace(db_type, db_url, db_id, db_pw)));
	
				String execServerQuery = StringConvertUtil.ConvertString(QUERY_UPSERT_SYSTEM_SERVER_INFO, prop, "${", "}", true, false);
				stmt.execute(execServerQuery);
			}
		} catch (Exception e) {
			log.error("error", e);
		} finally {
			if(stmt != null) {
				stmt.close();
			}

			if(connection != null) {
				connection.close();
			}
		}
	}
    
	@Override
	public void execute_initiate() throws Exception {
		setName("SystemCheck_at_".concat(Cal.getSerialDate()));

		// Select용 커넥션 풀 반환
		EMS_CONNECTION = ConnectionPool.getConnection();

		// Select 용 Statement반환
		__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(" Request Connection Error");
		log.error(getName(), thw);
	}

	@Override
	public void release_Resource() {
		if (EMS_CONNECTION != null) {
			// Statement반환
			EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
			// 커넥션 반환
			EMS_CONNECTION.recycle();
		}
	}

	@Override
	public void execute() throws Exception {
		check_system();
	}
	
	/**
	 * Relies on the statement opened by execute_initiate; if that step did not run, the field is
	 * still null and the updates fail. The server row is updated before the daemon row. The daemon
	 * query is filled from the same map, so in server mode it can also see the current readings.
	 */
	private synchronized void check_system() throws Exception {
		Properties SYSTEM_INFO = new Properties();
		SYSTEM_INFO.setProperty("SERVER_ID", server_id);
		SYSTEM_INFO.setProperty("DAEMON_ID", daemon_id);
		if(canUpdateServerInfo()) {
			log.debug(" is GetFreeHDDSpace method  START...");
			long freeHdd = GetFreeHDDSpace(hdd_path);
			log.debug(" is GetFreeHDDSpace method  END...");
			log.debug(" is GetDBSpace method  START...");
			long freeDb = GetDBSpace(db_type, db_url, db_id, db_pw);
			log.debug(" is GetDBSpace method  END...");
			SYSTEM_INFO.setProperty("CURRENT_HDD", String.valueOf(freeHdd));
			SYSTEM_INFO.setProperty("CURRENT_DB", String.valueOf(freeDb));
	
			String execServerQuery = StringConvertUtil.ConvertString(QUERY_UPDATE_SYSTEM_SERVER_INFO, SYSTEM_INFO,
					"${", "}", true, false);
			log.debug(" is UPDATE SERVER QUERY ..."+ execServerQuery);
			__SELECT_STATEMENT__.executeUpdate(execServerQuery);
		}
		
	    String execDaemonQuery = StringConvertUtil.ConvertString(QUERY_UPDATE_SYSTEM_DAEMON_INFO, SYSTEM_INFO, "${", "}", true, false);
		
	    log.debug(" is UPDATE DAEMON QUERY ..."+ execDaemonQuery);
		__SELECT_STATEMENT__.executeUpdate(execDaemonQuery);
	}

	/**
	 * Integer division truncates to whole MB, so 5368709120 free bytes gives 5120. A path that
	 * does not exist reports 0 from getFreeSpace, and a null path throws inside the try, so both
	 * cases return 0.
	 */
	public static long GetFreeHDDSpace(String path) {
		long freeSpace = 0L;
		try {
			File f = new File(path);
			freeSpace = f.getFreeSpace() / 1024 / 1024;// m단위
		} catch (Exception e) {
			log.error("hdd free space error", e);
		}
		return freeSpace;
	}
	
	/**
	 * Uses the same MB truncation as GetFreeHDDSpace, but over total capacity; any failure also
	 * gives 0.
	 */
	public static long GetMaxHddSpace(String path) {
		long freeSpace = 0L;
		try {
			File f = new File(path);
			freeSpace = f.getTotalSpace() / 1024 / 1024;// m단위
		} catch (Exception e) {
			log.error("hdd max space error", e);
		}
		return freeSpace;
	}

	/**
	 * Opens and closes its own JDBC connection on every call, separate from the pool; an unknown
	 * type or any failure returns 0. The figure's meaning depends on the type: mssql reads the
	 * second column of sp_spaceused, oracle sums the user's free space, and mysql sums the data
	 * plus index length of every table.
	 */
	public static long GetDBSpace(String DB, String url, String id, String pw) {
		long rtn = 0;
		Connection con = null;
		CallableStatement cstmt = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			con = DriverManager.getConnection(url, id, pw);
			if (DB.equalsIgnoreCase("mssql")) {
				cstmt = con.prepareCall("{call sp_spaceused}");
				rs = cstmt.executeQuery();
				if (rs.next()) {
					// Strips units, spaces and thousands separators before parsing, then
					// truncates, so "1,234.56 MB" becomes 1234.
					rtn = (int) Float.parseFloat(rs.getString(2).replaceAll("MB", "").replaceAll(" ", "")
							.replaceAll(",", ""));
				}
			} else if (DB.equalsIgnoreCase("oracle")) {
				rtn = GetOracleDBSize(con);
			} else if(DB.equalsIgnoreCase("mysql")) {
				stmt = con.createStatement();
				rs = stmt.executeQuery("show table status");
				while(rs.next()) {
					rtn += (rs.getLong("Data_length") + rs.getLong("Index_length"));
				}
				// Bytes are summed first and then truncated to MB, so 3000000 plus 1194304 gives
				// 4.
				rtn = rtn / 1024 / 1024;
			}
		} catch (Exception e) {
        	log.error("DB space error", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (Exception e) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
		return rtn;
	}

	public static long GetOracleDBSize(Connection con) {
		// A null connection returns 0 at once instead of failing on createStatement.
		if (con == null) {
			return 0;
		}

		long rtn = 0;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("select sum(bytes) from user_free_space");

			while (rs.next()) {
				rtn += rs.getLong(1);
			}
			rtn = rtn / 1024 / 1024;
		} catch (Exception e) {
            log.error(e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
		}
		return rtn;
	}

}

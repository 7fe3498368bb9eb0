/*
 * Reads a batch of spool files one after another and, for certain resends, re-filters them against
 * a database before reading starts. The static init(Object) must run first: it stores the subclass
 * name, the JDBC settings and the directory names in static fields shared by every instance, and
 * getInstance then builds the configured subclass by reflection. setTaskProp should be called
 * before an instance init, because the task properties decide whether re-filtering runs. An
 * instance init unzips compressed files and may rewrite each spool through remakeSpoolFile. It
 * then opens the first file, and check_next moves the reader on through the rest for the abstract
 * next and check.
 */
package venus.spool.common.popper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.compress.ZipFileManager;
import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.io.eMsFileReader;
import pluto.util.StringUtil;

public abstract class Popper {
	private static final Logger log = LoggerFactory.getLogger(Popper.class);

	/**
	 * Holds the subclass named by "target.class"; getInstance uses it for every new instance.
	 */
	private static String class_name = null;
	private Properties task_prop = null;

	/**
	 * All of these static settings are overwritten by each call to init(Object); a missing key
	 * leaves the field null rather than empty.
	 */
	private static String db_driver = "";
	private static String db_url = "";
	private static String db_id = "";
	private static String db_pw = "";
	private static String filter_backup_path = "";
	private static String spool_filter_path = "";
	private static String server_id = "";
	
	/**
	 * Compared with the task's SEND_STATE; re-filtering needs this value together with REDENY_FLAG
	 * "Y".
	 */
	private static String R_STATE = "20";
	/**
	 * Zero-based index into a spool line split on "|", so the member id is the twelfth field; a
	 * shorter line throws and the whole rewrite fails.
	 */
	private static int MEMBER_ID_POINT = 11;
	/**
	 * Sums deny counts over every file of one init call; it is reset to zero once the schedule row
	 * has been updated.
	 */
	private int total_deny_cnt = 0;

	/**
	 * Copies src into tmpBuffer and replaces each start+key+end placeholder with the key's
	 * property. A start with no matching end stops the scan, and the rest is copied literally.
	 */
	public static final void ConvertString(StringBuffer tmpBuffer, String src, Properties map, String start, String end, boolean query, boolean empty) {
		if (src == null) return;
		if (map == null) {
			tmpBuffer.append(src);
			return;
		}

		int idx1 = 0;
		int idx2 = 0;
		int idx3 = 0;
		String key = null;
		Object value = null;
		while (true) {
			idx1 = src.indexOf(start, idx3);
			if (idx1 < 0) break;

			idx2 = src.indexOf(end, idx1 + start.length());
			if (idx2 < 0) break;

			key = src.substring(idx1 + start.length(), idx2);
			value = map.getProperty(key);
			tmpBuffer.append(src.substring(idx3, idx1));

			// A missing key is dropped unless empty is true, in which case the placeholder is
			// written back unchanged.
			if (value == null) {
				if (empty)
					tmpBuffer.append(start).append(key).append(end);
			} else if (query) {
				// With query set, single quotes are doubled: a value of it's becomes it''s, so
				// "a@{X}b" yields "ait''sb".
				ConvertString(tmpBuffer, value.toString(), "'", "''");
			} else {
				tmpBuffer.append(value.toString());
			}

			// The scan resumes after the closing delimiter, so replaced values are never scanned
			// again for placeholders.
			idx3 = idx2 + end.length();
		}

		tmpBuffer.append(src.substring(idx3));
		return;
	}

	/**
	 * Appends source to tmpBuffer with every occurrence of target replaced by dest, scanning left
	 * to right without overlaps.
	 */
	public static final void ConvertString(StringBuffer tmpBuffer, String source, String target, String dest) {
		if (source == null) return;
		int idx1 = 0;
		int idx2 = 0;
		
		while (true) {
			idx1 = source.indexOf(target, idx2);
			
			if (idx1 < 0) {
				tmpBuffer.append(source.substring(idx2));
				return;
			}
			tmpBuffer.append(source.substring(idx2, idx1));
			tmpBuffer.append(dest);
			idx2 = idx1 + target.length();
		}
	}
		
	public void setTaskProp(Properties prop) {
		task_prop = prop;
	}

	/**
	 * The reflective instantiation makes a bad "target.class" fail here, at setup, instead of in
	 * getInstance, which would only return null.
	 */
	public static synchronized void init(Object prop) throws Exception {
		Properties tmp = (Properties) prop;
		class_name = tmp.getProperty("target.class");
		Class.forName(class_name).newInstance();

		db_driver = tmp.getProperty("db.driver");
		db_url = tmp.getProperty("db.url");
		db_id = tmp.getProperty("db.id");
		db_pw = tmp.getProperty("db.pw");

		filter_backup_path = tmp.getProperty("back.spool.path");
		spool_filter_path = tmp.getProperty("spool.filter.path");
		server_id = tmp.getProperty("server.id");
		
	}

	/**
	 * Returns null on any failure, including when init(Object) has not yet set class_name.
	 */
	public static synchronized Popper getInstance() {
		try {
			return (Popper) Class.forName(class_name).newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * spool file에서 읽어들이기 위한 reader..
	 */
	protected eMsFileReader innerReader = null;

	/**
	 * popper path..
	 */
	protected String dir = null;

	/*
	 * directory and file information..
	 */
	protected String[] files = null;
	/**
	 * Index of the file that innerReader currently reads; check_next increments it.
	 */
	protected int file_index = 0;

	/*
	 * constructor..
	 */
	protected Popper() {
	}

	public void init(String base, String file) throws Exception {
		String[] files = new String[1];
		files[0] = file;

		init(base, files);
	}

	/**
	 * Reads the backup copy line by line and runs query with the member id of each line. When the
	 * result is "0", the line goes to the filter file and the list table is updated; otherwise it
	 * is written back to spool_path. Any failure surfaces as SQLException.
	 */
	public void remakeSpoolFile(Connection conn, eMsConnection EMS_CONNECTION, String base_path, String spool_name, String spool_path, String spool_back_path,
			String query) throws SQLException {	
		FileReader fr = null;
		try {
			fr = new FileReader(spool_back_path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log.error(" [ File not found Exception ] " + e.toString());
			throw new SQLException(e.toString(), e);
		}
		BufferedReader br = new BufferedReader(fr);
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		FileOutputStream filter_fos = null;
		OutputStreamWriter filter_osw = null;

		// 수신거부로 걸러진 라인은 SPOOL_FILTER 경로의 파일에 기록
		String filter_full_path = base_path + "/" + spool_filter_path + "/" + spool_name;
		// A failure here is only logged; the null check inside the next try turns it into an
		// SQLException, and the finally block still closes whatever was opened.
		try {
			fos = new FileOutputStream(spool_path);
			osw = new OutputStreamWriter(fos);
			filter_fos = new FileOutputStream(filter_full_path);
			filter_osw = new OutputStreamWriter(filter_fos);
		} catch (FileNotFoundException e1) {
			log.error("file not found error", e1);
		}		
		String line = "";
		ResultSet rs = null;
		String checkDeny = "";
		String[] spool_info = null;
		String member_id = "";
		PreparedStatement pstmt = null;
		eMsPreparedStatement listtable_update = null;
		
		String updateListQuery = SqlManager.getQuery("ReFilter", "QUERY_UPDATE_ERRORCODE_LISTTABLE");
		Properties prop = new Properties();
		String post_id = task_prop.getProperty("POST_ID").trim();
		String list_table = "";
		// The table suffix is the two characters at positions 4 and 5 of POST_ID. Any CHANNEL_TYPE
		// other than EM or SM leaves the table name empty.
		if (task_prop.getProperty("CHANNEL_TYPE").equals("EM")) {
			list_table = "TMS_EMAIL_LIST_" + post_id.substring(4, 6);
		} else if (task_prop.getProperty("CHANNEL_TYPE").equals("SM")) {
			list_table = "TMS_SMS_LIST_" + post_id.substring(4, 6);
		}
		prop.setProperty("LIST_TABLE", list_table);
		StringBuffer buffer = new StringBuffer(512);
		buffer.setLength(0);
		// Only @{...} placeholders are filled here. The ${...} ones survive, because they do not
		// match the start delimiter, and are bound later by the prepared statement.
		Popper.ConvertString(buffer, updateListQuery, prop, "@{", "}", false, false);
		updateListQuery = buffer.toString();
			
		log.debug("[DENY_UPDATE_QUERY]" + updateListQuery);
				
		int updateCnt = 0;
		int total_cnt = 0;
		int send_cnt = 0;
		int deny_cnt = 0;
		int result_update = 0;
		try {
			if (osw == null || filter_osw == null)
				throw new IOException("spool output not created: " + spool_path + ", " + filter_full_path);
			while ((line = br.readLine()) != null) {
				total_cnt++;
				if (log.isDebugEnabled())
					log.debug("xyz0101 ==>" + line);
				
				// split takes a regex, so the pipe must be escaped; an unescaped "|" would split
				// between every character.
				spool_info = line.split("\\|");				
				member_id = spool_info[MEMBER_ID_POINT];
				
				// Prepared once on the first line and reused for every member id in the file.
				if (pstmt == null) {
					pstmt = conn.prepareStatement(query);
				}
				pstmt.clearParameters();
				pstmt.setString(1, member_id);
				rs = pstmt.executeQuery();
				rs.next();
				
				checkDeny = rs.getString(1);
				
				if (log.isDebugEnabled())
					log.debug("[member_id]" + member_id + "[checkDeny]" + checkDeny);
				
				if (!"0".equals(checkDeny)) {
					osw.write(line + "\r\n");
					osw.flush();
					send_cnt++;
				} else {
					// The same Properties object that built the table name is cleared and refilled
					// with the bind values for each filtered line.
					prop.clear();
					prop.setProperty("MEMBER_ID", member_id);
					prop.setProperty("POST_ID", post_id);
					
					// Created only when the first line is filtered, so a file with none never
					// prepares the update.
					if (listtable_update == null) {
						try {
							listtable_update = EMS_CONNECTION.prepareStatement(updateListQuery, "${", "}");
						} catch (Exception e) {
							e.printStackTrace();
							log.error(e.getMessage());
							throw new SQLException(e.toString(), e);
						}
					}
					
					if (log.isDebugEnabled())
						log.debug("member_id ==>" + member_id);
					
					// The update count is stored but not checked; the line is filtered whatever it
					// returns.
					result_update = listtable_update.executeUpdate(prop);
					filter_osw.write(line + "\r\n");
					filter_osw.flush();
					deny_cnt++;
				}
			}
			// Added only after the whole file has been read, so a file that fails part way
			// contributes nothing to the total.
			total_deny_cnt += deny_cnt;
		} catch (IOException e) {
			e.printStackTrace();
			log.error(" [ File Read Fail _io] " + e.toString());
			throw new SQLException(e.toString(), e);
		} catch (SQLException se) {
			se.printStackTrace();
			log.error(" [ File Read Fail _sql] " + se.toString());
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(" [ Exception] " + e.toString());
			throw new SQLException(e.toString(), e);
		} finally {
			if (filter_fos != null)
				try {
					filter_fos.close();
				} catch (IOException e1) {
					log.error("error", e1);
				}
			if (filter_osw != null)
				try {
					filter_osw.close();
				} catch (IOException e1) {
					log.error("error", e1);
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e1) {
					log.error("error", e1);
				}
			if (osw != null)
				try {
					osw.close();
				} catch (IOException e1) {
					log.error("error", e1);
				}
			if (fr != null)
				try {
					fr.close();
				} catch (IOException e1) {
					log.error("error", e1);
				}
			if (fr != null)
				try {
					br.close();
				} catch (IOException e1) {
					log.error("error", e1);
				}
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
			if (pstmt != null) {
				try {
					pstmt.close();
					pstmt = null;
				} catch (SQLException e) {
				}
			}
			if (listtable_update != null) {
				listtable_update.close();
				listtable_update = null;
			}
		}
		log.debug("[spool_path]" + spool_path + "[total_cnt]" + total_cnt + "[send_cnt]" + send_cnt + "[deny_cnt]" + deny_cnt);
	}

	/**
	 * init the popper ..
	 * 
	 * @param base
	 *            base path
	 * @param files
	 *            spool file paths
	 * @exception Exception
	 */
	public void init(String base, String[] files) throws Exception {
		// Set when any resolved path contains "mqueue" after its first character; such batches
		// skip re-filtering entirely.
		boolean queue_yn = false;
		if (files.length < 1){ throw new NoSpoolFileException("NO Files"); }
		// Allows the same instance to be initialised again, closing the previous reader first.
		if (innerReader != null){ close(); }
		
		int files_cnt = files.length;
		String[] convert_files = new String[files_cnt];
		
		for (int i = 0; i < files_cnt; i++) {
			// A failed unzip falls back to the original path, so reading continues on the
			// compressed file as given.
			if (ZipFileManager.isCompressed(files[i])) {
				try {
					convert_files[i] = ZipFileManager.unZip(files[i], base, true);
				} catch (Exception ex) {
					//압축해제에 실패한 경우 원래 file path로 넣어준다.
					log.error(" Unzip Error " + ex.toString());
					convert_files[i] = files[i];
				}				
			} else {
				//normal
				convert_files[i] = files[i];
			}
			if (convert_files[i].indexOf("mqueue") > 0) {
				queue_yn = true;
			}
		}
		String rstate = "";
		String redeny = "";
		if (queue_yn) {
			// 메일대기실(mqueue) 전송분은 필터링 로직을 타지 않도록한다.
			rstate = "";
			redeny = "N";
		} else if (task_prop != null) {
			rstate = task_prop.getProperty("SEND_STATE", "").trim();
			redeny = task_prop.getProperty("REDENY_FLAG", "").trim();
			// Re-filtering runs only when SEND_STATE equals R_STATE and REDENY_FLAG is "Y", and
			// then only for MAIL_KIND "A" or "B".
			if(R_STATE.equals(rstate) && "Y".equals(redeny)){
				//재전송
				//1.백업스플을 읽고 기수신대량 체크 쿼리를 날린다.
				//2.기수신대량인 경우. 스플에서 제거하고 LIST 테이블에 update한다.
				String mail_kind = task_prop.getProperty("MAIL_KIND", "").trim();
				if("A".equals(mail_kind) || "B".equals(mail_kind)){
					Connection deny_conn = null;
					eMsConnection EMS_CONNECTION = null;
					File ori_spool = null;
					File rename_spool = null;
					String query = "";
					String spool_path = "";
					String spool_name = "";
					eMsPreparedStatement UPDATE_TYPE_97_SCHD_INFO = null;
					try {
						String sql = "";
						// Deny lookups use a direct JDBC connection built from the static
						// settings, while list and schedule updates go through a pooled
						// connection.
						Class.forName(db_driver).newInstance();
						deny_conn = DriverManager.getConnection(db_url, db_id, db_pw);
						EMS_CONNECTION = ConnectionPool.getConnection();

						// 정기성 광고 기수신 대량 쿼리
						if ("A".equals(mail_kind)) {
							query = SqlManager.getQuery("ReFilter", "QUERY_SELECT_DENY_COUNT_PERIOD");
						} else if ("B".equals(mail_kind)) {
							query = SqlManager.getQuery("ReFilter", "QUERY_SELECT_DENY_COUNT_ADVERTISE");
						}

						for (int i = 0; i < convert_files.length; i++) {
							ori_spool = new File(convert_files[i]);
							// For "/data/spool/a.txt", lastIndexOf("spool/") is 6, so this gives
							// "/data/spool" without the trailing slash, and spool_name becomes
							// "a.txt".
							spool_path = convert_files[i].substring(0, convert_files[i].toString().lastIndexOf("spool/") + 5);
							spool_name = convert_files[i].substring(convert_files[i].toString().lastIndexOf("/") + 1, convert_files[i].toString().length());
							// An empty base is replaced by the first file's spool directory, and
							// that value is also stored later in dir.
							if (StringUtil.isNull(base)) {
								base = spool_path;
							}
							rename_spool = new File(base + "/" + filter_backup_path + "/" + spool_name);
							// 필터링 전 backup 스플을 백업
							ori_spool.renameTo(rename_spool);
							if (ori_spool.exists()) {
								throw new Exception("[ERROR][RENAME][FILE EXIST]" + convert_files[i]);
							}
							// 백업스플에서 다시 재작성하고. 원래 스플파일에서 기수신에 해당되는 놈들은 LIST 테이블에 update해주고 스플에서 제거한다.
							remakeSpoolFile(deny_conn, EMS_CONNECTION, base, spool_name, convert_files[i], base + "/" + filter_backup_path + "/" + spool_name, query);
						}
						String QUERY_UPDATE_FILTER_CNT_SCHD_INFO = SqlManager.getQuery("ReFilter", "QUERY_UPDATE_FILTER_CNT_SCHD_INFO");
						// Runs once after all files, recording the combined deny count under the
						// full POST_ID and this server id.
						UPDATE_TYPE_97_SCHD_INFO = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_FILTER_CNT_SCHD_INFO, "${", "}");
						
						Properties prop = new Properties();
						String postId = task_prop.getProperty("POST_ID");
						if (postId.length() >= 13) {
							postId = postId.substring(0, 13);
						}    						
						prop.setProperty("POST_ID", task_prop.getProperty("POST_ID"));
						prop.setProperty("TYPE_97_ERROR", String.valueOf(total_deny_cnt));
						prop.setProperty("SERVER_ID", server_id);
						total_deny_cnt = 0;
						UPDATE_TYPE_97_SCHD_INFO.executeUpdate(prop);	    				
					} catch (Exception e) {
						log.error("[ERROR][reDenyFilter]", e);
						throw e;
					} finally {
						// The connection is closed and the pooled one handed back via recycle even
						// when filtering threw.
						if (deny_conn != null) {
							try {
								deny_conn.close();
								deny_conn = null;
							} catch (Exception ignored) {}
						}

						if (EMS_CONNECTION != null) {
							try {
								EMS_CONNECTION.recycle();
								EMS_CONNECTION = null;
							} catch (Exception ignored) {}
						}
						if (UPDATE_TYPE_97_SCHD_INFO != null) {
							UPDATE_TYPE_97_SCHD_INFO.close();
							UPDATE_TYPE_97_SCHD_INFO = null;
						}
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("[SKIP reDenyFilter][POST_ID]" + task_prop.getProperty("POST_ID") + "[mail_kind]:" + mail_kind);
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("[SKIP reDenyFilter][POST_ID]" + task_prop.getProperty("POST_ID") + "[rstate]:" + rstate + "[rstate]:" + redeny);
				}
			}
		}
		// The resolved paths replace the given ones, so getFiles returns unzipped names.
		this.files = convert_files;

		if (!queue_yn && task_prop != null) {
			if (log.isDebugEnabled())
				log.debug("[convert_files][POST_ID]" + task_prop.getProperty("POST_ID") + "[convert_files]:" + convert_files.toString());

			if (log.isDebugEnabled()) {
				for (int i = 0; i < this.files.length; i++) {
					log.debug("[POST_ID]" + task_prop.getProperty("POST_ID") + "[this.files]" + i + ":" + this.files[i]);
				}
			}
		}
		dir = base;
		file_index = 0;
		// Opens only the first file; the others are opened one at a time by check_next.
		innerReader = new eMsFileReader(this.files[0]);
	}

	/**
	 * init the popper ..
	 * 
	 * @param base
	 *            base path
	 * @param file
	 *            list of spool file paths
	 * @exception Exception
	 */
	public void init(String base, List file) throws Exception {
		// Each element must be a String; any other type fails the cast.
		String[] files = new String[file.size()];

		for (int i = 0; i < file.size(); i++)
			files[i] = (String) file.get(i);

		init(base, files);
	}

	protected boolean check_next() throws Exception {
		// Post-increment: with three files, calls at index 0 and 1 open files[1] and files[2]; at
		// index 2 it returns false. With one file it returns false at once, and the index still
		// grows on each call.
		if (file_index++ > files.length - 2)
			return false;

		innerReader.close();
		if (log.isDebugEnabled()) {
			log.debug("dir=[" + dir + "] // file=[" + files[file_index] + "]");
			log.debug("dir=[" + dir + "] // file=[" + files[file_index] + "]");
		}
		innerReader = new eMsFileReader(files[file_index]);

		return true;
	}

	/**
	 * Any close error is ignored, including when no reader is open; the reader is always cleared.
	 */
	public void close() {
		try {
			innerReader.close();
		} catch (Exception ignored) {
		}

		innerReader = null;
	}

	public String[] getFiles() {
		return files;
	}

	/**
	 * Subclasses read records through innerReader and call check_next when the current file runs
	 * out.
	 */
	public abstract Object next() throws Exception;
	public abstract boolean check();
}

/*
 * Holds one database connection's settings, namely driver, URL, user, password, query text and
 * charsets, as a cloneable, serializable bean. setQUERY splits incoming text at a marker into the
 * main query and a check query. The charset getters fall back to eMsLocale.CHAR_SET when a value
 * is unset, and toString builds a multi-line description once and then caches it.
 */
package pluto.db;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class ConnectInfo implements Cloneable , Serializable {

	private static final Logger log = LoggerFactory.getLogger(ConnectInfo.class);

	private static final long serialVersionUID = 6948470693231114524L;

	/**
	 * Marker separating the main query from a check query in the text passed to setQUERY.
	 */
	public static final String EMS_QUERY_DELIM = "#ems_sql_sep#";
	/**
	 * Used to step past the marker when cutting out the check query.
	 */
	public static final int SIZE_OF_EMS_QUERY_DELIM = EMS_QUERY_DELIM.length();

	private String DB_URL;
	private String DB_UID;
	private String DB_PASS;
	private String QUERY;
	private String QUERY_TYPE;
	private String QUERY_SEQ;
	private String DB_NAME;
	private boolean APPEND_NULL = false;
	private String DB_ID;
	private String DB_INIT_QUERY;
	private String DB_BASE_CHARSET;
	private String DB_OUT_CHARSET;
	private String DB_IN_CHARSET;
	private String DRIVER;

	public String getDB_URL() {
		return DB_URL;
	}
	public void setDB_URL(String DB_URL) {
		this.DB_URL = DB_URL;
	}
	public String getDB_UID() {
		return DB_UID;
	}
	public void setDB_UID(String DB_UID) {
		this.DB_UID = DB_UID;
	}
	public String getDB_PASS() {
		return DB_PASS;
	}
	public void setDB_PASS(String DB_PASS) {
		this.DB_PASS = DB_PASS;
	}
	public String getQUERY() {
		return QUERY;
	}
	public void setQUERY(String QUERY) {

		// A null argument leaves both the previous QUERY and CHECK_QUERY as they were.
		if ( QUERY == null ) return;
		int idx = QUERY.indexOf(EMS_QUERY_DELIM);
		// The test is idx > 0, so a marker at position 0 is not split and the whole text becomes
		// QUERY. For example, "SELECT 1#ems_sql_sep#SELECT 2" gives QUERY "SELECT 1" and
		// CHECK_QUERY "SELECT 2". Without a marker, CHECK_QUERY keeps any earlier value.
		if ( idx > 0 ){
			this.QUERY = QUERY.substring(0,idx);
			CHECK_QUERY = QUERY.substring(idx+SIZE_OF_EMS_QUERY_DELIM);
		}else{
			this.QUERY = QUERY;
		}
	}

	public String getDB_IN_CHARSET() {
		// An unset charset reads as the locale default, so callers never receive null here.
		return DB_IN_CHARSET == null ? eMsLocale.CHAR_SET : DB_IN_CHARSET;
	}
	public void setDB_IN_CHARSET(String db_in_charset) {
		DB_IN_CHARSET = db_in_charset;
	}
	public String getDB_NAME() {
		return DB_NAME;
	}
	public void setDB_NAME(String DB_NAME) {
		this.DB_NAME = DB_NAME;
	}

	/**
	 * Object.clone makes a field-by-field copy, so the clone also carries the cached description
	 * in name.
	 */
	public ConnectInfo getClone() throws Exception {
		return (ConnectInfo) this.clone();
	}

	public boolean isAPPEND_NULL() {
		return APPEND_NULL;
	}
	public void setAPPEND_NULL(boolean append_null) {
		APPEND_NULL = append_null;
	}
	public String getDB_ID() {
		return DB_ID;
	}
	public void setDB_ID(String db_id) {
		DB_ID = db_id;
	}
	public String getDB_INIT_QUERY() {
		return DB_INIT_QUERY;
	}
	public void setDB_INIT_QUERY(String db_init_query) {
		DB_INIT_QUERY = db_init_query;
	}
	public String getDB_BASE_CHARSET() {
		return DB_BASE_CHARSET == null ? eMsLocale.CHAR_SET : DB_BASE_CHARSET;
	}
	public void setDB_BASE_CHARSET(String db_base_charset) {
		DB_BASE_CHARSET = db_base_charset;
	}
	public String getDB_OUT_CHARSET() {
		return DB_OUT_CHARSET == null ? eMsLocale.CHAR_SET : DB_OUT_CHARSET;
	}
	public void setDB_OUT_CHARSET(String db_out_charset) {
		DB_OUT_CHARSET = db_out_charset;
	}
	public String getDRIVER() {
		return DRIVER;
	}
	public void setDRIVER(String driver) {
		DRIVER = driver;
	}

	/**
	 * Cache for toString. Once it is filled, later setter calls do not change what toString
	 * returns.
	 */
	String name = null;

	public String toString(){

		if ( name != null ) return name;
		StringBuffer buffer = null;
		try {

			buffer = new StringBuffer(512);
			buffer.append("DRIVER:");
			buffer.append(DRIVER);
			buffer.append("\r\n");
			buffer.append("URL:");
			buffer.append(DB_URL);
			buffer.append("\r\n");
			buffer.append("ID:");
			buffer.append(DB_UID);
			buffer.append("\r\n");
			buffer.append("PASS:");
			// The password is masked; only whether it is set shows.
			buffer.append(DB_PASS == null ? "null" : "****");
			buffer.append("\r\n");
			buffer.append("BASE:");
			// Raw fields are printed here, so an unset charset appears as "null" rather than the
			// default the getters return.
			buffer.append(DB_BASE_CHARSET);
			buffer.append("\r\n");
			buffer.append("IN:");
			buffer.append(DB_IN_CHARSET);
			buffer.append("\r\n");
			buffer.append("OUT:");
			buffer.append(DB_OUT_CHARSET);
			buffer.append("\r\n");
			name = buffer.toString();
			return name;
		} catch ( Exception e ) {
			log.error("ConnectInfo",e);
			name = "INIT ERROR";
			buffer = null;
			return name;
		}finally{
			buffer = null;
		}
	}
	/**
	 * Filled only by setQUERY; there is no direct setter.
	 */
	private String CHECK_QUERY;
	public String getCHECK_QUERY() {
		return CHECK_QUERY;
	}
	public String getQUERY_TYPE() {
		return QUERY_TYPE;
	}
	public void setQUERY_TYPE(String query_type) {
		QUERY_TYPE = query_type;
	}
	public String getQUERY_SEQ() {
		return QUERY_SEQ;
	}
	public void setQUERY_SEQ(String query_seq) {
		QUERY_SEQ = query_seq;
	}	
}

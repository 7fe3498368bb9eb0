package pluto.db;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.schedule.ScheduledMonitor;
import pluto.util.AmailHashtable;
import pluto.util.Cal;
import pluto.util.FIFOBuffer;
import pluto.util.KeyValueEntry;
import pluto.util.StringConvertUtil;

/**
 * 실제 DB Connect 를 담당하는 객체이다.<br>
 */
public abstract class eMsConnection extends Name implements pluto.dbutil.CharConvertor {
	
/** 로거 */
	private static final Logger log = LoggerFactory.getLogger(eMsConnection.class);

    /** 디폴트 DB커넥션 클래스를 나타내는 값 */
    public static final String DEFAULT_CLASS_NAME  =   "pluto.common.db.NotPooledConnection";
    
    /** The Constant __DEFAULT_QUERY_TIMEOUT__. */
    public static final int __DEFAULT_QUERY_TIMEOUT__  =   1800000;
    
    /** DB연결을 INDEX 형태로 했는지 정보를 나타내는 값 */
    public static final int __CONNECTION_INDEX_TYPE__  =   1;
    
    /** DB연결을 INFO 형태로 했는지 정보를 나타내는 값 */
    public static final int __CONNECTION_INFORMATION_TYPE__  =   2;

   /** Statement 를 재사용하는 최대갯수를 지정한다. */
    public static final int __MAXIMUM_RECYCLE_STATEMENT__        =   5;
    
    /** 컨넥션을 어떠한 타입으로 갖고 오는지를 나타내는 값 */
    public static int GET_CONNECTION_TYPE = __CONNECTION_INFORMATION_TYPE__;
    
    /** INDEX 형태로 Connection 을 갖고 올 때 사용하는 인덱스 이름 */   
    public static String GET_CONNECTION_INDEX = "CONNECTION_INDEX";    
    
    /** Connection Information */
    protected static Hashtable info          = new Hashtable();

    /** The Target file name. */
    private static String TargetFileName       = null;
    
    /** The Target file. */
    private static File   TargetFile           = null;
    
    /** 연결 할 대상 서버의 IMPLEMENT 를 나타내는 값 */
    private static Class  SUB_IMPLEMENTS_CLASS     = null;
    
    /** The BASI c_ implement s_ class. */
    private static Class  BASIC_IMPLEMENTS_CLASS      = null;

    static {
        try{
            SUB_IMPLEMENTS_CLASS = Class.forName(DEFAULT_CLASS_NAME);
            BASIC_IMPLEMENTS_CLASS = Class.forName(DEFAULT_CLASS_NAME);
        }catch(Exception ignore){
            log.error("query init errror", ignore);
        }
    }
    
    /** 운영중 실제로 등록된 드라이버 리스트 객체 */
    private static Vector DRIVER_NAMES  = new Vector();
    
    /** SQL STATEMENT 를 재사용 하는지를 나타내는 값 */
    protected static boolean STATEMENT_RECYCLING_FLAG = true;

    /** 모니터링 대상 Connection 목록 */
    protected static AmailHashtable MONITORED_TARGET_CONNECTIONS = new AmailHashtable();
    
    /** The INNE r_ connectio n_ monitor. */
    protected static ConnectionMonitor INNER_CONNECTION_MONITOR = null;
    
    /** The CONNECTIO n_ monito r_ PRESENT. */
    protected static boolean           CONNECTION_MONITOR_PRESENT = false;

    /**
     * 설정데이터를 읽어와서 데이터를 설정을 해주는 부분, 초기 설정 정보, 운영시 설정 정보 등을 설정해준다.
     *
     * @param config the config
     *
     * @throws Exception the exception
     */
    public static void init(Object config)throws Exception{

        Properties prop = (Properties)config;

        String getConnectionType = prop.getProperty("get.connection.type","info");
        if(getConnectionType.equalsIgnoreCase("index")){//인덱스 형태 선언이면
            GET_CONNECTION_TYPE = eMsConnection.__CONNECTION_INDEX_TYPE__;
            GET_CONNECTION_INDEX = prop.getProperty("get.connection.index","CONNECTION_INDEX");
        }else{
            GET_CONNECTION_TYPE = eMsConnection.__CONNECTION_INFORMATION_TYPE__;
        }

        TargetFileName = prop.getProperty("info.file");
        //DB정보 설정
        if(TargetFileName == null) return;
        TargetFile = new File(TargetFileName);
        Properties tmpinfo = null;
        info.clear();
        tmpinfo = new Properties();
        try(FileInputStream in = new FileInputStream(TargetFile)){
            tmpinfo.load(in);
        }
        Enumeration eNum = null;
        eNum = tmpinfo.keys();
        while(eNum.hasMoreElements()){
            String key = (String)eNum.nextElement();
            String id = null, driver = null ;
            if(key.endsWith(".name")){
                id = key.substring(0,key.lastIndexOf("."));
                driver = tmpinfo.getProperty(id+".driver");
                eMsConnection.registDriver(driver);
                ConnectInfo tmpInfo = new ConnectInfo();
                tmpInfo.setDB_ID(id);
                tmpInfo.setDRIVER(driver);
                tmpInfo.setDB_NAME(tmpinfo.getProperty(key));
                tmpInfo.setDB_BASE_CHARSET(tmpinfo.getProperty(id+".base.charset",eMsLocale.CHAR_SET));
                tmpInfo.setDB_IN_CHARSET(tmpinfo.getProperty(id+".in.charset",eMsLocale.CHAR_SET));
                tmpInfo.setDB_OUT_CHARSET(tmpinfo.getProperty(id+".out.charset",eMsLocale.CHAR_SET));
                tmpInfo.setDB_PASS(tmpinfo.getProperty(id+".pass"));
                tmpInfo.setDB_UID(tmpinfo.getProperty(id+".id"));
                tmpInfo.setDB_URL(tmpinfo.getProperty(id+".url"));
                tmpInfo.setDB_INIT_QUERY(tmpinfo.getProperty(id+".default"));
                
                if(log.isDebugEnabled()) {
                	log.debug(id+":base:"+tmpInfo.getDB_BASE_CHARSET());
                    log.debug(id+":in:"+tmpInfo.getDB_IN_CHARSET());
                    log.debug(id+":out:"+tmpInfo.getDB_OUT_CHARSET());
                }
                
                // 지원하지 않는 캐릭터셋이면 여기서 예외가 발생한다.
                key.getBytes(tmpInfo.getDB_BASE_CHARSET());
                key.getBytes(tmpInfo.getDB_IN_CHARSET());
                key.getBytes(tmpInfo.getDB_OUT_CHARSET());
                info.put(id,tmpInfo);
            }
        }

        if(!info.containsKey("ems")){
            throw new RuntimeException("EMS Connection info is not set!!!!");
        }

        if(prop.getProperty("statement.recycle.flag","false").equalsIgnoreCase("true")){
            STATEMENT_RECYCLING_FLAG = true; //sql recycle 기능을 실행 하겠다.
        }else{
        	STATEMENT_RECYCLING_FLAG = false;// sql recycle 기능을 사용하지 않는다.
        }

        String sub_class = prop.getProperty("connection.class","pluto.common.db.NotPooledConnection");
        SUB_IMPLEMENTS_CLASS = Class.forName(sub_class);

        Method TargetMethod = null;
        Class[] method_args = new Class[1];
        method_args[0] = Object.class;
        Object[] args = new Object[1];

        args[0] = config;
        TargetMethod = SUB_IMPLEMENTS_CLASS.getDeclaredMethod("init",method_args);
        TargetMethod.invoke(null,args);


        if(prop.getProperty("connection.monitor.init","false").equalsIgnoreCase("true")){
            INNER_CONNECTION_MONITOR = new ConnectionMonitor();
            INNER_CONNECTION_MONITOR.start();
            CONNECTION_MONITOR_PRESENT = true;
            if(log.isDebugEnabled()) {
                log.debug("INIT ConnectionMonitor");
            }
        }
    }

    /**
     * Unload.
     *
     * @throws Exception the exception
     */
    public static synchronized void unload() throws Exception{
        if(INNER_CONNECTION_MONITOR != null) INNER_CONNECTION_MONITOR.close();
    }

    /**
     * Checks if is monitor present.
     *
     * @return true, if is monitor present
     */
    public static boolean isMonitorPresent(){
        return CONNECTION_MONITOR_PRESENT;
    }

    /** 실제 JDBC Connection */
    protected Connection conn                   = null;


    /** 이전 사용한 Statement 중 재사용 을 목적으로 갖고 있는 Statement 객체 리스트. */
    protected FIFOBuffer RECYCLE_STATMENTS   = new FIFOBuffer(__MAXIMUM_RECYCLE_STATEMENT__);

    /** 현재 사용하는 Statement 객체 리스트 */
    protected FIFOBuffer INSTANT_STATMENTS   = new FIFOBuffer(-1);

    /** 이름 */
    protected String name   = null;

    /** DB Connection Lock Object */
    protected Object lock       = null;
    
    /** The MONITO r_ LOCK. */
    protected static Object __MONITOR_LOCK__ = new Object();

    /** 현 커넥션의 정보 Handle */
    protected ConnectInfo CONNECT_INFO = null;

    /** IN ENCODING PRESENT */
    private boolean db_in_convert  = false;

    /** OUT ENCODING PRESENT */
    private boolean db_out_convert = false;
    
    /** The db_base_charset. */
    private String db_base_charset = "KSC5601";
    
    /** The db_in_charset. */
    private String db_in_charset   = "KSC5601";
    
    /** The db_out_charset. */
    private String db_out_charset  = "KSC5601";
    
    /** The BASI c_ connectio n_ name. */
    private String BASIC_CONNECTION_NAME = null;

    /**
     * Instantiates a new e ms connection.
     */
    protected eMsConnection(){}

    /**
     * Gets the pure connection.
     *
     * @return the pure connection
     */
    public Connection getPureConnection(){
    	return this.conn;
    }

    /**
     * 이름을 셋팅한다.
     *
     * @param name 대상 이름
     */
    @Override
    public void setName(String name){
        if(this.BASIC_CONNECTION_NAME == null){
            this.BASIC_CONNECTION_NAME = name.toString();
            super.setName(this.BASIC_CONNECTION_NAME);
        }else{
            super.setName(this.BASIC_CONNECTION_NAME.concat(":").concat(name));
        }
    }

    /*
     * inner class
     */
    
    /**
     * The Class ConnectionMonitor.
     */
    static class ConnectionMonitor extends ScheduledMonitor {
        
	    /** The __ targe t_ connections. */
    	Object[] __TARGET_CONNECTIONS__  = null;

        /**
         * Instantiates a new connection monitor.
         */
        ConnectionMonitor(){
            super("eMsConnection inner Monitor");
            super.setName("eMsConnection inner Monitor");
            __TARGET_CONNECTIONS__  = new Object[10];
        }

        /* (non-Javadoc)
         * @see pluto.schedule.ScheduledMonitor#check()
         */
        @Override
		protected void check()throws Exception{
            if(log.isDebugEnabled()) {
            	log.debug("CHECK IDLE CONNECTION");
            }
            Iterator iter = MONITORED_TARGET_CONNECTIONS.iterator();
            eMsConnection conn = null;
            KeyValueEntry value = null;
            String name = null;

            while(iter.hasNext()){
                value = (KeyValueEntry)iter.next();
                conn = (eMsConnection)value.getKey();
                name = (String)value.getValue();
                if(log.isDebugEnabled()) {
                	log.debug("CHECK " + name);
                }
                if(conn.isIdleConnection()){
                	log.error("FOUND IDLE DB CONNECTION {}" , conn.getName() + name);
                    try{
                        conn.interruptConnection();
                    }catch(Exception e){
                        //silent
                    	log.error("interrupt connection error", e);
                    }
                    log.error("CLOSE IDLE DB CONNECTION DONE... :{}" , conn.getName() + name);
                }else{
                    if(log.isDebugEnabled()) {
                        log.debug("CHECK " + name + " OK");
                    }
                }
            }
        }
    }

    /**
     * 드라이버를 등록한다.
     *
     * @param driver 대상 드라이버 이름
     *
     * @throws SQLException SQL Exception
     */
    public final static void registDriver(String driver)throws SQLException{
        if(!DRIVER_NAMES.contains(driver)){
            try{
                Class.forName(driver);
            }catch(Exception e){
                throw new SQLException("Driver Class Not Fount in ClassPath");
            }
            DRIVER_NAMES.addElement(driver);
        }
    }

    /**
     * 특정 DB 정보를 갖고 온다.
     *
     * @param index 대상 인덱스
     *
     * @return the connect info
     *
     * @throws Exception the exception
     */
    public static ConnectInfo getConnectInfo(String index)throws Exception{
        ConnectInfo returnValue = (ConnectInfo)info.get(index);
        if(returnValue == null) throw new Exception("Not Regist DB Index : " + index);
        return returnValue.getClone();
    }

    /**
     * 새로운 인스턴스를 갖고 온다.
     *
     * @return 할당된 객체 인스턴스
     *
     * @throws Exception the exception
     */
    public static eMsConnection getInstance()throws Exception{
        return (eMsConnection)SUB_IMPLEMENTS_CLASS.newInstance();
    }

    /**
     * 베이직한 새로운 객체 인스턴스를 갖고 온다.
     *
     * @return the basic instance
     *
     * @throws Exception the exception
     */
    public static eMsConnection getBasicInstance()throws Exception{
        return (eMsConnection)BASIC_IMPLEMENTS_CLASS.newInstance();
    }

    /**
     * 대상 DB Connection 인스턴스를 이용하여 인스턴스를  release한다.
     *
     * @param con 대상 인스턴스
     */
    public final static void releaseConnection(eMsConnection con){

        if(con == null) return;

        con.close();
    }

    /**
     * Execute.
     *
     * @throws SQLException the sQL exception
     */
    public void execute()throws SQLException{
        execute((ConnectInfo)info.get("ems"));
    }

    /**
     * Execute.
     *
     * @param info the info
     *
     * @throws SQLException the sQL exception
     */
    public void execute(ConnectInfo info)throws SQLException{

        this.CONNECT_INFO = info;
        this.lock = new Object();
        registDriver(CONNECT_INFO.getDRIVER());

        //Convert
        this.db_base_charset = this.CONNECT_INFO.getDB_BASE_CHARSET();
        this.db_in_charset = this.CONNECT_INFO.getDB_IN_CHARSET();
        this.db_out_charset = this.CONNECT_INFO.getDB_OUT_CHARSET();

        if(this.db_base_charset.equals(this.db_in_charset)){
            this.db_in_convert = false;
        }else{
            this.db_in_convert = true;
        }

        if(this.db_base_charset.equals(this.db_out_charset)){
            this.db_out_convert = false;
        }else{
            this.db_out_convert = true;
        }
        ensureOpen();
    }

    /**
     * 환경 설정 정보에 셋팅된 정보의 char set 에 매핑되게 인코딩한다.
     *
     * @param src 대상 데이터
     *
     * @return 변환된 데이터
     */
    public String encode(String src){
        if(src == null) return "";
        if(!this.db_in_convert) return src;
        try{
            return new String(src.getBytes(this.db_in_charset),this.db_base_charset);
        }catch(Exception e){
            return src;
        }
    }

    /**
     * 환경 설정 정보에 셋팅된 정보의 char set 에 매핑되게 디코딩한다.
     *
     * @param src 대상 데이터
     *
     * @return 변환된 데이터
     */
    public String decode(String src){
        if(src == null) return "";
        if(!this.db_out_convert) return src;
        try{
            return new String(src.getBytes(this.db_base_charset),this.db_out_charset);
        }catch(Exception e){
            return src;
        }
    }

    /** The Constant __NULL_RETURN_BYTE_ARRAY__. */
    private final static byte[] __NULL_RETURN_BYTE_ARRAY__ = " ".getBytes();
    
    /**
     * Decode byte array.
     *
     * @param src the src
     *
     * @return the byte[]
     */
    public byte[] decodeByteArray(String src){
        if(src == null) return __NULL_RETURN_BYTE_ARRAY__;
        try{
            return src.getBytes(this.db_out_charset);
        }catch(Exception e){
            return src.getBytes();
        }
    }

    /**
     * 현재 Connection 의 IN 캐릭터셋을 나타내는 값을 반환한다.
     *
     * @return the iN_ charset
     */
    public final String getIN_CHARSET(){
        return this.db_in_charset;
    }

    /**
     * 현재 Connection 의 OUT 캐릭터셋을 나타내는 값을 반환한다.
     *
     * @return the oU t_ charset
     */
    public final String getOUT_CHARSET(){
        return this.db_out_charset;
    }

    /**
     * 현재 Connection 의 기본캐릭터셋을 나타내는 값을 반환한다.
     *
     * @return the bAS e_ charset
     */
    public final String getBASE_CHARSET(){
        return this.db_base_charset;
    }

    /**
     * 문자열 형태의 표현을 리턴한다.
     *
     * @return 해당 객체를 나타내는 문자열
     */
    @Override
    public String toString(){
        return this.getName();
    }

    /**
     * Checks if is closed.
     *
     * @return true, if is closed
     */
    public synchronized boolean isClosed(){
        try{
            return this.conn.isClosed();
        }catch(Exception e){
            clean();
            try{
                if(this.conn!=null) this.conn.close();
            }catch(Exception ignore){
            	//silent
            }
            return true;
        }
    }

    /**
     * release connection 객체에 대해서 에처 핸들링 할수 있는 객체
     */
    public synchronized void releaseConnection(){
    	if(log.isDebugEnabled()) {
    		log.debug("releaseConnection");
    	}
        close();
    }

    /**
     * Prepare statement.
     *
     * @param sql the sql
     *
     * @return the prepared statement
     *
     * @throws SQLException the sQL exception
     */
    public PreparedStatement prepareStatement(String sql)throws SQLException{
        PreparedStatement returnValue =  conn.prepareStatement(sql);
        INSTANT_STATMENTS.push(returnValue);
        return returnValue;
    }

    /**
     * Prepare statement.
     *
     * @param sql the sql
     * @param start the start
     * @param end the end
     *
     * @return the e ms prepared statement
     *
     * @throws Exception the exception
     */
    public eMsPreparedStatement prepareStatement(String sql, String start, String end)throws Exception{
        eMsPreparedStatement returnValue =  null;
        try{
            returnValue =  new eMsPreparedStatement(sql, start, end);
            returnValue.connectTo(this);
        }catch(Exception e){
            boolean alive = false;
            try{
                Statement stmt =  conn.createStatement();
                stmt.close();alive = true;
            }catch(SQLException ex){
                reconnect();//재접속
                returnValue =  new eMsPreparedStatement(sql, start, end);
                returnValue.connectTo(this);
            }
            if(alive) throw new SQLException(e.toString());
        }
        INSTANT_STATMENTS.push(returnValue);
        return returnValue;
    }

    /**
     * Prepare call.
     *
     * @param sql the sql
     *
     * @return the callable statement
     *
     * @throws SQLException the sQL exception
     */
    public CallableStatement prepareCall(String sql)throws SQLException{
        CallableStatement returnValue =  null;
        try{
            returnValue =  conn.prepareCall(encode(sql));
        }catch(Exception e){//reconnect
            boolean alive = false;
            try{
                Statement stmt =  conn.createStatement();
                stmt.close();alive = true;
            }catch(Exception ex){
                reconnect();//재접속
                returnValue =  conn.prepareCall(encode(sql));
            }
            if(alive) throw new SQLException(e.toString());
        }
        INSTANT_STATMENTS.push(returnValue);
        return returnValue;
    }

    /**
     * Creates the inner statement.
     *
     * @return the statement
     *
     * @throws SQLException the sQL exception
     */
    protected synchronized Statement createInnerStatement()throws SQLException{
        return conn.createStatement();
    }

    /**
     * Creates the statement.
     *
     * @return the e ms statement
     *
     * @throws SQLException the sQL exception
     */
    public synchronized eMsStatement createStatement()throws SQLException{
        Object tmp =  RECYCLE_STATMENTS.pop();
        if(tmp != null) return (eMsStatement)tmp;
        eMsStatement returnValue =  new eMsStatement();
        returnValue.connectTo(this);
        return returnValue;
    }

    /**
     * statement 에 대해서 에처 핸들링 할수 있는 객체
     */
    public void clean(){

        if(log.isDebugEnabled()) {
        	log.debug(" ==> cleaning Opened Statement [START]");
        }

        cleanInstantStatements();

        if(log.isDebugEnabled()) {
        	log.debug(" ==> cleaning Opened Statement [END]");
        }
    }

    /**
     * The Constant oracle_class.
     */
    private static final String oracle_class = "class oracle.jdbc.driver.OraclePreparedStatementWrapper";
    
    /**
     * Clean instant statements.
     */
    protected synchronized void cleanInstantStatements(){
        Object tmp  = null;
        Method tmpMethod = null;
        Class  tmpClass = null;
        while((tmp =  INSTANT_STATMENTS.pop()) != null){
            tmpClass = tmp.getClass();
            tmpMethod = null;

            try{
                if(oracle_class.equals(tmpClass.toString())){
                    PreparedStatement returnValue = (PreparedStatement)tmp;
                    returnValue.close();
                }else{
                    tmpMethod =  tmpClass.getMethod("close",null);
                    tmpMethod.invoke(tmp,null);
                }
            }catch(Exception e){
            	log.error("clean instance error", e);
            }
        }
    }

    /**
     * Clean recycle statements.
     */
    protected synchronized void cleanRecycleStatements(){
        Object tmp  = null;
        eMsStatementInterface target = null;
        while((tmp =  RECYCLE_STATMENTS.pop()) != null){
            target =  (eMsStatementInterface)tmp;
            try{
                target.close();
            }catch(Exception e){
            	log.error("clean recycle error", e);
            }
            if(log.isDebugEnabled()) {
                log.debug(" ==> cleaning -> " + target.toString());
            }
        }
    }

    /**
     * Recycle statement.
     *
     * @param stmt the stmt
     */
    public synchronized void recycleStatement(eMsStatementInterface stmt){
        if(stmt==null) return;
        stmt.close();
    }

    /**
     * DB.
     * 를 release 하고 다시 한번 할당한다.
     *
     * @throws SQLException - connection을 가져오지 못할경우 exception 발생
     */
    public synchronized void reconnect()throws SQLException{
        if(log.isDebugEnabled()) {
        	log.debug("reconnect");
        }
        releaseConnection();
        ensureOpen();
    }

    /**
     * DB.
     * lock 을 해제하고 connection 을 닫는다.
     */
    public void destroy(){
        if(log.isDebugEnabled()) {
        	log.debug("INTO DESTROY");
        }
        lock = null;close();
    }

    /**
     * DB.
     * connection 과 모든 Statement 를 해제한다.
     */
    public synchronized void recycle(){
        if(log.isDebugEnabled()) {
        	log.debug("INTO RECYCLE");
        }
        close();
    }

    /**
     * connection 과 모든 Statement 를 해제한다.
     */
    public void close(){

        if(log.isDebugEnabled()) {
        	log.debug("INTO CLOSE");
        }

        cleanInstantStatements();

        cleanRecycleStatements();

        try{
            if(conn != null){
                conn.close();
                conn = null;
            }
        }catch(Exception ignore){
        	//silent
        }
        
        if(CONNECTION_MONITOR_PRESENT) releaseIdleMonitor();
    }

    /**
     * 쿼리 목록을 변환하여 순서대로 실행한다.
     *
     * @param __QUERY_LIST__ the __ query_ list
     * @param __INFO__ the __ info
     * @param __START__ the __ start
     * @param __END__ the __ end
     * @param __CHECK_FAIL__ the __ check_ fail
     *
     * @return true, if successful
     *
     * @throws Exception the exception
     */
    public boolean executeUpdateList(List __QUERY_LIST__, Map __INFO__, String __START__, String __END__, boolean __CHECK_FAIL__)throws Exception{

        eMsStatement __UPDATE_STATEMENT__ = null;
        StringBuffer buffer = null;

        try{
            __UPDATE_STATEMENT__ = createStatement();
            buffer = new StringBuffer(1024);

            synchronized(__QUERY_LIST__){
                Iterator iter = __QUERY_LIST__.iterator();
                String query  = null;

                while(iter.hasNext()){
                    query = (String)iter.next();
                    buffer.setLength(0);
                    StringConvertUtil.ConvertString(buffer, query, __INFO__, __START__, __END__, true, false);
                    if(log.isDebugEnabled()) {
                        log.debug(buffer.toString());
                    }
                    if(__UPDATE_STATEMENT__.executeUpdate(buffer.toString())<1){
                        if(__CHECK_FAIL__){
                            return false;
                        }
                    }
                }
                return true;
            }
        }finally{
            if(__UPDATE_STATEMENT__ != null) recycleStatement(__UPDATE_STATEMENT__);
            buffer = null;
        }
    }

    /**
     * 단일 쿼리를 실행한다.
     *
     * @param query 실행할 쿼리
     *
     * @return 쿼리 실행 결과 값
     *
     * @throws SQLException the sQL exception
     */
    public int executeUpdate(String query)throws SQLException{

        eMsStatement __UPDATE_STATEMENT__ = null;

        try{
            __UPDATE_STATEMENT__ = createStatement();
            return __UPDATE_STATEMENT__.executeUpdate(query);
        }finally{
            if(__UPDATE_STATEMENT__ != null) recycleStatement(__UPDATE_STATEMENT__);
        }
    }
    
    /**
     * <p>
     * setAutoCommit.
     * </p>
     *
     * @param autoCommit a boolean.
     * @throws java.sql.SQLException if any.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}
    
    /**
     * <p>
     * commit.
     * </p>
     *
     * @throws java.sql.SQLException if any.
     */
    public void commit() throws SQLException {
    	conn.commit();
    }
    
    /**
     * <p>
     * rollback.
     * </p>
     *
     * @throws java.sql.SQLException if any.
     */
    public void rollback() throws SQLException {
    	conn.rollback();
    }

    /**
     * ConditionIF 만족하는 변환된 쿼리 분리를 분리 실행
     *
     * @param __QUERY_LIST__ the __ query_ list
     * @param __INFO__ the __ info
     * @param __START__ the __ start
     * @param __END__ the __ end
     * @param __CHECK_FAIL__ the __ check_ fail
     *
     * @return true, if successful
     *
     * @throws Exception the exception
     */
    public boolean executeUpdate(List __QUERY_LIST__, Map __INFO__, String __START__, String __END__, boolean __CHECK_FAIL__)throws Exception{

        eMsStatement __UPDATE_STATEMENT__ = null;

        try{
            __UPDATE_STATEMENT__ = createStatement();

            Iterator iter = __QUERY_LIST__.iterator();
            String query  = null;

            while(iter.hasNext()){
                query = (String)iter.next();
                if(__UPDATE_STATEMENT__.executeUpdate(query, __INFO__, __START__, __END__)<1){
                    if(__CHECK_FAIL__){
                        return false;
                    }
                }
            }
        }catch(Exception e){
            throw e;
        }finally{
            if(__UPDATE_STATEMENT__ != null) recycleStatement(__UPDATE_STATEMENT__);
        }

        return true;
    }

    /**
     * 쿼리 목록을 실패 여부 확인 없이 실행한다.
     *
     * @param __QUERY_LIST__ the __ query_ list
     *
     * @throws Exception the exception
     */
    public void execTargetQueryUpdate(List __QUERY_LIST__)throws Exception{
        executeUpdate(__QUERY_LIST__, null, null, null, false);
    }

    /**
     * replace 작업이 포함된 STATEMENT 실행
     *
     * @param query 대상 쿼리
     * @param __INFO__ 대체할 대상 정보
     * @param __START__ 대체할 시작 기준 값
     * @param __END__ 대체할 종료 기준 값
     *
     * @return 쿼리 실행 결과 값
     *
     * @throws Exception SQL Exception
     */
    public int execTargetQueryUpdate(String query, Map __INFO__, String __START__, String __END__)throws Exception{

        eMsStatement stmt = null;
        try{
            stmt = this.createStatement();
            return stmt.executeUpdate(query, __INFO__, __START__, __END__);
        }catch(Exception e){
            this.recycleStatement(stmt);
            throw e;
        }finally{
            this.recycleStatement(stmt);
        }
    }

    /**
     * replace 정보 없이 쿼리를 한번 실행한다.
     *
     * @param query 실행할 쿼리
     *
     * @return the int
     *
     * @throws Exception the exception
     */
    public int execTargetQueryUpdate(String query)throws Exception{
        return execTargetQueryUpdate(query, null, null, null);
    }

    /**
     * select 결과 결과 값을 Map 에 담는다. 1개 row 만 대상으로 한다.<br>
     *
     * @param query 쿼리
     * @param map 결과값을 담을 객체
     *
     * @return true -> 데이타가 있음, false -> 데이타가 없음
     *
     * @throws Exception the exception
     */
    public boolean putSingleResultToMap(String query, Map map)throws Exception{
        eMsStatement stmt = null;
        eMsResultSet rs = null;

        try{
            stmt = createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next()){
                rs.putToMap(map, false);
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            throw e;
        }finally{
            if(rs!=null){
                rs.close();
            }
            recycleStatement(stmt);
        }
    }

    /**
     * 쿼리를 execute하여 결과 값을 특정 replace 형태의 String 과 매칭하여 사용자에게 반환한다.<br>
     * 해당 쿼리는 한번만 실행하며 1건의 데이타만을 반환한다.(테이블당 효과적)<br>
     * 현재 Connection 의 Base Char set 을 사용
     *
     * @param query 대상 쿼리
     * @param map 변환된 쿼리 정보
     * @param start 대상 데이터의 시작 값
     * @param end 대상 데이터의 종료 값
     *
     * @return 쿼리 실행 결과값을 담은 Properties 객체
     *
     * @throws Exception the exception
     */
    public Properties putSingleResultToMapConvert(String query, Map map, String start, String end)throws Exception{

        StringBuffer buffer     = null;
        eMsStatement stmt       = null;
        eMsResultSet rs         = null;
        Properties prop         = null;

        try{
            prop = new Properties();
            buffer = new StringBuffer(512);
            StringConvertUtil.ConvertString(buffer, query, map, start, end, true, false);
            stmt = createStatement();
            rs = stmt.executeQuery(buffer.toString());
            if(rs.next()) rs.putToMap(prop, false);
        }catch(Exception e){
            throw e;
        }finally{
            if(rs!=null){
                rs.close();
            }
            recycleStatement(stmt);
        }
        return prop;
    }

    /**
     * DB Result 집합을  ArrayList 형식으로  가져온다. <br>
     *
     * @param query the query
     * @param map the map
     * @param start the start
     * @param end the end
     *
     * @return the ArrayList<Properties>
     *
     * @throws Exception the exception
     */
    public ArrayList<Properties> putResultToList(String query, Map map, String start, String end)throws Exception{

            StringBuffer buffer     = null;
            eMsStatement stmt       = null;
            eMsResultSet rs         = null;
            Properties prop         = null;
            ArrayList<Properties> list = new ArrayList<Properties>();

            try{
                buffer = new StringBuffer(512);
                StringConvertUtil.ConvertString(buffer, query, map, start, end, true, false);
                stmt = createStatement();
                rs = stmt.executeQuery(buffer.toString());
                while(rs.next()) {
                	prop = new Properties();
                	rs.putToMap(prop, false);
                	list.add(prop);
                }
            }catch(Exception e){
                throw e;
            }finally{
                if(rs!=null){
                    rs.close();
                }
                recycleStatement(stmt);
            }
            return list;
    }

    /**
     * 예외가 Connection 관련 예외인지 확인한다.
     *
     * @param e 대상 예외
     *
     * @return true -> Connection 관련 예외
     */
    public static boolean checkConnectionAboutException(Exception e){
        if(e == null) return false;
        if(e instanceof SQLException){
            SQLException se = (SQLException)e;
            if(se.getErrorCode() == 0 || se.getSQLState() == null) return true;
        }
        return false;
    }

    /*
     * Abstract method
     */
    
    /**
     * 		내부에서 사용하는 Connection 을 실제로 열어주는 작업을 수행한다.
     *
     * @throws SQLException SQL Exception
     */
    public abstract void ensureOpen()throws SQLException;

    /**
     * DB Connection 이  강제로 종료되어야할 시점인지를 확인한다.
     *
     * @return true -> 종료 해야함, false -> 종료되지 않아도 무방
     */
    public abstract boolean expire();

    /**
     * Checks if is idle connection.
     *
     * @return true, if is idle connection
     */
    protected final boolean isIdleConnection(){
        if(log.isDebugEnabled()) {
	        log.debug("TARGET DATE" + Cal.getDate(this.IDLE_CHOICE_TIME));
	        log.debug("NOW DATE" + Cal.getDate());
        }
        if((this.IDLE_CHOICE_TIME>0)&&(this.IDLE_CHOICE_TIME < System.currentTimeMillis()))  return true;
        else return false;
    }
    
    /** The IDL e_ choic e_ time. */
    private long IDLE_CHOICE_TIME = -1;
    
    /**
     * Release idle limit time.
     */
    protected final void releaseIdleLimitTime(){
        this.IDLE_CHOICE_TIME = -1;
    }
    
    /**
     * Sets the idle limit time.
     *
     * @param sec the new idle limit time
     */
    protected final void setIdleLimitTime(int sec){
        this.IDLE_CHOICE_TIME = (sec > 0) ? System.currentTimeMillis() + (sec * 1000L) : -1;
    }
    
    /**
     * Release idle monitor.
     */
    protected final void releaseIdleMonitor(){
        this.IDLE_CHOICE_TIME = -1 ;
        synchronized(MONITORED_TARGET_CONNECTIONS){
            if(log.isDebugEnabled())
                log.debug("EXIT MONITOR");
            MONITORED_TARGET_CONNECTIONS.remove(this);
        }
    }
    
    /**
     * Interrupt connection.
     */
    public final void interruptConnection(){
        try{
            if(this.conn != null) this.conn.close();
        }catch(Exception e){
            log.error("INTERRUPT CONNECTION ERROR", e);
        }
    }
    
    /**
     * eMsConnection.
     * 을 이용해서 로그를 처리할수 있도록 
     * 일단 로그들을 eMsConnection.
     * 의 인터페이스 형태로 묶는다.
     *
     * @param logStr the log str
     */
    protected void log(String logStr){
        log.info("log :{}", logStr);
    }
}

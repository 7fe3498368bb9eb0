/*
 * Serves as the base for database log updators: it holds one connection and one statement, fills
 * query templates from a log object, and runs them. init_connection must be called before any
 * query or clear_connection, since both use the statement it creates. Updators added through
 * setDefaultUpdator form an ordered list that is passed every lifecycle call. Subclasses supply
 * update and decide which templates to run.
 */
package pluto.common.log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.Name;
import pluto.log.LogUpdator;
import pluto.util.StringConvertUtil;

public abstract class LogUpdatorImpl extends Name implements LogUpdator{

  public static final String OK    = "SUCCESS" ;
  public static final String FAIL  = "FAIL" ;

  public static final String MESSAGE_UPDATE_SUCCESS = "UPDATE SUCCESS" ;
  public static final String MESSAGE_INVALID_KEY = "KEY IS INVALID" ;
  public static final String MESSAGE_DUR_OPEN_FAIL = "DURATION OPEN LOG" ;
  public static final String MESSAGE_OUT_DATE_FAIL = "OUT OF DATE LOG" ;
  public static final String MESSAGE_OUT_OF_DUR_FAIL = "OUT OF DURATION TIME" ;
  public static final String MESSAGE_LOG_NULL = "LOG IS NULL" ;

  /**
   * 로그 업데이트에 사용할 connection
   *
   */

  protected eMsConnection EMS_CONNECTION = null ;

  /**
   * 로그 업데이트에 사용할 Statement
   *
   */

  protected eMsStatement EMS_UPDATE_STATEMENT = null ;

  /**
   * 부가 모듈을 정의한다.
   *
   */

  protected LinkedList<LogUpdator> ADDITIONAL_MODULES = null ;

  /**
   * Scratch buffer reused by executeUpdate and executeQuery. Each call clears it before building
   * its query, so a built query lives only until the next call.
   */
  protected StringBuffer TMP_WORK_BUFFER = null ;

  /**
   * 일반 로그 처리클래스.
   *
   */

  public LogUpdatorImpl() {

    TMP_WORK_BUFFER = new StringBuffer(512) ;
  }

  public void init_connection(eMsConnection conn) throws Exception {
    EMS_CONNECTION =   conn ;
    // The connection is stored before this check, so a null argument leaves the field null and
    // fails with the updator's name in the message.
    if(EMS_CONNECTION == null) throw new NullPointerException(this.getName()+"CONNECTION IS NULL") ;
    EMS_UPDATE_STATEMENT = EMS_CONNECTION.createStatement() ;

    if(ADDITIONAL_MODULES != null) {
      Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator() ;
    	
      while(iterator.hasNext()) {
        ((LogUpdator)iterator.next()).init_connection(conn) ;
      }
    }
  }

  public void clear_connection() {

    if(ADDITIONAL_MODULES != null) {
      Iterator<LogUpdator> iterator  = ADDITIONAL_MODULES.iterator() ;
    	
      while(iterator.hasNext()) {
        ((LogUpdator)iterator.next()).clear_connection() ;
      }
    }
    // The statement goes back to the connection only after the modules are cleared. Calling this
    // before init_connection fails here because the connection is still null.
    EMS_CONNECTION.recycleStatement(EMS_UPDATE_STATEMENT) ;
  }

  public void ensureDBConnection() throws Exception {
    if(ADDITIONAL_MODULES != null) {
      Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator() ;
      
      while(iterator.hasNext()) {
        ((LogUpdator)iterator.next()).ensureDBConnection() ;
      }
    }
  }

  public void setEnd() throws Exception {
    if(ADDITIONAL_MODULES != null) {
      Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator() ;
      
      while(iterator.hasNext()) {
        ((LogUpdator)iterator.next()).setEnd() ;
      }
    }
  }

  public void setStart() throws Exception {
    if(ADDITIONAL_MODULES != null) {
      Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator() ;
    	
      while(iterator.hasNext()) {
        ((LogUpdator)iterator.next()).setStart() ;
      }
    }
  }

  /**
   * Does nothing here; subclasses that read rules override it.
   */
  public void setUpdateRules(Object tmp) throws Exception {
  }


  public void setDefaultUpdator(LogUpdator updator) {
    // Modules run in the order added, and the same instance added twice is called twice.
    if(ADDITIONAL_MODULES == null) ADDITIONAL_MODULES = new LinkedList() ;
    ADDITIONAL_MODULES.addLast(updator) ;
  }
  public abstract String update(Object obj) throws Exception ;

  protected void executeUpdateList(List list , Object obj) throws Exception {

    // Holds the list's monitor for the whole run, so a thread locking the same list waits until
    // every query has executed. Queries run in list order, and the first one that throws stops the
    // rest.
    synchronized(list) {
    	String query = null ;
    	
      Iterator iter = list.iterator() ;
    	
      while(iter.hasNext()) {
        query = iter.next().toString() ;
        this.executeUpdate(query , obj) ;
      }
    }
  }

  /**
   * 질의문의 원형에 파라메터를 대입합니다.
   *
   */

  protected int executeUpdate(String query , Object obj) throws Exception {
    this.TMP_WORK_BUFFER.setLength(0) ;

    // ConvertString writes into the buffer the query built from the template and obj, using "${"
    // and "}" as markers. The built text runs on the shared statement, and the update count is
    // returned.
    StringConvertUtil.ConvertString(this.TMP_WORK_BUFFER , query , obj , "${", "}" , true , false) ;
    return this.EMS_UPDATE_STATEMENT.executeUpdate(TMP_WORK_BUFFER.toString()) ;
  }

  /**
   * 질의문의 원형에 파라메터를 대입합니다. 질의 결과를 리턴합니다.
   *
   */

  protected eMsResultSet executeQuery(String query , Object obj) throws Exception {
    this.TMP_WORK_BUFFER.setLength(0) ;

    StringConvertUtil.ConvertString(this.TMP_WORK_BUFFER , query , obj , "${", "}" , true , false) ;
    return this.EMS_UPDATE_STATEMENT.executeQuery(TMP_WORK_BUFFER.toString()) ;
  }

  protected void finalize() throws Throwable {
    TMP_WORK_BUFFER = null ;
  }
}

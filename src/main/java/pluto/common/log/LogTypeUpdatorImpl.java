/*
 * Dispatches log updates by log type, keeping a table that maps a type name to a LogUpdator
 * instance and leaving update itself to subclasses. The table is filled from properties or by
 * setKeyUpdator. Connection setup and teardown visit every type updator first, then the inherited
 * connection, statement and default modules.
 */
package pluto.common.log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.log.LogTypeUpdator;
import pluto.log.LogUpdator;

public abstract class LogTypeUpdatorImpl extends LogUpdatorImpl implements LogTypeUpdator{
  private static final Logger log = LoggerFactory.getLogger(LogTypeUpdatorImpl.class);

  /**
   * 로그 타입을 키를 가지고, UpdatetInstance를 관리하는 Hashtable.
   *
   */
  protected Hashtable TYPE_UPDATE_HASH  = null ;

  /**
   * Rebuilds the table from scratch, so entries added earlier by setKeyUpdator are dropped. For a
   * key such as "type.open.class", the text between "type." and ".class" ("open") maps to a new
   * instance of the class named by the value. A class that cannot be loaded or instantiated aborts
   * the load with an exception.
   */
  public void setUpdateRules(Object tmp) throws Exception {
    Properties prop = (Properties)tmp ;
    Enumeration eNum = null ;
    String key = null ;

    TYPE_UPDATE_HASH = new Hashtable() ;

    eNum = prop.keys() ;
    while(eNum.hasMoreElements()) {
      key = (String)eNum.nextElement() ;

      if(key.startsWith("type.") && key.endsWith(".class")) {
        log.debug("LOAD["+key.substring(5, key.indexOf(".class"))+"] {}", prop.getProperty(key));
        TYPE_UPDATE_HASH.put(key.substring(5, key.indexOf(".class")),
                            Class.forName(prop.getProperty(key)).newInstance()) ;
      }
    }
  }

  public abstract String update(Object obj) throws Exception ;

  /**
   * Each stored value must be a LogUpdator or the cast fails here. The type updators get the
   * connection before this object's own statement is created.
   */
  public void init_connection(eMsConnection conn) throws Exception {
    Enumeration eNum = null ;

    if(TYPE_UPDATE_HASH !=null) {
      eNum = TYPE_UPDATE_HASH.elements() ;

      while(eNum.hasMoreElements()) {
        ((LogUpdator)eNum.nextElement()).init_connection(conn) ;
      }
    }
    super.init_connection(conn) ;
  }

  /**
   * Follows the same order as init_connection: type updators first, then the inherited cleanup.
   */
  public void clear_connection() {
    Enumeration eNum = null ;
    if(TYPE_UPDATE_HASH !=null) {
      eNum =  TYPE_UPDATE_HASH.elements() ;

      while(eNum.hasMoreElements()) {
        ((LogUpdator)eNum.nextElement()).clear_connection() ;
      }
    }
    super.clear_connection() ;
  }

  /**
   * 로그타입별 LogUpdator를 설정한다.
   *
   */

  public void setKeyUpdator(String key , LogUpdator updator) {
    // Creates the table lazily, so keys can be registered without setUpdateRules. A repeated key
    // replaces the earlier updator.
    if(TYPE_UPDATE_HASH == null) TYPE_UPDATE_HASH = new Hashtable() ;
    TYPE_UPDATE_HASH.put(key, updator) ;
  }
}

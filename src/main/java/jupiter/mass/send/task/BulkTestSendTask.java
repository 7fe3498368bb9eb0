/*
 * Test-send counterpart of the bulk task: it groups spool lines by domain and pushes group results
 * into per-domain "bulk" pools, then flushes all pools at the end. setTaskProperty also configures
 * the spool analyzer for a test send (type MTEST, next-spool generation "N", a fixed limit date,
 * step 0), so it must run before execute_ListSend. Unlike the real bulk task, there is no
 * stop-signal check and no domain filter, and any cached invalid-domain exception skips the line.
 * An exception from the popper's init is not caught, so it reaches the caller.
 */
package jupiter.mass.send.task;

import java.util.Enumeration;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.DomainFullException;
import pluto.mail.MultiRcptDomainGroupingManager;
import pluto.mail.MultiRcptInfo;
import pluto.mail.mx.LookupCacheManager;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

public
class BulkTestSendTask
      extends SingleTestSendTask
{

  private static final Logger log = LoggerFactory.getLogger(BulkTestSendTask.class);

  public BulkTestSendTask()
                      throws Exception
  {
    super();
  }

  public
  void setTaskProperty(Properties prop)
  {
  	TASK_PROPERTY = prop;
    POST_ID = TASK_PROPERTY.getProperty("POST_ID");
    CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
    LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

    // The current time in milliseconds is appended to POST_ID, so repeated test runs for the same
    // post get different task IDs, for example "123" followed by the millisecond count.
    setTaskID(POST_ID.concat(String.valueOf(System.currentTimeMillis())));
    setName(POST_ID + "_" + "BulkTestSendTask");
    WORK_FILE_ID = POST_ID.concat("_bulk_test_").concat(Cal.getSerialDate());
  	SPOOL_ANALYZER.setSendType("MTEST");
  	SPOOL_ANALYZER.setNextSpoolGenerate("N");
  	SPOOL_ANALYZER.setLimitDate("19000101");
  	SPOOL_ANALYZER.setPostID(POST_ID);
  	SPOOL_ANALYZER.setListTable(LIST_TABLE);
  	SPOOL_ANALYZER.setStep(0);
  }

  /**
   * Uses the same "bulk" pool key as the real bulk task, so test and real bulk sends for a domain
   * share one pool.
   */
  protected
  BufferedAgentPool getBufferedObjectPool(String domain)
                                throws Exception
  {
    return BufferedAgentPool.getBufferedObjectPool("bulk", domain);
  }

  protected synchronized
  void execute_ListSend()
       throws Exception
  {
    if (mailSpoolInfo != null) {
      SPOOL_POPPER = Popper.getInstance();
      // There is no catch here, so a NoSpoolFileException or any other init failure ends the
      // method and propagates.
      SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
    }
    if (SPOOL_POPPER == null) {
      if(log.isDebugEnabled()) log.debug("No Test Data.... So Skip");
      return;
    }

    MultiRcptDomainGroupingManager _DOMAIN_MANAGER_ = new MultiRcptDomainGroupingManager();
    String                         _NEXT_SPOOL_ = null;
    MultiRcptInfo                  _RCPT_TARGET_LIST_ = null;

    while((_NEXT_SPOOL_ = (String)SPOOL_POPPER.next()) != null) {
      if(log.isDebugEnabled()) log.debug("READ SPOOL {}", _NEXT_SPOOL_);

      if(_NEXT_SPOOL_.trim().length() < 1) {
        continue;
      }

      try {
        String domain = SPOOL_ANALYZER.pickupDomain(_NEXT_SPOOL_);
        if(domain == null) {
          if(log.isDebugEnabled()) log.debug("DOMAIN ERROR {}", _NEXT_SPOOL_);
          processSyntaxErrorSpool(_NEXT_SPOOL_);
          continue;
        }
        DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
        // Any non-null cached lookup failure skips the line, not only a NameNotKnownException.
        if(DOMAIN_NOT_FOUND_EXCEPTION != null) {
          passDomainNotFound(_NEXT_SPOOL_,DOMAIN_NOT_FOUND_EXCEPTION);
          continue;
        }

        try {
          // A null result means the line is held in its domain group. On DomainFullException,
          // every held group with a result is pushed and groups without one are removed before the
          // next line is read.
          _RCPT_TARGET_LIST_ = _DOMAIN_MANAGER_.addMultipleRcptElement(_NEXT_SPOOL_, domain);
        } catch (DomainFullException e) {
          Enumeration         myEnum = _DOMAIN_MANAGER_.elements();
          BufferedAgentPool pool = null;
          String            result = null;

          while(myEnum.hasMoreElements()) {
            _RCPT_TARGET_LIST_ = (MultiRcptInfo)myEnum.nextElement();

            if((result = _RCPT_TARGET_LIST_.getResult()) == null) {
              _DOMAIN_MANAGER_.remove(_RCPT_TARGET_LIST_.getDomain());
              continue;
            }

            pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
            pool.push(result);
          }
          continue;
        }

        // A null result means the domain's group is still accumulating, so nothing is pushed for
        // this line yet.
        if(_RCPT_TARGET_LIST_ == null) {
          if(log.isDebugEnabled()) log.debug(domain + " is keep into Manager");
          continue;
        }

        if(log.isDebugEnabled()) log.debug(_RCPT_TARGET_LIST_.getDomain() + " is sending");
        BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
      	pool.push(_RCPT_TARGET_LIST_.getResult());
      } catch (OutOfMemoryError outError) {
      	log.error("OOM error", outError);
      	System.gc();
      	try {
      	  Thread.currentThread().sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
      	} catch (Exception i) {}
          try {
            SpoolingManager.registSpool(_NEXT_SPOOL_);
          } catch (Exception thw) {}
	  } catch (Throwable err) {
        log.error("error", err);
        ErrorSpoolLogger.put(_NEXT_SPOOL_);
      }
    }

    // Groups still held after the spool is exhausted are pushed here, so no recipients stay in the
    // manager when it is cleared.
    Enumeration         myEnum = _DOMAIN_MANAGER_.elements();
    BufferedAgentPool pool = null;
    String            result = null;

    while(myEnum.hasMoreElements()) {
      _RCPT_TARGET_LIST_ = (MultiRcptInfo)myEnum.nextElement();

      if((result = _RCPT_TARGET_LIST_.getResult()) == null) {
        _DOMAIN_MANAGER_.remove(_RCPT_TARGET_LIST_.getDomain());
        continue;
      }

      pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
      pool.push(result);
    }

    _DOMAIN_MANAGER_.clear();
    if(log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");
    BufferedAgentPool.flushAll();
    if(log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");
  }
}

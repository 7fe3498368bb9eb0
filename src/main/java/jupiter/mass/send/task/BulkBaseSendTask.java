/*
 * Reads recipient spool lines from a popper, groups them by domain in a
 * MultiRcptDomainGroupingManager, and pushes each finished group result into a per-domain
 * BufferedAgentPool under the "bulk" key. setTaskProperty must run before execute_ListSend,
 * because the task ID, the name and WORK_FILE_ID all derive from POST_ID. Lines with no parsable
 * domain, a domain matched by the send filter, or a domain cached as NameNotKnownException go to
 * separate handlers and are not grouped. Once the spool is drained, every group still held is
 * pushed, and then all pools are flushed.
 */
package jupiter.mass.send.task;

import java.util.Enumeration;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.DomainFullException;
import pluto.mail.MultiRcptDomainGroupingManager;
import pluto.mail.MultiRcptInfo;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.NoSpoolFileException;
import venus.spool.common.popper.Popper;

public
class BulkBaseSendTask
      extends SingleBaseSendTask
{

  private static final Logger log = LoggerFactory.getLogger(BulkBaseSendTask.class);

  public BulkBaseSendTask()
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
    setTaskID(POST_ID);
    setName(POST_ID + "_" + "BulkBaseSendTask");
    // With POST_ID "123", this gives "123_real_bulk_" followed by the serial date, so each call
    // yields a distinct work file ID.
    WORK_FILE_ID = POST_ID.concat("_real_bulk_").concat(Cal.getSerialDate());
    INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
  }


  protected synchronized void execute_ListSend()
                             throws Exception
  {
    // A fresh popper is initialised over the spool files of the current spool info. If there are
    // none, the method returns before any grouping or flushing.
    if (mailSpoolInfo != null) {
      SPOOL_POPPER = Popper.getInstance();
      try {
        SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
      } catch (NoSpoolFileException thw) {
        return;
      }
    }
    // This is reached with a null popper only when there is no spool info and no popper was set
    // earlier.
    if (SPOOL_POPPER == null) {
      if(log.isDebugEnabled()) log.debug("No Real Data.... So Skip");
      return;
    }

    MultiRcptDomainGroupingManager _DOMAIN_MANAGER_ = new MultiRcptDomainGroupingManager();
    String                         _NEXT_SPOOL_ = null;
    MultiRcptInfo                  _RCPT_TARGET_LIST_ = null;
    int                            _SEND_COUNT_ = 0;

    while((_NEXT_SPOOL_ = (String)SPOOL_POPPER.next()) != null) {
    	
      if(log.isDebugEnabled()) {
      	log.debug("READ SPOOL:" + _NEXT_SPOOL_);
      }
      
      if(_NEXT_SPOOL_.trim().length() < 1) {
        if(log.isDebugEnabled()) {
        	log.debug("SKIP LENGTH 0 SPOOL:" + _NEXT_SPOOL_);
        }
        continue;
      }

      // The comparison uses the count before the increment. With STOP_CHECK_RECYCLE at 100, the
      // stop check first runs on the 102nd non-blank line, and the reset to 0 starts a new cycle
      // of the same length.
      if(_SEND_COUNT_++ > STOP_CHECK_RECYCLE) {
        if(execute_StopCheck()) {
          throw new SendStopException(getName() + " receive stop signal");
        } else {
          _SEND_COUNT_ = 0;
        }
      }

      try {
        // A null domain means the line could not be parsed, so it goes to the syntax-error
        // handler.
        String domain = SPOOL_ANALYZER.pickupDomain(_NEXT_SPOOL_);
        if(domain == null) {
          if(log.isDebugEnabled()){
          	log.debug("SKIP DOMAIN ERROR:" + _NEXT_SPOOL_);
          }
          processSyntaxErrorSpool(_NEXT_SPOOL_);
          continue;
        } else {
        	  // The filter is consulted only when one is present, and lines for matching domains
        	  // go to the reject handler.
        	  if (MailSendDomainFilter.isFilterPresent()) {
        		  if (MailSendDomainFilter.isTargetDomain(domain)) {
        			  passRejectDomain(_NEXT_SPOOL_);
        			  if (log.isDebugEnabled()) {
        				  log.debug("MailSendDomainFilter Reject:" + _NEXT_SPOOL_);
        			  }
        			  continue;
        		  }
        	  }
        }
        // The cached lookup result is kept in the shared field. Only a NameNotKnownException skips
        // the line; any other cached exception falls through, and the line is still grouped.
        DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
        if(DOMAIN_NOT_FOUND_EXCEPTION != null && DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException ) {
          passDomainNotFound(_NEXT_SPOOL_,DOMAIN_NOT_FOUND_EXCEPTION);
          if(log.isDebugEnabled()) {
          	log.debug("DOMAIN_NOT_FOUND_EXCEPTION SKIP:" + _NEXT_SPOOL_);
          }
          continue;
        }

        try {
          // A null return means the line is held in its domain group. A non-null return is a group
          // ready to push. DomainFullException pushes every held group that has a result, drops
          // groups without one, and then moves to the next line.
          _RCPT_TARGET_LIST_ = _DOMAIN_MANAGER_.addMultipleRcptElement(_NEXT_SPOOL_, domain);
        } catch (DomainFullException e) {
          if(log.isDebugEnabled()) {
            log.debug("DomainFullException !!!");
          }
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
            if(log.isDebugEnabled()) {
              log.debug("regist:" + result);
            }
            pool.push(result);
          }
        
          continue;
        }

        if(_RCPT_TARGET_LIST_ == null) {
          if(log.isDebugEnabled()) {
            log.debug("REGIST DOMAIN CONTINUE:" + _NEXT_SPOOL_);
          }
          continue;
        }

        BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
        if(log.isDebugEnabled()) {
          log.debug("regist:" + _RCPT_TARGET_LIST_.getResult());
        }
      	pool.push(_RCPT_TARGET_LIST_.getResult());
      } catch (OutOfMemoryError outError) {
      	if(log.isDebugEnabled()) {
      		log.debug("outof memory..!!!!");
      	}
      	
      	log.error("OOM error", outError);
      	
      	System.gc();
      	
      	try {
      	  Thread.currentThread().sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
      	} catch (Exception i) {
      		
      	}
      	
          try {
            SpoolingManager.registSpool(_NEXT_SPOOL_);
          } catch (Exception thw) {
          }
	  } catch (Throwable err) {
      	log.error("error", err);
        ErrorSpoolLogger.put(_NEXT_SPOOL_);
      }
    }

    // After the spool is drained, groups still held in the manager are pushed just as in the
    // DomainFullException branch.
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
      if(log.isDebugEnabled()) {
        log.debug("regist:" + result);
      }

    	pool.push(result);
    }

    _DOMAIN_MANAGER_.clear();
    if(log.isDebugEnabled()) {
      log.debug("EXEC BufferedAgentPool.flushAll()");
    }
    // flushAll is called once, after every remaining group has been pushed and the manager
    // cleared.
    BufferedAgentPool.flushAll();
    if(log.isDebugEnabled()) {
      log.debug("EXEC execute_ListSend [OK]");
    }
  }

  /**
   * Selects the pool by the fixed "bulk" key plus the domain, so every domain gets its own pool.
   */
  protected
  BufferedAgentPool getBufferedObjectPool(String domain)
                                throws Exception
  {
    return BufferedAgentPool.getBufferedObjectPool("bulk", domain);
  }
}

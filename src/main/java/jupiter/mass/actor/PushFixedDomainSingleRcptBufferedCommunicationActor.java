/*
 * Drains a buffer of push recipients and, for each parsed recipient row, either inserts a
 * push-queue row or, when ActiveMQ use is enabled, inserts an in-app message, updates send-list
 * and schedule counters for non-test sends, and collects APNS or GCM payloads that go out as
 * protobuf BytesMessages once each spool is processed. work() is the driver: it opens a pooled DB
 * connection and, in queue mode, a JMS producer plus per-OS app key maps, then pops recipient
 * entries until the buffer is empty. setMapping turns one recipient array plus the campaign's
 * schedule properties into the parameter map that every statement and payload builder reads. Rows
 * commit in batches of commit.size, and a failed commit replays the rows buffered since the last
 * commit attempt one at a time with their own commits. toMessage, makeApnsMqMessage and
 * makeGcmMqMessage only translate maps into queue messages.
 */
package jupiter.mass.actor;

import com.humuson.tms.common.util.StringUtils;
import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.constrants.StatusType;
import com.humuson.tms.mq.model.MgsPush;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * Works on inherited state (RCPT_TO, INNER_BUFFERED_BIN, PARSED_RCPT_INFO, RCPT_ARRAY,
 * spareMinute, totalSendCount). work() reads and rewrites these fields, so they belong to one
 * running actor.
 */
public class PushFixedDomainSingleRcptBufferedCommunicationActor
  extends AbstractSingleRcptCommunicationActor
{
  private static final Logger log = LoggerFactory.getLogger(PushFixedDomainSingleRcptBufferedCommunicationActor.class);
  /**
   * Main pooled connection. It is held for the whole of work(), runs every insert and update, and
   * goes back to the pool in work()'s outer finally.
   */
  private eMsConnection EMS_CONNECTION = null;
  /**
   * Short-lived second connection, used only for the cert-info and OS lookups so those reads stay
   * out of the main connection's open transaction.
   */
  private eMsConnection EMS_CONNECTION2 = null;
  
  /**
   * Inserts a push-queue row. It is used only when ActiveMQ is disabled.
   */
  private eMsPreparedStatement PSTMT = null;
  /**
   * Inserts the in-app message row in queue mode. Its success count drives insertedCount there.
   */
  private eMsPreparedStatement PSTMT1 = null;
  /**
   * Adds PUSHED_CNT and FAIL_CNT to the campaign schedule info in queue mode.
   */
  private eMsPreparedStatement PSTMT3 = null;
  /**
   * EMS_STATEMENT and rs are shared by the lookup blocks in work() and setMapping. Each block
   * closes them in its own finally before it returns.
   */
  private eMsStatement EMS_STATEMENT = null;
  private eMsResultSet rs = null;
  
  /**
   * Incremented once per work() call.
   */
  public static int th_cnt = 0;
  
  /**
   * SQL templates loaded once per class from the COMMON query group. The ${...} placeholders are
   * bound from the per-row map when the statements are prepared with the "${", "}" markers.
   */
  public static String QUERY_INSERT_PUSH_SEND = null;
  
  public static String QUERY_INSERT_INAPP_MSG = null;
  
  public static String QUERY_UPDATE_SEND_LIST = null;
  
  public static String QUERY_UPDATE_SCHD_INFO = null;
  
  public static String QUERY_SELECT_PUSH_CERT_INFO = null;
  
  public static String QUERY_SELECT_PUSH_OS_INFO = null;
  
  /**
   * Spare-time tuning: every spareCount-th successful send, counted across all actors, adds
   * sparePlusMinute to spareMinute. With the defaults (1 and 0) the check passes on every send but
   * adds nothing.
   */
  public static int sparePlusMinute = 0;
  public static int spareCount = 0;
  /**
   * Successful inserts per batch commit. A value of 0 makes the modulo in the commit check throw
   * ArithmeticException.
   */
  public static int commitSize = 1000;
  
  /**
   * Only the exact string "Y" switches on queue mode. Any other value takes the direct push-queue
   * insert path.
   */
  public static String activeMqUseYN = "";
  public static String activeMqAddr = "";
  public static String activeMqQueName = "";
  
  static {
    // Integer.parseInt makes class loading fail if any of these properties is not a number.
    sparePlusMinute = Integer.parseInt(eMsSystem.getProperty("push.spare.time.plus.minute", "0"));
    commitSize = Integer.parseInt(eMsSystem.getProperty("commit.size", "1000"));
    spareCount = Integer.parseInt(eMsSystem.getProperty("push.spare.time.plus.count", "1"));
    
    activeMqAddr = eMsSystem.getProperty("batch.activemq.addr", "");
    activeMqQueName = eMsSystem.getProperty("batch.activemq.request.que.name", "");
    activeMqUseYN = eMsSystem.getProperty("batch.activemq.use.yn", "Y");
    
    QUERY_INSERT_PUSH_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_PUSH_SEND");
    
    QUERY_SELECT_PUSH_CERT_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_PUSH_CERT_INFO");
    QUERY_SELECT_PUSH_OS_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_PUSH_OS_INFO");
    
    QUERY_INSERT_INAPP_MSG = SqlManager.getQuery("COMMON", "QUERY_INSERT_INAPP_MSG");
    QUERY_UPDATE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SEND_LIST");
    QUERY_UPDATE_SCHD_INFO = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHD_INFO");
  }
  
  public PushFixedDomainSingleRcptBufferedCommunicationActor()
    throws Exception
  {}
  
  /**
   * Runs until INNER_BUFFERED_BIN has nothing left. A JMSException that escapes setup or the outer
   * loop is logged and rethrown. The outer finally always closes JMS, the three shared statements
   * and the connection, in that order.
   */
  @Override
  protected void work() throws Exception
  {
    log.info("Push Sending init Start....");
    // Map APP_GRP_KEY to APP_KEY for each platform. Payload building later checks these maps to
    // decide whether a row gets a push payload at all.
    Map<String, String> currentAppKeyMapIos = new HashMap<>();
    Map<String, String> currentAppKeyMapAndroid = new HashMap<>();
    // insertedCount and failedCount accumulate across spools. They reset only after a successful
    // schedule-info update or after a failed final commit.
    int insertedCount = 0;
    int failedCount = 0;
    Connection connection = null;
    try {
      this.EMS_CONNECTION = ConnectionPool.getConnection();
      this.PSTMT = this.EMS_CONNECTION.prepareStatement(QUERY_INSERT_PUSH_SEND, "${", "}");
      this.PSTMT1 = this.EMS_CONNECTION.prepareStatement(QUERY_INSERT_INAPP_MSG, "${", "}");
      this.PSTMT3 = this.EMS_CONNECTION.prepareStatement(QUERY_UPDATE_SCHD_INFO, "${", "}");
      
      // Caches one prepared send-list update per list table name. The table name is spliced into
      // the SQL text, so each table needs its own statement.
      HashMap<String, eMsPreparedStatement> updateSendListPreparedMap = new HashMap<>();
      eMsPreparedStatement PSTMT2 = null;
      
      log.info("work() => activeMqUseYN:{}", activeMqUseYN);
      
      // The ++ on this static field has no synchronization.
      th_cnt++;
      
      // Not read anywhere in work().
      this.CURR_STEP = -1;
      
      // Rows handled since the last commit attempt. A failed commit replays them, so each row is
      // added before its statements run.
      ArrayList<String[]> currentList = new ArrayList<>();
      
      ActiveMQConnectionFactory connectionFactory = null;
      Session session = null;
      Destination destination = null;
      MessageProducer producer = null;
      
      // One GCM and one APNS request builder per work() call. Payloads pile up over a whole spool
      // and go out as one request per platform.
      MgsPush.Request.Builder gcmRequestBuilder = null;
      MgsPush.Request.Builder apnsRequestBuilder = null;
      MgsPush.PushPayload.Builder pushPayloadBuilder = null;
      CommonType sendCommonType = null;
      StringBuilder sb = null;
      String id = null;
      
      if ("Y".equals(activeMqUseYN)) {
        connectionFactory = new ActiveMQConnectionFactory(activeMqAddr);
        
        connection = connectionFactory.createConnection();
        connection.start();
        
        // Non-transacted session; 1 is Session.AUTO_ACKNOWLEDGE.
        session = connection.createSession(false, 1);
        
        destination = session.createQueue(activeMqQueName);
        producer = session.createProducer(destination);
        
        // 1 is DeliveryMode.NON_PERSISTENT, so the broker does not store these messages on disk.
        producer.setDeliveryMode(1);
        
        gcmRequestBuilder = MgsPush.Request.newBuilder();
        apnsRequestBuilder = MgsPush.Request.newBuilder();
        pushPayloadBuilder = MgsPush.PushPayload.newBuilder();
        sb = new StringBuilder();
        
        Properties prop = null;
        StringBuffer TMP_STRING_BUFFER = new StringBuffer(1024);
        
        // Renders the cert-info query into TMP_STRING_BUFFER with a null Properties, before it
        // runs on the second connection.
        StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SELECT_PUSH_CERT_INFO, prop, "${", "}", true, false);
        try {
          this.EMS_CONNECTION2 = ConnectionPool.getConnection();
          this.EMS_STATEMENT = this.EMS_CONNECTION2.createStatement();
          this.rs = this.EMS_STATEMENT.executeQuery(TMP_STRING_BUFFER.toString());
          while (this.rs.next()) {
            // OS codes "I" and "A" fill the iOS and Android maps; rows with any other code are
            // dropped. If an APP_GRP_KEY repeats, the last row read wins.
            if ("I".equals(this.rs.getString("OS"))) {
              currentAppKeyMapIos.put(this.rs.getString("APP_GRP_KEY"), this.rs.getString("APP_KEY"));
            } else if ("A".equals(this.rs.getString("OS"))) {
              currentAppKeyMapAndroid.put(this.rs.getString("APP_GRP_KEY"), this.rs.getString("APP_KEY"));
            }
          }
        } catch (Exception e) {
          log.error("[QUERY_SELECT_PUSH_CERT_INFO] Exception... {}", e);
          // A failed lookup aborts work() before any recipient is popped.
          throw e;
        } finally {
          if (this.rs != null) {
            this.rs.close();
          }
          if (this.EMS_STATEMENT != null) {
            this.EMS_STATEMENT.close();
          }
          if (this.EMS_CONNECTION2 != null) {
            // recycle() returns this connection to the pool. setMapping's lookup calls close()
            // instead.
            this.EMS_CONNECTION2.recycle();
          }
        }
        
      }
      
      while (true)
      {
        // An entry popped earlier stays in RCPT_TO and is only replaced once it has been set back
        // to null.
        if (this.RCPT_TO == null) {
          this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait();
        }
        
        // popupNoWait returns null on an empty buffer. Returning here ends work() through the
        // outer finally, which closes everything.
        if (this.RCPT_TO == null) {
          return;
        }
        
        if (log.isDebugEnabled()) {
          log(new StringBuilder("pop up:").append(this.RCPT_TO.toString()).toString());
        }
        
        // An entry that splitRcptInfo cannot split is skipped without any database work.
        if (splitRcptInfo() == null) {
          if (log.isDebugEnabled()) {
            log("split fail continue");
          }
        } else {
          try
          {
            // Turns auto-commit off so a spool's rows go in as batches. The batch commit below
            // turns it back on after each commit.
            this.EMS_CONNECTION.setAutoCommit(false);
            
            long t1 = System.currentTimeMillis();
            
            Map<String, String> __PUSH_SEND_HASH__ = null;
            // Drains PARSED_RCPT_INFO front to back. An entry that parseRcptInfo rejects is
            // skipped, and the next one is parsed.
            while (this.PARSED_RCPT_INFO.size() > 0) {
              Object NEXT_SPOOL = this.PARSED_RCPT_INFO.removeFirst();
              if (!parseRcptInfo(NEXT_SPOOL)) {
                if (log.isDebugEnabled()) {
                  log("parseRcptInfo fail continue");
                }
              }
              else
              {
                // Optional per-row throttle. An interrupt during the sleep is swallowed.
                if (this.connection_delay > 0) {
                  try {
                    Thread.currentThread(); Thread.sleep(this.connection_delay);
                  } catch (Exception e) {}
                }
                
                currentList.add(this.RCPT_ARRAY);
                
                // Placeholder values. Queue mode overwrites them from the mapping, and the
                // direct-insert path never reads them.
                String notiFlag = "N";
                String os = "A";
                String appGrpKey = "";
                String serverId = "01";
                try
                {
                  __PUSH_SEND_HASH__ = setMapping(this.RCPT_ARRAY, this.spareMinute.intValue());
                  
                  if ("Y".equals(activeMqUseYN))
                  {
                    // one prepared update statement per list table
                    if (updateSendListPreparedMap.containsKey(__PUSH_SEND_HASH__.get("LIST_TABLE"))) {
                      PSTMT2 = updateSendListPreparedMap.get(__PUSH_SEND_HASH__.get("LIST_TABLE"));
                    } else {
                      // Replaces @{LIST_TABLE} in the update template with the row's table name.
                      // For example, "TMS_LIST_07" yields a statement that is prepared once and
                      // reused for every later row of that table.
                      String query = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE", __PUSH_SEND_HASH__.get("LIST_TABLE"), "@{", "}");
                      
                      PSTMT2 = this.EMS_CONNECTION.prepareStatement(query, "${", "}");
                      updateSendListPreparedMap.put(__PUSH_SEND_HASH__.get("LIST_TABLE"), PSTMT2);
                    }
                    
                    os = __PUSH_SEND_HASH__.get("OS");
                    notiFlag = __PUSH_SEND_HASH__.get("NOTI_FLAG");
                    appGrpKey = __PUSH_SEND_HASH__.get("APP_GRP_KEY");
                    serverId = __PUSH_SEND_HASH__.get("SERVER_ID");
                    if (__PUSH_SEND_HASH__.get("SEND_STATE").matches("TEST|WFTEST")) { // a workflow test is a test send too (setMapping)
                      sendCommonType = CommonType.TEST;
                    }
                    // Builds a payload only for notification-flagged rows or test sends. Other
                    // rows still get their DB updates below.
                    if (("Y".equals(notiFlag)) || (CommonType.TEST.equals(sendCommonType)))
                    {
                      sb.setLength(0);
                      // Device, request and customer ids are joined with "&&" after a fixed
                      // prefix, e.g. PUSH_ID_VALUE&&dev1&&CT...&&cust9.
                      id = sb.append("PUSH_ID_VALUE").append("&&").append(__PUSH_SEND_HASH__.get("DEVICE_ID")).append("&&").append(__PUSH_SEND_HASH__.get("REQ_UID")).append("&&").append(__PUSH_SEND_HASH__.get("CUST_ID")).toString();
                      
                      // "I" goes to APNS. Every other OS value, including null, goes to GCM.
                      if ("I".equals(os)) {
                        // When an app group has no key, no payload is built. The row is still
                        // marked SENDING and counted below.
                        if (currentAppKeyMapIos.containsKey(appGrpKey))
                        {
                          // The app key and server id are set again for each payload. The request
                          // carries those of the last row added.
                          apnsRequestBuilder.setAppKey(currentAppKeyMapIos.get(appGrpKey)).setAckMode(MgsPush.Request.AckMode.ACK).setPushChnType(MgsPush.PushChnType.APNS).setSendType(MgsPush.Request.SendType.ONE2ONE).setSeverId(serverId);
                          
                          // The payload builder is shared, so it is cleared first to stop the
                          // previous row's token or message from carrying over.
                          pushPayloadBuilder.clear();
                          pushPayloadBuilder.setToken(__PUSH_SEND_HASH__.get("TOKEN_ID")).setId(id).setApnsMessage(makeApnsMqMessage(__PUSH_SEND_HASH__));
                          
                          apnsRequestBuilder.addPayload(pushPayloadBuilder.build());
                        }
                      }
                      else {
                        if (currentAppKeyMapAndroid.containsKey(appGrpKey))
                        {
                          gcmRequestBuilder.setAppKey(currentAppKeyMapAndroid.get(appGrpKey)).setAckMode(MgsPush.Request.AckMode.ACK).setPushChnType(MgsPush.PushChnType.GCM).setSendType(MgsPush.Request.SendType.ONE2ONE).setSeverId(serverId);
                          
                          pushPayloadBuilder.clear();
                          pushPayloadBuilder.setToken(__PUSH_SEND_HASH__.get("TOKEN_ID")).setId(id).setGcmMessage(makeGcmMqMessage(__PUSH_SEND_HASH__));
                          
                          gcmRequestBuilder.addPayload(pushPayloadBuilder.build()); }
                      }
                    }
                    // For non-test sends, a flagged row moves to SENDING with code 05. An
                    // unflagged row moves to ERROR with code 44 and adds to failedCount. Test
                    // sends leave the send list alone.
                    if ("Y".equals(notiFlag)) {
                      if (!CommonType.TEST.equals(sendCommonType)) {
                        __PUSH_SEND_HASH__.put("SEND_STATE", StatusType.SENDING.getCode());
                        __PUSH_SEND_HASH__.put("ERROR_CODE", "05");
                        
                        if (PSTMT2.executeUpdate(__PUSH_SEND_HASH__) <= 0) {
                          log.info("[QUERY_UPDATE_SEND_LIST][05] update Count 0");
                        }
                      }
                    } else if (!CommonType.TEST.equals(sendCommonType)) {
                      __PUSH_SEND_HASH__.put("SEND_STATE", StatusType.ERROR.getCode());
                      __PUSH_SEND_HASH__.put("ERROR_CODE", "44");
                      
                      if (PSTMT2.executeUpdate(__PUSH_SEND_HASH__) > 0) { failedCount++;
                        log.info("failedCount: {}", Integer.valueOf(failedCount));
                      } else {
                        log.info("[QUERY_UPDATE_SEND_LIST][44] update Count 0");
                      }
                    }
                    // The in-app message is inserted for every row in queue mode, whatever its
                    // flag. Only this insert's success counts toward insertedCount and the
                    // spare-minute check.
                    if (this.PSTMT1.executeUpdate(__PUSH_SEND_HASH__) > 0) {
                      insertedCount++;
                      
                      // totalSendCount spans all actors. With spareCount 100, the 100th, 200th...
                      // successful insert each add sparePlusMinute to spareMinute, and later
                      // setMapping calls pick up the new value.
                      int tempCheckTotalCount = totalSendCount.incrementAndGet();
                      
                      if (tempCheckTotalCount % spareCount == 0) {
                        synchronized (this.spareMinute)
                        {
                          this.spareMinute = Integer.valueOf(this.spareMinute.intValue() + sparePlusMinute);
                        }
                        
                        log.info("Change Spare Minute: getName: {}, totalCount: {}, spareMinute: {}", new Object[] { getName(), Integer.valueOf(totalSendCount.get()), this.spareMinute });
                      }
                    }
                    else {
                      log.info("INAPP_MSG INSERT FAIL => DEVICE_ID:{}", __PUSH_SEND_HASH__.get("DEVICE_ID"));
                    }
                  }
                  else {
                    // Direct mode writes one push-queue row per recipient and does nothing with
                    // JMS or the send list.
                    if (this.PSTMT.executeUpdate(__PUSH_SEND_HASH__) > 0) {
                      insertedCount++;
                      log.info("insertedCount: {}, {}", getName(), Integer.valueOf(insertedCount));
                      
                      int tempCheckTotalCount = totalSendCount.incrementAndGet();
                      
                      if (tempCheckTotalCount % spareCount == 0) {
                        synchronized (this.spareMinute)
                        {
                          this.spareMinute = Integer.valueOf(this.spareMinute.intValue() + sparePlusMinute);
                        }
                        
                        log.info("Change Spare Minute: getName: {}, totalCount: {}, spareMinute: {}", new Object[] { getName(), Integer.valueOf(totalSendCount.get()), this.spareMinute });
                      }
                    }
                  }
                }
                catch (Exception e)
                {
                  log.error("[Insert TMS_PUSH_QUE/MQ error] e:{}", e);
                  log.info(e.getMessage());
                  e.printStackTrace();
                }
                finally {
                  // Runs after every row, including failed ones. The batch commits only when
                  // insertedCount is a positive multiple of commitSize, e.g. 1000, 2000 with the
                  // default.
                  if ((insertedCount > 0) && (insertedCount % commitSize == 0) && (this.EMS_CONNECTION != null)) {
                    if ("Y".equals(activeMqUseYN))
                    {
                      // In queue mode the accumulated counts are added to the schedule info first.
                      // If that update touches a row, the counters restart at zero for the next
                      // batch.
                      __PUSH_SEND_HASH__.put("PUSHED_CNT", String.valueOf(insertedCount));
                      __PUSH_SEND_HASH__.put("FAIL_CNT", String.valueOf(failedCount));
                      
                      if (!CommonType.TEST.equals(sendCommonType))
                      {
                        if (this.PSTMT3.executeUpdate(__PUSH_SEND_HASH__) > 0) {
                          log.info("CAMP_SCHD_INFO +PUSHED_CNT:{}", Integer.valueOf(insertedCount));
                          insertedCount = 0;
                          failedCount = 0;
                        } else {
                          log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
                        }
                      }
                    }
                    
                    try {
                      this.EMS_CONNECTION.commit();
                      // From here on, the rest of this spool runs with auto-commit on until the
                      // next spool turns it off.
                      this.EMS_CONNECTION.setAutoCommit(true);
                    } catch (Exception e) {
                      // batch commit failed: replay the buffered rows one by one
                      log.error("Commit size : ");
                      Map<String, String> __PUSH_SEND_HASH__2 = null;
                      // Replay rebuilds each row with setMapping, which draws a new nanoTime key,
                      // so REQ_UID and MSG_UID can differ from the first attempt. Each row then
                      // commits on its own, and one row's failure does not stop the rest.
                      for (String[] queData : currentList) {
                        __PUSH_SEND_HASH__2 = setMapping(queData, this.spareMinute.intValue());
                        
                        eMsPreparedStatement PSTMT2ONE = null;
                        if (__PUSH_SEND_HASH__2.get("SEND_STATE").matches("TEST|WFTEST")) { // a workflow test is a test send too (setMapping)
                          sendCommonType = CommonType.TEST;
                        }
                        notiFlag = __PUSH_SEND_HASH__2.get("NOTI_FLAG");
                        
                        int cnt = 0;
                        try {
                          if ("Y".equals(activeMqUseYN))
                          {
                            String updateQuery = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE", __PUSH_SEND_HASH__2.get("LIST_TABLE"), "@{", "}");
                            
                            PSTMT2ONE = this.EMS_CONNECTION.prepareStatement(updateQuery, "${", "}");
                            // Replays the in-app insert first. The status update and the schedule
                            // increment of 1 pushed (and 1 failed when unflagged) follow in a
                            // nested try, so an update error still lets the insert commit.
                            cnt = this.PSTMT1.executeUpdate(__PUSH_SEND_HASH__2);
                            try {
                              if (!CommonType.TEST.equals(sendCommonType)) {
                                if ("Y".equals(notiFlag)) {
                                  __PUSH_SEND_HASH__2.put("SEND_STATE", StatusType.SENDING.getCode());
                                  __PUSH_SEND_HASH__2.put("ERROR_CODE", "05");
                                  __PUSH_SEND_HASH__2.put("PUSHED_CNT", "1");
                                  __PUSH_SEND_HASH__2.put("FAIL_CNT", "0");
                                } else {
                                  __PUSH_SEND_HASH__2.put("SEND_STATE", StatusType.ERROR.getCode());
                                  __PUSH_SEND_HASH__2.put("ERROR_CODE", "44");
                                  __PUSH_SEND_HASH__2.put("PUSHED_CNT", "1");
                                  __PUSH_SEND_HASH__2.put("FAIL_CNT", "1");
                                }
                                
                                if (PSTMT2ONE.executeUpdate(__PUSH_SEND_HASH__2) <= 0) {
                                  log.info("SEND_LIST UPDATE CNT IS 0");
                                }
                                
                                if (this.PSTMT3.executeUpdate(__PUSH_SEND_HASH__2) <= 0) {
                                  log.info("SCHD_INFO UPDATE CNT IS 0");
                                }
                              }
                            }
                            catch (Exception err2) {
                              log.error("[Update error]", err2);
                            }
                            
                          }
                          else
                          {
                            cnt = this.PSTMT.executeUpdate(__PUSH_SEND_HASH__2);
                          }
                          
                          if (cnt <= 0) {
                            log.info(" UPDATE CNT IS 0");
                          }
                          this.EMS_CONNECTION.commit();
                        } catch (Exception err) {
                          log.error("[Insert TMS_PUSH_QUE error]", err);
                        } finally {
                          if (PSTMT2ONE != null) {
                            // A throwaway statement is prepared for each replayed row and always
                            // closed here.
                            try { PSTMT2ONE.close();
                            } catch (Exception err) {}
                          }
                        }
                      }
                    } finally {
                      // Whether the commit worked or the replay ran, the buffer is emptied so the
                      // same rows are not replayed again.
                      currentList.clear();
                    }
                  }
                }
              }
            }
            // After the spool is drained, queue mode adds the remaining counts to the schedule
            // info and then sends at most one APNS and one GCM request carrying every payload
            // collected.
            if ("Y".equals(activeMqUseYN)) {
              __PUSH_SEND_HASH__.put("PUSHED_CNT", String.valueOf(insertedCount));
              __PUSH_SEND_HASH__.put("FAIL_CNT", String.valueOf(failedCount));
              
              if (!CommonType.TEST.equals(sendCommonType))
              {
                if (this.PSTMT3.executeUpdate(__PUSH_SEND_HASH__) > 0) {
                  log.info("CAMP_SCHD_INFO +PUSHED_CNT:{}", Integer.valueOf(insertedCount));
                  insertedCount = 0;
                  failedCount = 0;
                } else {
                  log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
                }
              }
              
              if (!apnsRequestBuilder.getPayloadList().isEmpty()) {
                MgsPush.Request request = apnsRequestBuilder.build();
                
                // The messages go out only after the DB updates above are executed. They are not
                // yet committed, so a commit failure afterwards does not recall them.
                producer.send(toMessage(request, session));
              }
              
              if (!gcmRequestBuilder.getPayloadList().isEmpty()) {
                MgsPush.Request request = gcmRequestBuilder.build();
                
                producer.send(toMessage(request, session));
              }
              
              log.info("ActiveMQ SEND [END] APNS_Payload.size:{},GCM_Payload.size:{}", Integer.valueOf(apnsRequestBuilder.getPayloadList().size()), Integer.valueOf(gcmRequestBuilder.getPayloadList().size()));
              
              // Clearing the builders wipes the payloads, app key and server id, so the next spool
              // starts with empty requests.
              if (apnsRequestBuilder != null) apnsRequestBuilder.clear();
              if (gcmRequestBuilder != null) { gcmRequestBuilder.clear();
              }
            }
          }
          catch (JMSException je) {
            if (connection == null) {
              connectionFactory = new ActiveMQConnectionFactory(activeMqAddr);
              
              connection = connectionFactory.createConnection();
              connection.start();
              session = connection.createSession(false, 1);
              destination = session.createQueue(activeMqQueName);
              producer = session.createProducer(destination);
              
              producer.setDeliveryMode(1);
            }
            continue;
          } catch (Exception e) {
            // Any other failure rolls back the uncommitted rows of this spool. The finally then
            // commits an empty transaction.
            this.EMS_CONNECTION.rollback();
            log.error("ROLLBACK!!! PUSH 등록 오류 [" + this.RCPT_ARRAY.toString() + "]", e);
          } finally {
            // The end-of-spool commit. A failure here replays currentList row by row, as the batch
            // commit does, and then zeroes the counters and empties the buffer.
            if (this.EMS_CONNECTION != null) {
              try {
                this.EMS_CONNECTION.commit();
                this.EMS_CONNECTION.setAutoCommit(true);
              } catch (Exception e) {
                log.error("Commit Error:{}", e);
                Map<String, String> __PUSH_SEND_HASH__3 = null;
                for (String[] queData : currentList) {
                  __PUSH_SEND_HASH__3 = setMapping(queData, this.spareMinute.intValue());
                  
                  eMsPreparedStatement PSTMT2ONE = null;
                  if (__PUSH_SEND_HASH__3.get("SEND_STATE").matches("TEST|WFTEST")) { // a workflow test is a test send too (setMapping)
                    sendCommonType = CommonType.TEST;
                  }
                  String notiFlag = __PUSH_SEND_HASH__3.get("NOTI_FLAG");
                  
                  int cnt = 0;
                  try {
                    if ("Y".equals(activeMqUseYN))
                    {
                      String updateQuery = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE", __PUSH_SEND_HASH__3.get("LIST_TABLE"), "@{", "}");
                      
                      PSTMT2ONE = this.EMS_CONNECTION.prepareStatement(updateQuery, "${", "}");
                      cnt = this.PSTMT1.executeUpdate(__PUSH_SEND_HASH__3);
                      try {
                        if (!CommonType.TEST.equals(sendCommonType)) {
                          if ("Y".equals(notiFlag)) {
                            __PUSH_SEND_HASH__3.put("SEND_STATE", StatusType.SENDING.getCode());
                            __PUSH_SEND_HASH__3.put("ERROR_CODE", "05");
                            __PUSH_SEND_HASH__3.put("PUSHED_CNT", "1");
                            __PUSH_SEND_HASH__3.put("FAIL_CNT", "0");
                          } else {
                            __PUSH_SEND_HASH__3.put("SEND_STATE", StatusType.ERROR.getCode());
                            __PUSH_SEND_HASH__3.put("ERROR_CODE", "44");
                            __PUSH_SEND_HASH__3.put("PUSHED_CNT", "1");
                            __PUSH_SEND_HASH__3.put("FAIL_CNT", "1");
                          }
                          
                          if (PSTMT2ONE.executeUpdate(__PUSH_SEND_HASH__3) <= 0) {
                            log.info("SEND_LIST UPDATE CNT IS 0");
                          }
                          
                          if (this.PSTMT3.executeUpdate(__PUSH_SEND_HASH__3) <= 0) {
                            log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
                          }
                        }
                      }
                      catch (Exception err2) {
                        log.error("[Update error]", err2);
                      }
                      
                    }
                    else
                    {
                      cnt = this.PSTMT.executeUpdate(__PUSH_SEND_HASH__3);
                    }
                    
                    if (cnt <= 0) {
                      log.info(" UPDATE CNT IS 0");
                    }
                    this.EMS_CONNECTION.commit();
                  } catch (Exception err) {
                    log.error("[Insert TMS_PUSH_QUE error]", err);
                  } finally {
                    if (PSTMT2ONE != null) {
                      try { PSTMT2ONE.close();
                      } catch (Exception err) {}
                    }
                  }
                }
              } finally {
                // Counters reset here even when the replay hit errors, so those rows never reach
                // the schedule totals again.
                insertedCount = 0;
                failedCount = 0;
                currentList.clear();
              }
            }
            currentList.clear();
          }
          // With auto-commit back on, this commit has nothing pending unless a statement ran after
          // the finally.
          this.EMS_CONNECTION.commit();
        }
      }
    }
    catch (JMSException je) {
      log.error("JMSExcption()", je);
      throw je;
    } finally {
      // A close error on JMS is logged so that the DB resources below are still released.
      if (connection != null) {
        try { connection.close(); } catch (JMSException e) { log.error("JMS close error", e); }
      }
      if (this.PSTMT != null) this.PSTMT.close();
      if (this.PSTMT1 != null) this.PSTMT1.close();
      if (this.PSTMT3 != null) this.PSTMT3.close();
      if (this.EMS_CONNECTION != null) {
        // Commits whatever is still open before the connection goes back to the pool.
        this.EMS_CONNECTION.commit();
        this.EMS_CONNECTION.recycle();
      }
    }
  }
  

  /**
   * Wraps a protobuf Request, Response or ApnsFeedback in a BytesMessage from the given session.
   * Any other object gives an empty BytesMessage.
   */
  public Message toMessage(Object object, Session session)
    throws JMSException
  {
    BytesMessage byteMessage = session.createBytesMessage();
    
    if ((object instanceof MgsPush.Request)) {
      byteMessage.writeBytes(((MgsPush.Request)object).toByteArray());
    } else if ((object instanceof MgsPush.Response)) {
      byteMessage.writeBytes(((MgsPush.Response)object).toByteArray());
    } else if ((object instanceof MgsPush.ApnsFeedback)) {
      byteMessage.writeBytes(((MgsPush.ApnsFeedback)object).toByteArray());
    }
    
    return byteMessage;
  }
  
  /**
   * The alert text is title, newline, body; a missing title turns into the text "null". PUSH_KEY
   * and PUSH_VALUE are added only when PUSH_KEY is present, and setMapping always sets it to "I".
   */
  private MgsPush.ApnsMessage makeApnsMqMessage(Map<String, String> pushMessage) {
    MgsPush.ApnsMessage.Builder apnsMsgBuilder = MgsPush.ApnsMessage.newBuilder();
    apnsMsgBuilder.setMessage(new StringBuilder(String.valueOf(pushMessage.get("PUSH_TITLE"))).append("\n").append(pushMessage.get("PUSH_MSG")).toString()).setSound(StringUtils.validString("")).setMsgType(pushMessage.get("CONTENT_TYPE")).setMsgId(String.valueOf(pushMessage.get("MSG_UID")));
    
    if (!StringUtils.isNull(pushMessage.get("PUSH_KEY"))) {
      apnsMsgBuilder.setPushKey(pushMessage.get("PUSH_KEY")).setPushValue(StringUtils.validString(pushMessage.get("PUSH_VALUE")));
    }
    
    return apnsMsgBuilder.build();
  }
  
  /**
   * PUSH_TTL must parse as an integer; setMapping supplies "1800" when the schedule has none.
   * POPUP_CONTENT must not be null, or toString() throws. A map from setMapping always has it, at
   * least as "".
   */
  private MgsPush.GcmMessage makeGcmMqMessage(Map<String, String> pushMessage) {
    MgsPush.GcmMessage.Builder gcmMsgBuilder = MgsPush.GcmMessage.newBuilder();
    gcmMsgBuilder.setTimeToLive(Integer.parseInt(pushMessage.get("PUSH_TTL"))).setDelayWhileIdle(false).setPushNotiMsg(StringUtils.validString(pushMessage.get("PUSH_MSG"))).setPushRichContent(StringUtils.validString(pushMessage.get("POPUP_CONTENT").toString())).setPushNotiTitle(StringUtils.validString(pushMessage.get("PUSH_TITLE"))).setPushNotiImg(StringUtils.validString(pushMessage.get("PUSH_IMG"))).setMsgType(pushMessage.get("CONTENT_TYPE"))

      .setMsgId(pushMessage.get("MSG_UID"));
    
    // Extra data is a JSON object whose only possible key is "l", holding PUSH_VALUE. It is "{}"
    // when PUSH_KEY is missing.
    JSONObject json = new JSONObject();
    if (!StringUtils.isNull(pushMessage.get("PUSH_KEY"))) {
      json.put("l", StringUtils.validString(pushMessage.get("PUSH_VALUE")));
    }
    gcmMsgBuilder.setPushData(json.toString());
    
    return gcmMsgBuilder.build();
  }
  
  /**
   * Logs the recipient as accepted with the fixed codes "54" and "10".
   */
  @Override
  protected void success_process(String[] _AGENT_ARRAY_)
  {
    resultLog(_AGENT_ARRAY_, "54", "10", "250 PUSH Message accepted for send", LOG_LEVEL_SUCCESS);
  }
  
  /**
   * Logs the recipient as failed with code "55", taking the return code and log level from the
   * current sendState.
   */
  protected void error_process(String[] _AGENT_ARRAY_, String errorMessage)
  {
    resultLog(_AGENT_ARRAY_, "55", this.sendState.getRETURN_CODE(), new StringBuilder("PUSH fail ").append(errorMessage).toString(), this.sendState.getLogLevel());
  }
  

  /**
   * Builds the statement and payload parameter map for one recipient. The prefix of REQ_UID
   * depends on send state and post id: CT or AT for test sends, CC for plain ids and AA for ids
   * with an underscore. Keys set before the schedule-property loop beat same-named properties, and
   * keys set after it overwrite them. The array must hold every INDEX_OF_* slot, and the schedule
   * info must define SEND_STATE.
   */
  public Map<String, String> setMapping(String[] array, int spareMinute)
    throws Exception
  {
    Map<String, String> __PUSH_SEND_HASH__ = new HashMap<>();
    
    String postId = "";
    String memberId = "";
    String token = "";
    String content = "";
    String contentPop = "";
    String listTable = "";
    String rowId = "";
    String os = "";
    String notiFlag = "";
    int idx1 = 0;
    // Length of the delimiter marker, 16. It is used to skip past the marker when content is
    // split.
    int idx2 = "/**PUSH_DELIM**/".length();
    
    long uniKey = System.nanoTime();
    
    String sUniKey = String.format("%013d", uniKey).substring(0, 13); // nanoTime has fewer digits soon after boot
    int posMid = 0;
    String mId = "";
    String mIdSeq = "";
    String custId = "";
    String deviceId = "";
    
    ContentInfo sendContentInfo = null;
    
    Properties prop = null;
    try {
      postId = array[INDEX_OF_POST_ID];
      memberId = array[INDEX_OF_MEMBER_ID];
      token = array[INDEX_OF_TOKEN_ID];
      content = array[INDEX_OF_CONTENT];
      listTable = array[INDEX_OF_LIST_TABLE];
      rowId = array[INDEX_OF_ROWID];
      os = array[INDEX_OF_OS];
      notiFlag = array[INDEX_OF_NOTI_FLAG];
      if (content.length() > 0) {
        idx1 = content.indexOf("/**PUSH_DELIM**/");
        if (idx1 > -1) {
          contentPop = content.substring(0, idx1).trim();
          content = content.substring(idx1 + idx2, content.length()).trim();
        }
      }
      sendContentInfo = ContentInfoManager.getContentInfo(postId);
      prop = sendContentInfo.getScheduleInfo();
      int tokenIdx;
      // A token can carry extra fields as token^^deviceId^^custId. With one "^^", only the device
      // id is filled; with two or more, the third part becomes custId.
      if (token.length() > 0) {
        tokenIdx = token.indexOf("^^");
        if (tokenIdx > -1) {
          String[] tokens = token.split("\\^\\^");
          token = tokens[0];
          deviceId = tokens[1];
          if (tokens.length > 2) {
            custId = tokens[2];
          }
        }
      }
      
      // A member id with an underscore after its first character splits at the first underscore.
      // For example, "M100_3" gives mId "M100" and mIdSeq "3", and "a_b_c" gives "a" and "b_c".
      if (memberId.lastIndexOf('_') > 0) {
        posMid = memberId.indexOf('_');
        mId = memberId.substring(0, posMid);
        mIdSeq = memberId.substring(posMid + 1);
      }
      
      // Keeps the part after the last underscore, so "TMS_LIST_07" gives "07". With no underscore,
      // the whole table name is kept.
      String list_table_num = listTable.substring(listTable.lastIndexOf("_") + 1);
      
      if ((prop.getProperty("SEND_STATE").equals("TEST")) || (prop.getProperty("SEND_STATE").equals("WFTEST")))
      { if ((postId.length() <= 13) && (!prop.getProperty("M_TYPE").equals("AUTO"))) {
          // Queue-mode test ids use the customer id taken from the token. Direct mode uses the
          // full member id.
          if ("Y".equals(activeMqUseYN))
          {
            __PUSH_SEND_HASH__.put("REQ_UID", new StringBuilder("CT").append(postId.substring(0, 13)).append("^").append(custId).append("-").append(sUniKey).toString());
          }
          else {
            __PUSH_SEND_HASH__.put("REQ_UID", new StringBuilder("CT").append(postId.substring(0, 13)).append("^").append(memberId).append("-").append(sUniKey).toString());
          }
          
          __PUSH_SEND_HASH__.put("MSG_UID", new StringBuilder(String.valueOf(postId)).append("-").append(sUniKey).toString());
          __PUSH_SEND_HASH__.put("MEMBER_ID", memberId);
          __PUSH_SEND_HASH__.put("CUST_ID", custId);
          
          // Writing DEVICE_ID into the schedule properties lets the OS query substitute
          // ${DEVICE_ID}. The value stays on that Properties object after this call returns.
          prop.setProperty("DEVICE_ID", deviceId);
          
          if ("Y".equals(activeMqUseYN)) {
            StringBuffer sb = new StringBuffer(1024);
            StringConvertUtil.ConvertString(sb, QUERY_SELECT_PUSH_OS_INFO, prop, "${", "}", true, false);
            try {
              this.EMS_CONNECTION2 = ConnectionPool.getConnection();
              this.EMS_STATEMENT = this.EMS_CONNECTION2.createStatement();
              this.rs = this.EMS_STATEMENT.executeQuery(sb.toString());
              // If the lookup returns several rows, the last row's OS wins. With no rows, the OS
              // from the recipient array stays.
              while (this.rs.next()) {
                os = this.rs.getString("OS");
              }
            } catch (Exception e) {
              log.error("[QUERY_SELECT_PUSH_OS_INFO] Exception... {}", e);
              throw e;
            } finally {
              if (this.rs != null) {
                this.rs.close();
              }
              if (this.EMS_STATEMENT != null) {
                this.EMS_STATEMENT.close();
              }
              if (this.EMS_CONNECTION2 != null) {
                this.EMS_CONNECTION2.close();
              }
            }
          }
          
        } else {
          __PUSH_SEND_HASH__.put("REQ_UID", new StringBuilder("AT").append(postId).append("^").append(memberId).append("|").append(list_table_num).append("-").append(sUniKey).toString());
          
          __PUSH_SEND_HASH__.put("MSG_UID", new StringBuilder(String.valueOf(postId)).append("-").append(sUniKey).toString());
          __PUSH_SEND_HASH__.put("MEMBER_ID", mId);
          __PUSH_SEND_HASH__.put("MEMBER_ID_SEQ", mIdSeq);
          __PUSH_SEND_HASH__.put("CUST_ID", mId); }
      } else if ((postId.indexOf('_') <= -1) || (postId.length() == 13))
      {
        __PUSH_SEND_HASH__.put("REQ_UID", new StringBuilder("CC").append(postId.substring(0, 13)).append("^").append(memberId).toString());
        
        // If the title or message holds a ${...} placeholder, the text differs per member, so
        // MSG_UID gets the unique key. Otherwise every recipient shares the 13-character id as
        // MSG_UID.
        if (((prop.getProperty("PUSH_TITLE", "").indexOf("${") >= 0) && (prop.getProperty("PUSH_TITLE", "").indexOf("}") >= 0)) || ((prop.getProperty("PUSH_MSG", "").indexOf("${") >= 0) && (prop.getProperty("PUSH_MSG", "").indexOf("}") >= 0)))
        {
          __PUSH_SEND_HASH__.put("MSG_UID", postId.substring(0, 13).concat("^").concat(sUniKey));
        } else {
          __PUSH_SEND_HASH__.put("MSG_UID", postId.substring(0, 13));
        }
        
        __PUSH_SEND_HASH__.put("CUST_ID", memberId);
        __PUSH_SEND_HASH__.put("MEMBER_ID", memberId);
        __PUSH_SEND_HASH__.put("TOTAL_TYPE", prop.getProperty("TOTAL_TYPE"));

      }
      else
      {
        __PUSH_SEND_HASH__.put("REQ_UID", new StringBuilder("AA").append(postId).append("^").append(memberId).append("|").append(list_table_num).toString());
        
        __PUSH_SEND_HASH__.put("MSG_UID", postId.concat("^").concat(memberId));
        __PUSH_SEND_HASH__.put("MEMBER_ID", mId);
        __PUSH_SEND_HASH__.put("MEMBER_ID_SEQ", mIdSeq);
        __PUSH_SEND_HASH__.put("CUST_ID", mId);
      }
      
      __PUSH_SEND_HASH__.put("TOKEN_ID", token);
      __PUSH_SEND_HASH__.put("MEMBER_NAME", this._MEMBER_HASH_.getAsString("TMS_M_NAME", ""));
      
      __PUSH_SEND_HASH__.put("INFO_CP", "");
      __PUSH_SEND_HASH__.put("APP_GRP_KEY", prop.getProperty("APP_GRP_KEY"));
      __PUSH_SEND_HASH__.put("APP_GRP_ID", prop.getProperty("APP_GRP_ID"));
      
      __PUSH_SEND_HASH__.put("DEVICE_ID", deviceId);
      
      StringBuffer buffer = new StringBuffer(512);
      
      __PUSH_SEND_HASH__.put("CONTENT_TYPE", prop.getProperty("CONTENT_TYPE", "T"));
      // Each schedule property value is rendered against the member hash, filling in ${...}
      // fields, and then added unless its key is CONTENT or is already in the map. This way the
      // ids set above cannot be overridden by properties.
      Enumeration<?> eNum = prop.propertyNames();
      while (eNum.hasMoreElements()) {
        String key = eNum.nextElement().toString();
        String value = prop.getProperty(key);
        
        buffer.setLength(0);
        StringConvertUtil.ConvertString(buffer, value, this._MEMBER_HASH_, "${", "}", true, false);
        
        if ((!key.equals("CONTENT")) && (!__PUSH_SEND_HASH__.containsKey(key)))
        {
          __PUSH_SEND_HASH__.put(key, StringUtil.trimNull(buffer));
        }
      }
      
      __PUSH_SEND_HASH__.put("POPUP_CONTENT", contentPop);
      __PUSH_SEND_HASH__.put("INAPP_CONTENT", content);
      __PUSH_SEND_HASH__.put("PUSH_KEY", "I");
      // A missing or empty PUSH_TTL becomes "1800".
      String pushTtl = "".equals(prop.getProperty("PUSH_TTL", "")) ? "1800" : prop.getProperty("PUSH_TTL", "");
      
      __PUSH_SEND_HASH__.put("PUSH_TTL", pushTtl);
      
      __PUSH_SEND_HASH__.put("SPARE_MINUTE", new StringBuilder(String.valueOf(spareMinute)).toString());
      __PUSH_SEND_HASH__.put("ROW_ID", rowId);
      
      // OS, NOTI_FLAG and LIST_TABLE are set from the recipient only in queue mode. In direct mode
      // these keys come only from schedule properties, if they exist there at all.
      if ("Y".equals(activeMqUseYN)) {
        __PUSH_SEND_HASH__.put("OS", os);
        __PUSH_SEND_HASH__.put("NOTI_FLAG", notiFlag);
        __PUSH_SEND_HASH__.put("LIST_TABLE", listTable);
      }
      
      __PUSH_SEND_HASH__.put("ETC1", "");
      __PUSH_SEND_HASH__.put("ETC2", "");
      __PUSH_SEND_HASH__.put("ETC3", "");
      __PUSH_SEND_HASH__.put("ETC4", "");
      __PUSH_SEND_HASH__.put("ETC5", "");
      __PUSH_SEND_HASH__.put("ETC6", "");
      
      return __PUSH_SEND_HASH__;
    }
    catch (Exception e)
    {
      log.error(getName(), e);
      throw e;
    }
  }
  
  /**
   * Logs the current recipient as failed with "all error", then hands the rest of the parsed list
   * to parsedListAllErrorProcess.
   */
  @Override
  protected void all_error_process()
  {
    error_process(this.RCPT_ARRAY, "all error");
    parsedListAllErrorProcess();
  }
}

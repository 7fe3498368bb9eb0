/*
 * Takes buffered recipient spools and inserts one SMS send row per recipient into a send table,
 * using an insert statement that is chosen by the configured SMS module name. The static block
 * reads configuration once per class load: the decryption switch, the module name, the insert
 * query and the optional dedicated DB connection info. work() pops each spool, splits it into
 * PARSED_RCPT_INFO and then walks the recipients one by one. For each recipient, setMapping fills
 * the shared memberHash, the prepared statement binds its ${NAME} placeholders from that hash, and
 * the success or error callbacks log the outcome. Each spool's inserts run with auto-commit off
 * and are committed together when the spool is finished.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * <pre>
 * 설 명 : SMS 인터페이스를 위한 액터
 *        수신자 [ROW]데이터를 SMS 인터페이스 형태로 변환하고
 *        캠페인별 스케줄 정보와 바인딩하여 SMS 모듈의 발송 테이블에 등록.
 *
 * ※  Description :
 *        - 처리 모듈은 sms.module.name 설정값(기본 infobank)에 따른 QUERY_INSERT_SMS_SEND 구문을 사용한다.
 *        - SMS 템플릿 별로 적용 모듈을 설정할 수는 없음.
 * </pre>
 *
 */


public class SmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	/** logging */
    private static final Logger log = LoggerFactory.getLogger(SmsFixedDomainSingleRcptBufferedCommunicationActor.class);

   /** 캠페인 구분 키값 */
    private static final String SEND_TYPE = "SEND_TYPE";

    /** 캠페인 키값 */
    private static final String POST_ID = "POST_ID";


    /** 수신번호 키값 */
    private static final String TO_NUMBER = "TO_NUMBER";

    /** 발신번호 키값 */
    private static final String FROM_NUMBER = "FROM_NUMBER";


    //START : 회원정보 복호화여부 Y; 복호화 N:복호화 안함
    private static String encYn = null;
    //회원 정보 복호화에 사용되는 Key값
    private static String encKey = null;
    //END : 회원정보 복호화여부

    /** AGENT[SMS 모듈] 정보 */
    private static String smsModuleName = null;

    /** SMS 전용 DB 사용유무 설정 */
    private static boolean smsDbUse = false;

    /** SMS SEND INSERT 정의구문 */
    public static String queryInsertSmsSend = null;

    /** 쓰레드 개수 */
    private static int th_cnt = 0;

    /***************************************************************************
     * 단, DB USE = TRUE 경우에만 유용함!!!!
    **************************************************************************/
    /** DB 연결 정보 : 모듈 전용 DB 사용시 */
    private static ConnectInfo moduleConnectionInfo = null;

    static {
        // Only the exact value "Y" turns on decryption of the stored phone number in setMapping;
        // any other value reads it as plain text.
        encYn=eMsSystem.getProperty("member.info.encrypt.yn", "N");
        encKey=eMsSystem.getProperty("member.info.encrypt.key", "");
        smsModuleName = eMsSystem.getProperty("sms.module.name", "infobank");
        // Boolean.parseBoolean treats anything other than "true" (case-insensitive) as false, so a
        // misspelled value falls back to the shared pool.
        smsDbUse = Boolean.parseBoolean(eMsSystem.getProperty("sms.db.use", "false"));

        /** SMS INSERT 동적 생성처리 */
        queryInsertSmsSend = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_SMS_SEND");

        //단, 전용 DB 사용시에만 전용 정보 SET
        if (smsDbUse) {
            // Built only when the dedicated SMS DB is enabled; work() reads it only in that same
            // case, so it stays null otherwise.
            moduleConnectionInfo = new ConnectInfo();
            moduleConnectionInfo.setDRIVER   (eMsSystem.getProperty("sms.db.driver"));
            moduleConnectionInfo.setDB_URL   (eMsSystem.getProperty("sms.db.url"));
            moduleConnectionInfo.setDB_UID   (eMsSystem.getProperty("sms.db.id"));
            moduleConnectionInfo.setDB_PASS  (eMsSystem.getProperty("sms.db.pass"));
            moduleConnectionInfo.setDB_INIT_QUERY (eMsSystem.getProperty("sms.db.init"));
            moduleConnectionInfo.setDB_BASE_CHARSET (eMsSystem.getProperty("sms.db.base.charset"));
            moduleConnectionInfo.setDB_OUT_CHARSET  (eMsSystem.getProperty("sms.db.out.charset"));
            moduleConnectionInfo.setDB_IN_CHARSET   (eMsSystem.getProperty("sms.db.in.charset"));
        }
    }

    /** 에러 메시지 저장 */
    private String errorMessage = null;


    /** 메시지 생성을 위한 MEMBER 보관 HASH */
    private Map<String, String> memberHash = new Hashtable<String, String>();

    public SmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception{
        super();
    }

    @Override
    protected void work() throws Exception{
        // Counts calls to work() and is shared across instances because it is static; it is used
        // only in debug log lines.
        th_cnt++;
        eMsConnection emsConnection = null;
        eMsPreparedStatement pstmt = null;

        try{
            // 전용 DB 사용시 모듈 전용 연결 정보로 연결
            if (smsDbUse) {
                emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
            } else {
                emsConnection = ConnectionPool.getConnection();
            }

            // Placeholders are written as ${NAME} and later filled by key from memberHash, so
            // every column the query names must exist as a key in that hash.
            pstmt = emsConnection.prepareStatement(queryInsertSmsSend, "${", "}");
            CURR_STEP = -1 ;    //SET PARSER ENABLE

            // The loop first finishes any spool already held in RCPT_TO, then pulls more from the
            // buffer without blocking, and it ends once the buffer returns null.
            while ((null != RCPT_TO) || (null != (RCPT_TO = INNER_BUFFERED_BIN.popupNoWait()))) {

              if (log.isDebugEnabled()) {
                  log("pop up:" + RCPT_TO.toString());
              }

              // A spool that cannot be split into recipients is skipped without any result
              // logging.
              if (splitRcptInfo() == null) {
                  if (log.isDebugEnabled()) {
                      log("split fail continue");
                  }
                  continue;
              }


              log.debug("SMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
              int i = 0;

              try {
                  // Auto-commit is turned off so that all rows of one spool can be committed
                  // together in the finally block below.
                  emsConnection.setAutoCommit(false);

                  long time = System.currentTimeMillis();

                  while (PARSED_RCPT_INFO.size() > 0) {
                      log.debug("[cnt]: {}", i++);
                      Object nextSpool = PARSED_RCPT_INFO.removeFirst();
                      // A recipient entry that fails to parse is dropped silently and the loop
                      // moves on to the next one.
                      if ((parseRcptInfo(nextSpool)) == false) {
                          if (log.isDebugEnabled()) {
                              log("parseRcptInfo fail continue");
                          }
                          continue;
                      }

                      // When connection_delay is positive it throttles inserts by that many
                      // milliseconds per recipient; an interrupted sleep is ignored.
                      if (connection_delay > 0) {
                          try { Thread.currentThread().sleep(connection_delay); } catch(Exception _xe_) { }
                      }

                      start_process(RCPT_ARRAY);


                      try {
                          if (setMapping(RCPT_ARRAY) == null) {
                              throw new Exception("setMapping fail");
                          }
                          log.debug("MEMBER HASH: {}", memberHash);

                          // The insert counts as a success only when it affects at least one row.
                          // A zero count and any thrown exception both go through error_process
                          // with code "99" and the stored errorMessage.
                          if(pstmt.executeUpdate(memberHash) > 0) {
                              success_process(RCPT_ARRAY);
                          } else {
                              errorMessage = "no row inserted";
                              sendState.set(errorMessage, "99");
                              error_process(RCPT_ARRAY);
                          }
                      } catch(Exception _e_) {
                          // errorMessage must be set before error_process, because error_process
                          // builds its log text from this field.
                          errorMessage = _e_.toString();
                          sendState.set(errorMessage, "99");
                          error_process(RCPT_ARRAY);
                          log.error("SMS INSERT ERROR", _e_);
                      } finally {
                          //Hash 내용 비우기
                          memberHash.clear();
                      }
                  }

                  log.debug("SMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time) + "ms");
              } catch (Exception _e_) {
                  // Reached only when something outside the per-recipient try fails, for example
                  // setAutoCommit or parseRcptInfo.
                  emsConnection.rollback();
                  log.error("SMS 1TO1 - ROLLBACK!!! SMS 등록 오류", _e_);
              } finally {
                  //SMS 정보가 맵핑 완료되면, 한번에 COMMIT 함.
                  if (null != emsConnection) {
                      log.debug("SMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
                      // The commit runs after every spool, including after a rollback, and
                      // auto-commit is restored so the connection is left as it was found.
                      emsConnection.commit();
                      emsConnection.setAutoCommit(true);
                  }
              }
            }
        } finally {
            if(pstmt != null) pstmt.close();

            // destroy() is called on the connection in every case, including when a SQL exception
            // propagates out of the loop.
            if(emsConnection != null) emsConnection.destroy();
        }
    }

    @Override
    protected void success_process(String[] _AGENT_ARRAY_) {
        // Records a success for this recipient with fixed codes and the success log level.
        resultLog(_AGENT_ARRAY_, "54", "10", "250 SMS Message accepted for send", LOG_LEVEL_SUCCESS);
    }

    @Override
    protected void error_process(String[] _AGENT_ARRAY_) {
        // The return code and log level come from sendState, which the caller set just before this
        // call, and the message uses the most recent errorMessage.
        resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "SMS fail " + errorMessage, sendState.getLogLevel());
    }


    /**
    * <pre>
    * SMS INSERT를 위한 바인딩 셋팅 작업
     * </pre>
     * @param array 수신자정보 배열
     * @return 바인딩된 MEMBER HASH, 실패시 null
     * @throws Exception 작업 실패시
     */
    public Map<String, String> setMapping(String[] array) throws Exception {

        //템플릿 정보
        String sendType = null;
        String postId = null;
        String memberId = null;
        String toNumber = null;
        String content = null;
        String listTable = null;
        String rowId = null;

        // This name is passed to CryptoUtil.decrypt along with the encrypted value.
        String ENC_INDEX = "TELNO_ENCR";

        try {

            sendType = array[INDEX_OF_SEND_KIND];
            postId = array[INDEX_OF_POST_ID];
            memberId = array[INDEX_OF_MEMBER_ID];
            content  = array[INDEX_OF_CONTENT];
            listTable = array[INDEX_OF_LIST_TABLE];
            rowId = array[INDEX_OF_ROWID];


            //START : 회원정보 복호화 여부 확인처리.
            if(encYn.equals("Y")){
                //11 : 암호화된 TO_NUMBER
                toNumber = array[INDEX_OF_EMAIL_ENCRYPT];

                // When no key is configured, the two-argument decrypt is used; otherwise the
                // configured key is passed as a third argument.
                if(encKey.equals("")){
                    memberHash.put("TO_NUMBER", CryptoUtil.decrypt(toNumber, ENC_INDEX));
                }else{
                    memberHash.put("TO_NUMBER", CryptoUtil.decrypt(toNumber, ENC_INDEX, encKey));
                }
            }else{
                //0 : SEND_TYPE 1: POST_ID, 2: MEMBER_ID, 3:TO_NUMBER 4:CONTENT
                toNumber = array[INDEX_OF_TOKEN_ID];
                memberHash.put("TO_NUMBER", toNumber);
            }
            //END : 회원정보 복호화 여부 확인처리.

            memberHash.put("POST_ID", postId);
            memberHash.put("MEMBER_ID", memberId);
            memberHash.put("CONTENT", content);
            memberHash.put("LIST_TABLE", listTable);
            memberHash.put("ROW_ID", rowId);

            // *--[캠페인 스케줄 정보로 발송 구분 셋팅]
            ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(postId);
            // The schedule properties of the campaign supply the send state, the extra placeholder
            // values and the sender fields. If no ContentInfo exists for postId, the exception is
            // caught below and null is returned.
            Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();
            String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");

            // Test sends take priority. Otherwise a post id containing "_" (for example "1234_2")
            // or a send kind of AUTORESEND is marked AUTO, and a plain id such as "1234" is marked
            // CAMP.
            if (sendState.equals("TEST") || sendState.equals("WFTEST")){
                memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
            } else {
                if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")){
                    memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
                } else {
                    memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
                }
            }

            // *--[메일 설정 키 값 처리 작업]
            StringBuffer buffer = new StringBuffer(512);
            String key;
            String value;

            // Each schedule property is expanded against _MEMBER_HASH_ and copied into memberHash.
            // It is never copied over a key already set above, so recipient fields such as
            // TO_NUMBER and POST_ID win over schedule values with the same name.
            for (Enumeration<?> eNum = scheduleInfoProp.propertyNames(); eNum.hasMoreElements();){
                key = eNum.nextElement().toString();
                value = scheduleInfoProp.getProperty(key);

                // The buffer is reused across properties, so it has to be emptied before each
                // conversion.
                buffer.setLength(0);
                //ex)${ABC} 또는 and 같이 DB 구문 오류 발생할 수 있으므로
                //제한 구문을 ${ 로 제한함.
                StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);

                if (!key.equals("CONTENT")) {
                    if (!memberHash.containsKey(key)) memberHash.put(key, StringUtil.trimNull(buffer));
                }
            }

            // These four keys are always written straight from the raw schedule values (default
            // ""), replacing anything the loop stored under the same name.
            memberHash.put("FROM_NUMBER", scheduleInfoProp.getProperty("FROM_NUMBER", ""));
            memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));
            memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
            memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID", ""));

            return memberHash;

        } catch (Exception e) {
            log.error("ERROR setMapping.", e);
            // Returning null makes work() throw "setMapping fail", so the recipient is logged as
            // an error rather than inserted.
            return null;
        }
    }

    /**
     * Fails the recipient currently held in RCPT_ARRAY first, then every entry still in the parsed
     * list.
     */
    @Override
    protected void all_error_process() {
        //한건 처리
        error_process(RCPT_ARRAY);
        //다건 처리
        parsedListAllErrorProcess();
    }
}
